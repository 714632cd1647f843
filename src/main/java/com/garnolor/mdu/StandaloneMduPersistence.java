/*
 * Implements IMduPersistence for standalone runs, where all state lives in the columns of the
 * records passed in. The constructor turns the column names from MduStandaloneBindings into read
 * or read-write bindings, and the accessors read and write records through MduBindingUtil. Group
 * ids come from an in-memory counter. Every fetcher and addUpdateKeys does nothing, so no keys or
 * records are looked up elsewhere.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.bindings.BooleanBinding;

import java.util.concurrent.atomic.AtomicLong;

public class StandaloneMduPersistence implements IMduPersistence {

    /**
     * Shared fetcher with empty methods, returned for all three fetcher kinds.
     */
    private static final IFetcher ZEROFETCHER = new IFetcher() {
        @Override
        public void addFetchKeys(Object... keys) throws Exception {
        }
        @Override
        public void fetchRecords(IFetchClient client) throws Exception {
        }
    };

    private final Binding bId;
    private final Binding bMasterId;
    private final IMduBindings bMatchInfo;
    private final BooleanBinding bReunifyFlag;
    private final BooleanBinding bIsolateFlag;
    private final long masterIdFrom;
    private final AtomicLong grpid;

    public StandaloneMduPersistence(MduStandaloneBindings cfg, IRecordFormat fmt) {
        String idc = cfg.getIdColumn();
        // The id is only read, and becomes NO_BINDING when unbound. The master id is bound
        // read-write because setGroupId writes to it.
        if (idc == null) {
            this.bId = Binding.NO_BINDING;
        } else {
            this.bId = MduBindingUtil.createNumBinding(fmt, idc, AccessMode.READ);
        }
        this.bMasterId = MduBindingUtil.createNumBinding(fmt, cfg.getMasterIdColumn(), AccessMode.RW);
        this.bMatchInfo = new MdUnifyBindings(fmt, cfg.getMatchRuleNameColumn(), cfg.getMatchQualityColumn(), cfg.getMatchRelatedIdColumn());
        this.bReunifyFlag = MduBindingUtil.createFlagBinding(fmt, cfg.getRematchFlag());
        this.bIsolateFlag = MduBindingUtil.createFlagBinding(fmt, cfg.getIsolateFlag());
        // Values below 1 are raised to 1: a configured 0 or -5 starts numbering at 1, while 1000
        // starts at 1000.
        this.masterIdFrom = Math.max(1, cfg.getMasterIdFrom());
        this.grpid = new AtomicLong(masterIdFrom);
    }

    @Override
    public boolean isNoMatchMode() {
        return false;
    }

    @Override
    public long getId(IRecord record) {
        // NOID is passed to MduBindingUtil.getLong together with bId, which may be NO_BINDING.
        return MduBindingUtil.getLong(record, bId, NOID);
    }

    @Override
    public long getGroupId(IRecord record) {
        return MduBindingUtil.getLong(record, bMasterId);
    }

    @Override
    public void setGroupId(IRecord record, long groupId) {
        MduBindingUtil.setLong(record, bMasterId, groupId);
    }

    @Override
    public void setMatchInfo(IRecord record, double matchQuality, long matchId, String ruleName) {
        bMatchInfo.setMatchInfo(record, matchQuality, matchId, ruleName);
    }

    @Override
    public boolean isRematch(IRecord record) {
        return MduBindingUtil.getFlag(record, bReunifyFlag);
    }

    @Override
    public boolean isIsolated(IRecord record) {
        return MduBindingUtil.getFlag(record, bIsolateFlag);
    }

    @Override
    public void addUpdateKeys(Long id, String... keys) throws Exception {
        // no op
    }

    @Override
    public long getNextGroupId() {
        // Returns the current counter and advances it atomically, so concurrent callers get
        // distinct ids: masterIdFrom, then masterIdFrom + 1, and so on until reset.
        return this.grpid.getAndIncrement();
    }

    @Override
    public void reset() {
        this.grpid.set(masterIdFrom);
    }

    @Override
    public IFetcher<String> createKeyFetcher(IMduLogging log) {
        return ZEROFETCHER;
    }

    @Override
    public IFetcher<String> createKeyGroupFetcher(IMduLogging log) throws Exception {
        return ZEROFETCHER;
    }

    @Override
    public IFetcher<Long> createGroupFetcher() throws Exception {
        return ZEROFETCHER;
    }

}
