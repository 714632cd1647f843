// Stand-in for the platform's DisplayPriority: display order of a property.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DisplayPriority {
    int priority();
}
