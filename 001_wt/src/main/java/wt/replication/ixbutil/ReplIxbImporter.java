package wt.replication.ixbutil;

import java.util.Enumeration;

import wt.content.Streamed;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.replication.unit.Manifest;
import wt.replication.unit.UnitOperationRecord;
import wt.replication.unit.WTUnit;
import wt.util.WTException;

/**
 * Imports the objects a received unit holds: each metadata document listed by the unit's
 * manifest is imported, in the order listed, with the unit's import handler (which gives the
 * content files and builds the baselines).
 */
public class ReplIxbImporter {

    private WTUnit unit;
    private UnitOperationRecord record;

    public static ReplIxbImporter newReplIxbImporter(WTUnit unit, UnitOperationRecord record) throws WTException {
        ReplIxbImporter importer = new ReplIxbImporter();
        importer.unit = unit;
        importer.record = record;
        return importer;
    }

    public UnitOperationRecord getRecord() {
        return record;
    }

    public void doImport() throws WTException {
        ReplIxbImportHandler handler = ReplIxbImportHandler.newReplIxbImportHandler(unit);
        if (handler == null) {
            throw new WTException("The import handler of unit " + unit.getNumber() + " could not be made.");
        }
        Importer importer = new Importer(handler);
        Manifest manifest = new Manifest(unit);
        for (Enumeration e = manifest.getMetadataList(); e.hasMoreElements();) {
            Streamed metadata = manifest.getMetadata((String) e.nextElement());
            if (metadata != null) {
                importer.importElement(IxbHelper.newIxbDocument(metadata.retrieveStream(), false));
            }
        }
    }
}
