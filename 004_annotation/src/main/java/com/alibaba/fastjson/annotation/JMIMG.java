/*
 * Declares a field- or method-level annotation, readable through reflection at run time, that
 * carries one Unit value.
 */
package com.alibaba.fastjson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface JMIMG {

    // When the value is omitted, the unit is PX.
    Unit value() default  Unit.PX;

    public enum Unit{
        PX,
        DP
    }
}
