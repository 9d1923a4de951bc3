/*
 * Runtime-retained type annotation that pairs a DTO with a Class, here the generated protobuf
 * message it mirrors.
 */
package com.lanvivio.rest.dto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ProtobufEquivalent {

    Class<?> value();

    String description() default "";
}
