// Stand-in for the platform's AlgorithmCategory: the category of a step.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AlgorithmCategory {
    String value();
}
