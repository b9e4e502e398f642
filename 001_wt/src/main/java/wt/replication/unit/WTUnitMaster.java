/*
 * Defines the persistent master of a replication unit, built on the base class that the
 * @GenAsPersistable annotation names. Its identity (number and name) is read out as a
 * WTUnitMasterIdentity and written back from one.
 */
package wt.replication.unit;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import wt.enterprise.Master;
import wt.fc.UniquelyIdentified;
import wt.iba.value.IBAHolder;
import wt.util.WTException;

/**
 * The master of a replication unit: the number and name that all its versions share.
 */
@GenAsPersistable(superClass = Master.class, interfaces = { ReplicationUnit.class, UniquelyIdentified.class, IBAHolder.class },
    versions = { -6930411606247751911L }, properties = {
    @GeneratedProperty(name = "number", type = String.class),
    @GeneratedProperty(name = "name", type = String.class) })
public class WTUnitMaster extends _WTUnitMaster {
    static final long serialVersionUID = 1;

    // Gives callers a master that has already run initialize(); building one with new alone skips
    // that step.
    public static WTUnitMaster newWTUnitMaster() throws WTException {
        WTUnitMaster master = new WTUnitMaster();
        master.initialize();
        return master;
    }

    public wt.fc.IdentificationObject getIdentificationObject() throws WTException {
        // Built from the current number and name, so later changes to the master are not reflected
        // in an identity object fetched earlier.
        return WTUnitMasterIdentity.newWTUnitMasterIdentity(getNumber(), getName());
    }

    /** Takes the number and name of the identity (a change of identity). */
    public void setIdentificationObject(WTUnitMasterIdentity identity) throws WTException {
        // The number is set before the name, so if the name is vetoed, the number has already been
        // changed when the WTException is thrown.
        try {
            setNumber(identity.getNumber());
            setName(identity.getName());
        }
        catch (wt.util.WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }
}
