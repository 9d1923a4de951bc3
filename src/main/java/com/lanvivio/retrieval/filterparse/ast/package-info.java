/**
 * Syntax tree of filter expressions, built from the parse tree by FilterValidator and walked by
 * the visitors in retrieval.jooq. Types in this package are non-null unless annotated otherwise.
 */
@NullMarked
package com.lanvivio.retrieval.filterparse.ast;

import org.jspecify.annotations.NullMarked;
