/*
 * Gives a client or page layer one object for running queue administration: listing queues and
 * their entries, creating, deleting, starting, stopping, enabling and disabling queues, changing
 * their settings, resetting or deleting entries, adding entries, and checking whether the session
 * user is a system administrator. Almost every public method branches on SERVER. Inside the method
 * server it calls the QueueService manager directly. Elsewhere it forwards the same method name
 * and arguments through RemoteMethodServer.invoke with this object as target, so the call
 * re-enters the same method on the server where SERVER is true. The queueType string "process"
 * selects a ProcessingQueue and "schedule" a ScheduleQueue; other values match neither branch. The
 * static initializer runs once per JVM and loads the delete timeout and the administrator name
 * list that deleteQueue and isSysAdminMember read.
 */
package wt.queue;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import wt.admin.AdministrativeDomainHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceServerHelper;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.OrganizationServicesManager;
import wt.org.WTPrincipal;
import wt.pom.Transaction;
import wt.services.Manager;
import wt.services.ManagerServiceFactory;
import wt.services.ServiceFactory;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;

class QueuePage implements QueueJspCons, Serializable, RemoteAccess {
    /**
     * Read once at class load from RemoteMethodServer.ServerFlag; true means this JVM is the
     * method server and work is done locally, false means every call is forwarded.
     */
    static final boolean SERVER = RemoteMethodServer.ServerFlag;
    /**
     * Principal names taken from wt.sysadm.administrators, or the default administrator name when
     * that list is empty; set only in the static initializer and read only by isSysAdminMember.
     */
    private static Vector<String> sysadm_names;

    /**
     * Number of seconds deleteQueue keeps polling for the deleted queue to disappear before it
     * gives up with an exception.
     */
    private static int WAIT_STATE_CHANGE;

    static {
        // Assigned before the try so that client JVMs, which never read server properties, still
        // hold the 60 second default.
        WAIT_STATE_CHANGE = 60;
        try {
            if (SERVER) {
                WTProperties wtproperties = WTProperties.getServerProperties();
                WAIT_STATE_CHANGE = wtproperties.getProperty(
                        "wt.queue.waitOperationTimeout", 60);
                String administrators = wtproperties.getProperty(
                        "wt.sysadm.administrators", "");
                // Tokens are split on space, comma, tab, newline and carriage return, so a value
                // such as "admin, ops\tsupport" yields the three names admin, ops and support.
                StringTokenizer stringtokenizer = new StringTokenizer(administrators,
                        " ,\t\n\r");
                sysadm_names = new Vector<String>();
                while (stringtokenizer.hasMoreTokens())
                    sysadm_names.addElement(stringtokenizer.nextToken());
                // The default administrator is added only when the explicit list yielded no names;
                // if that property is also missing, the list stays empty and isSysAdminMember
                // falls through to the group check.
                if (sysadm_names.isEmpty()) {
                    String defaultAdministrator = wtproperties
                            .getProperty("wt.admin.defaultAdministratorName");
                    if (defaultAdministrator != null)
                        sysadm_names.addElement(defaultAdministrator.trim());
                }
            } else {
                // Clients get an empty list so the field is never null, even though the client
                // path of isSysAdminMember forwards to the server and does not read it.
                sysadm_names = new Vector<String>();
            }
        } catch (Throwable throwable) {
            // Any failure while reading properties is printed and rethrown as
            // ExceptionInInitializerError, so the class fails to load and later uses of it in this
            // JVM raise NoClassDefFoundError.
            throwable.printStackTrace(System.err);
            throw new ExceptionInInitializerError(throwable);
        }
    }

    /**
     * Instances hold no fields of their own; an instance serves as the target object that the
     * client path hands to RemoteMethodServer.invoke.
     */
    public QueuePage() {

    }

    /**
     * Shorthand used by every server branch; the returned manager is cast to QueueService by the
     * callers.
     */
    private static Manager getManager() throws WTException {
        return getManager(StandardQueueService.class);
    }

    /**
     * Throws instead of returning null, so every caller can cast and use the manager without a
     * null check.
     */
    private static Manager getManager(Class serviceClass) throws WTException {
        Manager manager = ManagerServiceFactory.getDefault()
                .getManager(serviceClass);
        if (manager == null)
            throw new WTException("cant find manager");
        else
            return manager;
    }

