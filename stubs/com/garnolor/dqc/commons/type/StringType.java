// Stand-in for the platform's StringType: the STRING data type.
package com.garnolor.dqc.commons.type;

public class StringType extends DataType {
    public StringType() {
        super(DataTypeEnum.STRING);
    }
}
