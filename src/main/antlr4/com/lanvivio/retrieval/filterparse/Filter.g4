/*
 * Metadata filter expressions. One rule per context of FilterListener; every generated context
 * extends FilterRuleContext, which hands ParseTreeWalker's enterRule/exitRule to the listener's
 * enter/exit overloads. FilterValidator builds the syntax tree (retrieval.filterparse.ast).
 *
 * Field paths (category, author.name, tags[0]) address the memory metadata. Functions take their
 * arguments comma-separated: extract('year', x), substring(s, from, for), position(sub, s),
 * trim(s, characters, 'leading'), current_date(), current_time(3), exists('$.jsonpath').
 */
grammar Filter;

options { contextSuperClass = FilterRuleContext; }

filter : orExpr EOF ;

orExpr : andExpr (OR andExpr)* ;

andExpr : notExpr (AND notExpr)* ;

notExpr
    : NOT notExpr
    | parenExpr
    | predicate
    ;

parenExpr : '(' orExpr ')' ;

predicate
    : comparison
    | inList
    | between
    | like
    | isNull
    | exists
    | contains
    ;

comparison : operand comparisonOperator operand ;

inList : operand NOT? IN ( '(' valueList ')' | operand ) ;

between : operand NOT? BETWEEN operand AND operand ;

like : operand NOT? ( LIKE | ILIKE ) operand ;

isNull : operand IS NOT? NULL ;

exists : EXISTS '(' stringLiteral ')' ;

contains : operand ( CONTAINS | OVERLAPS ) operand ;

functionCall : identifier '(' argumentList? ')' ;

argumentList : operand (',' operand)* ;

operand
    : ( '+' | '-' ) operand
    | operand ( '*' | '/' | '%' ) operand
    | operand ( '+' | '-' ) operand
    | operand '||' operand
    | '(' operand ')'
    | functionCall
    | cast
    | fieldPath
    | literal
    | arrayLiteral
    | objectLiteral
    ;

fieldPath : identifier pathSegment* ;

pathSegment
    : '.' identifier
    | arrayIndex
    ;

arrayIndex : '[' NUMBER ']' ;

valueList : operand (',' operand)* ;

literal
    : stringLiteral
    | numberLiteral
    | booleanLiteral
    | nullLiteral
    ;

stringLiteral : STRING ;

numberLiteral : NUMBER ;

booleanLiteral : TRUE | FALSE ;

nullLiteral : NULL ;

comparisonOperator : '=' | '!=' | '<>' | '<' | '<=' | '>' | '>=' ;

identifier : IDENTIFIER ;

cast : CAST '(' operand AS typeName ')' ;

typeName : identifier ;

arrayLiteral : '[' valueList? ']' ;

objectLiteral : '{' ( stringLiteral ':' literal ( ',' stringLiteral ':' literal )* )? '}' ;

AND : A N D ;
OR : O R ;
NOT : N O T ;
IN : I N ;
BETWEEN : B E T W E E N ;
LIKE : L I K E ;
ILIKE : I L I K E ;
IS : I S ;
NULL : N U L L ;
TRUE : T R U E ;
FALSE : F A L S E ;
EXISTS : E X I S T S ;
CONTAINS : C O N T A I N S ;
OVERLAPS : O V E R L A P S ;
CAST : C A S T ;
AS : A S ;

IDENTIFIER : [a-zA-Z_] [a-zA-Z_0-9]* ;
NUMBER : [0-9]+ ( '.' [0-9]+ )? ( [eE] [+-]? [0-9]+ )? ;
STRING : '\'' ( ~'\'' | '\'\'' )* '\'' ;

WS : [ \t\r\n]+ -> skip ;

fragment A : [aA] ; fragment B : [bB] ; fragment C : [cC] ; fragment D : [dD] ;
fragment E : [eE] ; fragment F : [fF] ; fragment I : [iI] ; fragment K : [kK] ;
fragment L : [lL] ; fragment N : [nN] ; fragment O : [oO] ; fragment P : [pP] ;
fragment R : [rR] ; fragment S : [sS] ; fragment T : [tT] ; fragment U : [uU] ;
fragment V : [vV] ; fragment W : [wW] ; fragment X : [xX] ;
