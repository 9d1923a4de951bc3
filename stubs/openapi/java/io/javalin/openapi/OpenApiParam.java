/*
 * Stand-in for the javalin-openapi plugin (io.javalin.community.openapi 7.x), which Maven Central
 * does not serve; written from the callers in this project, with only the members they use.
 */
package io.javalin.openapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A path, query or header parameter. */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface OpenApiParam {
    String name() default "";

    String description() default "";

    Class<?> type() default String.class;

    String example() default "";

    boolean required() default false;

    String defaultValue() default "";

    String[] allowedValues() default {};
}
