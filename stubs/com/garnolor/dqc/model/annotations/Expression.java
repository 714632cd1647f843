// Stand-in for the platform's Expression: marks an expression property.
package com.garnolor.dqc.model.annotations;

import com.garnolor.dqc.commons.type.DataTypeEnum;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Expression {
    boolean simple() default false;

    /** Empty means any type. */
    DataTypeEnum[] returnType() default {};
}
