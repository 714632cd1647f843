/*
 * Declares a matching model with its partition runtimes and three maps of column name to type:
 * required, partition and match.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

import java.util.Map;

public interface IMduModel {

    IMduPartitionRuntime[] getPartitions();

    Map<String, RuntimeDataType> getRequiredColumns();

    Map<String, RuntimeDataType> getPartitionColumns();

    Map<String, RuntimeDataType> getMatchColumns();
}
