// Stand-in for the platform's PropertyTab: the tab a property appears on.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyTab {
    String value();
}
