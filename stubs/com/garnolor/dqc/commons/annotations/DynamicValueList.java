// Stand-in for the platform's DynamicValueList: names the provider of a property's value list.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DynamicValueList {
    /** Binary name of an IListValuesProvider class. */
    String source();
}
