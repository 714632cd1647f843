package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IMduPersistence {

    interface IFetchClient {
        void submitRecord(long recordId, IRecord rec) throws Exception;
    }

    interface IFetcher<K> {
        /**
         * Keys may be added over several calls before fetchRecords passes each loaded record to
         * the client.
         */
        void addFetchKeys(K... keys) throws Exception;

        void fetchRecords(IFetchClient fc) throws Exception;
    }

    interface IGroupFetcher {
        void addGroupId(long groupId) throws Exception;

        void fetchRecords(IFetchClient fc) throws Exception;
    }

    /**
     * Zero is reserved as no ID. MdUnifyBindings likewise writes null for any match ID that is not
     * above zero.
     */
    long NOID = 0;

    boolean isNoMatchMode();

    long getId(IRecord rec);

    long getGroupId(IRecord rec);

    void setGroupId(IRecord rec, long groupId);

    boolean isRematch(IRecord rec);

    boolean isIsolated(IRecord rec);

    void setMatchInfo(IRecord rec, double matchQuality, long matchId, String matchRule);

    long getNextGroupId() throws Exception;

    /**
     * Defaults to the shared group sequence, so single-record groups draw from the same numbering
     * unless overridden.
     */
    default long getNextSingleGroupId() throws Exception {
        return getNextGroupId();
    }

    /**
     * This will be mostly used to build matching key index.
     */
    IFetcher<String> createKeyFetcher(IMduLogging lg) throws Exception;

    IFetcher<String> createKeyGroupFetcher(IMduLogging lg) throws Exception;

    /**
     * This is used to load records for update.
     */
    IFetcher<Long> createGroupFetcher() throws Exception;


    /**
     * Called at the beginning of the processing.
     * Should cleanup any generated temporary or permanent content.
     * This will empty all non-master repository content.
     * Repository seeding, or incremental processing may be safely implemented by ignoring content created or
     * temporarily updated during the processing.
     */
    void reset() throws Exception;


    /**
     * Adds or updates keys associated with the given record ID.
     */
    void addUpdateKeys(Long id, String... keys) throws Exception;


}
