// Stand-in for the platform's DoNotValidate: marks a property the validator skips.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DoNotValidate {
}
