// Stand-in for the platform's Algorithm: step metadata.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Algorithm {
    String largeIcon();

    AlgorithmCategory category();
}
