// Stand-in for the platform's DisplayExpression: display template of a configuration element.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DisplayExpression {
    String value();
}
