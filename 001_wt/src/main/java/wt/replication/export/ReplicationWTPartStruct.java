package wt.replication.export;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.part.WTPart;
import wt.part.WTPartConfigSpec;
import wt.part.WTPartMaster;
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
 * Exports the part structures of a unit. For each part-master seed, the one iteration chosen by
 * the unit's part config spec is traversed by a navigator. The config spec and the navigator are
 * kept as instance fields between calls.
 */
public class ReplicationWTPartStruct implements ReplicationProductStruct {
	
	private static final String RESOURCE = "wt.replication.export.exportResource";
	private static final String CLASSNAME = ReplicationWTPartStruct.class.getName();
	
	private Navigator navigator = null;
	private WTPartConfigSpec partConfigSpec = null;


	/**
	  * This method implements the export for the WTPart product structure.
	  * For each WTPartMaster seed of the unit, the single part iteration selected
	  * by the unit's WTPartConfigSpec is resolved and its product structure is
	  * traversed with an export visitor.
	  *
	  * @param unit The WTUnit wrapper object which contains the WTPart objects.
	  * @param exportHandler The export handler that performs the actual export.
	  * @exception WTException at an unexpected failure.
	  */
	public void export (WTUnit unit, ExportHandler exportHandler) throws WTException {
		ExportUnitVisitor exportVisitor = null;
		try {
			int wtPartCount = 0;
			// The spec is cached on the first call, so later calls on this instance reuse the spec
			// resolved for the first unit.
			setPartConfigSpec(unit);
			ReplicationLog.writeLog("********************  DEBUG ReplicationWTPartStruct::export() ******************");
			ReplicationLog.writeLog("partConfigSpec = "+ partConfigSpec);
			//
			QueryResult qr = WTUnitHelper.service.getUnitSeedLinks(unit);
			while (qr.hasMoreElements()) { 
				// List all objects in the unit
				UnitSeedLink unitSeedLink = (UnitSeedLink) qr.nextElement();
				WTObject seed = unitSeedLink.getSeed();
				if (seed instanceof WTPartMaster) {
					// Only the seed-log entry depends on the handler's answer; the structure below
					// is traversed for every part-master seed either way.
					if (exportHandler.doExportObject(unitSeedLink)) {
						printWTPartSeed(unitSeedLink);
					}
				} else {
					// Only part masters are handled here.
					continue;
				}
				
				WTPartMaster wtPartMaster = (WTPartMaster)seed;
				QueryResult qr1 = ConfigHelper.service.filteredIterationsOf(wtPartMaster, partConfigSpec);
				ReplicationLog.writeLog("********************  DEBUG ReplicationWTPartStruct::export() ******************");
				ReplicationLog.writeLog("PartHelper.getAllVersions::Number of parts = "+ qr1.size());
				
				// Exactly one iteration must match the config spec. Zero or several matches abort
				// the whole export with message "5", which carries the master's name.
				if (qr1.size() == 0 || qr1.size() > 1) {
					//Throw exception, we only expect 1 per the PartConfigSpec
					Object[] inArgs = new Object[1];
					String wtPartNum = wtPartMaster.getName();
					inArgs[0] = wtPartNum;
					RepLogServiceHelper.writeLogMessage(RESOURCE, "5", inArgs);
					throw new WTException(RESOURCE, "5", inArgs);
				}
				WTPart thePart = (WTPart) qr1.nextElement();
				// A new visitor and navigator are built for every seed, and the navigator field is
				// replaced each time.
				exportVisitor = new ExportUnitVisitor(exportHandler);
				setNavigator(thePart, partConfigSpec);
				navigator.setVisitor(exportVisitor);            
				navigator.traverse(thePart);
				
				// This is set after each finished traversal, so it is true once any part-master
				// seed has been traversed.
				exportHandler.setWtPartsExported(true);
			}
		} catch (WTPropertyVetoException e) {
			// Veto exceptions are rethrown wrapped, so callers only see WTException.
			throw new WTException(e);
		}
	}

	public void visitOnImport(WTUnit unit, WTObject object) throws WTException {
	}

	public Class getReplicator(String name) throws WTException {
		return null;
	}

	public boolean isProductStructBaselinable() {
		return true;
	}

	/**
	* Sets the part navigator for the given configuration spec.
	* @param fromObj the Persistable to be traversed; must be a WTPart
	* @exception WTException if fromObj is not a WTPart or the navigator cannot be created
	*/
	private void setNavigator (Persistable fromObj, ConfigSpec configSpec) throws WTException {
		try {
			// Only WTPart roots are accepted; anything else fails with message "1".
			if (!(fromObj instanceof WTPart)) {            	
				RepLogServiceHelper.writeLogMessage(RESOURCE, "1", null);
				throw new WTException(RESOURCE, "1", null);
			}
			navigator = ProductStructureNavigatorFactory.newPartNavigator(configSpec, 1);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	/**
	 * This method gets the WTPartConfigSpec of the unit.
	 * If the unit has no WTPartConfigSpec, or its active baseline is missing,
	 * an WTException is thrown.
	 * @param unit The WTUnit wrapper object which contains the WTPart object.
	 */
	private void setPartConfigSpec(WTUnit unit) throws WTException {
		// The spec is resolved once per instance, not once per unit.
		if (partConfigSpec != null) {
			// Already have the partConfigSpec.
			return;
		}
		partConfigSpec = WTUnitHelper.service.getUnitWTPartConfigSpec(unit);
		if (partConfigSpec == null) {
			RepLogServiceHelper.writeLogMessage(RESOURCE, "3", null);
			throw new WTException(RESOURCE, "3", null);
		}
		// With an active baseline, the baseline must resolve to a non-null ManagedBaseline,
		// otherwise message "4" is raised. Any other type fails the cast.
		if (partConfigSpec.isBaselineActive()) {
			ManagedBaseline mbl = (ManagedBaseline) partConfigSpec.getBaseline().getBaseline();
			if (mbl == null) {
				RepLogServiceHelper.writeLogMessage(RESOURCE, "4", null);
				throw new WTException(RESOURCE, "4", null);
			}
		}	
		ReplicationLog.writeLog("Unit WTPartConfigSpec is FOUND !!! ");
	}

	/**
	 * This method prints WTPartMaster seed link info in the seed log.
	 */
	public static void printWTPartSeed(UnitSeedLink sl) {
		// Precondition: the seed must be a WTPartMaster, otherwise the cast throws
		// ClassCastException.
		WTPartMaster pm = (WTPartMaster) sl.getSeed();
		String pNum = pm.getNumber();
		String pName = pm.getName();
		WTUnit u = sl.getUnit();
		String uNum = u.getNumber();
		String uName = u.getName();
		
		ExportLog.writeSeedLog("Unit WTPartMaster SeedLink:  ");
		ExportLog.writeSeedLog("WTPartMaster: " + pNum + "  " +pName);
		ExportLog.writeSeedLog("WTUnit: " + uNum + "  " + uName);			
	}
	
    /**
    * Prints baseline information
    */
    public static void printBaselineLog(ManagedBaseline baseline) {
        String myNum = baseline.getNumber();
        String myName = baseline.getName();
        String myDescription = baseline.getDescription();

        ExportLog.writeBaselineLog("Baseline: " + myNum + "  " + myName);
        ExportLog.writeBaselineLog("Baseline Description " + myDescription);
    }
    
   

}
