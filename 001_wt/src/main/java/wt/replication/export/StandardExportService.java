/*
 * Schedules exports of replication units and runs them when the scheduler fires.
 * scheduleExportOperation builds a one-shot ScheduleItem that names the static doScheduledExport,
 * with the unit's UnitExportRecord and a Locale as its two arguments. It creates the scheduled
 * operation in a transaction and then fires EXPORT_SCHEDULED. When the item runs,
 * doScheduledExport fetches the registered service instance, fires PRE_EXPORT, then populates the
 * unit and builds its manifest in one transaction. It marks the record successful or failed, and
 * in its finally block it logs the end time, unregisters the unit log and fires POST_EXPORT. Three
 * static flags read from server properties at class load switch scheduling, verbose output and
 * timing output.
 */
package wt.replication.export;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

import wt.pom.Transaction;
import wt.queue.MethodArgument;
import wt.replication.TestTime;
import wt.replication.unit.Manifest;
import wt.replication.unit.RepLogServiceHelper;
import wt.replication.unit.ReplicationProperties;
import wt.replication.unit.WTUnit;
import wt.replication.unit.WTUnitHelper;
import wt.replication.unit.WTUnitServerHelper;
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

public class StandardExportService extends StandardManager implements ExportServiceSrv, ExportService, Serializable {

	private static final String RESOURCE = "wt.replication.export.exportResource";
	private static final String CLASSNAME = StandardExportService.class.getName();
    /**
     * When true (the default), new schedule items are created enabled and the export record is
     * marked as scheduled; when false, the item is created but left for enableScheduleItem to
     * switch on later.
     */
    private static boolean SCHEDULE_ITEM_ENABLED = false;
    private static boolean PERFORMANCE = false;
    private static boolean VERBOSE = false;

