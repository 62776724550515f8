/*
 * Marks a field for DependencyInjector to fill; a non-default type replaces the field's declared
 * type as the lookup key.
 */
package com.lanberix.common.injector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Dependency {
    Class type() default Object.class;
}
