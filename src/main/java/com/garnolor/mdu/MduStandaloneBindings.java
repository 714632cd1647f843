/*
 * Holds the configuration for standalone record unification. It stores the names of the input
 * columns that supply the record id, master id, match rule name, match quality, related id, and
 * the rematch and isolate flags, plus the first master id to hand out. Each getter declares the
 * column types it accepts and a display order, and sets allowUnbound, so any column name may stay
 * null. isConfigured checks the chosen names against a record format.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.annotations.Column;
import com.garnolor.dqc.model.elements.data.IRecordFormat;

public class MduStandaloneBindings {

    private String idColumn;
    private String masterIdColumn;
    private String matchRuleNameColumn;
    private String matchQualityColumn;
    private String matchRelatedIdColumn;
    private String rematchFlag;
    private String isolateFlag;
    /**
     * First master id handed out, 1 by default; StandaloneMduPersistence raises any value below 1
     * to 1.
     */
    private long masterIdFrom = 1;

    /**
     * When this is left null, StandaloneMduPersistence uses Binding.NO_BINDING for the id instead
     * of a column binding.
     */
    @Column(expectedColumnTypes = {DataTypeEnum.INTEGER, DataTypeEnum.LONG, DataTypeEnum.STRING}, allowUnbound = true)
    @DisplayPriority(priority = 10)
    public String getIdColumn() {
        return idColumn;
    }

    public void setIdColumn(String idColumn) {
        this.idColumn = idColumn;
    }

    @Column(expectedColumnTypes = {DataTypeEnum.INTEGER, DataTypeEnum.LONG, DataTypeEnum.STRING}, allowUnbound = true)
    @DisplayPriority(priority = 20)
    public String getMasterIdColumn() {
        return masterIdColumn;
    }

    public void setMasterIdColumn(String masterIdColumn) {
        this.masterIdColumn = masterIdColumn;
    }

    @Column(expectedColumnTypes = DataTypeEnum.STRING, allowUnbound = true)
    @DisplayPriority(priority = 30)
    public String getMatchRuleNameColumn() {
        return matchRuleNameColumn;
    }

    public void setMatchRuleNameColumn(String matchRuleNameColumn) {
        this.matchRuleNameColumn = matchRuleNameColumn;
    }

    @Column(expectedColumnTypes = DataTypeEnum.FLOAT, allowUnbound = true)
    @DisplayPriority(priority = 40)
    public String getMatchQualityColumn() {
        return matchQualityColumn;
    }

    public void setMatchQualityColumn(String matchQualityColumn) {
        this.matchQualityColumn = matchQualityColumn;
    }

    @Column(expectedColumnTypes = {DataTypeEnum.INTEGER, DataTypeEnum.LONG, DataTypeEnum.STRING}, allowUnbound = true)
    @DisplayPriority(priority = 50)
    public String getMatchRelatedIdColumn() {
        return matchRelatedIdColumn;
    }

    public void setMatchRelatedIdColumn(String matchRelatedIdColumn) {
        this.matchRelatedIdColumn = matchRelatedIdColumn;
    }

    /**
     * The property is named rematch but is displayed under the key mdu.reunify;
     * StandaloneMduPersistence reads it through isRematch.
     */
    @Column(expectedColumnTypes = DataTypeEnum.BOOLEAN, allowUnbound = true)
    @DisplayPriority(priority = 60)
    @DisplayName("mdu.reunify")
    public String getRematchFlag() {
        return rematchFlag;
    }

    public void setRematchFlag(String rematchFlag) {
        this.rematchFlag = rematchFlag;
    }

    @Column(expectedColumnTypes = DataTypeEnum.BOOLEAN, allowUnbound = true)
    @DisplayPriority(priority = 70)
    @DisplayName("mdu.isolateFlag")
    public String getIsolateFlag() {
        return isolateFlag;
    }

    public void setIsolateFlag(String isolateFlag) {
        this.isolateFlag = isolateFlag;
    }

    @DisplayPriority(priority = 80)
    public long getMasterIdFrom() {
        return masterIdFrom;
    }

    public void setMasterIdFrom(long masterIdFrom) {
        this.masterIdFrom = masterIdFrom;
    }

    /**
     * True only when a master id column is named and each of the master id, id, rematch and
     * isolate columns is either null or found in fmt. The rule name, quality and related id
     * columns take no part in this check. Example: a master id column absent from fmt gives false
     * even if every other name is null.
     */
    protected boolean isConfigured(IRecordFormat fmt) {
        if (masterIdColumn == null) return false;
        return isValidBind(fmt, masterIdColumn)
            && isValidBind(fmt, idColumn)
            && isValidBind(fmt, rematchFlag)
            && isValidBind(fmt, isolateFlag);
    }

    /**
     * A null name counts as valid because every column may stay unbound; a given name must resolve
     * through fmt.getColumnByName.
     */
    private static boolean isValidBind(IRecordFormat fmt, String column) {
        if (column == null) return true;
        return fmt.getColumnByName(column) != null;
    }

}
