/*
 * Schedules the import of a replication unit, then runs it when the scheduler calls back.
 * scheduleImportOperation builds a ScheduleItem that targets the static doScheduledImport, with a
 * UnitImportRecord and a Locale as arguments. In one transaction it stores the item, the record
 * and the seed bytes as the record's content, and it fires IMPORT_SCHEDULED only after that
 * commit. doScheduledImport fires PRE_IMPORT, attaches an operation log and runs the interchange
 * importer in a transaction, recording success or failure on the record. Its finish message, log
 * detach and POST_IMPORT sit in a finally block, so they also run after a failed import.
 */
package wt.replication.imp;

import java.beans.PropertyVetoException;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

import wt.content.ApplicationData;
import wt.content.ContentServerHelper;
import wt.pom.Transaction;
import wt.queue.MethodArgument;
import wt.replication.ixbutil.ReplIxbImporter;
import wt.replication.unit.RepLogServiceHelper;
import wt.replication.unit.ReplicationProperties;
import wt.replication.unit.WTUnit;
import wt.replication.unit.WTUnitHelper;
import wt.replication.unit.WTUnitServerHelper;
import wt.replication.unit.WTUnitUtil;
import wt.scheduler.PersistantArg;
import wt.scheduler.PrimitiveArg;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleMethodArg;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ManagerServiceFactory;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTStandardDateFormat;

/**
 * StandardImportService schedules and runs the import of a WTUnit from
 * interexchange format.
 *
 **/

public class StandardImportService extends StandardManager implements ImportService, ImportServiceSrv,Serializable {

	private static final String RESOURCE = "wt.replication.imp.impResource";
	private static final String CLASSNAME = StandardImportService.class.getName();

	// Whether the schedule item for an import is enabled when it is created.
	private static boolean SCHEDULE_ITEM_ENABLED;

