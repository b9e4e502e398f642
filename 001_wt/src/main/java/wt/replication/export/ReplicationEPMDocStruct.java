/*
 * Exports the EPM document structures seeded in a unit: each unit seed link that points at an
 * EPMDocumentMaster is logged, resolved to exactly one iteration through the unit's EPM document
 * config spec, and then navigated with an ExportUnitVisitor that prints what the export handler
 * accepts. After each traversal the handler is marked as having exported EPM documents, which
 * later lets part traversals print build rules. The config spec is looked up on first use and
 * cached in a field, so every later call on the same instance reuses it, even for another unit.
 */
package wt.replication.export;

import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.replication.unit.RepLogServiceHelper;
import wt.replication.unit.ReplicationLog;
import wt.replication.unit.UnitSeedLink;
import wt.replication.unit.WTUnit;
import wt.replication.unit.WTUnitHelper;
import wt.replication.unit.WTUnitMasterKey;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.ManagedBaseline;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.visitor.Navigator;
import wt.visitor.ProductStructureNavigatorFactory;

/**
 * Exports the structure below the EPMDocumentMaster seeds of a unit.
 * It only retrieves the EPMDocument in the unit's EPMDocConfigSpec.
 */
public class ReplicationEPMDocStruct implements ReplicationProductStruct
{

    private final static String RESOURCE = "wt.replication.export.exportResource";
    private final static String CLASSNAME = ReplicationEPMDocStruct.class.getName();

    /**
     * Rebuilt for each seed inside export and given a fresh visitor before it traverses.
     */
    private Navigator navigator = null;
    /**
     * Stays null until the first lookup; after that setEpmDOCConfigSpec returns at once.
     */
    private EPMDocConfigSpec epmDOCConfigSpec = null;


    /**
     * Seeds that are not EPMDocumentMasters are skipped before anything is logged; a
     * WTPropertyVetoException from the lookups is rethrown wrapped in a WTException.
     */
    public void export(WTUnit theUnit, ExportHandler theExportHandler) throws WTException {
        EPMDocument epm = null;
        EPMDocumentMaster epmMaster = null;
        int rule = 0;
        try {
            QueryResult qResult = WTUnitHelper.service.getUnitSeedLinks(theUnit);
            while (qResult.hasMoreElements()) {
                UnitSeedLink unitSeedLink = (UnitSeedLink) qResult.nextElement();
                WTObject epmMasterKey = unitSeedLink.getSeed();
                if( epmMasterKey instanceof EPMDocumentMaster) {
                    if(theExportHandler.doExportObject(unitSeedLink)) {
                        printEPMDocSeed(unitSeedLink);
                    }
                } else {
                    continue;
                }
                epmMaster = (EPMDocumentMaster)epmMasterKey;
                setEpmDOCConfigSpec(theUnit);
                QueryResult epmIters = ConfigHelper.service.filteredIterationsOf(epmMaster, epmDOCConfigSpec);
                // Exactly one iteration must match: with 0 or with 2 or more, message 5 is logged
                // with the master's name and the export of the whole unit stops.
                if( epmIters.size() == 0 || epmIters.size() > 1 ) {
                    String masterName = epmMaster.getName();
                    Object[] args = { masterName };
                    RepLogServiceHelper.writeLogMessage(RESOURCE, "5", args);
                    throw new WTException(RESOURCE, "5", args);
                }
                epm = (EPMDocument)epmIters.nextElement();
                ExportUnitVisitor visitor =  new ExportUnitVisitor(theExportHandler);
                // set the Structure Parsing Rule
                setEpmDOCConfigSpec(theUnit);
                setNavigator(epm, epmDOCConfigSpec);

                navigator.setVisitor(visitor);
                navigator.traverse(epm);
                // Set after each traversal, so it is already true while the second and later seeds
                // are being traversed.
                theExportHandler.setEpmDocsExported(true);
            } // while generic unit seed links
        } catch (WTPropertyVetoException wte) {
            throw new WTException(wte);
        }
    }


    /**
     * Always true for this structure type.
     */
    public boolean isProductStructBaselinable() {
        return true;
    }

    /**
     * No action is taken on import.
     */
    public void visitOnImport(WTUnit theUnit, WTObject theObject) throws WTException {

    }

    /**
     * Always null, whatever class name is passed.
     */
    public Class getReplicator(String theClassName) throws WTException {
        return null;
    }


    // ************ PRIVATE METHODS  ***************
    private void setNavigator(Persistable root, ConfigSpec configSpec) throws WTException {
        try {
            if (root instanceof EPMDocument ) {
                navigator =
                        ProductStructureNavigatorFactory.newEPMDocNavigator(configSpec, 1);
            } else {
                RepLogServiceHelper.writeLogMessage(RESOURCE, "1", null);
                throw new WTException(RESOURCE, "1", null);
            }
        } catch (WTPropertyVetoException wte) {
            throw new WTException(wte);
        }
    }

    /**
     * Fails with message 7 when the unit has no EPM document config spec, and with message 4 when
     * the spec has an active baseline that does not resolve to a managed baseline.
     */
    private void setEpmDOCConfigSpec(WTUnit theUnit) throws WTException {
        // The config spec is looked up only once
        if (epmDOCConfigSpec != null) {
            return;
        } else {
            epmDOCConfigSpec = WTUnitHelper.service.getUnitEPMDocConfigSpec(theUnit);
            if(epmDOCConfigSpec == null) {
                RepLogServiceHelper.writeLogMessage(RESOURCE, "7", null);
                throw new WTException(RESOURCE, "7", null);
            }
            if (epmDOCConfigSpec.isBaselineActive()) {
                // The cast assumes the active baseline is a ManagedBaseline; any other baseline
                // type throws a ClassCastException here.
                ManagedBaseline mBL = (ManagedBaseline)epmDOCConfigSpec.getBaseline().getBaseline();
                if(mBL == null) {
                    RepLogServiceHelper.writeLogMessage(RESOURCE, "4", null);
                    throw new WTException(RESOURCE, "4", null);
                }
            }

            ReplicationLog.writeLog("Unit EPMDocConfigSpec is FOUND !!! ");
        }
    }

    // *********************************  Service Management ********************************

    public static void printEPMDocSeed(UnitSeedLink theUnitSeedLink ) {
        EPMDocumentMaster epmMaster = (EPMDocumentMaster) theUnitSeedLink.getSeed();
        String epmMasterNumber = epmMaster.getNumber();
        String epmMasterName = epmMaster.getName();
        WTUnit unit = theUnitSeedLink.getUnit();
        String unitNumber = unit.getNumber();
        String unitName = unit.getName();
        ExportLog.writeSeedLog("Unit EPMDocumentMaster SeedLink:  ");
        ExportLog.writeSeedLog("EPMDocumentMaster: " +  epmMasterNumber +"  " + epmMasterName);
        ExportLog.writeSeedLog("WTUnit: " + unitNumber + "  " + unitName );
    }

}
