package wt.replication.unit;

import java.util.Enumeration;
import java.util.Hashtable;

import wt.access.AccessPermission;
import wt.content.ApplicationData;
import wt.content.ContentServerHelper;
import wt.doc.DepartmentList;
import wt.doc.DocumentType;
import wt.doc.WTDocument;
import wt.doc.WTDocumentConfigSpec;
import wt.epm.EPMDocConfigSpec;
import wt.events.KeyedEvent;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.StandardPersistenceManager;
import wt.fc.WTObject;
import wt.folder.FolderHelper;
import wt.iba.value.IBAHolder;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.publicforhandlers.LogHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.part.WTPart;
import wt.part.WTPartConfigSpec;
import wt.part.WTPartDescribeLink;
import wt.part.WTPartUsageLink;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.queue.MethodArgument;
import wt.replication.WTReplicationException;
import wt.replication.export.UnitExportRecord;
import wt.replication.imp.UnitImportRecord;
import wt.replication.receiver.UnitReceiveRecord;
import wt.scheduler.PersistantArg;
import wt.scheduler.ScheduleHistory;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleMethodArg;
import wt.scheduler.SchedulingHelper;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionMgr;
import wt.session.SessionServerHelper;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.baseline.BaselineMember;
import wt.vc.baseline.Baselineable;

/**
 * Description:  This class implements the Replication Unit service.<p>
 */

public class StandardWTUnitService extends wt.services.StandardManager implements WTUnitServerService, WTUnitService, java.io.Serializable {
    private static final String RESOURCE = "wt.replication.unit.unitResource";
    private static final String CLASSNAME = StandardWTUnitService.class.getName();
    private static boolean VERBOSE;
    private static boolean REPL_READ_ONLY;
    private static boolean CREATE_CONTENT_FOR_DOC;
    private static String CONTENT_DIR;
    private static String PARTS_FOLDER_PATH;
    private static String DOC_FOLDER_PATH;
    private static String PART_NAME_PREFIX;
    private static String DOC_NAME_PREFIX;
    private static String DOC_DEPARTMENT = "DESIGN";
    private static String DOC_FILE_SUFFIX = ".doc";
    private static String DOC_TYPE = "$$Document";
    private static String CONTENT_FILE_NAME;
    private static String TEMP_DIR;
    private static String PART_ORGANIZER_NAME = "PartOrganizerName";
    private static String PART_ORGANIZER_DESCRIPTION = "PartOrganizerDescription";
    private static String PART_BOOLEAN_IBA_NAME = "PartBooleanIBA Name";
    private static String PART_BOOLEAN_IBA_DESCRIPTION = "PartBooleanIBA Description";
    private static String PART_BOOLEAN_IBA_DISPLAY_NAME = "PartBooleanIBA Display Name";
    private static String PART_FLOAT_IBA_NAME = "PartFloatIBA Name";
    private static String PART_FLOAT_IBA_DESCRIPTION = "PartFloatIBA Description";
    private static String PART_FLOAT_IBA_DISPLAY_NAME = "PartFloatIBA Display Name";
    private static String PART_INTEGER_IBA_NAME = "PartIntegerIBA Name";
    private static String PART_INTEGER_IBA_DESCRIPTION = "PartIntegerIBA Description";
    private static String PART_INTEGER_IBA_DISPLAY_NAME = "PartIntegerIBA Display Name";
    private static String PART_RATIO_IBA_NAME = "PartRatioIBA Name";
    private static String PART_RATIO_IBA_DESCRIPTION = "PartRatioIBA Description";
    private static String PART_RATIO_IBA_DISPLAY_NAME = "PartRatioIBA Display Name";
    private static String PART_STRING_IBA_NAME = "PartStringIBA Name";
    private static String PART_STRING_IBA_DESCRIPTION = "PartStringIBA Description";
    private static String PART_STRING_IBA_DISPLAY_NAME = "PartStringIBA Display Name";
    private static String PART_URL_IBA_NAME = "PartURLIBA Name";
    private static String PART_URL_IBA_DESCRIPTION = "PartURLIBA Description";
    private static String PART_URL_IBA_DISPLAY_NAME = "PartURLIBA Display Name";
    private static String PART_TIMESTAMP_IBA_NAME = "PartTimestampIBA Name";
    private static String PART_TIMESTAMP_IBA_DISPLAY_NAME = "PartTimestampIBA Display Name";
    private static String PART_TIMESTAMP_IBA_DESCRIPTION = "PartTimestampIBA Description";

    private static boolean QA_TEST;
    private static boolean ADD_IBA_DEFS_TO_PART;
    private static boolean REPLICATION_BUGS_TEST;

    private static int TREE_NODE_NUM_CHILDREN = 2;
    private static int count = 0;
    private static int docCount = 0;
    private static int docFileCount = 0;

    private static String BOOLEAN_DEFINITION_BASE_NAME = "PartTestBoolean";
    private static String FLOAT_DEFINITION_BASE_NAME = "PartTestFloat";
    private static String INTEGER_DEFINITION_BASE_NAME = "PartTestInteger";
    private static String RATIO_DEFINITION_BASE_NAME = "PartTestRatio";
    private static String STRING_DEFINITION_BASE_NAME = "PartTestString";
    private static String TIMESTAMP_DEFINITION_BASE_NAME = "PartTestTimeStamp";
    private static String URL_DEFINITION_BASE_NAME = "PartTestURL";
    private static String QA_BOOLEAN_DEFINITION_BASE_NAME = "TestBoolean";
    private static String QA_FLOAT_DEFINITION_BASE_NAME = "TestFloat";
    private static String QA_INTEGER_DEFINITION_BASE_NAME = "TestInteger";
    private static String QA_STRING_DEFINITION_BASE_NAME = "TestString";
    private static String QA_TIMESTAMP_DEFINITION_BASE_NAME = "TestTimeStamp";
    private static String QA_URL_DEFINITION_BASE_NAME = "TestURL";
    private static String QA_BOOLEAN_DEFINITION_SUB_NAME = "SubBoolean";
    private static String QA_FLOAT_DEFINITION_SUB_NAME = "SubFloat";
    private static String QA_INTEGER_DEFINITION_SUB_NAME = "SubInteger";
    private static String QA_STRING_DEFINITION_SUB_NAME = "SubString";
    private static String QA_TIMESTAMP_DEFINITION_SUB_NAME = "SubTimeStamp";
    private static String QA_URL_DEFINITION_SUB_NAME = "SubURL";
    private Hashtable attrsTable;
    private static int numDefsChildren = 10;
    private static int numDefsChildrenForQA = 3;

