/*
 * Stub: a small working replacement of the maker's integration-testing runner library (the
 * annotation half). TestGroupsRunner gives it effect.
 */
package com.atlassian.integrationtesting.runner;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the product groups a test class or method runs under. {@code value} patterns select (none
 * selects every group), {@code excludes} patterns drop; {@code *} matches any run of characters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface TestGroups
{
    String[] value() default {};

    String[] excludes() default {};

    String reason() default "";
}
