// Stand-in for the platform's DataTypeEnum: the column and expression value types.
package com.garnolor.dqc.commons.type;

/** Values: Boolean, Integer, BigInteger (LONG), BigDecimal (FLOAT), String, java.util.Date (DAY, DATETIME). */
public enum DataTypeEnum {
    BOOLEAN, INTEGER, LONG, FLOAT, STRING, DAY, DATETIME, ANY
}
