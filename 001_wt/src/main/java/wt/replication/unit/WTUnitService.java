/*
 * Declares the remote unit service that WTUnitHelper.service obtains from ServiceFactory. The
 * methods manage a unit's seed objects and seed links. They also handle one config spec per object
 * kind (part, EPM document, document), the replication baseline, and the unit's operation records.
 * Most methods that change a unit return a WTUnit.
 */
package wt.replication.unit;

import wt.fc.WTObject;
import wt.part.WTPart;
import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * The replication unit service: the seed objects, config specs, baseline and operation records
 * of units.
 */
@RemoteInterface
public interface WTUnitService {

    /**
     * Seed methods take the object first and the unit second; add and remove return a WTUnit.
     */
    public wt.replication.unit.WTUnit addSeedObjectToUnit(WTObject obj, WTUnit unit) throws WTException;

    public wt.fc.QueryResult getUnitSeedLinks(WTUnit unit) throws WTException;

    public wt.fc.QueryResult getUnitSeedObjects(WTUnit unit) throws WTException;

    public boolean isSeedObjectInUnit(WTObject obj, WTUnit unit) throws WTException;

    public wt.replication.unit.WTUnit removeSeedObjectFromUnit(WTObject obj, WTUnit unit) throws WTException;

    /**
     * Each of the three config-spec kinds has a get, a set and a remove. Set takes the spec first
     * and the unit second.
     */
    public wt.part.WTPartConfigSpec getUnitWTPartConfigSpec(WTUnit unit) throws WTException;

    public wt.replication.unit.WTUnit setUnitWTPartConfigSpec(wt.part.WTPartConfigSpec spec, WTUnit unit) throws WTException;

    public wt.replication.unit.WTUnit removeUnitWTPartConfigSpec(WTUnit unit) throws WTException;

    public wt.epm.EPMDocConfigSpec getUnitEPMDocConfigSpec(WTUnit unit) throws WTException;

    public wt.replication.unit.WTUnit setUnitEPMDocConfigSpec(wt.epm.EPMDocConfigSpec spec, WTUnit unit) throws WTException;

    public wt.replication.unit.WTUnit removeUnitEPMDocConfigSpec(WTUnit unit) throws WTException;

    public wt.doc.WTDocumentConfigSpec getUnitWTDocumentConfigSpec(WTUnit unit) throws WTException;

    public wt.replication.unit.WTUnit setUnitWTDocumentConfigSpec(wt.doc.WTDocumentConfigSpec spec, WTUnit unit) throws WTException;

    public wt.replication.unit.WTUnit removeUnitWTDocumentConfigSpec(WTUnit unit) throws WTException;

    /**
     * The two flags are passed through as given.
     */
    public wt.replication.unit.WTUnit createReplicationBaseline(WTUnit unit, boolean asImported, boolean baselineMembers) throws WTException;

    public wt.replication.unit.ReplicationBaseline getReplicationBaseline(WTUnit unit) throws WTException;

    public wt.replication.unit.WTUnit removeReplicationBaseline(WTUnit unit) throws WTException;

    /**
     * Returns a raw Enumeration; the element type is not declared, so callers cast each element.
     */
    public java.util.Enumeration getAllOperationRecords(WTUnit unit) throws WTException;

    public void removeAllOperationRecords(WTUnit unit) throws WTException;

    /**
     * The int arguments are passed through as given.
     */
    public WTPart createUnitPartsTree(int totalLevels, int currentLevel, String uniqueIDString, int nodeNumID) throws WTException;

    public void initializeUnitStatus(WTUnit unit) throws WTException;

    /**
     * operationClass picks the kind of record, such as UnitExportRecord.class, which is one of the
     * record kinds that WTUnitHelper.store tells apart.
     */
    public UnitOperationRecord getLatestOperationRecord(WTUnit unit, Class operationClass) throws WTException;

}
