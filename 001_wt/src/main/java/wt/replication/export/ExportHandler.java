package wt.replication.export;

import java.util.HashSet;
import java.util.Set;

import wt.ixb.publicforapps.Exporter;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Exports the objects of a unit's structures through an exporter, each object once, and notes
 * which kinds of structure (parts, CAD documents) were exported.
 */
public class ExportHandler {

    private final Exporter exporter;
    /**
     * Compared by equals and hashCode; this keeps each object from being exported twice by one
     * handler.
     */
    private final Set<Object> exported = new HashSet<Object>();
    private boolean wtPartsExported;
    private boolean epmDocsExported;

    public ExportHandler(Exporter exporter) {
        this.exporter = exporter;
    }

    /**
     * Exports the object unless it was already exported; true if it was exported now.
     */
    public boolean doExportObject(Object obj) throws WTException {
        // Null and repeats are skipped without calling the exporter.
        if (obj == null || exported.contains(obj)) {
            return false;
        }
        exporter.doExport(obj);
        // Recorded only after doExport returns, so an object whose export throws is not marked and
        // can be tried again.
        exported.add(obj);
        return true;
    }

    public boolean isObjectExported(Object obj) {
        return exported.contains(obj);
    }

    public boolean isWtPartsExported() {
        return wtPartsExported;
    }

    public void setWtPartsExported(boolean wtPartsExported) throws WTPropertyVetoException {
        this.wtPartsExported = wtPartsExported;
    }

    public boolean isEpmDocsExported() {
        return epmDocsExported;
    }

    public void setEpmDocsExported(boolean epmDocsExported) throws WTPropertyVetoException {
        this.epmDocsExported = epmDocsExported;
    }
}
