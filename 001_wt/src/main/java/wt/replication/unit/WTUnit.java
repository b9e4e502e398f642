/*
 * The persistable replication unit, revision-controlled and also a content holder and IBA holder.
 * Its annotation declares a description, a repProdStructClass string, and separate import, export
 * and receiver statuses. It holds foreign key references to its master, its part, CAD document and
 * document config specs, and its replication baseline. Number and name are derived from the
 * master. The operation classes change these references while the unit's row is locked; seeds are
 * held by UnitSeedLink rows, and operation records point to the unit.
 */
package wt.replication.unit;

import com.ptc.windchill.annotations.metadata.DerivedProperty;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;

import wt.content.ContentHolder;
import wt.doc.WTDocumentConfigSpec;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMDocConfigSpec;
import wt.iba.value.IBAHolder;
import wt.part.WTPartConfigSpec;
import wt.util.WTException;

/**
 * A replication unit: a versioned, iterated set of seed objects (part and CAD document masters)
 * with the config specs that select their iterations, exported, sent to other sites, received and
 * imported there. Its number and name are those of its master.
 */
@GenAsPersistable(superClass = RevisionControlled.class, interfaces = { ReplicationUnit.class, ContentHolder.class, IBAHolder.class },
    versions = { -2720463981927771701L }, properties = {
    @GeneratedProperty(name = "description", type = String.class),
    @GeneratedProperty(name = "repProdStructClass", type = String.class),
    @GeneratedProperty(name = "importStatus", type = UnitReplicationStatus.class),
    @GeneratedProperty(name = "exportStatus", type = UnitReplicationStatus.class),
    @GeneratedProperty(name = "receiverStatus", type = UnitReplicationStatus.class) },
    foreignKeys = {
    @GeneratedForeignKey(name = "MasterIteration", foreignKeyRole = @ForeignKeyRole(name = "master", type = WTUnitMaster.class),
        myRole = @MyRole(name = "iteration")),
    @GeneratedForeignKey(name = "UnitWTPartCSLink", foreignKeyRole = @ForeignKeyRole(name = "wtPartConfigSpec", type = WTPartConfigSpec.class),
        myRole = @MyRole(name = "unit")),
    @GeneratedForeignKey(name = "UnitEPMDocCSLink", foreignKeyRole = @ForeignKeyRole(name = "epmDocConfigSpec", type = EPMDocConfigSpec.class),
        myRole = @MyRole(name = "unit")),
    @GeneratedForeignKey(name = "UnitWTDocCSLink", foreignKeyRole = @ForeignKeyRole(name = "wtDocumentConfigSpec", type = WTDocumentConfigSpec.class),
        myRole = @MyRole(name = "unit")),
    @GeneratedForeignKey(name = "UnitBaselineLink", foreignKeyRole = @ForeignKeyRole(name = "baseline", type = ReplicationBaseline.class),
        myRole = @MyRole(name = "unit")) },
    derivedProperties = {
    @DerivedProperty(name = "number", derivedFrom = "master>number"),
    @DerivedProperty(name = "name", derivedFrom = "master>name") })
public class WTUnit extends _WTUnit {
    static final long serialVersionUID = 1;

    // Built with the no-argument constructor and then initialize(). Nothing is saved here, so
    // storing the unit is left to the caller.
    public static WTUnit newWTUnit() throws WTException {
        WTUnit unit = new WTUnit();
        unit.initialize();
        return unit;
    }
}