	// If verbose=true, will print to stdout extra debugging info
	private static boolean VERBOSE;
    
	 
 	static {
		// Both flags are read once from server properties, defaulting to true and false. Any
		// failure aborts class initialization, so the class cannot be loaded at all.
		try {
			WTProperties properties = WTProperties.getServerProperties();
			SCHEDULE_ITEM_ENABLED = properties.getProperty("wt.replication.scheduleitem_enabled", true);
			VERBOSE = properties.getProperty("wt.replication.verbose", false);
		} catch (Throwable t) {
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}

	@Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * The instance is initialized through the manager framework before it is returned.
	 */
	public static StandardImportService newStandardImportService() throws WTException {
		StandardImportService instance = new StandardImportService();
		instance.initialize();
		return instance;
	}

	@Override
	protected void performStartupProcess() throws ManagerException {
		super.performStartupProcess();
	}

	@Override
	public void registerEvents(ManagerService service) {
		// These three branch names are exactly the event names that this class passes to
		// dispatchVetoableEvent.
		service.addEventBranch(ImportServiceEvent.generateEventKey("PRE_IMPORT"),
				ImportServiceEvent.class.getName(), "PRE_IMPORT");
		service.addEventBranch(ImportServiceEvent.generateEventKey("POST_IMPORT"),
				ImportServiceEvent.class.getName(), "POST_IMPORT");
		service.addEventBranch(ImportServiceEvent.generateEventKey("IMPORT_SCHEDULED"),
				ImportServiceEvent.class.getName(), "IMPORT_SCHEDULED");
	}

	/**
	 * Dispatch an ImportServiceEvent.
	 * 
	 * @param eventName
	 *            One of the ImportServiceEvent.eventNames.
	 * @param unit
	 *            treated as an event target.
	 **/

	protected void dispatchVetoableEvent(String eventName, WTUnit unit) throws WTException {
		ImportServiceEvent event = new ImportServiceEvent(this, eventName, unit);
		// The key produced by the event selects the branch registered in registerEvents.
		getManagerService().dispatchVetoableEvent(event, event.getEventKey());
	}

	/**
	 * Schedules the import of the unit. seedData is stored as content of the
	 * import record; locale is used for log messages.
	 * 
	 **/

	@Override
	public void scheduleImportOperation(WTUnit unit, Timestamp runDate, String description, byte[] seedData,
			Locale locale) throws WTException, PropertyVetoException, FileNotFoundException,
			IOException {

		ScheduleItem si = ScheduleItem.newScheduleItem();

		// Imports go either to the shared replication queue or to a dedicated import queue.
		if (ReplicationProperties.ONE_QUEUE_FOR_REPL) {
			si.setQueueName("ReplicationQueue");
 		}else {
 		   si.setQueueName("ReplicationImportQueue");
 	    }
		
		// The scheduler invokes doScheduledImport by class and method name, so the argument array
		// below must match its parameter order (UnitImportRecord, Locale).
		si.setTargetClass("wt.replication.imp.StandardImportService");
		si.setTargetMethod("doScheduledImport");
		si.setToBeRun(1L);
		si.setStartDate(runDate);
 		si.setItemName("ReplicationUnitImport");

		// args:
		// index 0: persistent arg; UnitImportRecord
		// index 1: prim arg; locale
		ScheduleMethodArg args[] = new ScheduleMethodArg[2];

		// The record's start date is read back from the item, so setStartDate above must run
		// first.
		UnitImportRecord unitImportRecord = UnitImportRecord.newUnitImportRecord(unit, null, null, si.getStartDate());

                // The record starts with the unit's current import status.
                unitImportRecord.setStatus( unit.getImportStatus() );

		ApplicationData applData = ApplicationData.newApplicationData(unitImportRecord);

		PersistantArg pd = PersistantArg.newPersistantArg();
		pd.setClassName(UnitImportRecord.class.getName());

		// seedData must be non-null, because ByteArrayInputStream throws NullPointerException on a
		// null array.
		ByteArrayInputStream sbis = new ByteArrayInputStream(seedData);

		PrimitiveArg pa = PrimitiveArg.newPrimitiveArg();
		pa.setArgVal(new MethodArgument(Locale.class, locale));
		pa.setSequenceNumber(1);
		args[1] = pa;

		// Sequence number 0 puts the record argument first, matching doScheduledImport's first
		// parameter; the locale is at 1.
		pd.setSequenceNumber(0);
		args[0] = pd;

		if (description != null) {
 			si.setItemDescription(description);

		}
		// The schedule item, the scheduled status and the seed content commit together. On any
		// exception trx stays non-null, the finally block rolls back, and the exception
		// propagates.
		Transaction trx = new Transaction();
		try {
			trx.start();

			WTUnitServerHelper.service.createScheduledOperation(unitImportRecord, si, args, SCHEDULE_ITEM_ENABLED);

                        // The record is marked scheduled only when its schedule item is created
                        // enabled.
                        if ( SCHEDULE_ITEM_ENABLED )
                        {
 			   WTUnitHelper.ImportScheduled(unitImportRecord);
                        }

			// write the archived seed data
			applData.setFileName("imp_map_rules.txt");
			// The seed bytes become content of the import record under the fixed name
			// imp_map_rules.txt.
			ContentServerHelper.service.updateContent(unitImportRecord, applData, sbis);

			trx.commit();
			trx = null;
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}

		// This event is reached only after a successful commit, so listeners see the persisted
		// record.
		dispatchVetoableEvent("IMPORT_SCHEDULED", unit);

		if (VERBOSE) {
			System.out.println("scheduleImportOperation. Just dispatched IMPORT_SCHEDULED");
		}

	}

	/****
	 * Caller is the scheduler applying an import operation that was unlocked.
	 * 
	 */

	public static void doScheduledImport(UnitImportRecord unitImportRecord, Locale locale)
			throws WTException, WTPropertyVetoException {
		if (VERBOSE) {
			System.out.println("StandardImportService.doScheduledImport:");
		}

		// The method is static because the scheduler calls it, so the running manager instance is
		// looked up to dispatch events.
		ManagerService managerService = ManagerServiceFactory.getDefault();
		StandardImportService service = (StandardImportService) managerService
				.getManager(StandardImportService.class);
		WTUnit unit = unitImportRecord.getUnit();

		service.dispatchVetoableEvent("PRE_IMPORT", unit);
		if (VERBOSE) {
			System.out.println("doScheduledImport. Just dispatched PRE_IMPORT");
		}

		// The log must be registered before the writeLogMessage calls below, and it is
		// unregistered in the finally block.
		RepLogServiceHelper.registerUnitOperationLog(unitImportRecord, locale);

		// STARTING
		// writelog messages now that log is attached

		String timestamp = WTStandardDateFormat.format(new Date());
		RepLogServiceHelper.writeLogMessage(RESOURCE, "1", new Object[] { timestamp });

		Transaction trx = new Transaction();
		try {
			trx.start();
			// The unit is reloaded under a lock inside the transaction, so the import works on its
			// current state.
			unit = (WTUnit) WTUnitUtil.lockAndRefreshPersistentObject(unit);

			WTUnitHelper.ImportStarted(unitImportRecord);

			ReplIxbImporter importer = ReplIxbImporter.newReplIxbImporter(unit, unitImportRecord);
			importer.doImport();

			WTUnitHelper.ImportSuccessful(unitImportRecord);

			trx.commit();
			trx = null;
		} finally {
			// A non-null trx means commit was never reached: the work is rolled back and the
			// record is marked failed, then the original exception continues after the finally
			// block.
			if (trx != null) {
				trx.rollback();

				WTUnitHelper.ImportFailed(unitImportRecord);
			}

			// FINISHED
			// writelog messages now that log is attached

			timestamp = WTStandardDateFormat.format(new Date());
			RepLogServiceHelper.writeLogMessage(RESOURCE, "2", new Object[] { timestamp });

			RepLogServiceHelper.unregisterUnitOperationLog();

			// POST_IMPORT fires even after a failure. Its target is the reloaded unit if locking
			// succeeded, otherwise the record's unit.
			service.dispatchVetoableEvent("POST_IMPORT", unit);

			if (VERBOSE) {
				System.out.println("doScheduledImport. Just dispatched POST_IMPORT");
			}
		}

	}

	/**
	 * Retrieve the schedule item of the unit's latest import and enable it.
	 * 
	 * @return the enabled operation, or null if it could not be enabled
	 **/

	public static UnitImportRecord enableScheduleItem(WTUnit unit) {
		if (VERBOSE) {
			System.out.println("enableScheduleItem. unit name is " + unit.getName());
		}

		UnitImportRecord op = null;

		// WTException from either call is printed and turns the result into null; it is not
		// rethrown.
		try {
			op = (UnitImportRecord) WTUnitHelper.service
					.getLatestOperationRecord(unit, UnitImportRecord.class);
			WTUnitServerHelper.service.enableScheduledOperation(op);
		} catch (WTException ex) {
			op = null;
			ex.printStackTrace();
		}
		return op;
	}

}
