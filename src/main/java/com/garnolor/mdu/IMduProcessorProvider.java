package com.garnolor.mdu;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.IRecordReceiver;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;

import java.util.Map;

/**
 * Sets up and exposes one matching core. Persistence and the output sink are injected, and the
 * column maps list what input records must carry.
 */
public interface IMduProcessorProvider {

    /**
     * Persistence to be used.
     *
     * @param persistence persistence
     */
    void setPersistence(IMduPersistence persistence);

    /**
     * Record receiver for rows to be written out.
     *
     * @param sink sink for rows to be written out
     */
    void setOutput(IRecordReceiver sink);


    /**
     * Disables proposals.
     */
    void disableProposals();

    String getName();

    /**
     * Provides data of record fields and their types required by this matching core.
     *
     * @return required fields
     */
    Map<String, RuntimeDataType> getRequiredColumns();

    /**
     * Provides data of record fields and their types required for partitioning.
     *
     * @return partition columns
     */
    Map<String, RuntimeDataType> getPartitionColumns();

    /**
     * Provides data of record fields and their types required for matching.
     *
     * @return match columns
     */
    Map<String, RuntimeDataType> getMatchColumns();

    /**
     * Format of the records handled by the core that getMatchingCore returns.
     */
    IRecordFormat getRecordFormat();

    IMdUnifyCore getMatchingCore();

    IQueueInputEndpoint getInQueue();

}
