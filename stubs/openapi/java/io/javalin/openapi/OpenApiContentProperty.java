/*
 * Stand-in for the javalin-openapi plugin (io.javalin.community.openapi 7.x), which Maven Central
 * does not serve; written from the callers in this project, with only the members they use.
 */
package io.javalin.openapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** One property of a form body. */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface OpenApiContentProperty {
    String name() default "";

    Class<?> from() default Object.class;

    String type() default "";

    String format() default "";

    boolean isArray() default false;
}