    static {
        // Any failure while reading the server properties stops the class from loading.
        // Replication read-only mode defaults to true and every test flag defaults to false.
        try {
            WTProperties prop = WTProperties.getServerProperties();
            VERBOSE = prop.getProperty("wt.replication.verbose", false);
            REPL_READ_ONLY = prop.getProperty("wt.replication.unit.replication_read_only", true);
            //get the rest of properties
            CREATE_CONTENT_FOR_DOC = prop.getProperty("wt.replication.test.createContentForDoc", false);
            CONTENT_DIR = prop.getProperty("wt.replication.test.contentDir");
            PARTS_FOLDER_PATH = prop.getProperty("wt.replication.test.partFolderPath");
            DOC_FOLDER_PATH = prop.getProperty("wt.replication.test.docFolderPath");
            PART_NAME_PREFIX = prop.getProperty("wt.replication.test.partNamePrefix");
            DOC_NAME_PREFIX = prop.getProperty("wt.replication.test.docNamePrefix");
            CONTENT_FILE_NAME = prop.getProperty("wt.replication.test.contentFileName");
            TEMP_DIR = prop.getProperty("wt.replication.test.tempDir");
            QA_TEST = prop.getProperty("wt.replication.test.QATest", false);
            ADD_IBA_DEFS_TO_PART = prop.getProperty("wt.replication.test.addIBADefsToPart", false);
            REPLICATION_BUGS_TEST = prop.getProperty("wt.replication.test.replicationBugsTest", false);
        }  // end of try block
        catch (Throwable t) {
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    class  WTUnitEventListener extends ServiceEventListenerAdapter {
        public WTUnitEventListener(String manager) {
            super(manager);
        }

        /**
         * Vetoable events sent to this listener are accepted without any check, because the body
         * is empty.
         */
        public void notifyVetoableEvent(Object event) throws WTException, WTPropertyVetoException {}
    }

    public StandardWTUnitService() {}

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Registers the unit listeners once at startup. The shared listener takes modification and
     * new-iteration events, and each anonymous listener handles a single persistence event.
     */
    protected synchronized void performStartupProcess() throws ManagerException {
        super.performStartupProcess();

        WTUnitEventListener listener = new WTUnitEventListener(getConceptualClassname());

        getManagerService().addEventListener(listener,
                PersistenceManagerEvent.generateEventKey("PREPARE_FOR_MODIFICATION"));
        getManagerService().addEventListener(listener,
                VersionControlServiceEvent.generateEventKey("NEW_ITERATION"));

        // delete all of the unit operation records when the unit
        // is deleted.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                getConceptualClassname()) {
            // Runs before the unit row is deleted, so the operation records linked to the unit can
            // still be navigated and removed.
            public void notifyVetoableEvent(Object event) throws WTException {
                PersistenceManagerEvent pme = (PersistenceManagerEvent) event;
                Persistable target = pme.getTarget();
                if (target instanceof WTUnit) {
                    removeAllOperationRecords((WTUnit)target);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

        // delete all of the baseline for the unit
        // as well as the config specs.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                getConceptualClassname())
        {
            public void notifyVetoableEvent(Object event) throws WTException {
                PersistenceManagerEvent pme = (PersistenceManagerEvent) event;
                Persistable target = pme.getTarget();
                if (target instanceof WTUnit) {
                    // Runs after the delete. A fresh session context with administrator rights
                    // lets the config specs and baseline be removed whatever the caller's rights
                    // are.
                    SessionContext sc = SessionContext.newContext();
                    try {
                        SessionHelper.manager.setAdministrator();
                        UnitConfigSpecOperation.removeUnitWTPartConfigSpec((WTUnit)target);
                        UnitConfigSpecOperation.removeUnitEPMDocConfigSpec((WTUnit)target);
                        UnitConfigSpecOperation.removeUnitWTDocumentConfigSpec((WTUnit)target);
                        UnitBaselineOperation.removeReplicationBaseline((WTUnit)target);
                    }
                    finally {
                        // Restores the caller's session context even when one of the removals
                        // throws.
                        SessionContext.setContext(sc);
                    }
                }
            }
        }, PersistenceManagerEvent.generateEventKey("POST_DELETE"));

        // when a schedule history is updated, we also need to update our unit operation
        // so that the status is in sync.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                getConceptualClassname())
        {
            public void notifyVetoableEvent(Object event) throws WTException {
                PersistenceManagerEvent pme = (PersistenceManagerEvent) event;
                Persistable target = pme.getTarget();
                if (target instanceof ScheduleHistory) {
                    // Access enforcement is turned off while the schedule item and its arguments
                    // are read, and the previous setting is restored in the finally block.
                    boolean retval =
                            SessionServerHelper.manager.setAccessEnforced(false);
                    try {
                        ScheduleHistory history = (ScheduleHistory)target;
                        ScheduleItem item = history.getScheduleItem();
                        // A history with no schedule item cannot be matched to an operation
                        // record, so the update fails.
                        if (item == null) {
                            throw new WTReplicationException();
                        }
                        // Only histories whose status is not COMPLETED are copied onto the
                        // operation record. If several arguments hold an operation record, the
                        // last one found wins.
                        if (history.getInstanceStatus().toString().compareTo("COMPLETED") != 0) {
                            UnitOperationRecord record = null;
                            Enumeration enu = getScheduleItemArgs(item);
                            while (enu.hasMoreElements()) {
                                ScheduleMethodArg methodArg =
                                        (ScheduleMethodArg)enu.nextElement();
                                MethodArgument arg = methodArg.getMethodArgument();
                                if (arg.getArg() instanceof UnitOperationRecord) {
                                    record = (UnitOperationRecord)arg.getArg();
                                }
                            }
                            if (record != null) {
                                try {
                                    WTUnitHelper.setStatus(record, history.getInstanceStatus(),
                                            history.getCompletionTime());
                                }
                                catch (WTPropertyVetoException e) {
                                    throw new ManagerException(getManagerService(), e);
                                }
                            }
                        }
                    }
                    finally {
                        SessionServerHelper.manager.setAccessEnforced(retval);
                    }
                }
            }
        }, PersistenceManagerEvent.generateEventKey("UPDATE"));

        // inflate the creator reference of each unit operation record
        // while inflating the result.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                getConceptualClassname())
        {
            public void notifyVetoableEvent(Object event) throws WTException
            {
                PersistenceManagerEvent pme = (PersistenceManagerEvent) event;
                QueryResult results = pme.getQueryResult();
                // Creator references are inflated only when the display attributes ask for this
                // package.
                if (StandardPersistenceManager.requiresInflate(
                        "wt.replication.unit", pme.getDisplayAttributes()))
                {
                    while (results.hasMoreElements())
                    {
                        Object obj = results.nextElement();
                        if (obj instanceof UnitOperationRecord)
                        {
                            WTPrincipalReference ref =
                                    ((UnitOperationRecord)obj).getCreator();
                            if (ref != null) {
                                ref.inflate();
                            }
                        }
                    }
                    // Rewinds the result after it has been walked here, so the caller still sees
                    // every element.
                    results.reset();
                }
            }
        }, PersistenceManagerEvent.generateEventKey("INFLATE_RESULT"));
        // A log that fails to open is only printed, so startup still completes.
        try {
            ReplicationLog.openLog();
        }
        catch (WTException wte) {
            wte.printStackTrace();
        }
    }

    /**
     *  Creates a new Standard WT Replication Unit Service object.<p>
     *  @return the new StandardWTUnitService.
     *  @throws wt.util.WTException
     **/
    public static StandardWTUnitService newStandardWTUnitService() throws WTException
    {
        // initialize() must run before the instance is used; this factory always calls it.
        StandardWTUnitService instance = new StandardWTUnitService();
        instance.initialize();
        return instance;
    }

    /**
     *
     *  Delete a scheduled operation record if requested by its creator
     *  while it is still scheduled, and reset the unit's status.
     **/
    public void deleteScheduledOperation(UnitOperationRecord operation)
        throws WTException, WTPropertyVetoException
    {
        // Only the creator may delete a record, and only while it is still SCHEDULED. Any other
        // caller gets an access-denied error with the DELETE permission.
        WTPrincipal principal = (WTPrincipal)operation.getCreator().getObject();
        if (operation.getStatus() != UnitReplicationStatus.SCHEDULED ||
            !principal.equals(SessionHelper.manager.getPrincipal()))
        {
            Object[] objs = { principal.toString(),
                              AccessPermission.DELETE, operation.toString() };
            throw new WTException("wt.access.accessResource", "8", objs);
        }

        // actually do the delete.
        SessionContext sc = SessionContext.newContext();
        Transaction trx = new Transaction();
        try
        {
            trx.start();

            // switch to administrator in order to perform the delete.
            SessionHelper.manager.setAdministrator();
            PersistenceHelper.manager.delete(operation);
            boolean update = false;
            WTUnit unit = operation.getUnit();
            // After the delete, the unit's status for this kind of operation is taken from the
            // newest remaining record of the same class, or set to EMPTY when none is left. Other
            // record classes leave the unit untouched.
            if (operation instanceof UnitExportRecord)
            {
                UnitExportRecord exportOp = (UnitExportRecord)
                        getLatestOperationRecord(unit, UnitExportRecord.class);
                if (exportOp != null) {
                    unit.setExportStatus(exportOp.getStatus());
                }
                else {
                    unit.setExportStatus(UnitReplicationStatus.EMPTY);
                }
                update = true;
            }
            else if (operation instanceof UnitImportRecord)
            {
                UnitImportRecord importOp = (UnitImportRecord)
                        getLatestOperationRecord(unit, UnitImportRecord.class);
                if (importOp != null) {
                    unit.setImportStatus(importOp.getStatus());
                }
                else {
                    unit.setImportStatus(UnitReplicationStatus.EMPTY);
                }
                update = true;
            }
            else if (operation instanceof UnitReceiveRecord)
            {
                UnitReceiveRecord receiveOp = (UnitReceiveRecord)
                        getLatestOperationRecord(unit, UnitReceiveRecord.class);
                if (receiveOp != null) {
                    unit.setReceiverStatus(receiveOp.getStatus());
                }
                else {
                    unit.setReceiverStatus(UnitReplicationStatus.EMPTY);
                }
                update = true;
            }

            if (update) {
                PersistenceServerHelper.manager.update(unit);
            }
            trx.commit();
            // Clearing the transaction marks the commit as done, so the finally block rolls back
            // only on failure.
            trx = null;
        }
        finally
        {
            if (trx != null) {
                trx.rollback();
            }
            SessionContext.setContext(sc);
        }
    }

    /**
     * Create a scheduled unit operation record.
     *
     * @param operation The unit operation record.
     * @param item The schedule item to add.
     * @param args The schedule method arguments; the first one is set to reference the saved operation record.
     * @param scheduleActive If false, the added schedule item is cancelled and the operation status set to empty.
     * @exception wt.util.WTException
     */
    public void createScheduledOperation(UnitOperationRecord operation, ScheduleItem item,
                                         ScheduleMethodArg[] args, boolean scheduleActive)
            throws WTException
    {
        Transaction trx = new Transaction();
        try {
            trx.start();

            // The record is saved first so that args[0] can reference its persisted identity. args
            // must hold at least one element, and that element must be a PersistantArg.
            operation = (UnitOperationRecord)PersistenceHelper.manager.save(operation);

            PersistantArg pArg = (PersistantArg)args[0];
            pArg.setArgRef(ObjectReference.newObjectReference(operation));

            boolean retVal = true;
            ScheduleItem tmpItem;
            try {
                // Scheduling runs with access enforcement off. The prior setting is restored even
                // if addItem or cancelItem throws.
                retVal = SessionServerHelper.manager.setAccessEnforced(false);
                tmpItem = SchedulingHelper.service.addItem(item, args);

                // if there's no active flag, cancel the operation so that it doesn't
                // execute
                if (!scheduleActive) {
                    // An inactive schedule is cancelled straight away so that it never runs, and
                    // the record's status is set to EMPTY.
                    SchedulingHelper.service.cancelItem(tmpItem);
                    // Reloads the record after cancelling, so the status and schedule item are set
                    // on the current stored copy.
                    operation = (UnitOperationRecord)PersistenceHelper.manager.refresh(operation);
                    operation.setStatus(UnitReplicationStatus.EMPTY);
                }
            }
            finally {
                SessionServerHelper.manager.setAccessEnforced(retVal);
            }
            // The schedule item is attached and saved in the same transaction as the record, so a
            // failure rolls back both.
            operation.setScheduleItem(tmpItem);
            PersistenceHelper.manager.save(operation);

            trx.commit();
            trx = null;
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    /**
     * Enable an existing unit operation to run.
     *
     * @param operation The unit operation record.
     * @exception wt.util.WTException
     */
    public void enableScheduledOperation(UnitOperationRecord operation) throws WTException {
        // With access enforcement off, a null operation or a record with no schedule item does
        // nothing.
        boolean retval = true;
        try {

            retval = SessionServerHelper.manager.setAccessEnforced(false);
            if (operation != null) {
                ScheduleItem item = operation.getScheduleItem();
                if (item != null) {
                    SchedulingHelper.service.modifyItem(item);
                }
            }

        } finally {
            SessionServerHelper.manager.setAccessEnforced(retval);
        }
    }

    /**
     * Add a seed object to the unit.
     *
     * @param obj The seed object.
     * @param unit WTUnit.
     *
     * @return The modified unit.
     *
     * @exception wt.util.WTException
     */
    public wt.replication.unit.WTUnit addSeedObjectToUnit(WTObject obj, WTUnit unit)
        throws WTException
    {
        return new UnitSeedOperation(obj, unit, 1).executeLockingTransaction();
    }

    /**
     * Returns the seed object links for the unit.
     *
     * @param unit The unit object.
     *
     * @return the QueryResult of all links.
     *
     * @exception wt.util.WTException
     */
    public wt.fc.QueryResult getUnitSeedLinks(WTUnit unit) throws WTException {
        return (UnitSeedOperation.getUnitSeedLinks(unit));
    }

    /**
     * Returns the seed objects for the unit.
     *
     * @param unit The unit object.
     *
     * @return the QueryResult of all Seed objects.
     *
     * @exception wt.util.WTException
     */
    public wt.fc.QueryResult getUnitSeedObjects(WTUnit unit) throws WTException {
        return (UnitSeedOperation.getUnitSeedObjects(unit));
    }

    /**
     * Returns true if the object is a seed object of the unit, otherwise returns false.
     *
     * @param obj The unit seed object.
     * @param unit WTUnit.
     *
     * @return true if a unit seed link exists.
     *
     * @exception wt.util.WTException
     */
    public boolean isSeedObjectInUnit(WTObject obj, WTUnit unit) throws WTException {
        return (UnitSeedOperation.findUnitSeedLink(obj, unit) != null);
    }

    /**
     * Remove a seed object from the unit.
     * <BR>
     * @param obj The removed seed object.
     * @param unit WTUnit.
     *
     * @exception wt.util.WTException Operation failed.
     */
    public wt.replication.unit.WTUnit removeSeedObjectFromUnit(WTObject obj, WTUnit unit)
            throws WTException
    {
        return new UnitSeedOperation(obj, unit, 2).executeLockingTransaction();
    }

    /**
     * Returns the WT Part config spec for the unit.
     *
     * @param unit The unit.
     * @return The WT Part config specs, null if none are associated with the unit.
     * @exception wt.util.WTException
     */
    public wt.part.WTPartConfigSpec getUnitWTPartConfigSpec(WTUnit unit) throws WTException {
        return (UnitConfigSpecOperation.getUnitWTPartConfigSpec(unit));
    }

    /**
     * Set the WT Part config spec for the unit.
     *
     * @param spec The config spec, null if none.
     * @param unit The unit.
     * @return The modified unit.
     * @exception wt.util.WTException
     */
    public wt.replication.unit.WTUnit setUnitWTPartConfigSpec(wt.part.WTPartConfigSpec spec, WTUnit unit) throws WTException {
        return new UnitConfigSpecOperation(spec, unit, 1).executeLockingTransaction();
    }

    /**
     * Remove the WT Part config spec for the unit.
     *
     * @param unit The unit.
     * @return The modified unit.
     * @exception wt.util.WTException
     */
    public wt.replication.unit.WTUnit removeUnitWTPartConfigSpec(WTUnit unit) throws WTException {
        return new UnitConfigSpecOperation(null, unit, 4).executeLockingTransaction();
    }

    /**
     * Returns the EPMDoc config spec for the unit.
     *
     * @param unit The unit.
     * @return The EPMDoc config specs, null if none are associated with the unit.
     * @exception wt.util.WTException
     */
    public wt.epm.EPMDocConfigSpec getUnitEPMDocConfigSpec(WTUnit unit) throws WTException {
        return (UnitConfigSpecOperation.getUnitEPMDocConfigSpec(unit));
    }

    /**
     * Set the EPMDoc config spec for the unit.
     *
     * @param spec The EPMDoc config spec, null if none.
     * @param unit The unit.
     * @return The modified unit.
     * @exception wt.util.WTException
     */
    public wt.replication.unit.WTUnit setUnitEPMDocConfigSpec(wt.epm.EPMDocConfigSpec spec, WTUnit unit) throws WTException {
        return new UnitConfigSpecOperation(spec, unit, 2).executeLockingTransaction();
    }

    /**
     * Remove the EPMDoc config spec for the unit.
     *
     * @param unit The unit.
     * @return The modified unit.
     * @exception wt.util.WTException
     */
    public wt.replication.unit.WTUnit removeUnitEPMDocConfigSpec(WTUnit unit) throws WTException {
        return new UnitConfigSpecOperation(null, unit, 5).executeLockingTransaction();
    }

    /**
     * Returns the WTDoc config spec for the unit.
     *
     * @param unit The unit.
     * @return The WTDoc config specs, null if none are associated with the unit.
     * @exception wt.util.WTException
     */
    public wt.doc.WTDocumentConfigSpec getUnitWTDocumentConfigSpec(WTUnit unit) throws WTException {
        return (UnitConfigSpecOperation.getUnitWTDocumentConfigSpec(unit));
    }

    /**
     * Set the WTDoc config spec for the unit.
     *
     * @param spec The WTDoc config spec, null if none.
     * @param unit The unit.
     * @return The modified unit.
     * @exception wt.util.WTException
     */
    public wt.replication.unit.WTUnit setUnitWTDocumentConfigSpec(wt.doc.WTDocumentConfigSpec spec, WTUnit unit) throws WTException {
        return new UnitConfigSpecOperation(spec, unit, 3).executeLockingTransaction();
    }

    /**
     * Remove the WTDoc config spec for the unit.
     *
     * @param unit The unit.
     * @return The modified unit.
     * @exception wt.util.WTException
     */
    public wt.replication.unit.WTUnit removeUnitWTDocumentConfigSpec(WTUnit unit) throws WTException {
        return new UnitConfigSpecOperation(null, unit, 6).executeLockingTransaction();
    }


    /**
     * Creates and returns the replication baseline for the unit.
     *
     * @param unit The unit.
     * @param asImported Whether the baseline is created as imported.
     * @param baselineMembers Whether members are added to the baseline.
     * @return The unit with newly created replication baseline.
     * @exception wt.util.WTException Operation failed.
     */
     public wt.replication.unit.WTUnit createReplicationBaseline(WTUnit unit, boolean asImported, boolean baselineMembers) throws WTException {
        return new UnitBaselineOperation(unit, asImported, baselineMembers, 1).executeLockingTransaction();
    }

    /**
     * Returns the replication baseline object, null if it doesn't exist.
     *
     * @param unit The unit.
     * @return The baseline object associated with the unit, null if none.
     * @exception wt.util.WTException Operation failed.
     */
    public wt.replication.unit.ReplicationBaseline getReplicationBaseline(WTUnit unit) throws WTException {
        return (UnitBaselineOperation.getReplicationBaseline(unit));
    }

    /**
     * Removes the replication baseline for the unit.
     *
     * @param unit The unit.
     * @return The unit with removed replication baseline.
     * @exception wt.util.WTException Operation failed.
     */
     public wt.replication.unit.WTUnit removeReplicationBaseline(WTUnit unit) throws WTException {
        return new UnitBaselineOperation(unit, 2).executeLockingTransaction();
    }

    /**
     * Returns all the unit operation records associated with the WTUnit.
     *
     * @param unit WTUnit.
     * @return An enumeration of UnitOperationRecord objects.
     *
     * @exception wt.util.WTException
     */
    public java.util.Enumeration getAllOperationRecords(WTUnit unit)
            throws WTException
    {
        // Navigates from the unit across UnitOperationLink to the records on the
        // theUnitOperationRecord role, returning the other-side objects only.
        return PersistenceHelper.manager.navigate(unit,
            "theUnitOperationRecord", UnitOperationLink.class, true );
    }

    /**
     * Remove all of the operation records associated with the WTUnit.
     *
     * @param unit WTUnit.
     *
     * @exception wt.util.WTException
     */
    public void removeAllOperationRecords(WTUnit unit)
            throws WTException
    {
        // Deletes each linked record one by one. A unit with no records does nothing.
        Enumeration e = getAllOperationRecords(unit);
        while (e.hasMoreElements()) {
            UnitOperationRecord record = (UnitOperationRecord)e.nextElement();
            PersistenceHelper.manager.delete(record);
        }
    }

    /**
     * Creates a tree of test parts, each with its describing document(s).
     * @return WTPart the part at the current level, null on failure
     * @exception wt.util.WTException
     */

    public WTPart createUnitPartsTree(int totalLevels,
                                      int currentLevel,
                                      String uniqueIDString,
                                      int nodeNumID)
            throws WTException
    {
        // Builds a tree with TREE_NODE_NUM_CHILDREN (2) children per node, from currentLevel down
        // to level 1, and returns its root part. For totalLevels 3 and ID "X", the parts are X,
        // X_1, X_2, X_1_1, X_1_2, X_2_1 and X_2_2: seven in all.
        WTPart anchorPart = null;
        String partNumber = null;

        if (VERBOSE) {
            printInfo("createPartTree() level = " + currentLevel);
            printInfo("createPartTree() treeDepth = " + totalLevels);
        }

        try {
            // Only the top call uses the ID unchanged. Lower levels append "_" and a 1-based child
            // index to the parent's number.
            if (currentLevel == totalLevels) {
                partNumber = uniqueIDString;
                // The IBA table is built once, at the top level, and reused by every createPart
                // call in the tree. createPart needs attrsTable to be set whenever
                // ADD_IBA_DEFS_TO_PART is on.
                if (ADD_IBA_DEFS_TO_PART) {
                    if (QA_TEST) {
                        attrsTable = createIBADefinitionsTableForQA();
                    }
                    else {
                        attrsTable = createIBADefinitionsTable();
                    }
                }
            }
            else {
                partNumber = uniqueIDString + '_' + Integer.toString(nodeNumID);
            }

            if (VERBOSE) {
                printInfo("createPartTree() selfNumber = " + partNumber);
            }

            WTPart myPart = createPart(partNumber, totalLevels, currentLevel);
            // Level 1 nodes are leaves. The children are created before the usage link from this
            // part is inserted.
            if (currentLevel > 1) {
                currentLevel--;
                String tmpID = partNumber;
                for (int childIndex = 0; childIndex < TREE_NODE_NUM_CHILDREN; childIndex++) {
                    if (VERBOSE) {
                        printInfo("createPartTree(): about to recurse at level = " + currentLevel + " with child index = " + childIndex);
                    }
                    WTPart p = createUnitPartsTree(totalLevels, currentLevel, tmpID, childIndex + 1);

                    if (VERBOSE) {
                        printInfo("createPartTree(): about to createLink at level = " + currentLevel + " with child index = " + childIndex);
                    }
                    createLink(myPart, p);
                    if (VERBOSE) {
                        printInfo("createPartTree(): after createLink at level = " + currentLevel + " with child index = " + childIndex);
                    }
                }
            }
            anchorPart = myPart;
        }
        catch (WTException wte) {
            // Any WTException in the subtree is printed and swallowed, so this level returns null.
            System.err.println(wte.getLocalizedMessage());
        }
        return anchorPart;
    }

    /**
     * Initialize the status of the given unit.
     *
     * @param unit The unit.
     * @exception wt.util.WTException Operation failed.
     */
    public void initializeUnitStatus(WTUnit unit) throws WTException
    {
        // Refreshes before updating so that the update works on the current stored state.
        unit = (WTUnit)PersistenceHelper.manager.refresh(unit);
        unit.setReceiverStatus(UnitReplicationStatus.NOT_APPLICABLE);
        unit.setExportStatus(UnitReplicationStatus.EMPTY);
        unit.setImportStatus(UnitReplicationStatus.NOT_APPLICABLE);
        PersistenceServerHelper.manager.update(unit);
    }

    /**
     * Get the latest UnitOperationRecord of the specified class associated with the
     * Unit
     *
     * @param unit WTUnit.
     * @param operationClass Class of UnitOperationRecord to retrieve (UnitExportRecord, etc.).
     *
     * @return The UnitOperationRecord, null if none.
     *
     * @exception wt.util.WTException
     */
    public UnitOperationRecord getLatestOperationRecord(WTUnit unit, Class operationClass)
        throws WTException
    {
        // The subquery selects the largest object id among this unit's records of the given class.
        // The newest record is taken to be the one with the highest id.
        QuerySpec subQS = new QuerySpec();
        try {
            // The "B" alias prefix keeps the subquery's table aliases apart from the main query's
            // aliases.
            subQS.getFromClause().setAliasPrefix("B");
        }
        catch (WTPropertyVetoException wtpve) {
            // should never happen
        }

        int subIndex = subQS.appendClassList(operationClass, false);
        ClassAttribute maxVerAttr = new ClassAttribute(operationClass, "thePersistInfo.theObjectIdentifier.id");
        SQLFunction max = new SQLFunction("MAX", maxVerAttr);
        subQS.appendSelect(max, subIndex, false);
        subQS.appendWhere(new SearchCondition(operationClass,
                "unitReference.key.id", "=",
                unit.getPersistInfo().getObjectIdentifier().getId()));

        QuerySpec mainQS = new QuerySpec(operationClass);
        ClassAttribute mainIDAttr = new ClassAttribute(operationClass, "thePersistInfo.theObjectIdentifier.id");
        SearchCondition c = new SearchCondition(mainIDAttr, "IN", new SubSelectExpression(subQS));
        mainQS.setAdvancedQueryEnabled(true);
        mainQS.appendWhere(c);

        QueryResult qr = PersistenceHelper.manager.find(mainQS);
        // Anything other than exactly one row, including no records at all, gives null.
        if (qr.size() == 1) {
            return (UnitOperationRecord)qr.nextElement();
        }
        else {
            return null;
        }
    }

    /**
     * Get the schedule method arguments for the given schedule item
     *
     */
    private Enumeration getScheduleItemArgs(ScheduleItem item) throws WTException {
        // The query runs with access enforcement off. The result is returned after the previous
        // setting is restored.
        boolean retval = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            QuerySpec qs = new QuerySpec(ScheduleMethodArg.class);
            qs.appendWhere(new SearchCondition(ScheduleMethodArg.class,
                    "theScheduleItemReference.key", "=",
                    PersistenceHelper.getObjectIdentifier(item)));
            return PersistenceHelper.manager.find(qs);
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(retval);
        }
    }

    /**
     * Processes the unit links from the source unit for the new unit iteration.
     *
     * @param newUnitIter The newly created unit iteration.
     * @param srcUnit The source unit.
     * @exception wt.util.WTException Operation failed.
     */
    private void processLinksForNewUnitIteration(WTUnit newUnitIter, WTUnit srcUnit) throws WTException {

        // Both units are required; otherwise a resource error "0" is thrown.
        if (newUnitIter == null || srcUnit == null) {
            throw new WTException(RESOURCE, "0", null);
        }

        Transaction tx = new Transaction();
        try {
            tx.start();

            // need to lock unit, since the object could be modified by
            // multiple processes.
            PersistenceServerHelper.manager.lock(newUnitIter, 5, 1);

            // first, refresh all of the reference fields so that we
            // don't get lock stamp problems when we do our update.
            WTUnit newUnit = (WTUnit)PersistenceHelper.manager.refresh(newUnitIter);

            try
            {
                // set all reference fields as "empty"
                newUnit.setBaseline(null);
                newUnit.setWtPartConfigSpec(null);
                newUnit.setEpmDocConfigSpecReference(null);
                newUnit.setWtDocumentConfigSpec(null);

                // set status info
                UnitReplicationStatus status = newUnit.getExportStatus();
                if (status.equals(UnitReplicationStatus.COMPLETE)) {
                    newUnit.setExportStatus(UnitReplicationStatus.EMPTY);
                }

                // now, update to empty our fields.
                PersistenceServerHelper.manager.update(newUnit);

                if (!status.equals(UnitReplicationStatus.NOT_APPLICABLE)) {
                    // Now, perform the copy of all of our fields from the old
                    // object to the new object.
                    WTPartConfigSpec partSpec = getUnitWTPartConfigSpec(srcUnit);
                    if (partSpec != null) {
                        UnitConfigSpecOperation.setUnitWTPartConfigSpec(newUnit, partSpec);
                    }

                    EPMDocConfigSpec epmDocSpec = getUnitEPMDocConfigSpec(srcUnit);
                    if (epmDocSpec != null) {
                        UnitConfigSpecOperation.setUnitEPMDocConfigSpec(newUnit, epmDocSpec);
                    }

                    WTDocumentConfigSpec docSpec = getUnitWTDocumentConfigSpec(srcUnit);
                    if (docSpec != null) {
                        UnitConfigSpecOperation.setUnitWTDocumentConfigSpec(newUnit, docSpec);
                    }

                    // copy the unit seed objects
                    Enumeration e = getUnitSeedObjects(srcUnit);
                    while (e.hasMoreElements()) {
                        UnitSeedOperation.add((WTObject)e.nextElement(), newUnit);
                    }
                }
            }
            catch (WTPropertyVetoException wtpve) {
                throw new WTException(wtpve);
            }

            // Clearing tx marks the commit, so the finally block rolls back only when an exception
            // has occurred.
            tx.commit();
            tx = null;
        }
        finally {
            if (tx != null) {
                tx.rollback();
            }
        }
    }

    /**
     * Throws an exception if the unit is not in an editable state: when its
     * replication baseline is as imported, or when it has no replication
     * baseline but a receiver status other than NOT_APPLICABLE.
     */
     private void checkReadOnlyReplForWTUnit(WTUnit unit, KeyedEvent event)
                                                            throws WTException
     {
       // For a new iteration the predecessor is checked, falling back to the unit itself. Any
       // other event type leaves srcUnit null and skips the check.
       WTUnit srcUnit = null;
       // If the event is "PREPARE_FOR_MODIFICATION" then check
       // this unit itself.
       if ( event.getEventType().equals("PREPARE_FOR_MODIFICATION") )
         srcUnit = unit;
       else if ( event.getEventType().equals("NEW_ITERATION") ) {
       // If an iteration is being created then check for editability of the
       // predecessor, if there is any else the original unit itself.
         srcUnit = (WTUnit) VersionControlHelper.service.predecessorOf(unit);
         if ( srcUnit == null )
           srcUnit = unit;
       }
      // if the source is null for some reason, then return
      if ( srcUnit == null )
         return;

      ReplicationBaseline baseline = getReplicationBaseline(srcUnit);
//      We need to throw an exception only if this object is replicated
      if ( baseline == null ) {
        // Without a baseline, the receiver status of the unit itself is checked. A null status or
        // NOT_APPLICABLE allows editing; any other status rejects it.
        UnitReplicationStatus status = unit.getReceiverStatus();
         if ( status != null ) {
            if ( status.equals(UnitReplicationStatus.NOT_APPLICABLE) )
              return;
            Object[] args = new Object[1];
            args[0] = unit.getClass().getName()+": "+ unit.getIdentity();
            WTException wte = new WTException(RESOURCE, "79",
                                              args);
            // The resource message "79" is localized first and then rethrown as a plain message.
            throw new WTException(wte.getLocalizedMessage());
         }
      }
      else  {
        // When a baseline exists, only the asImported flag decides; the receiver status is not
        // checked.
        if ( baseline.isAsImported() )  {
          Object[] args = new Object[1];
          args[0] = unit.getClass().getName()+": "+ unit.getIdentity();
          WTException wte = new WTException(RESOURCE, "79",
                                                args);
	  throw new WTException(wte.getLocalizedMessage());
        }
      }
    }

    /**
    * Throws an exception if the object is not in an editable state: an
    * object that is not locally owned is read-only when it is a member of
    * a replication baseline set as imported.
    *
    * Objects which are locally owned are always editable.
    */
    private void checkReadOnlyReplication(Baselineable obj, KeyedEvent event)
                                                            throws WTException
    {
      // we are interested only in objects that are replicatable
      if ( !(obj instanceof Federatable) )
        return;
      // Only PREPARE_FOR_MODIFICATION and NEW_ITERATION pick an object to check. A new iteration
      // with no predecessor is not checked.
      Baselineable predObj = null;
       // If the event is "PREPARE_FOR_MODIFICATION" then check
       // this object itself.
       if ( event.getEventType().equals("PREPARE_FOR_MODIFICATION") )
         predObj = obj;
       else if ( event.getEventType().equals("NEW_ITERATION") ) {
       // If an iteration is being created then check for editability of the
       // predecessor.
         predObj = (Baselineable)
                  VersionControlHelper.service.predecessorOf(obj);
       }
       // if the predecessor object is null for some reason, then return
       if ( predObj == null )
         return;
      // locally owned objects are editable
      if ( FederatableServerHelper.isLocallyOwned((Federatable) predObj) )
        return;
      // check whether a baseline with the "asImported" flag set to "true"
      // contains the object; if so, it is not editable.
      QuerySpec qs = new QuerySpec();
      // Joins ReplicationBaseline to BaselineMember. The member's B role must be this object, its
      // A role must be the baseline, and the baseline's asImported must be TRUE.
      int bb = qs.addClassList(ReplicationBaseline.class, true);
      int bm = qs.addClassList(BaselineMember.class, false);
      qs.appendWhere(new SearchCondition(BaselineMember.class, "roleBObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(predObj).getId()), bm);
      qs.appendAnd();
      qs.appendWhere(new SearchCondition(ReplicationBaseline.class, "thePersistInfo.theObjectIdentifier.id", BaselineMember.class, "roleAObjectRef.key.id"), bb, bm);
      qs.appendAnd();
      qs.appendWhere(new SearchCondition(ReplicationBaseline.class, "asImported", "TRUE"), bb);
      // Any single match makes the object read-only; no match returns quietly.
      QueryResult qr = PersistenceHelper.manager.navigate(predObj,
                                                  "theBaseline", qs, true);
      ReplicationBaseline baseline = null;
      if ( qr.hasMoreElements() ) {
        baseline = (ReplicationBaseline) qr.nextElement();
        //  we need to throw the exception
        Object[] args = new Object[1];
        // The message uses the class of obj but the identity of predObj.
        args[0] = obj.getClass().getName()+": "+ predObj.getIdentity();
        WTException wte = new WTException(RESOURCE, "79",
                                             args);
        throw new WTException(wte.getLocalizedMessage());
      }
      else  return;
    }

    /**
     * Builds and stores the part as administrator in a new context, then attaches its describing
     * documents.
     */
    private WTPart createPart(String partNumber, int totalLevels, int currentLevel) throws WTException {
        WTPart part = WTPart.newWTPart();
        SessionContext tmpContext = SessionContext.newContext();
        try {
            SessionHelper.manager.setAdministrator();
            // The part's name is PART_NAME_PREFIX followed by its number, and it goes into the
            // folder at PARTS_FOLDER_PATH.
            part.setNumber(partNumber);
            String partName = PART_NAME_PREFIX + partNumber;
            if (VERBOSE) {
                printInfo("createPart() part name = " + partName + " and number = " + partNumber);
            }
            part.setName(partName);
            FolderHelper.assignLocation(part, FolderHelper.service.getFolder(PARTS_FOLDER_PATH));
            if (ADD_IBA_DEFS_TO_PART) {
                ExpImpForIBAAttr iba = new ExpImpForIBAAttr();
                IBAHolder ibaHol = iba.prepareForImportOfIBA(part);
                Enumeration keys = attrsTable.keys();
                String nameRaw;
                String value;
                while (keys.hasMoreElements()) {
                    nameRaw = (String) keys.nextElement();
                    value = (String) attrsTable.get(nameRaw);
                    if (VERBOSE) {
                        printInfo("attrName = " + nameRaw + " attrValue = " + value);
                    }
                    iba.addIBAttribute(ibaHol, nameRaw, null, value, null);
                }
                if (VERBOSE) {
                    printInfo("added IBAs");
                }
            }
            part = (WTPart) PersistenceHelper.manager.store(part);

            // With REPLICATION_BUGS_TEST on, the top-level part gets two documents, numbered with
            // "-1" and "-2" after the part number. Every other part gets one document that shares
            // the part number.
            if (REPLICATION_BUGS_TEST && totalLevels == currentLevel) {
                // create 2 documents for the root part
                WTDocument doc1 = createDocument(partNumber + "-1");
                WTDocument doc2 = createDocument(partNumber + "-2");
                if (VERBOSE) {
                    printInfo("Created two documents for the root part");
                }
                WTPartDescribeLink partDocLink1 = WTPartDescribeLink.newWTPartDescribeLink(part, doc1);
                WTPartDescribeLink partDocLink2 = WTPartDescribeLink.newWTPartDescribeLink(part, doc2);
                PersistenceServerHelper.manager.insert(partDocLink1);
                PersistenceServerHelper.manager.insert(partDocLink2);
            }
            else {
                WTDocument doc = createDocument(partNumber);
                if (VERBOSE) {
                    printInfo("Created a document for this part");
                }
                WTPartDescribeLink partDocLink = WTPartDescribeLink.newWTPartDescribeLink(part, doc);
                PersistenceServerHelper.manager.insert(partDocLink);
            }
            if (VERBOSE) {
                printInfo("Created and inserted a WTPartDescribeLink for this part");
                count++;
                printInfo("created part #" + count);
            }
        }
        catch (Exception e) {
            printInfo("Exception while creating the part" + e.getMessage());
            e.printStackTrace();
        }
        finally {
            // Restores the caller's session context whether or not creation succeeded.
            SessionContext.setContext(tmpContext);
        }

        return part;
    }

    private WTDocument createDocument(String docIndex) throws WTException {
        WTDocument wtdoc = null;
        try {
            wtdoc = WTDocument.newWTDocument();
            // The document is stored before content is added, because the content is attached to a
            // persisted document.
            wtdoc.setDocType(DocumentType.toDocumentType(DOC_TYPE));
            String docName = DOC_NAME_PREFIX + docIndex;
            if (VERBOSE) {
                printInfo("docName = " + docName + " and docIndex = " + docIndex);
            }
            wtdoc.setName(docName);
            wtdoc.setNumber(docIndex);
            wtdoc.setDepartment(DepartmentList.toDepartmentList(DOC_DEPARTMENT));
            FolderHelper.assignLocation(wtdoc,
                    FolderHelper.service.getFolder(DOC_FOLDER_PATH));
            wtdoc = (WTDocument) PersistenceHelper.manager.store(wtdoc);
            ApplicationData appdata = ApplicationData.newApplicationData(wtdoc);

            String fullPath;
            if (VERBOSE) {
                printInfo("CREATE_CONTENT_FOR_DOC = " + CREATE_CONTENT_FOR_DOC);
                printInfo("CONTENT_FILE_NAME = " + CONTENT_FILE_NAME);
                printInfo("CONTENT_DIR = " + CONTENT_DIR);
                printInfo("TEMP_DIR = " + TEMP_DIR);
            }

            if (CREATE_CONTENT_FOR_DOC) {
                // The path is built by plain concatenation, so TEMP_DIR must end with a separator.
                // With a prefix "D" and index "7", the file is TEMP_DIR + "D7.doc".
                fullPath = TEMP_DIR + docName + DOC_FILE_SUFFIX;
                if (VERBOSE) {
                    printInfo("createDocument(): fullPath = " + fullPath);
                }
                createDocumentFile(fullPath, docName);
            }
            else {
                // Without generated content, every document uploads the same shared file.
                fullPath = CONTENT_DIR + CONTENT_FILE_NAME;
            }

            appdata = ContentServerHelper.service.updateContent(wtdoc, appdata, fullPath);
            ObjectReference obRef = appdata.getStreamData();
            if (VERBOSE) {
                printInfo("createDocument(): obRef = " + obRef.toString());
            }

            String contFileName = appdata.getFileName();
            long contFileSize = appdata.getFileSize();
            if (VERBOSE) {
                printInfo("createDocument(): contFileName = " + contFileName +
                        " contFileSize = " + contFileSize);
            }

            appdata.setCreatedBy(WTPrincipalReference.newWTPrincipalReference(SessionMgr.getPrincipal()));

            if (VERBOSE) {
                docCount++;
                printInfo("created doc #" + docCount);
            }
        }
        catch (WTPropertyVetoException ve) {
            throw new WTException(ve);
        }
        catch (java.beans.PropertyVetoException pve) {
            throw new WTException();
        }
        catch (java.io.FileNotFoundException fnfe) {
            printInfo("Directory in the file path does not exist. Please, create it");
        }
        catch (java.io.IOException ioe) {
            printInfo("IOException while writing to the document file");
            ioe.printStackTrace();
        }
        catch (Exception e) {
            printInfo("Exception while assigning document to Folder" + e.getMessage());
            e.printStackTrace();
        }
        return wtdoc;
    }

    /**
    *  This method appends docName to the file at the specified path fullPath
    */
    private void createDocumentFile(String fullPath, String docName) {
        try {
            // The writer opens in append mode, so a file that already exists gains the name again
            // on each call.
            java.io.PrintWriter pw = new java.io.PrintWriter(new java.io.FileWriter(fullPath, true));
            pw.print(docName);
            if (VERBOSE) {
                docFileCount++;
                printInfo("created doc file#" + docFileCount);
            }
            pw.flush();
            pw.close();
        }
        catch (java.io.IOException ioe) {
            printInfo("IOException while printing data to the doc file.");
            ioe.printStackTrace();
        }
    }

    private void createLink(WTPart part1, WTPart part2) throws WTException {
        // The usage link goes from the parent part to the child's master, not to the child's
        // iteration.
        WTPartUsageLink pul = WTPartUsageLink.newWTPartUsageLink(part1, part2.getMaster());
        PersistenceServerHelper.manager.insert(pul);
    }

    private static void printInfo(String msg) {
        LogHelper.devLog(CLASSNAME + ": " + msg);
    }

    /**
    *
    *  This method creates a table of IBA definitions for testing purposes and QA support
    */
    private Hashtable createIBADefinitionsTableForQA() {
        Hashtable hash = new Hashtable();
        String docNumber = "";
        // The table maps IBA path names to string values: a base definition plus
        // numDefsChildrenForQA (3) children named "Base/Sub1" to "Base/Sub3".
        String nameRaw = QA_BOOLEAN_DEFINITION_BASE_NAME;
        String attrValue = "true";
        // adding a single Boolean attribute
        hash.put(nameRaw, attrValue);
        nameRaw = QA_BOOLEAN_DEFINITION_BASE_NAME + "/" + QA_BOOLEAN_DEFINITION_SUB_NAME;
        for (int ind = 1; ind <= numDefsChildrenForQA; ind++) {
            // Odd child indexes get "true" and even ones "false".
            if (ind%2 == 1) {
                attrValue = "true";
            }
            else {
                attrValue = "false";
            }
            hash.put(nameRaw + ind, attrValue);
        }
        nameRaw = QA_FLOAT_DEFINITION_BASE_NAME;
        float f = 0.321f;
        hash.put(nameRaw, Float.toString(f));
        nameRaw = QA_FLOAT_DEFINITION_BASE_NAME + "/" + QA_FLOAT_DEFINITION_SUB_NAME;
        for (int ind = 1; ind <= numDefsChildrenForQA; ind++) {
            // Floats accumulate the index: 0.321 gives 1.321, 3.321 and 6.321.
            f = f + (float) ind;
            hash.put(nameRaw + ind, Float.toString(f));
        }
        nameRaw = QA_INTEGER_DEFINITION_BASE_NAME;
        int i = 762;
        hash.put(nameRaw, Integer.toString(i));
        nameRaw = QA_INTEGER_DEFINITION_BASE_NAME + "/" + QA_INTEGER_DEFINITION_SUB_NAME;
        for (int ind = 1; ind <= numDefsChildrenForQA; ind++) {
            // Integers accumulate the same way: 762 gives 763, 765 and 768.
            i = i + ind;
            hash.put(nameRaw + ind, Integer.toString(i));
        }
        nameRaw = QA_STRING_DEFINITION_BASE_NAME;
        String s = new String("IBA String Definition For QA");
        hash.put(nameRaw, s);
        nameRaw = QA_STRING_DEFINITION_BASE_NAME + "/" + QA_STRING_DEFINITION_SUB_NAME;
        for (int ind = 1; ind <= numDefsChildrenForQA; ind++) {
            // Each string child appends its index to the previous value, ending in "1", "12" and
            // then "123".
            s = s + ind;
            hash.put(nameRaw + ind, s);
        }
        nameRaw = QA_TIMESTAMP_DEFINITION_BASE_NAME;
        int time = 15;
        String t = "2000-08-14 10:37:";
        hash.put(nameRaw, t + time);
        nameRaw = QA_TIMESTAMP_DEFINITION_BASE_NAME + "/" + QA_TIMESTAMP_DEFINITION_SUB_NAME;
        for (int ind = 1; ind <= numDefsChildrenForQA; ind++) {
            // Each timestamp child adds one second to the fixed prefix: 15 gives 16, 17 and 18.
            time++;
            hash.put(nameRaw + ind, t + time);
        }
        nameRaw = QA_URL_DEFINITION_BASE_NAME;
        int index = 0;
        s = new String("http://www.xyz.com");
        hash.put(nameRaw, s);
        nameRaw = QA_URL_DEFINITION_BASE_NAME + "/" + QA_URL_DEFINITION_SUB_NAME;
        for (int ind = 1; ind <= numDefsChildrenForQA; ind++) {
            // URL children are the base value with the index appended.
            hash.put(nameRaw + ind, s + ind);
        }
        return hash;
    }

    /**
    *
    *  This method creates a table of IBA definitions for testing purposes
    */
    private Hashtable createIBADefinitionsTable() {
        // Same shape as the QA table, but with numDefsChildren (10) children named
        // "Base/BaseChild1" to "Base/BaseChild10".
        Hashtable hash = new Hashtable();
        String docNumber = "";
        String nameRaw = BOOLEAN_DEFINITION_BASE_NAME;
        String attrValue = "true";
        // adding a single Boolean attribute
        hash.put(nameRaw, attrValue);
        nameRaw = BOOLEAN_DEFINITION_BASE_NAME + "/" + BOOLEAN_DEFINITION_BASE_NAME + "Child";
        for (int ind = 1; ind <= numDefsChildren; ind++) {
            if (ind % 2 == 1) {
                attrValue = "true";
            }
            else {
                attrValue = "false";
            }
            hash.put(nameRaw + ind, attrValue);
        }
        nameRaw = FLOAT_DEFINITION_BASE_NAME;
        float f = 0.567f;
        hash.put(nameRaw, Float.toString(f));
        nameRaw = FLOAT_DEFINITION_BASE_NAME + "/" + FLOAT_DEFINITION_BASE_NAME + "Child";
        for (int ind = 1; ind <= numDefsChildren; ind++) {
            // Floats accumulate the index: 0.567 ends at 55.567 after ten children, since 1+…+10
            // is 55.
            f = f + (float) ind;
            hash.put(nameRaw + ind, Float.toString(f));
        }
        nameRaw = INTEGER_DEFINITION_BASE_NAME;
        int i = 321;
        hash.put(nameRaw, Integer.toString(i));
        nameRaw = INTEGER_DEFINITION_BASE_NAME + "/" + INTEGER_DEFINITION_BASE_NAME + "Child";
        for (int ind = 1; ind <= numDefsChildren; ind++) {
            // Integers run 322, 324, 327 and so on, ending at 376.
            i = i + ind;
            hash.put(nameRaw + ind, Integer.toString(i));
        }
        nameRaw = STRING_DEFINITION_BASE_NAME;
        String s = new String("IBA String Definition");
        hash.put(nameRaw, s);
        nameRaw = STRING_DEFINITION_BASE_NAME + "/" + STRING_DEFINITION_BASE_NAME + "Child";
        for (int ind = 1; ind <= numDefsChildren; ind++) {
            s = s + ind;
            hash.put(nameRaw + ind, s);
        }
        nameRaw = TIMESTAMP_DEFINITION_BASE_NAME;
        int time = 20;
        String t = "2000-08-10 14:11:";
        hash.put(nameRaw, t + time);
        nameRaw = TIMESTAMP_DEFINITION_BASE_NAME + "/" + TIMESTAMP_DEFINITION_BASE_NAME + "Child";
        for (int ind = 1; ind <= numDefsChildren; ind++) {
            // Timestamp seconds run from 21 to 30.
            time++;
            hash.put(nameRaw + ind, t + time);
        }
        nameRaw = URL_DEFINITION_BASE_NAME;
        int index = 0;
        s = new String("http://www.abc.com");
        hash.put(nameRaw, s);
        nameRaw = URL_DEFINITION_BASE_NAME + "/" + URL_DEFINITION_BASE_NAME + "Child";
        for (int ind = 1; ind <= numDefsChildren; ind++) {
            hash.put(nameRaw + ind, s + ind);
        }
        return hash;
    }

}