    /**
     * Builds one set ordered by QueueEntryComparator; on the server processing queues are added
     * first and schedule queues second, and any two entries the comparator treats as equal are
     * kept only once by the TreeSet.
     */
    public TreeSet<QueueInfo> getQueues() throws WTException {
        TreeSet treeset = new TreeSet(new QueueEntryComparator());
        if (SERVER) {
            getQueues(treeset, ProcessingQueue.class);
            getQueues(treeset, ScheduleQueue.class);
        } else {
            try {
                // Null argument types and arguments select the no-argument getQueues on the
                // server, whose TreeSet comes back to the client as the result.
                treeset = (TreeSet) RemoteMethodServer.getDefault().invoke(
                        "getQueues", null, this, null, null);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
        return treeset;
    }

    /**
     * Adds a QueueInfo snapshot of every queue of the given class to the caller's set; it has no
     * client branch and reaches the manager directly, so it is used from getQueues on the server
     * side.
     */
    public void getQueues(TreeSet<QueueInfo> treeset, Class queueClass) throws WTException {
        QueueService queueservice = (QueueService) getManager();
        for (Enumeration enumeration = queueservice.queues(queueClass); enumeration
                .hasMoreElements();) {
            WtQueue wtqueue = (WtQueue) enumeration.nextElement();
            treeset.add(new QueueInfo(wtqueue));
        }

    }

    /**
     * Returns the queue objects themselves instead of QueueInfo snapshots, with their total and
     * waiting entry counts copied into fields first so a caller can read the counts from the
     * returned objects.
     */
    public Enumeration<WtQueue> getQueueEnumeration() throws WTException {
        Object result = null;
        if (SERVER) {
            QueueService queueservice = null;
            Vector<WtQueue> vector = new Vector<WtQueue>();
            try {
                queueservice = (QueueService) getManager();
                Enumeration enumeration = queueservice
                        .queues(wt.queue.ProcessingQueue.class);
                while (enumeration.hasMoreElements()) {
                    ProcessingQueue processingqueue = (ProcessingQueue) enumeration.nextElement();
                    // The counts are written onto the fetched objects, so the values are those at
                    // the time of this call and later changes to the queue are not reflected.
                    processingqueue.setTotalEntries(processingqueue
                            .getTotalEntryCount());

                    processingqueue.setWaitingEntries(processingqueue
                            .getWaitingEntryCount());
                    vector.add(processingqueue);
                }
                // Schedule queues are appended after all processing queues, so the enumeration
                // lists processing queues first.
                enumeration = queueservice
                        .queues(wt.queue.ScheduleQueue.class);
                while (enumeration.hasMoreElements()) {
                    ScheduleQueue schedulequeue = (ScheduleQueue) enumeration.nextElement();
                    schedulequeue.setTotalEntries(schedulequeue
                            .getTotalEntryCount());

                    schedulequeue.setWaitingEntries(schedulequeue
                            .getWaitingEntryCount());
                    vector.add(schedulequeue);
                }
            } catch (Exception exception) {
                throw new WTException(exception);
            }
            result = vector.elements();
        } else {
            try {
                result = (Enumeration) RemoteMethodServer.getDefault().invoke(
                        "getQueueEnumeration", null, this, null, null);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
        // Both branches leave an Enumeration in result; on the client it is the enumeration
        // returned by the server call.
        return ((Enumeration) (result));
    }

    /**
     * On the server this delegates to getEntries; on the client the call is forwarded under the
     * same name.
     */
    public Vector getQueueEntries(String queueName, String queueType) throws WTException {
        Vector<QueueEntryInfo> vector = null;
        if (SERVER)
            return getEntries(queueName, queueType);
        // Two String parameter types make the server pick this two-argument getQueueEntries rather
        // than the three-argument overload that filters by status.
        Class argTypes[] = { java.lang.String.class, java.lang.String.class };
        Object args[] = { queueName, queueType };
        try {
            vector = (Vector) RemoteMethodServer.getDefault().invoke(
                    "getQueueEntries", null, this, argTypes, args);
        } catch (Exception exception) {
            throw new WTException(exception);
        }
        return vector;
    }

    /**
     * Wraps every entry of the named queue in a QueueEntryInfo; for a queueType that is neither
     * "process" nor "schedule" the enumeration stays null and an empty vector is returned, while a
     * null queueType throws NullPointerException at the first equals call.
     */
    public Vector<QueueEntryInfo> getEntries(String queueName, String queueType)
            throws WTException {
        Vector<QueueEntryInfo> vector = new Vector<QueueEntryInfo>();
        QueueService queueservice = (QueueService) getManager();
        Enumeration enumeration = null;
        if (queueType.equals("process")) {
            // Looked up by name and class; the class argument keeps a processing queue and a
            // schedule queue that share a name apart.
            WtQueue wtqueue = (ProcessingQueue) queueservice.getQueue(queueName,
                    wt.queue.ProcessingQueue.class);
            enumeration = queueservice.queueEntries((ProcessingQueue) wtqueue);
        } else if (queueType.equals("schedule")) {
            WtQueue wtqueue = (ScheduleQueue) queueservice.getQueue(queueName,
                    wt.queue.ScheduleQueue.class);
            enumeration = queueservice.queueEntries((ScheduleQueue) wtqueue);
        }
        // Guards the unmatched-type case in which no enumeration was fetched.
        if (enumeration != null) {
            while (enumeration.hasMoreElements()) {
                WtQueueEntry wtqueueentry = (WtQueueEntry) enumeration
                        .nextElement();
                QueueEntryInfo queueentryinfo = new QueueEntryInfo(wtqueueentry);
                vector.addElement(queueentryinfo);
            }
        }
        return vector;
    }

    /**
     * Same as the two-argument form but passes status through, so only entries in that status come
     * back.
     */
    public Vector getQueueEntries(String queueName, String queueType, String status)
            throws WTException {
        Vector vector = null;
        if (SERVER)
            vector = getEntries(queueName, queueType, status);
        else {
            // Three String parameter types select this status-filtered overload on the server.
            Class argTypes[] = { java.lang.String.class, java.lang.String.class,
                    java.lang.String.class };
            Object args[] = { queueName, queueType, status };
            try {
                vector = (Vector) RemoteMethodServer.getDefault().invoke(
                        "getQueueEntries", null, this, argTypes, args);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
        return vector;
    }

    /**
     * Mirrors the two-argument getEntries but hands the status string to queueEntries, so
     * filtering happens in the queue service and this loop only wraps the results.
     */
    public Vector getEntries(String queueName, String queueType, String status)
            throws WTException {
        Vector<QueueEntryInfo> vector = new Vector<QueueEntryInfo>();
        QueueService queueservice = (QueueService) getManager();
        Enumeration enumeration = null;
        if (queueType.equals("process")) {
            WtQueue wtqueue = (ProcessingQueue) queueservice.getQueue(queueName,
                    wt.queue.ProcessingQueue.class);
            enumeration = queueservice.queueEntries(
                    (ProcessingQueue) wtqueue, status);
        } else if (queueType.equals("schedule")) {
            WtQueue wtqueue = (ScheduleQueue) queueservice.getQueue(queueName,
                    wt.queue.ScheduleQueue.class);
            enumeration = queueservice.queueEntries(
                    (ScheduleQueue) wtqueue, status);
        }
        if (enumeration != null) {
            while (enumeration.hasMoreElements()) {
                WtQueueEntry wtqueueentry = (WtQueueEntry) enumeration
                        .nextElement();
                QueueEntryInfo queueentryinfo = new QueueEntryInfo(wtqueueentry);
                vector.addElement(queueentryinfo);
            }
        }
        return vector;
    }

    /**
     * Starts every queue through the service in a single call; on the client the no-argument form
     * is forwarded.
     */
    public void startAllQueues() throws WTException {
        if (SERVER) {
            QueueService queueservice = (QueueService) getManager();
            queueservice.startAllQueues();
        } else {
            try {
                RemoteMethodServer.getDefault().invoke("startAllQueues", null,
                        this, null, null);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
    }

    /**
     * Counterpart of startAllQueues that stops every queue through the service.
     */
    public void stopAllQueues() throws WTException {
        if (SERVER) {
            QueueService queueservice = (QueueService) getManager();
            queueservice.stopAllQueues();
        } else {
            try {
                RemoteMethodServer.getDefault().invoke("stopAllQueues", null,
                        this, null, null);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
    }

    /**
     * Creates a processing or schedule queue on the given host; the host value "default" is
     * replaced by null before the service call.
     */
    public void createQueue(String queueName, String queueType, String executionHost)
            throws WTException {
        QueueService queueservice = null;
        if (SERVER) {
            queueservice = (QueueService) getManager();
            // The replacement happens only in the server branch, so a forwarded client call sends
            // "default" unchanged and the mapping is applied once the call arrives on the server.
            if (executionHost != null && executionHost.equals("default"))
                executionHost = null;
            if (queueType.equals("process"))
                queueservice.createQueue(queueName, executionHost);
            else if (queueType.equals("schedule"))
                queueservice.createScheduleQueue(queueName, executionHost);
        } else {
            Class argTypes[] = { java.lang.String.class, java.lang.String.class,
                    java.lang.String.class };
            Object args[] = { queueName, queueType, executionHost };
            try {
                RemoteMethodServer.getDefault().invoke(
                        "createQueue", null, this, argTypes, args);
            } catch (Exception exception) {
                // The server's own exception arrives wrapped in InvocationTargetException; a
                // QueueException is unwrapped and rethrown as itself so callers can catch that
                // type, and anything else is wrapped in a new WTException.
                Throwable throwable = exception instanceof InvocationTargetException
                        ? ((InvocationTargetException) exception).getTargetException()
                        : null;
                if (throwable instanceof QueueException)
                    throw (QueueException) throwable;
                else
                    throw new WTException(exception);
            }
        }
    }

    /**
     * Deletes the named queue and then waits until the persisted object can no longer be restored,
     * so when this returns normally the deletion is visible in persistence.
     */
    public void deleteQueue(String queueName, String queueType) throws WTException {
        if (SERVER) {
            // Stays null when no queue of that name and type is found or the type matches neither
            // branch; the polling loop below still runs with it.
            ObjectIdentifier objectidentifier = null;
            QueueService queueservice = (QueueService) getManager();
            if (queueType.equals("process")) {
                // The single-argument getQueue returns a ProcessingQueue, so no cast or class
                // argument is needed for processing queues.
                ProcessingQueue processingqueue = queueservice.getQueue(queueName);
                if (processingqueue != null) {
                    // The identifier is captured before deleteQueue, because it is the only handle
                    // the polling loop has to the object afterwards.
                    objectidentifier = processingqueue.getPersistInfo()
                            .getObjectIdentifier();
                    queueservice.deleteQueue(processingqueue);
                }
            } else if (queueType.equals("schedule")) {
                ScheduleQueue schedulequeue = (ScheduleQueue) queueservice
                        .getQueue(queueName, wt.queue.ScheduleQueue.class);
                if (schedulequeue != null) {
                    objectidentifier = schedulequeue.getPersistInfo()
                            .getObjectIdentifier();
                    queueservice.deleteQueue(schedulequeue);
                }
            }
            // Poll until the deleted queue can no longer be restored, or time out
            long deadline = System.currentTimeMillis()
                    + WAIT_STATE_CHANGE * 1000L;
            label0: do {
                do {
                    // When the deadline passes the caller gets an exception even though the
                    // deletion may still complete, as the message says.
                    if (System.currentTimeMillis() > deadline)
                        throw new WTException(
                                "Timed out while deleting queue, the operation might still succeed");
                    try {
                        PersistenceServerHelper.manager
                                .restore(objectidentifier);
                    } catch (ObjectNoLongerExistsException objectnolongerexistsexception) {
                        // The object is gone, which is the success condition that ends the wait.
                        break label0;
                    } catch (WTException wtexception) {
                        // The same condition can arrive wrapped inside a WTException, so the
                        // nested cause is checked as well.
                        Throwable throwable = wtexception.getNestedThrowable();
                        if (throwable instanceof ObjectNoLongerExistsException)
                            break label0;
                    } catch (Exception ignored) {
                    }
                    try {
                        // One-second pause between attempts, so the default timeout allows about
                        // 60 restore tries.
                        Thread.sleep(1000L);
                    } catch (Exception ignored) {
                    }
                } while (true);
            } while (true);
        } else {
            Class argTypes[] = { java.lang.String.class, java.lang.String.class };
            Object args[] = { queueName, queueType };
            try {
                RemoteMethodServer.getDefault().invoke(
                        "deleteQueue", null, this, argTypes, args);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
    }

    /**
     * Starts the queue through the service, then sets the local object's state to "STARTED" so the
     * returned QueueInfo shows the new state without a second lookup; an unmatched type returns
     * null.
     */
    public QueueInfo startQueue(String queueName, String queueType) throws WTException {
        QueueInfo queueinfo = null;
        if (SERVER) {
            QueueService queueservice = (QueueService) getManager();
            if (queueType.equals("process")) {
                ProcessingQueue processingqueue = queueservice.getQueue(queueName);
                queueservice.startQueue(processingqueue);
                processingqueue.setQueueState("STARTED");
                queueinfo = new QueueInfo(processingqueue);
            } else if (queueType.equals("schedule")) {
                ScheduleQueue schedulequeue = (ScheduleQueue) queueservice.getQueue(queueName,
                        wt.queue.ScheduleQueue.class);
                queueservice.startQueue(schedulequeue);
                schedulequeue.setQueueState("STARTED");
                queueinfo = new QueueInfo(schedulequeue);
            }
        } else {
            Class argTypes[] = { java.lang.String.class, java.lang.String.class };
            Object args[] = { queueName, queueType };
            try {
                queueinfo = (QueueInfo) RemoteMethodServer.getDefault().invoke(
                        "startQueue", null, this, argTypes, args);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
        return queueinfo;
    }

    /**
     * Mirror of startQueue that stops the queue and marks the local object "STOPPED" before
     * building the returned QueueInfo.
     */
    public QueueInfo stopQueue(String queueName, String queueType) throws WTException {
        QueueInfo queueinfo = null;
        if (SERVER) {
            QueueService queueservice = (QueueService) getManager();
            if (queueType.equals("process")) {
                ProcessingQueue processingqueue = queueservice.getQueue(queueName);
                queueservice.stopQueue(processingqueue);
                processingqueue.setQueueState("STOPPED");
                queueinfo = new QueueInfo(processingqueue);
            } else if (queueType.equals("schedule")) {
                ScheduleQueue schedulequeue = (ScheduleQueue) queueservice.getQueue(queueName,
                        wt.queue.ScheduleQueue.class);
                queueservice.stopQueue(schedulequeue);
                schedulequeue.setQueueState("STOPPED");
                queueinfo = new QueueInfo(schedulequeue);
            }
        } else {
            Class argTypes[] = { java.lang.String.class, java.lang.String.class };
            Object args[] = { queueName, queueType };
            try {
                queueinfo = (QueueInfo) RemoteMethodServer.getDefault().invoke(
                        "stopQueue", null, this, argTypes, args);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
        return queueinfo;
    }

    /**
     * Enables the queue through the service and sets the flag on the local object as well, so the
     * returned QueueInfo reports it enabled.
     */
    public QueueInfo enableQueue(String queueName, String queueType) throws WTException {
        QueueInfo queueinfo = null;
        if (SERVER) {
            QueueService queueservice = (QueueService) getManager();
            if (queueType.equals("process")) {
                ProcessingQueue processingqueue = queueservice.getQueue(queueName);
                queueservice.enableQueue(processingqueue, true);
                processingqueue.setEnabled(true);
                queueinfo = new QueueInfo(processingqueue);
            } else if (queueType.equals("schedule")) {
                ScheduleQueue schedulequeue = (ScheduleQueue) queueservice
                        .getQueue(queueName, wt.queue.ScheduleQueue.class);
                queueservice.enableQueue(schedulequeue, true);
                schedulequeue.setEnabled(true);
                queueinfo = new QueueInfo(schedulequeue);
            }
        } else {
            Class argTypes[] = { java.lang.String.class, java.lang.String.class };
            Object args[] = { queueName, queueType };
            try {
                queueinfo = (QueueInfo) RemoteMethodServer.getDefault().invoke(
                        "enableQueue", null, this, argTypes, args);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
        return queueinfo;
    }

    /**
     * Disables the queue, sets the local flag to false, and then also stops it through the
     * service, so disabling and stopping happen in one call.
     */
    public QueueInfo disableQueue(String queueName, String queueType) throws WTException {
        QueueInfo queueinfo = null;
        if (SERVER) {
            QueueService queueservice = (QueueService) getManager();
            if (queueType.equals("process")) {
                ProcessingQueue processingqueue = queueservice.getQueue(queueName);
                queueservice.enableQueue(processingqueue, false);
                processingqueue.setEnabled(false);
                queueservice.stopQueue(processingqueue);
                queueinfo = new QueueInfo(processingqueue);
            } else if (queueType.equals("schedule")) {
                ScheduleQueue schedulequeue = (ScheduleQueue) queueservice
                        .getQueue(queueName, wt.queue.ScheduleQueue.class);
                queueservice.enableQueue(schedulequeue, false);
                schedulequeue.setEnabled(false);
                queueservice.stopQueue(schedulequeue);
                queueinfo = new QueueInfo(schedulequeue);
            }
        } else {
            Class argTypes[] = { java.lang.String.class, java.lang.String.class };
            Object args[] = { queueName, queueType };
            try {
                queueinfo = (QueueInfo) RemoteMethodServer.getDefault().invoke(
                        "disableQueue", null, this, argTypes, args);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
        return queueinfo;
    }

    QueueInfo suspendQueue(String queueName, String queueType) throws WTException {
        QueueInfo queueinfo = null;
        if (SERVER) {
            QueueService queueservice = (QueueService) getManager();
            if (queueType.equals("process") || queueType.equals("schedule")) {
            }
        } else {
            Class argTypes[] = { java.lang.String.class, java.lang.String.class };
            Object args[] = { queueName, queueType };
            try {
                // On the client the call is forwarded to the server by the name suspendQueue with
                // the two String arguments.
                queueinfo = (QueueInfo) RemoteMethodServer.getDefault().invoke(
                        "suspendQueue", null, this, argTypes, args);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
        return queueinfo;
    }

    /**
     * Renames a queue by setting the new name on the fetched object and persisting it with update;
     * queueName must be the current name because it is used for the lookup.
     */
    public void setQueueName(String newName, String queueName, String queueType)
            throws WTException {
        if (SERVER) {
            QueueService queueservice = (QueueService) getManager();
            if (queueType.equals("process")) {
                ProcessingQueue processingqueue = queueservice.getQueue(queueName);
                processingqueue.setName(newName);
                PersistenceServerHelper.manager.update(processingqueue);
            } else if (queueType.equals("schedule")) {
                ScheduleQueue schedulequeue = (ScheduleQueue) queueservice
                        .getQueue(queueName, wt.queue.ScheduleQueue.class);
                schedulequeue.setName(newName);
                PersistenceServerHelper.manager.update(schedulequeue);
            }
        } else {
            Class argTypes[] = { java.lang.String.class, java.lang.String.class,
                    java.lang.String.class };
            Object args[] = { newName, queueName, queueType };
            try {
                RemoteMethodServer.getDefault().invoke(
                        "setQueueName", null, this, argTypes, args);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
    }

    /**
     * The queue is fetched once to pass to setQueueExecutionHost and fetched again afterwards, so
     * the returned QueueInfo is built from the queue as it is after the change.
     */
    public QueueInfo setQueueExecutionHost(String queueName, String queueType, String executionHost)
            throws WTException {
        QueueInfo queueinfo = null;
        if (SERVER) {
            QueueService queueservice = (QueueService) getManager();
            if (queueType.equals("process")) {
                queueservice.setQueueExecutionHost(
                        queueservice.getQueue(queueName), executionHost);
                ProcessingQueue processingqueue = queueservice.getQueue(queueName);
                queueinfo = new QueueInfo(processingqueue);
            } else if (queueType.equals("schedule")) {
                queueservice.setQueueExecutionHost(
                        (ScheduleQueue) queueservice.getQueue(queueName,
                                wt.queue.ScheduleQueue.class), executionHost);
                ScheduleQueue schedulequeue = (ScheduleQueue) queueservice
                        .getQueue(queueName, wt.queue.ScheduleQueue.class);
                queueinfo = new QueueInfo(schedulequeue);
            }
        } else {
            Class argTypes[] = { java.lang.String.class, java.lang.String.class,
                    java.lang.String.class };
            Object args[] = { queueName, queueType, executionHost };
            try {
                queueinfo = (QueueInfo) RemoteMethodServer.getDefault().invoke(
                        "setQueueExecutionHost", null, this, argTypes, args);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
        return queueinfo;
    }

    /**
     * Moves every entry of the queue that is in currentStatus to newStatus; the entries are chosen
     * by the queue service and then rewritten together by resetEntries.
     */
    public void updateQueueEntries(String queueName, String queueType, String currentStatus, String newStatus)
            throws WTException {
        if (SERVER) {
            QueueService queueservice = (QueueService) getManager();
            if (queueType.equals("process")) {
                ProcessingQueue processingqueue = queueservice.getQueue(queueName);
                Enumeration enumeration = queueservice.queueEntries(
                        processingqueue, currentStatus);
                resetEntries(queueName, newStatus, enumeration);
            } else if (queueType.equals("schedule")) {
                ScheduleQueue schedulequeue = (ScheduleQueue) queueservice.getQueue(queueName,
                        wt.queue.ScheduleQueue.class);
                Enumeration enumeration = queueservice.queueEntries(
                        schedulequeue, currentStatus);
                resetEntries(queueName, newStatus, enumeration);
            }
        } else {
            Class argTypes[] = { java.lang.String.class, java.lang.String.class,
                    java.lang.String.class, java.lang.String.class };
            Object args[] = { queueName, queueType, currentStatus, newStatus };
            try {
                RemoteMethodServer.getDefault().invoke(
                        "updateQueueEntries", null, this, argTypes, args);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
    }

    /**
     * Rewrites the status of every entry in the enumeration inside one transaction, so either all
     * of them are updated or, on any failure, all are rolled back.
     */
    private void resetEntries(String queueName, String status, Enumeration enumeration)
            throws WTException {
        Transaction transaction = new Transaction();
        try {
            // One boxed zero is shared by every entry whose failure count is reset.
            Long zero = Long.valueOf(0L);
            transaction.start();
            for (; enumeration.hasMoreElements();) {
                WtQueueEntry wtqueueentry = (WtQueueEntry) enumeration
                        .nextElement();
                wtqueueentry.getStatusInfo().setCode(status);
                // Only a move to "READY" clears the failure count, so a re-queued entry's failure
                // count starts again from zero; other target statuses keep the count.
                if (status.equals("READY"))
                    wtqueueentry.setFailureCount(zero);
                PersistenceServerHelper.manager.update(wtqueueentry);
            }

            // The listener, tied to the queue name, is registered after all updates and just
            // before commit, so it is attached to this transaction's commit.
            QueueEntryListener queueentrylistener = new QueueEntryListener(queueName);
            Transaction.addTransactionListener(queueentrylistener);
            transaction.commit();
            // Clearing the reference after a successful commit is what stops the finally block
            // from rolling back.
            transaction = null;
        } catch (Exception exception) {
            exception.printStackTrace();
            throw new WTException(exception);
        } finally {
            // Reached with a live transaction only when an exception interrupted the work before
            // commit.
            if (transaction != null)
                transaction.rollback();
        }
    }

    /**
     * Deletes all entries of the named queue that are in the given status, leaving entries in
     * other statuses in place.
     */
    public void deleteWithStatus(String queueName, String queueType, String status)
            throws WTException {
        if (SERVER) {
            QueueService queueservice = (QueueService) getManager();
            if (queueType.equals("process")) {
                ProcessingQueue processingqueue = queueservice.getQueue(queueName);
                queueservice.deleteEntries(processingqueue, status);
            } else if (queueType.equals("schedule")) {
                ScheduleQueue schedulequeue = (ScheduleQueue) queueservice
                        .getQueue(queueName, wt.queue.ScheduleQueue.class);
                queueservice.deleteEntries(schedulequeue, status);
            }
        } else {
            Class argTypes[] = { java.lang.String.class, java.lang.String.class,
                    java.lang.String.class };
            Object args[] = { queueName, queueType, status };
            try {
                RemoteMethodServer.getDefault().invoke(
                        "deleteWithStatus", null, this, argTypes, args);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
    }

    /**
     * Passes the two info objects straight to the service's deleteEntry; on the client both travel
     * as arguments of the forwarded call.
     */
    public void deleteEntry(QueueInfo queueinfo, QueueEntryInfo queueentryinfo)
            throws WTException {
        if (SERVER) {
            QueueService queueservice = (QueueService) getManager();
            queueinfo.getName();
            queueservice.deleteEntry(queueinfo, queueentryinfo);
        } else {
            Class argTypes[] = { wt.queue.QueueInfo.class,
                    wt.queue.QueueEntryInfo.class };
            Object args[] = { queueinfo, queueentryinfo };
            try {
                RemoteMethodServer.getDefault().invoke(
                        "deleteEntry", null, this, argTypes, args);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
    }

    /**
     * Queue name and type come from the UpdateEntry itself, which is also handed to the service as
     * the description of the change.
     */
    public void updateEntry(UpdateEntry updateentry) throws WTException {
        if (SERVER) {
            QueueService queueservice = (QueueService) getManager();
            if (updateentry.getType().equals("process"))
                queueservice
                        .updateQueueEntry(
                                queueservice
                                        .getQueue(updateentry.getName()),
                                updateentry);
            else if (updateentry.getType().equals("schedule"))
                queueservice.updateQueueEntry(
                        (ScheduleQueue) queueservice.getQueue(updateentry
                                .getName(), wt.queue.ScheduleQueue.class),
                        updateentry);
        } else {
            Class argTypes[] = { wt.queue.UpdateEntry.class };
            Object args[] = { updateentry };
            try {
                RemoteMethodServer.getDefault().invoke(
                        "updateEntry", null, this, argTypes, args);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
    }

    /**
     * Only the "process" type is acted on in the server branch; for any other type the call
     * returns without changing anything, and the interval is passed on as a string.
     */
    public void setPollingInterval(String queueName, String queueType, String interval)
            throws WTException {
        if (SERVER) {
            QueueService queueservice = (QueueService) getManager();
            if (queueType.equals("process"))
                queueservice.setPollingInterval(queueservice
                        .getQueue(queueName), interval);
        } else {
            Class argTypes[] = { java.lang.String.class, java.lang.String.class,
                    java.lang.String.class };
            Object args[] = { queueName, queueType, interval };
            try {
                RemoteMethodServer.getDefault().invoke(
                        "setPollingInterval", null, this, argTypes, args);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
    }

    /**
     * Sets the number of exception retries for either kind of queue; the value is passed to the
     * service as a string.
     */
    public void setExceptionRetries(String queueName, String queueType, String retries)
            throws WTException {
        if (SERVER) {
            QueueService queueservice = (QueueService) getManager();
            if (queueType.equals("process"))
                queueservice.setExceptionRetries(queueservice
                        .getQueue(queueName), retries);
            else if (queueType.equals("schedule"))
                queueservice.setExceptionRetries((ScheduleQueue) queueservice
                        .getQueue(queueName, wt.queue.ScheduleQueue.class), retries);
        } else {
            Class argTypes[] = { java.lang.String.class, java.lang.String.class,
                    java.lang.String.class };
            Object args[] = { queueName, queueType, retries };
            try {
                RemoteMethodServer.getDefault().invoke(
                        "setExceptionRetries", null, this, argTypes, args);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
    }

    public void setNotificationEmail(String queueName, String queueType, String email)
            throws WTException {
    }

    /**
     * Sets the suspend duration for either kind of queue, again passing the value to the service
     * as a string.
     */
    public void setSuspendDuration(String queueName, String queueType, String duration)
            throws WTException {
        if (SERVER) {
            QueueService queueservice = (QueueService) getManager();
            if (queueType.equals("process"))
                queueservice.setSuspendDuration(
                        queueservice.getQueue(queueName), duration);
            else if (queueType.equals("schedule"))
                queueservice.setSuspendDuration(
                        (ScheduleQueue) queueservice.getQueue(queueName,
                                wt.queue.ScheduleQueue.class), duration);
        } else {
            Class argTypes[] = { java.lang.String.class, java.lang.String.class,
                    java.lang.String.class };
            Object args[] = { queueName, queueType, duration };
            try {
                RemoteMethodServer.getDefault().invoke(
                        "setSuspendDuration", null, this, argTypes, args);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
    }

    /**
     * Adds an entry to a processing queue; on the server the queue object does the work, while the
     * client forwards the call as a six-argument addEntry.
     */
    public void addEntry(ProcessingQueue processingqueue,
            WTPrincipal wtprincipal, String methodName, String className, Class argTypes[],
            Object args[]) throws WTException {
        if (SERVER) {
            processingqueue.addEntry(wtprincipal, methodName, className, argTypes, args);
        } else {
            try {
                // The counter fills the two parallel arrays in step, each value stored next to its
                // declared type, in the order of this method's parameters.
                int i = 0;
                Class remoteArgTypes[] = new Class[6];
                Object remoteArgs[] = new Object[6];
                remoteArgs[i] = processingqueue;
                // The queue's runtime class is sent as its parameter type, while the principal is
                // always declared as WTPrincipal.
                remoteArgTypes[i++] = processingqueue.getClass();
                remoteArgs[i] = wtprincipal;
                remoteArgTypes[i++] = WTPrincipal.class;
                remoteArgs[i] = methodName;
                // getClass is called on methodName, className, argTypes and args, so on the client
                // none of them may be null or a NullPointerException occurs before any call is
                // made.
                remoteArgTypes[i++] = methodName.getClass();
                remoteArgs[i] = className;
                remoteArgTypes[i++] = className.getClass();
                remoteArgs[i] = argTypes;
                remoteArgTypes[i++] = argTypes.getClass();
                remoteArgs[i] = args;
                remoteArgTypes[i++] = args.getClass();

                RemoteMethodServer.getDefault().invoke("addEntry", null, this,
                        remoteArgTypes, remoteArgs);
            } catch (InvocationTargetException invocationtargetexception) {
                Throwable throwable = invocationtargetexception
                        .getTargetException();
                if (throwable instanceof WTException)
                    throw (WTException) throwable;
                else {
                    Object params[] = { "addEntry" };
                    throw new WTException(throwable, "wt.fc.fcResource", "0",
                            params);
                }
            } catch (RemoteException remoteexception) {
                Object params[] = { "addEntry" };
                throw new WTException(remoteexception, "wt.fc.fcResource", "0",
                        params);
            }
        }
    }

    /**
     * Schedule-queue version of addEntry that also carries the timestamp, so the client forwards
     * seven arguments instead of six.
     */
    public void addEntry(ScheduleQueue schedulequeue,
            WTPrincipal wtprincipal, String methodName, String className, Class argTypes[],
            Object args[], Timestamp timestamp) throws WTException {
        if (SERVER) {
            schedulequeue.addEntry(wtprincipal, methodName, className, argTypes, args, timestamp);
        } else {
            try {
                int i = 0;
                Class remoteArgTypes[] = new Class[7];
                Object remoteArgs[] = new Object[7];
                remoteArgs[i] = schedulequeue;
                remoteArgTypes[i++] = schedulequeue.getClass();
                remoteArgs[i] = wtprincipal;
                remoteArgTypes[i++] = WTPrincipal.class;
                remoteArgs[i] = methodName;
                remoteArgTypes[i++] = methodName.getClass();
                remoteArgs[i] = className;
                remoteArgTypes[i++] = className.getClass();
                remoteArgs[i] = argTypes;
                remoteArgTypes[i++] = argTypes.getClass();
                remoteArgs[i] = args;
                remoteArgTypes[i++] = args.getClass();
                remoteArgs[i] = timestamp;
                // The timestamp's runtime class is used as its type, so the timestamp must also be
                // non-null on the client path.
                remoteArgTypes[i++] = timestamp.getClass();

                RemoteMethodServer.getDefault().invoke("addEntry", null, this,
                        remoteArgTypes, remoteArgs);
            } catch (InvocationTargetException invocationtargetexception) {
                Throwable throwable = invocationtargetexception
                        .getTargetException();
                if (throwable instanceof WTException)
                    throw (WTException) throwable;
                else {
                    Object params[] = { "addEntry" };
                    throw new WTException(throwable, "wt.fc.fcResource", "0",
                            params);
                }
            } catch (RemoteException remoteexception) {
                Object params[] = { "addEntry" };
                throw new WTException(remoteexception, "wt.fc.fcResource", "0",
                        params);
            }
        }
    }

    /**
     * Returns true for a session principal listed in sysadm_names without further lookup;
     * otherwise it checks membership in the administrative group, and clients get the server's
     * answer by forwarding the call.
     */
    public boolean isSysAdminMember() throws WTException {
        Object result = null;
        if (SERVER) {
            String principalName = SessionHelper.manager.getPrincipal().getName();
            // For example, with wt.sysadm.administrators set to "admin ops", a session principal
            // named ops returns true here and the group service is never asked.
            if (!sysadm_names.isEmpty() && sysadm_names.contains(principalName))
                return true;
            OrganizationServicesManager organizationservicesmanager = ServiceFactory
                    .getService(wt.org.OrganizationServicesManager.class);
            // Both the group and the principal are resolved by name through the organization
            // service before the membership test.
            boolean member = organizationservicesmanager.isMember(
                    organizationservicesmanager
                            .getGroup(AdministrativeDomainHelper.ADMIN_GROUP_NAME),
                    organizationservicesmanager.getPrincipal(principalName));
            result = Boolean.valueOf(member);
        } else {
            try {
                result = (Boolean) RemoteMethodServer.getDefault().invoke(
                        "isSysAdminMember", null, this, null, null);
            } catch (Exception exception) {
                throw new WTException(exception);
            }
        }
        // Both branches leave a Boolean in result, so unboxing it here cannot meet null unless the
        // forwarded call itself returned null.
        return ((Boolean) result).booleanValue();
    }

}
