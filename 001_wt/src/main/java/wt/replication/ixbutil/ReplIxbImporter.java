package wt.replication.ixbutil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import wt.content.Streamed;
import wt.facade.ixb.IxbDocument;
import wt.ixb.automation.registry.ClientRegistryHandler;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.replication.unit.Manifest;
import wt.replication.unit.UnitOperationRecord;
import wt.replication.unit.WTUnit;
import wt.util.WTException;

/**
 * Imports the objects a received unit holds: each metadata document listed by the unit's
 * manifest is imported, in the import priority of its class handler (parts before the links that
 * join them; in the order listed where equal), with the unit's import handler (which gives the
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
        // Fails before reading the manifest, with the unit number in the message, so nothing is
        // imported without a handler.
        if (handler == null) {
            throw new WTException("The import handler of unit " + unit.getNumber() + " could not be made.");
        }
        Importer importer = new Importer(handler);
        Manifest manifest = new Manifest(unit);
        // TreeMap keeps priorities ascending, so lower priorities import first and each list keeps
        // manifest order. Example: documents of priority 2, 1, 2 import as the priority 1 one,
        // then both priority 2 ones as listed.
        Map<Integer, List<IxbDocument>> byPriority = new TreeMap<Integer, List<IxbDocument>>();
        for (Enumeration e = manifest.getMetadataList(); e.hasMoreElements();) {
            Streamed metadata = manifest.getMetadata((String) e.nextElement());
            // Names listed without stored metadata are skipped without a message.
            if (metadata != null) {
                // Every document is parsed before any is imported, so all of them are held in
                // memory at once.
                IxbDocument doc = IxbHelper.newIxbDocument(metadata.retrieveStream(), false);
                String handlerName = ClientRegistryHandler.getClassHandlerForTag(doc.getTag());
                // A tag with no registered class handler gets priority 0 and sorts before any
                // positive priority.
                int priority = handlerName == null ? 0
                        : ((ClassExporterImporterTemplate) importer.attributeExporterImporterManager.getHandler(handlerName)).getImportPriority();
                byPriority.computeIfAbsent(priority, p -> new ArrayList<IxbDocument>()).add(doc);
            }
        }
        for (List<IxbDocument> docs : byPriority.values()) {
            for (IxbDocument doc : docs) {
                // An exception here ends the loop; the remaining documents are not imported.
                importer.importElement(doc);
            }
        }
    }
}
