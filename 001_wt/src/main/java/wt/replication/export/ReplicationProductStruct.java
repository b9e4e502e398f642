package wt.replication.export;

import wt.fc.WTObject;
import wt.replication.unit.WTUnit;
import wt.util.WTException;

/**
 * A kind of product structure that a unit replicates (parts, CAD documents): how its seeds are
 * exported, how imported objects are visited, and whether a baseline of them can be made.
 */
public interface ReplicationProductStruct {

    /**
     * Objects go through exportHandler so each is exported once per unit.
     */
    public void export(WTUnit unit, ExportHandler exportHandler) throws WTException;

    public void visitOnImport(WTUnit unit, WTObject object) throws WTException;

    public Class getReplicator(String name) throws WTException;

    /**
     * When false, no baseline is made of this structure's objects.
     */
    public boolean isProductStructBaselinable();
}
