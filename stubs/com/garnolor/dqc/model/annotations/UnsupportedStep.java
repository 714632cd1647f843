// Stand-in for the platform's UnsupportedStep: launch types a step cannot run on.
package com.garnolor.dqc.model.annotations;

import com.garnolor.dqc.commons.launch.LaunchType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UnsupportedStep {
    LaunchType[] value();
}
