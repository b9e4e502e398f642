/*
 * A persistable baseline that records which iterations a unit held. Its annotation declares
 * asExported and asImported flags, which say whether the record was made on export or on import,
 * and a lock property.
 */
package wt.replication.unit;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import wt.fc.WTObject;
import wt.locks.Lock;
import wt.util.WTException;
import wt.vc.baseline.Baseline;

/**
 * The baseline of the iterations a unit held when it was exported or imported.
 */
@GenAsPersistable(superClass = WTObject.class, interfaces = { Baseline.class }, versions = { 4433712680048259534L }, properties = {
    @GeneratedProperty(name = "asExported", type = boolean.class),
    @GeneratedProperty(name = "asImported", type = boolean.class),
    @GeneratedProperty(name = "lock", type = Lock.class) })
public class ReplicationBaseline extends _ReplicationBaseline {
    static final long serialVersionUID = 1;

    // The baseline is built with the no-argument constructor and then initialize(), and is
    // returned unsaved; UnitBaselineOperation saves it before adding members.
    public static ReplicationBaseline newReplicationBaseline() throws WTException {
        ReplicationBaseline baseline = new ReplicationBaseline();
        baseline.initialize();
        return baseline;
    }
}