    static {
        // Any failure while reading properties is printed and rethrown as
        // ExceptionInInitializerError, so the class fails to load instead of running with half-set
        // flags.
        try {
            WTProperties properties = WTProperties.getServerProperties();
            SCHEDULE_ITEM_ENABLED = properties.getProperty("wt.replication.scheduleitem_enabled", true);
            VERBOSE = properties.getProperty("wt.replication.verbose", false);
            PERFORMANCE = properties.getProperty("wt.replication.performance", false);
        } catch (Throwable reason) {
            reason.printStackTrace(System.err);
            throw new ExceptionInInitializerError(reason);
        }
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * initialize() must run before the instance is handed out, as the StandardManager lifecycle
     * requires.
     */
    public static StandardExportService newStandardExportService() throws WTException {
    	StandardExportService serviceInstance = new StandardExportService();
        serviceInstance.initialize();
        return serviceInstance;
    }

    @Override
    protected void performStartupProcess() throws ManagerException {
        // A failure to open the export log is only printed, so the service still starts.
        try {
            ExportLog.openLog();
        } catch (WTException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void registerEvents(ManagerService managerservice) {
    	// These three keys must match the event type strings passed to dispatchVetoableEvent
    	// below, or listeners registered for them are never reached.
    	managerservice.addEventBranch(ExportServiceEvent.generateEventKey("PRE_EXPORT"), ExportServiceEvent.class.getName(), "PRE_EXPORT");
    	managerservice.addEventBranch(ExportServiceEvent.generateEventKey("POST_EXPORT"), ExportServiceEvent.class.getName(), "POST_EXPORT");
        managerservice.addEventBranch(ExportServiceEvent.generateEventKey("EXPORT_SCHEDULED"), ExportServiceEvent.class.getName(), "EXPORT_SCHEDULED");
    }

    /**
     * The event carries this service as source and the unit; a listener veto comes back as the
     * declared WTPropertyVetoException.
     */
    protected void dispatchVetoableEvent(String eventType, WTUnit unit) throws WTException, WTPropertyVetoException {
        ExportServiceEvent event = new ExportServiceEvent(this, eventType, unit);
        getManagerService().dispatchVetoableEvent(event, event.getEventKey());
    }

	/**
	 * This method populates the unit and creates its manifest within a
	 * transaction. The static doScheduledExport method is executed by the
	 * scheduler.
	 * 
	 * @param unitExportRecord
	 *            The persisted scheduling record.
	 * @param locale
	 *            The locale for the log output.
	 * @exception WTException
	 *                at an unexpected failure.
	 * @exception WTPropertyVetoException
	 *                if the event is cancelled.
	 */
	public static void doScheduledExport (UnitExportRecord unitExportRecord, Locale locale) throws WTPropertyVetoException, WTException {
		// The scheduler calls this static method by name, so the running manager instance is
		// looked up instead of being passed in.
		StandardExportService exportService = (StandardExportService) ManagerServiceFactory.getDefault().getManager(StandardExportService.class);
		WTUnit unit = unitExportRecord.getUnit();
		if (VERBOSE) {
			System.out.println("StandardExportService.doScheduledExport: unit name is " + unit.getName() + "; locale is " + locale);
		}
		// The per-unit log is registered before any message is written and unregistered in the
		// finally block, so every message of this run goes to that unit's log.
		RepLogServiceHelper.registerUnitOperationLog(unitExportRecord, locale);
		String dateAsString = WTStandardDateFormat.format(new Date());
		RepLogServiceHelper.writeLogMessage(RESOURCE, "8", new Object[] { dateAsString });
		// PRE_EXPORT fires before the try block; if it throws, no transaction starts and the
		// finally block with its end message and POST_EXPORT is never reached.
		exportService.dispatchVetoableEvent("PRE_EXPORT", unit);
        Transaction transaction = new Transaction();
		try {
			transaction.start();
			unit = exportService.populateUnit(unit);
			Manifest manifest = new Manifest(unit);
			try {
				manifest.createManifestDomTree();						
			} catch (IOException ioException) {
				RepLogServiceHelper.writeLogMessage(RESOURCE, "10", new Object[] { unit.getName(), unit.getNumber() } );
				throw new WTException(ioException, RESOURCE, "10", new Object[] { unit.getName(), unit.getNumber() });
			} catch (PropertyVetoException pve) {
				RepLogServiceHelper.writeLogMessage(RESOURCE, "10", new Object[] { unit.getName(), unit.getNumber() } );
				throw new WTException(pve, RESOURCE, "10", new Object[] { unit.getName(), unit.getNumber() });
			}
			// Success is recorded inside the transaction, so the record's status commits or rolls
			// back together with the populated unit and manifest.
			WTUnitHelper.ExportSuccessful(unitExportRecord);
			transaction.commit();
			// Clearing the reference tells the finally block that the commit happened; any
			// exception before this point leaves it set, which triggers the rollback and
			// ExportFailed.
			transaction = null;
		} finally {
			if (transaction != null) {
				transaction.rollback();
				// ExportFailed runs after the rollback, so the failure status is not undone by it.
				WTUnitHelper.ExportFailed(unitExportRecord);
			}
			// Runs on both success and failure, so every run that got past PRE_EXPORT logs an end
			// time.
			dateAsString = WTStandardDateFormat.format(new Date());
			RepLogServiceHelper.writeLogMessage(RESOURCE, "9", new Object[] { dateAsString });
			RepLogServiceHelper.unregisterUnitOperationLog();
			// On success this passes the unit returned by populateUnit; if populateUnit threw, it
			// still passes the unit read from the record.
			exportService.dispatchVetoableEvent("POST_EXPORT", unit);
		}
	}

	/**
	 * Looks up the latest export record of the unit and enables its scheduled operation; on
	 * WTException the trace is printed and null is returned instead of throwing.
	 */
	public static UnitExportRecord enableScheduleItem(WTUnit unit) {
		if (VERBOSE) {
			System.out.println("enableScheduleItem. unit name is " + unit.getName());
		}
		UnitExportRecord record = null;
		try {
			record = (UnitExportRecord) WTUnitHelper.service.getLatestOperationRecord(unit, UnitExportRecord.class);
			WTUnitServerHelper.service.enableScheduledOperation(record);
		} catch (WTException e) {
			record = null;
			e.printStackTrace();
		}
		return record;
	}

	/**
	 * The work is done by PopulateUnitOperation under a locking transaction; the PERFORMANCE flag
	 * only wraps it with elapsed-time and memory printouts.
	 */
	public WTUnit populateUnit(WTUnit unit) throws WTException {
		TestTime testTime = null;
		if (PERFORMANCE) {
			testTime = new TestTime();
			testTime.start();
			System.out.println("populateUnit() at start: Free memory is " + testTime.getFreeMemory() + " bytes");
			System.out.println("populateUnit() at start: Total memory is " + testTime.getTotalMemory() + " bytes");
		}
		PopulateUnitOperation populateUnitOperation = new PopulateUnitOperation(unit);
		// The caller must use this returned unit and not the argument, as doScheduledExport does.
		WTUnit populatedUnit = (WTUnit) populateUnitOperation.executeLockingTransaction();
		if (PERFORMANCE) {
			testTime.stop();
			System.out.println("populateUnit(): Time spent is " + testTime.getElapsedTime() + " msec");
			System.out.println("populateUnit() at end: Free memory is " + testTime.getFreeMemory() + " bytes");
			System.out.println("populateUnit() at end: Total memory is " + testTime.getTotalMemory() + " bytes");
		}
		return populatedUnit;
	}

	@Override
	public void scheduleExportOperation(WTUnit unit, Timestamp scheduledTime, String description,
			Locale locale) throws WTException, WTPropertyVetoException {
        ScheduleItem scheduleItem = ScheduleItem.newScheduleItem();
        if (ReplicationProperties.ONE_QUEUE_FOR_REPL) {
            scheduleItem.setQueueName("ReplicationQueue");
        } else {
            scheduleItem.setQueueName("ReplicationExportQueue");
        }
        // The scheduler resolves the target by these strings, so renaming this class or
        // doScheduledExport breaks already scheduled items.
        scheduleItem.setTargetClass("wt.replication.export.StandardExportService");
        scheduleItem.setTargetMethod("doScheduledExport");
        // The item runs once.
        scheduleItem.setToBeRun(1L);
        scheduleItem.setStartDate(scheduledTime);
        scheduleItem.setItemName("ReplicationUnitExport");
        // The array order must match the parameters of doScheduledExport: the record first, then
        // the Locale.
        ScheduleMethodArg[] scheduleMethodArgs = new ScheduleMethodArg[2];
        // The record takes its start date from the schedule item and its status from the unit's
        // current export status.
        UnitExportRecord record = UnitExportRecord.newUnitExportRecord(unit, null, null, scheduleItem.getStartDate());
        record.setStatus(unit.getExportStatus());
    	// Create the PersistentArg for the Replication Export scheduling service.
        // The persisted args (saved when the schedule service is created) will be
        // passed as an argument to the doScheduledExport method during execution of the service.
        PersistantArg persistentArg = PersistantArg.newPersistantArg();
        persistentArg.setClassName(UnitExportRecord.class.getName());
        // Sequence 0 binds this argument to the UnitExportRecord parameter; only the class name is
        // set here, and the record itself is passed separately to createScheduledOperation.
        persistentArg.setSequenceNumber(0);
        scheduleMethodArgs[0] = persistentArg;
        // Also add the locale to the list of persisted args.
        PrimitiveArg primitiveArg = PrimitiveArg.newPrimitiveArg();
        primitiveArg.setArgVal(new MethodArgument(Locale.class, locale));
        // Sequence 1 binds the locale to the second parameter of doScheduledExport.
        primitiveArg.setSequenceNumber(1);
        scheduleMethodArgs[1] = primitiveArg;
        if (description != null) {
            scheduleItem.setItemDescription(description);
        }
        // Create the scheduled operation within a transaction.
        Transaction transaction = new Transaction();
        try {
            transaction.start();
            // The record, item and arguments are created in one transaction, so a failure leaves
            // none of them behind.
            WTUnitServerHelper.service.createScheduledOperation(record, scheduleItem, scheduleMethodArgs, SCHEDULE_ITEM_ENABLED);
            // The record is marked scheduled only when the item is really enabled.
            if (SCHEDULE_ITEM_ENABLED) {
            	WTUnitHelper.ExportScheduled(record);
            }
            transaction.commit();
            transaction = null;
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }
        }
        // This event fires after the commit, so a veto here surfaces as an exception but does not
        // remove the scheduled operation.
        dispatchVetoableEvent("EXPORT_SCHEDULED", unit);
	}
}
