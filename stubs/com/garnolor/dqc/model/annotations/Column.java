// Stand-in for the platform's Column: marks a property naming a column.
package com.garnolor.dqc.model.annotations;

import com.garnolor.dqc.commons.type.DataTypeEnum;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    DataTypeEnum[] expectedColumnTypes();

    boolean allowUnbound();
}
