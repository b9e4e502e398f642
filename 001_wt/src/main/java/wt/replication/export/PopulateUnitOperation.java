package wt.replication.export;

import wt.fc.PersistenceHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.IxbHelper;
import wt.replication.ixbutil.ReplIxbExportHandler;
import wt.replication.unit.UnitOperation;
import wt.replication.unit.WTUnit;
import wt.replication.unit.WTUnitHelper;
import wt.util.WTException;

/**
 * Fills a unit with the export of its seed structures: each exported object's document and
 * content is added to the unit's content through its manifest.
 */
public class PopulateUnitOperation extends UnitOperation {

    public PopulateUnitOperation(WTUnit unit) {
        super(unit);
    }

    protected WTUnit execute(WTUnit unit) throws WTException {
        ReplIxbExportHandler handler = new ReplIxbExportHandler(unit);
        Exporter exporter = IxbHelper.newExporter(handler, null, unit.getName(), null, null, "replication");
        // The unit's product structure class chooses what to export; the ExportHandler keeps each
        // object from being written twice.
        WTUnitHelper.getReplicationProdStructClass(unit).export(unit, new ExportHandler(exporter));
        // Must come after the structure export, once the last object has gone to the exporter.
        exporter.finalizeExport();
        // Read again from the database so the caller gets the unit as changed by the export, not
        // the copy passed in.
        return (WTUnit) PersistenceHelper.manager.refresh(unit);
    }
}
