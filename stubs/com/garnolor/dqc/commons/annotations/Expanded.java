// Stand-in for the platform's Expanded: shows a property expanded.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Expanded {
    boolean expandInTree() default false;
}
