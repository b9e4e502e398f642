/*
 * Receives serialized messages from other sites and either runs the static handler a message
 * names, by reflection, or passes the message to a named inbox. pickUpMessage handles one-way
 * traffic and reports every failure by throwing WTDeliveryException. pickUpMessageBiDi instead
 * answers the sender with a stream that holds an AlertItem, a Receipt or a follow-up item, or
 * returns null when there is no answer. Both decode through MESSAGE_FILTER, and every reflective
 * call passes the DELIVERED_METHODS allow-list inside executeMethodWithPayload before any class is
 * loaded. Inboxes live in a name-keyed Hashtable that is filled at startup and read only after
 * startup has signalled on a shared lock, and delivery outcomes are written back to the stored
 * ConfirmableShippingItem inside a transaction.
 */
package wt.wrmf.delivery;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.intersvrcom.StandardInterSvrComService;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceFactory;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 *  Concrete implementation of {@link ReceiverService} interface.
 */
public class StandardReceiverService extends StandardManager implements ReceiverService, Serializable {

    /**
     * Bundle name passed, together with a message key and its arguments, to every
     * WTDeliveryException built in this class; the keys such as "4", "5" or "18" are looked up in
     * this bundle.
     */
    private final static String RESOURCE = "wt.wrmf.delivery.deliveryResource";

    /**
     * Fully qualified name of this class, returned by getConceptualClassname.
     */
    private static final String CLASSNAME = StandardReceiverService.class.getName();

    /**
     * Inboxes keyed by inbox name. It is written by performStartupProcess and createInbox and read
     * through getInboxes and getInbox, which both block until startup has signalled. Hashtable
     * synchronizes each single get and put on its own.
     */
    private java.util.Hashtable inboxes;

    private static final String versionID = "$Header:$";

    /**
     * Set once by the static initializer from the server property wt.wrmf.verbose; when true the
     * shared logger is opened to every level.
     */
    private static boolean VERBOSE;

    /**
     * Monitor for the two startup flags: performStartupProcess holds it while loading and calls
     * notifyAll, and waitInitComplete waits on it.
     */
    private Object lock = new Object();

    /**
     * Becomes true only after the inbox table has been fully built, in either the ultra-light or
     * the database path.
     */
    private boolean servDone;

    /**
     * Set in the finally block of startup whether loading succeeded or failed, so waiters are
     * released even after a failed start.
     */
    private boolean startupEnded;

    /**
     * Shared "wt.wrmf" logger; the static initializer may raise its level, which then affects
     * every user of that category.
     */
    private static final Logger logger = LogR.getLogger("wt.wrmf");

    /**
     * The classes that the sites write into the messages they send each other: the project's own
     * (items, labels, tracking IDs, method and payload descriptions), the values of java.lang,
     * java.util, java.math and java.sql among the arguments, arrays, and the failure that an alert
     * or an answer carries, whatever its class. Any other class is refused before it is made.
     */
    private static final java.io.ObjectInputFilter MESSAGE_FILTER = info -> {
        // serialClass is null when the stream asks about limits such as depth or array length
        // rather than a class; UNDECIDED adds no rule of its own in that case.
        Class<?> c = info.serialClass();
        if (c == null) {
            return java.io.ObjectInputFilter.Status.UNDECIDED;
        }
        // The package test is exact, apart from the "wt." prefix. For example, java.util.HashMap
        // passes because its package equals "java.util", while
        // java.util.concurrent.ConcurrentHashMap has package "java.util.concurrent" and is
        // REJECTED. A package named "wtx" fails because the prefix includes the dot. Any array
        // class and any Throwable subclass pass whatever their package; the objects inside an
        // array are still checked on their own as they are read.
        String pkg = c.getPackageName();
        return c.isArray() || Throwable.class.isAssignableFrom(c) || pkg.startsWith("wt.")
            || pkg.equals("java.lang") || pkg.equals("java.util") || pkg.equals("java.math")
            || pkg.equals("java.sql")
            ? java.io.ObjectInputFilter.Status.ALLOWED : java.io.ObjectInputFilter.Status.REJECTED;
    };

    /**
     * The static methods (class and method name) that the sites' items name: the replication
     * sender's and receiver's handlers. A description naming any other method is not run.
     */
    private static final java.util.List<String> DELIVERED_METHODS = java.util.Arrays.asList(
        "wt.replication.receiver.StandardReplicationRecvService.uploadUnit",
        "wt.replication.receiver.StandardReplicationRecvService.responseTeamTemplateRequest",
        "wt.replication.receiver.StandardReplicationRecvService.handleReceivedIS",
        "wt.replication.receiver.StandardReplicationRecvService.embHandleReceivedIS",
        "wt.replication.sender.StandardSenderService.uploadUnitComplete",
        "wt.replication.sender.StandardSenderService.saveRemoteTeamTemplates");

    static {
        // Any failure while reading the properties is logged and rethrown as
        // ExceptionInInitializerError, so the class cannot be used at all after a bad start.
        try {
            // The second argument is the default, so a missing property leaves VERBOSE false.
            VERBOSE = WTProperties.getServerProperties()
                .getProperty("wt.wrmf.verbose", false);
            if (VERBOSE) {
                logger.setLevel(Level.ALL);
            }
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     *     @see wt.services.Manager#getConceptualClassname
     *     @see wt.services.ManagerServer#initialize
     *     @see wt.services.ManagerService#newManagerService
     **/
    public String getConceptualClassname() {
        // Reports this implementation's own class name, not the interface name, to the service
        // framework.
        return CLASSNAME;
    }

    /**
     * Returns the live table itself, after startup has signalled, so callers see later puts from
     * createInbox.
     */
    protected java.util.Hashtable getInboxes() {
        waitInitComplete();
        return inboxes;
    }

    /**
     * Replaces the table without waiting on the lock; performStartupProcess calls it while it
     * already holds the lock.
     */
    protected void setInboxes(java.util.Hashtable inboxes)
        throws WTPropertyVetoException {
        this.inboxes = inboxes;
    }

     /**
      * This method is automatically called when the manager is starting up.
      * It may be used to initialize or set up things that are needed for
      * the manager to provide service.
      * @throws ManagerException if a problem occurs during startup.
      **/
    protected void performStartupProcess() throws ManagerException {
        // Everything below runs under the lock, so a thread in waitInitComplete cannot see
        // servDone or startupEnded change until the table is complete or startup has failed.
        logger.trace("In perfromStartupProcess of StandardReceiverService");
        synchronized (lock) {
            // simply create an empty hash table
            if (StandardInterSvrComService.ULTRA_LIGHT) {
                // In ultra-light mode nothing is read from storage: the table starts empty and is
                // filled only by createInbox. Setting servDone alone is enough to release waiters,
                // because their loop stops when either flag is true.
                try {
                    setInboxes(new java.util.Hashtable());
                } catch (WTPropertyVetoException ex) {
                    logger.error(ex.getMessage());
                    throw new ManagerException(this, ex);
                }
                servDone = true;
                lock.notifyAll();
                return;
            }
            // Access enforcement is switched off so the query sees every stored inbox. The value
            // returned here is passed back in the finally block, which restores the earlier
            // setting even when the load fails.
            boolean teamviewChanged =
                SessionServerHelper.manager.setAccessEnforced(false);
            try {
                // The table is created before the query runs, so even if the query fails, callers
                // find an empty table rather than none.
                setInboxes(new java.util.Hashtable());

                // init local inboxes table from database
                logger.trace("Looking for Inbox entries into persistence storage");
                // A QuerySpec with no condition returns every stored Inbox. Each one is keyed by
                // getName(); if two share a name, the one read later replaces the earlier.
                QuerySpec aQuerySpec = new QuerySpec(Inbox.class);
                QueryResult qr = PersistenceHelper.manager.find(aQuerySpec);
                while (qr.hasMoreElements()) {
                    Inbox anInbox = (Inbox)qr.nextElement();
                    inboxes.put(anInbox.getName(), anInbox);
                }
                // servDone is set only after the loop has finished, so a waiter never sees a
                // partly filled table as ready.
                servDone = true;
                lock.notifyAll();
            } catch (WTPropertyVetoException ex) {
                logger.error(ex.getMessage());
                throw new ManagerException(this, ex);
            } catch (QueryException ex) {
                logger.error(ex.getMessage());
                throw new ManagerException(this, ex);
            } catch (WTException ex) {
                logger.error(ex.getMessage());
                throw new ManagerException(this, ex);
            } finally {
                // startupEnded is set on every exit from this path, so getInbox callers stop
                // waiting even when servDone was never reached.
                SessionServerHelper.manager.setAccessEnforced(teamviewChanged);
                startupEnded = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * Here the given shippingItem and InputStream are sent to the
     * <code>Inbox</code>.
     *
     * @param shippingItem
     * @param inputStream
     * @exception WTDeliveryException 
     */
    protected void putToInbox(ShippingItem shippingItem, java.io.InputStream inputStream)
        throws WTDeliveryException {
            if(logger.isTraceEnabled()) {
                logger.trace("In putToInbox with ObjectReference "+shippingItem+ " and inputStream as "+inputStream);
            }
        // The inbox is chosen by the inbox ID in the item's label. A null ID and an ID with no
        // table entry both end in the key "14" exception below.
        Inbox anInbox = null;
        if (shippingItem.getItemLabel().getInboxID() != null) {
            anInbox = (Inbox)getInboxes()
                  .get(shippingItem.getItemLabel().getInboxID());
            if(logger.isDebugEnabled()) {
                logger.debug("Inbox corresponding to given "+shippingItem+" is "+anInbox);
            }
        }
        if (anInbox == null) {
            WTDeliveryException aWTDE = new WTDeliveryException(RESOURCE, "14",
                                        new Object[] {shippingItem});
            logger.warn(aWTDE.getMessage());
            throw aWTDE;
        }

        // The inbox receives both the item and the stream; the one-argument overload below passes
        // a null stream.
        anInbox.receive(shippingItem, inputStream);
    }

    /**
     * Here the given shippingItem(an ActionShippingItem) and InputStream
     * are sent to the <code>Inbox</code>.
     * @param shippingItem
     * @param inputStream
     * @exception WTDeliveryException 
     */
    protected void putBackItemToInbox(ShippingItem shippingItem,
                                      java.io.InputStream inputStream)
        throws WTDeliveryException {

        if(logger.isTraceEnabled()) {
               logger.trace("In putBackItemToInbox with ObjectReference "+shippingItem+ " and inputStream as "+inputStream);
        }
        // Same lookup as putToInbox, but a missing inbox raises key "4" and the item goes to
        // receiveFeedBack instead of receive.
        Inbox anInbox = null;
        if (shippingItem.getItemLabel().getInboxID() != null) {
            anInbox = (Inbox)getInboxes()
                  .get(shippingItem.getItemLabel().getInboxID());
            if(logger.isDebugEnabled()) {
                logger.debug("Inbox corresponding to given "+shippingItem+" is "+anInbox);
            }
        }
        if (anInbox == null) {
            WTDeliveryException aWTDE = new WTDeliveryException(RESOURCE, "4",
                                        new Object[] {shippingItem});
            logger.warn(aWTDE.getMessage());
            throw aWTDE;
        }
        anInbox.receiveFeedBack(shippingItem, inputStream);
    }

    /**
     * Creates a new instance of this class and sets it up.
     *
     * @return StandardReceiverService
     * @throws WTException if a problem occurs.
     **/
    public static StandardReceiverService newStandardReceiverService()
        throws WTException {
        // Uses the no-argument constructor and then runs initialize before handing the instance
        // out.
        StandardReceiverService instance = new StandardReceiverService();
        instance.initialize();
        return instance;
    }

    /**
     * Here given inputStream is retrieved and getting cast to the 
     * required types. These types can be any of the types like ShippingItem,
     * RmtmethodActionDesc, AlertItem or Receipt.
     * Depending up on the ShippingItem, the method 
     * {@link #processFeedbackImmediate(Object, InputStream)}
     * or {@link #processFeedback(ShippingItem, InputStream)}}
     * is in voked.
     *
     * @param in
     * @exception WTDeliveryException
     * @see ReceiverService#pickUpMessage(java.io.InputStream) 
     */
    public void pickUpMessage(java.io.InputStream in)
        throws WTDeliveryException {
            if(logger.isTraceEnabled()) {
                logger.trace("In pickUpMessage with inputStream as "+in);
            }
        // After readObject, the raw stream in is passed on unchanged as the payload for any
        // handler that takes one.
        java.io.ObjectInputStream oip = null;
        Object feedbackObj = null;
        try {
            oip = new java.io.ObjectInputStream(in);
            // The filter is installed before readObject, so a class outside MESSAGE_FILTER is
            // refused before any of its instances is created.
            oip.setObjectInputFilter(MESSAGE_FILTER);
            feedbackObj = oip.readObject();
        } catch (java.io.StreamCorruptedException sce) {
            logger.warn(sce.getMessage());
            throw new WTDeliveryException(sce);
        } catch (java.io.IOException ioe) {
            logger.warn(ioe.getMessage());
            throw new WTDeliveryException(ioe);
        } catch (ClassNotFoundException cnf) {
            logger.warn(cnf.getMessage());
            throw new WTDeliveryException(cnf);
        }
        // A remote-method description carries its own tracking id and source system, so its
        // delivery status can be updated without a ShippingItem.
        if (feedbackObj instanceof RmtMethodActionDesc) {
            if(logger.isDebugEnabled()) {
                logger.debug("feedbackObj "+feedbackObj+ " is instanceof RmtMethodActionDesc");
            }
            RmtMethodActionDesc d = (RmtMethodActionDesc)feedbackObj;
            String rmtClass = d.getRmtClass();
            String rmtMethod = d.getRmtMethod();
            long tid = d.getTrackingId();
            String srcSys = d.getTrackingIdSrc();
            // A non-null alert means the sending side already failed, so the named method is not
            // run.
            Throwable t = d.getAlert();
            if(logger.isDebugEnabled()) {
                logger.debug("   target class " + rmtClass);
                System.out.println("   target method " + rmtMethod);
                logger.debug("   tid " + d.getTrackingId() + "; srcSys " + d.getTrackingIdSrc());
            }
            // The stored status is changed only when both tracking fields are usable. For example,
            // a tid of 0 or a null srcSys skips the update, and the key "15" exception is thrown
            // either way.
            if (t != null) {
                if (tid > 0 && srcSys != null) {
                    try {
                        updateDeliveryStatus(tid, srcSys, DeliveryStatus.FAILED);
                    } catch (WTException wtee) {
                        logger.warn(wtee.getMessage());
                        throw new WTDeliveryException(wtee);
                    } catch (WTPropertyVetoException wpve) {
                        logger.warn(wpve.getMessage());
                        throw new WTDeliveryException(wpve);
                    }
                }
                WTDeliveryException ex =
                    new WTDeliveryException(RESOURCE, "15", new Object[] {t});
                logger.warn(ex.getMessage());
                throw ex;
            }
            if(logger.isDebugEnabled()) {
                logger.debug("feedbackObj "+feedbackObj+ " is NOT instanceof RmtMethodActionDesc");
            }
            // The method runs first, and DELIVERED is recorded only if it returns without
            // throwing; if processFeedbackImmediate throws, the stored status stays as it was.
            processFeedbackImmediate(d, in);
            if (tid > 0 && srcSys != null) {
                try {
                    updateDeliveryStatus(tid, srcSys, DeliveryStatus.DELIVERED);
                } catch (WTException wtee) {
                    logger.warn(wtee.getMessage());
                    throw new WTDeliveryException(wtee);
                } catch (WTPropertyVetoException wpve) {
                    logger.warn(wpve.getMessage());
                    throw new WTDeliveryException(wpve);
                }
            }
        } else if (feedbackObj instanceof ShippingItem) {
            if(logger.isTraceEnabled()) {
              logger.trace("feedback object "+feedbackObj+" is instanceof ShippingItem");
            }
            // Any other ShippingItem is routed by its label's delivery type once alerts and
            // missing labels have been ruled out.
            ShippingItem sipItem = (ShippingItem)feedbackObj;
            ShippingLabel label = sipItem.getItemLabel();

            // An incoming AlertItem always ends in a thrown exception. The only choice is whether
            // the matching stored item is first marked FAILED, which needs a confirms ID.
            if (sipItem instanceof AlertItem) {
                AlertItem aItem = (AlertItem)sipItem;
                logger.error(((Exception)aItem.getAlert())
                              .getMessage(),
                              (Exception)aItem.getAlert());
                if (aItem.getConfirmsID() != null) {
                    try {
                        updateDeliveryStatus(aItem, DeliveryStatus.FAILED);
                        WTDeliveryException ex =
                            new WTDeliveryException(RESOURCE, "15",
                                                    new Object[] { aItem.getAlert() });
                        logger.warn(ex.getMessage());
                        throw ex;

                    } catch (WTPropertyVetoException pve) {
                        logger.warn(pve.getMessage());
                        throw new WTDeliveryException(pve);
                    } catch (WTException wtee) {
                        logger.warn(wtee.getMessage());
                        throw new WTDeliveryException(wtee);
                    }
                } else {
                    WTDeliveryException ex =
                        new WTDeliveryException(RESOURCE, "15",
                                                new Object[] { aItem.getAlert() });
                    logger.warn(ex.getMessage());
                    throw ex;
                }
            }
            // Without a label there is no delivery type or inbox to route by, so key "7" is
            // raised.
            if (label == null) {
                WTDeliveryException ex =
                    new WTDeliveryException(RESOURCE, "7",
                                                new Object[] { feedbackObj });
                logger.warn(ex.getMessage());
                throw ex;
            }
            // Only type 0 runs at once. Every other value, including -1, goes through
            // processFeedback to an inbox; for example, type 1 is checked for id, inbox and
            // description and then handed to putBackItemToInbox.
            if (label.getDeliveryType() == 0) {
               logger.trace("Delievery Type is IMMEDIATE");
                processFeedbackImmediate(sipItem, in);
            } else {
                logger.trace(" Putting shippingItem into the Inbox to process");
                processFeedback(sipItem, in);
            }
        } else {
            // Reached for any object that is neither a remote-method description nor a
            // ShippingItem, including a null read from the stream; key "3" carries the object.
            WTDeliveryException ex =
                new WTDeliveryException(RESOURCE, "3",
                                        new Object[] { feedbackObj });
            logger.warn(ex.getMessage());
            throw ex;
        }
    }

    /**
     * Here given inputStream is retrieved and getting cast to
     * ShippingItem. If it is an AlertItem then return an inputStream
     * to sender as AlertItem. If it is ActionShippingItem, the it will
     * invoke {@link #processActionShippingItem(ActionShippingItem,InputStream,AlertItem)}
     * and it returns back an InputStream to sender. If it is ReceiptType, then the
     * method simply returns back.
     *
     * @param in
     * @return null or an InputStream
     * @see ReceiverService#pickUpMessageBiDi(java.io.InputStream) 
     */
    public java.io.InputStream pickUpMessageBiDi(java.io.InputStream in) {
        if(logger.isTraceEnabled()) {
               logger.trace("In pickUpMessageBiDi with inputStream as "+in);
        }
        java.io.ObjectInputStream oip = null;
        Object feedbackObj = null;
        // The AlertItem is made before reading, so every later failure can be answered to the
        // sender with it instead of being thrown.
        AlertItem aItem = null;
        try {
            aItem = AlertItem.newAlertItem();
        } catch (WTException ex) {
            logger.error(ex.getMessage(),ex);
        }
        // The same filter as in pickUpMessage applies, and here read failures become an alert
        // stream returned to the sender.
        try {
              oip = new java.io.ObjectInputStream(in);
              oip.setObjectInputFilter(MESSAGE_FILTER);
              feedbackObj = oip.readObject();
        } catch (java.io.StreamCorruptedException sce) {
              return returnAlert(aItem, sce);
        } catch (java.io.IOException ioe) {
              return returnAlert(aItem, ioe);
        } catch (ClassNotFoundException cnf) {
              return returnAlert(aItem, cnf);
        } catch (Throwable te) {
            // Any other Throwable is only logged, and processing goes on with feedbackObj as it
            // stood.
            logger.error(te.getMessage(), te);
        }
        try {
            if (feedbackObj instanceof ShippingItem) {
                if (feedbackObj instanceof ActionShippingItem) {
                    ActionShippingItem ashItem = (ActionShippingItem)feedbackObj;
                    // An action item without a label cannot be routed, so the sender gets an alert
                    // carrying key "7".
                    if (ashItem.getItemLabel() == null) {
                        WTDeliveryException ex =
                            new WTDeliveryException(RESOURCE, "7",
                                                    new Object[] { ashItem });
                        return returnAlert(aItem, ex);
                    }
                    ShippingLabel sLabel = ashItem.getItemLabel();
                    int type = sLabel.getDeliveryType();
                    if(logger.isDebugEnabled()) {
                        logger.debug("ShippingLabel is "+sLabel+" deliveryType is "+type);
                    }
                    // Types -1, 0 and 1 fall through to the same case, and
                    // processActionShippingItem builds the answer. Type 2 breaks out and reaches
                    // the final return null, so no answer is sent. Type 3 stores the item in the
                    // default persistent inbox and answers with a receipt. Any other value also
                    // ends at return null.
                    switch (type) {
                    case -1: ;
                    case 0: ;
                    case 1:
                        return processActionShippingItem(ashItem, in, aItem);

                    case 2:

                        break;

                    case 3:

                        // The receipt is created before the checks so it can take the incoming
                        // label and ID. It is returned only if both checks pass.
                        Receipt rec = ShippingHelper.service.createReceipt();
                        // Type 3 needs an inbox ID in the incoming label (key "4") and an item ID
                        // to confirm (key "5"); either one missing makes the answer an alert.
                        if (sLabel.getInboxID() == null) {
                            WTDeliveryException ex =
                                new WTDeliveryException(RESOURCE, "4",
                                        new Object[] { ashItem });
                            return returnAlert(aItem, ex);
                        }
                        if(logger.isDebugEnabled()) {
                            logger.debug( "Setting ItemLabel "+ashItem.getItemLabel()+" to receipt "+rec);
                        }
                        rec.setItemLabel(ashItem.getItemLabel());
                        if (ashItem.getId() == null) {
                            WTDeliveryException ex =
                                new WTDeliveryException(RESOURCE, "5",
                                        new Object[] { ashItem });
                            return returnAlert(aItem, ex);
                        }
                        if(logger.isDebugEnabled()) {
                            logger.debug("Setting ConfirmsID "+ashItem.getId()+" to receipt " +rec);
                        }
                        rec.setConfirmsID(ashItem.getId());

                        // Makes sure an inbox named "DefaultPersistentInbox" of class
                        // PersistentInbox exists before putToInbox looks it up. If that name is
                        // already held by another class, key "22" is raised and becomes an alert
                        // through the catch below.
                        createInbox(PersistentInbox.class,
                                    "DefaultPersistentInbox");
                        // The item is relabeled with type 3 and the default inbox name, keeping
                        // the destination address and requested transport type of the original
                        // label, so putToInbox resolves it to that inbox.
                        ashItem.setItemLabel(ShippingHelper.service.createShippingLabel(3,
                            "DefaultPersistentInbox",
                            null,
                            sLabel.getDestination().getAddress(),
                            sLabel.getRequestedTransportType().getTransportType()
                            ));

                        // The item is stored with no stream, and the sender receives the receipt
                        // built above.
                        putToInbox(ashItem);
                        return new ObjectReadingInputStream(rec);

                    }
                } else { // Receipt
                    // Any ShippingItem that is not an action item is cast as a Receipt. Nothing is
                    // sent back for it: control reaches the final return null.
                    logger.debug("It's a receipt Item");
                    Receipt aReceipt = (Receipt)feedbackObj;
                    aReceipt.getConfirmsID();
                }
            } else {
                // A non-ShippingItem is answered with key "1", naming both the class received and
                // the expected ShippingItem class.
                WTDeliveryException ex =
                    new WTDeliveryException(RESOURCE, "1",
                                            new Object[] { feedbackObj.getClass().getName(),
                                            "wt.wrmf.delivery.ShippingItem"
                    });
                return returnAlert(aItem, ex);
            }
        } catch (WTDeliveryException e) {
            // Delivery, I/O and veto failures from any branch above all become alert answers
            // rather than escaping to the caller.
            return returnAlert(aItem, e);
        } catch (java.io.IOException ioe) {
            return returnAlert(aItem, ioe);
        } catch (WTPropertyVetoException wpve) {
            return returnAlert(aItem, wpve);
        }
        // Null tells the caller there is nothing to send back.
        return null;
    }

    /**
     * Here to create Inbox based on the given inbox class and inbox name.
     * If the Inbox already exists, then it is just returned.
     *
     * @param customInboxClass
     * @param InboxName
     * @exception WTDeliveryException 
     */
    public void createInbox(java.lang.Class customInboxClass,
                            java.lang.String InboxName)
        throws WTDeliveryException {
            if(logger.isTraceEnabled()) {
               logger.trace("In createInbox with inbox class as "+customInboxClass+"and name as "+InboxName);
          }
        // getInbox waits for startup first, so a name loaded from storage at startup is found here
        // rather than created twice.
        if (this.getInbox(InboxName) == null) {
            logger.debug("Inbox didn't find in memory");
            // In ultra-light mode the inbox is built through the class's no-argument constructor
            // and kept in memory only. Any failure, including a class that is not an Inbox, is
            // wrapped as WTDeliveryException.
            if (StandardInterSvrComService.ULTRA_LIGHT) {
                logger.debug( "Since it's a UltraLight CCS, get new instance of Inbox");
                Inbox anInbox = null;
                try {
                    anInbox = (Inbox)customInboxClass.newInstance();
                    anInbox.setName(InboxName);
                    inboxes.put(InboxName, anInbox);
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    throw new WTDeliveryException(ex);
                }
            } else { // Non-Ultralight case
                Inbox anInbox = null;
                try {
                    logger.debug("Looking for inbox into the DB");
                    // The name is looked up in storage before anything is created: exactly one
                    // match is cached as is, and more than one is an error.
                    QuerySpec qs = new QuerySpec(Inbox.class);
                    qs.appendWhere(new SearchCondition(Inbox.class, "name",
                                                       "=",
                                                       InboxName));
                    QueryResult qr = PersistenceHelper.manager.find(qs);
                    if (qr.size() == 1) {
                        // The stored inbox is cached without checking its class against
                        // customInboxClass, unlike the in-memory branch below.
                        anInbox = (Inbox)qr.nextElement();
                        inboxes.put(InboxName, anInbox);
                        logger.debug("inbox unique in db for name: " + InboxName);
                    } else if (qr.size() > 1) {
                        logger.error("inbox not unique in db for name: " +
                                           InboxName);
                        throw new WTDeliveryException();
                    } else {
                        logger.debug("Inbox instance corrspondint to given name is't in Memory and DB so creating new instance");
                        // Enforcement is off only around the create-and-save step, and the finally
                        // block restores the earlier setting on every exit.
                        boolean teamviewChanged =
                            SessionServerHelper.manager.setAccessEnforced(false);
                        try {
                            anInbox = (Inbox)customInboxClass.newInstance();
                            anInbox.setName(InboxName);
                            // The object returned by save, not the unsaved instance, is the one
                            // that goes into the table.
                            anInbox = (Inbox)PersistenceHelper.manager.save(anInbox);
                            inboxes.put(InboxName, anInbox);
                        } catch (IllegalAccessException ie) {
                            logger.error(ie.getMessage(), ie);
                            throw new WTDeliveryException(ie);
                        } catch (InstantiationException instantiateExc) {
                            logger.error(instantiateExc.getMessage(),
                                               instantiateExc);
                            throw new WTDeliveryException(instantiateExc);
                        } catch (WTPropertyVetoException wpve) {
                            logger.error(wpve.getMessage(), wpve);
                            throw new WTDeliveryException(wpve);
                        } finally {
                            SessionServerHelper.manager.setAccessEnforced(teamviewChanged);
                        }
                    }
                } catch (QueryException ex) {
                    logger.error(ex.getMessage(), ex);
                    throw new WTDeliveryException(ex);
                } catch (WTException ex) {
                    logger.error(ex.getMessage(), ex);
                    throw new WTDeliveryException(ex);
                }

            } // Non-Ultra-Light case
        } else {
            // For a name already in memory, the class must match exactly; a subclass counts as a
            // mismatch. For example, asking for PersistentInbox when the table holds some other
            // Inbox class under that name raises key "22", while an equal class returns quietly
            // and keeps the existing inbox.
            Inbox anInbox = (Inbox)inboxes.get(InboxName);
            Class foundClass = anInbox.getClass();
            if (!foundClass.equals(customInboxClass)) {
                        logger.warn("inbox name: " + InboxName +
                                          " already taken....");
                WTDeliveryException wde =
                new WTDeliveryException(RESOURCE, "22",
                                        new Object[] {
                                        InboxName
                });
                logger.warn(wde.getMessage());
                throw wde;
            }
        }

    }

    /**
     * Executes the given methodInvocationDesc using Java Reflection. This method
     * does not have any payLoad or InputStream.
     *
     * @param methodInvocationDesc
     * @exception WTDeliveryException 
     * @return Serializable
     */
    public java.io.Serializable executeMethod(MethodInvocationDesc
                                              methodInvocationDesc)
        throws WTDeliveryException {
        if(logger.isTraceEnabled()) {
           logger.trace("In executeMethod with MethodInvocationDesc as "+methodInvocationDesc);
        }
        try {
            // Failures are returned rather than thrown: key "17" means class not found, "16"
            // method not found, "18" access or invocation failure, and "19" bad arguments. A
            // target missing from DELIVERED_METHODS raises IllegalAccessException and so comes
            // back as key "18".
            return executeMethodWithPayload(methodInvocationDesc, false, null);
        } catch (ClassNotFoundException cnfe) {
            logger.error("Class not found " +
                               methodInvocationDesc.getTargetClass(), cnfe);
            return returnExecutionAlert("17",
                    new Object[] {
                    methodInvocationDesc.getTargetClass(),
                    methodInvocationDesc.getTargetMethod()
            });
        } catch (NoSuchMethodException nsme) {
            logger.error("Method not found " +
                               methodInvocationDesc.getTargetMethod() +
                               " in given class " +
                               methodInvocationDesc.getTargetClass());
            return returnExecutionAlert("16",
                    new Object[] {
                    methodInvocationDesc.getTargetClass(),
                    methodInvocationDesc.getTargetMethod()
            });
        } catch (IllegalAccessException ie) {
            logger.error("Execution problem due to AccessException for method " +
                               methodInvocationDesc.getTargetMethod() +
                               " in given class " +
                               methodInvocationDesc.getTargetClass());
            return returnExecutionAlert("18",
                    new Object[] {
                    methodInvocationDesc.getTargetClass(),
                    methodInvocationDesc.getTargetMethod()
            });
        } catch (IllegalArgumentException iae) {
            logger.error("Execution problem for Method " +
                               methodInvocationDesc.getTargetMethod() +
                               " in given class " +
                               methodInvocationDesc.getTargetClass());
            return returnExecutionAlert("19",
                    new Object[] {
                    methodInvocationDesc.getTargetMethod(),
                    methodInvocationDesc.getArgTypes()
            });
        } catch (InvocationTargetException ite) {
            logger.error("Execution problem for Method " +
                               methodInvocationDesc.getTargetMethod() +
                               " in given class " +
                               methodInvocationDesc.getTargetClass(), ite);
            return returnExecutionAlert("18",
                    new Object[] {
                    methodInvocationDesc.getTargetClass(),
                    methodInvocationDesc.getTargetMethod()
            });
        }
    }

    /**
     * Executes the given methodInvocationDesc using Java Reflection. The
     * given inputStream is passed as the last argument of the target method.
     *
     * @param methodInvocationDesc
     * @param payLoadIS
     * @exception WTDeliveryException 
     * @return Serializable
     */
    public java.io.Serializable executeMethodWithPayload(MethodInvocationDesc
                                                         methodInvocationDesc,
                                                         java.io.InputStream payLoadIS)
        throws WTDeliveryException {
        if(logger.isTraceEnabled()) {
           logger.trace("In executeMethodWithPayload with MethodInvocationDesc as "+methodInvocationDesc+" and InputStream as "+payLoadIS);

    }
        try {
            // Same mapping as executeMethod, but with the payload stream appended as the last
            // argument. Callers must check whether the result is an AlertItem, since nothing is
            // thrown.
            return executeMethodWithPayload(methodInvocationDesc, true,
                                            payLoadIS);
        } catch (ClassNotFoundException cnfe) {
            logger.error("Class not found " +
                               methodInvocationDesc.getTargetClass());
            return returnExecutionAlert("17",
                    new Object[] {
                    methodInvocationDesc.getTargetClass(),
                    methodInvocationDesc.getTargetMethod()
            });
        } catch (NoSuchMethodException nsme) {
            logger.error("Method not found " +
                               methodInvocationDesc.getTargetMethod() +
                               " in given class " +
                               methodInvocationDesc.getTargetClass());
            return returnExecutionAlert("16",
                    new Object[] {
                    methodInvocationDesc.getTargetClass(),
                    methodInvocationDesc.getTargetMethod()
            });
        } catch (IllegalAccessException ie) {
            logger.error("Execution problem due to AccessException for method " +
                               methodInvocationDesc.getTargetMethod() +
                               " in given class " +
                               methodInvocationDesc.getTargetClass());
            return returnExecutionAlert("18",
                    new Object[] {
                    methodInvocationDesc.getTargetClass(),
                    methodInvocationDesc.getTargetMethod()
            });
        } catch (IllegalArgumentException iae) {
            logger.error("Execution problem for Method " +
                               methodInvocationDesc.getTargetMethod() +
                               " in given class " +
                               methodInvocationDesc.getTargetClass());
            return returnExecutionAlert("19",
                    new Object[] {
                    methodInvocationDesc.getTargetMethod(),
                    methodInvocationDesc.getArgTypes()
            });
        } catch (InvocationTargetException ite) {
            logger.error("Execution problem for Method " +
                               methodInvocationDesc.getTargetMethod() +
                               " in given class " +
                               methodInvocationDesc.getTargetClass(), ite);
            return returnExecutionAlert("18",
                    new Object[] {
                    methodInvocationDesc.getTargetClass(),
                    methodInvocationDesc.getTargetMethod()
            });
        }
    }

    /**
     * If the deliveryType is 0 or -1, then executes the given
     * MethodInvocationDesc with the InputStream, else puts the given
     * InputStream back into the inbox.
     *
     * @param feedbackItem
     * @param inputStream
     * @exception WTDeliveryException 
     * @return java.lang.Object
     */
    public java.lang.Object executePulledIS(ActionPullItem feedbackItem, 
                                            java.io.InputStream inputStream)
        throws WTDeliveryException {
          if(logger.isTraceEnabled()) {
             logger.trace("In executePulledIS with ActionPullITem as "+feedbackItem+" and InputStream as "+inputStream);
          }
        // The label must be present here; its delivery type decides between running now and
        // storing the item.
        int deliveryType = feedbackItem.getItemLabel().getDeliveryType();
        logger.trace("DeliveryType is "+deliveryType);

        // Types 0 and -1 need a stream to run against; without one, key "20" is raised with the
        // item's full URL.
        if (deliveryType == 0 || deliveryType == -1) { // One-to-One
            if (inputStream == null) {
                WTDeliveryException ex =
                    new WTDeliveryException(RESOURCE, "20",
                                            new Object[] { feedbackItem.getFullUrl()
                    });
                logger.warn(ex.getMessage());
                throw ex;
            } else {
                MethodInvocationDesc mid = feedbackItem.getDesc();
                try {
                    // The handler's return value is not used. The stream is closed only after the
                    // call returns normally, and every reflective failure is thrown with the same
                    // keys that executeMethod uses for its alerts.
                    executeMethodWithPayload(mid, true, inputStream);
                    inputStream.close();
                } catch (ClassNotFoundException cnfe) {
                    logger.error("Class not found " + mid.getTargetClass());
                    throw new WTDeliveryException(RESOURCE, "17",
                                                  new Object[] {mid.getTargetClass(),
                                                  mid.getTargetMethod() });
                } catch (NoSuchMethodException nsme) {
                    logger.error("Method not found " + mid.getTargetMethod() +
                                       " in given class " + mid.getTargetClass());
                    throw new WTDeliveryException(RESOURCE, "16",
                                                  new Object[] {mid.getTargetClass(),
                                                  mid.getTargetMethod() });
                } catch (IllegalAccessException ie) {
                    logger.error("Execution problem due to AccessException for method " +
                                       mid.getTargetMethod() +
                                       " in given class " + mid.getTargetClass());
                    throw new WTDeliveryException(RESOURCE, "18",
                                                  new Object[] {mid.getTargetClass(),
                                                  mid.getTargetMethod() });
                } catch (IllegalArgumentException iae) {
                    logger.error("Execution problem for Method " +
                                       mid.getTargetMethod() +
                                       " in given class " + mid.getTargetClass());
                    throw new WTDeliveryException(RESOURCE, "19",
                                                  new Object[] {mid.getTargetMethod(),
                                                  mid.getArgTypes() });
                } catch (InvocationTargetException ite) {
                    logger.error("Execution problem for Method " +
                                       mid.getTargetMethod() +
                                       " in given class " + mid.getTargetClass(),
                                       ite);
                    throw new WTDeliveryException(RESOURCE, "18",
                                                  new Object[] {mid.getTargetClass(),
                                                  mid.getTargetMethod() });
                } catch (java.io.IOException ioe) {
                    logger.error("Execution problem for Method " +
                                       mid.getTargetMethod() +
                                       " in given class " + mid.getTargetClass(),
                                       ioe);
                    throw new WTDeliveryException(RESOURCE, "18",
                                                  new Object[] {mid.getTargetClass(),
                                                  mid.getTargetMethod() });
                }
            }
        } else {
            try {
                // Any other type hands the item and stream to its inbox's receiveFeedBack and then
                // closes the stream.
                putBackItemToInbox(feedbackItem, inputStream);
                inputStream.close();
            } catch (java.io.IOException ioe) {
                logger.warn(ioe.getMessage());
                throw new WTDeliveryException(ioe);
            }
        }
        // Always null; the handler's result is not passed back.
        return null;
    }

    /**
     * The given MethodInvocationDesc is retrieved and its static target
     * method, one of the handlers that the sites' items name, is invoked
     * using Java Reflection. If hasPayload is set,
     * {@link InputStream} is appended as the last argument type and
     * payLoadIS as the last argument value.
     *  
     * @param methodInvocationDesc
     * @param hasPayload
     * @param payLoadIS
     * @exception ClassNotFoundException
     * @exception NoSuchMethodException
     * @exception IllegalAccessException if the method is not such a handler or cannot be accessed
     * @exception IllegalArgumentException
     * @exception InvocationTargetException
     * @return java.io.Serializable
     */
    java.io.Serializable executeMethodWithPayload(MethodInvocationDesc methodInvocationDesc,
                                                  boolean hasPayload,
                                                  java.io.InputStream payLoadIS) 
        throws ClassNotFoundException, NoSuchMethodException,
               IllegalAccessException,
               IllegalArgumentException, InvocationTargetException {
               if(logger.isTraceEnabled()) {
                  logger.trace("In executeMethodWithPayload with MethodInvocationDesc as "+methodInvocationDesc+" and payLoad " +hasPayload+" InputStream as "+payLoadIS);

               }
        // The allow-list check comes before Class.forName, so a class that is not listed is never
        // loaded or initialized. For example,
        // "wt.replication.sender.StandardSenderService.uploadUnitComplete" passes, while any class
        // and method pair outside the six entries throws IllegalAccessException.
        if (!DELIVERED_METHODS.contains(methodInvocationDesc.getTargetClass() + "." + methodInvocationDesc.getTargetMethod())) {
            throw new IllegalAccessException(methodInvocationDesc.getTargetClass() + "." + methodInvocationDesc.getTargetMethod() + " is not a handler of delivered items");
        }
        Class actionClass = Class.forName(methodInvocationDesc.getTargetClass());

       logger.debug("Retrieved class for "+methodInvocationDesc.getTargetClass());
        String[] argTypes = methodInvocationDesc.getArgTypes();
        
        if(logger.isDebugEnabled()) {
           logger.debug("Retrieved argTypes for "+methodInvocationDesc.getTargetClass()+" as "+argTypes);
        }
        // One slot for each declared argument type, plus one more for the payload. For example,
        // argTypes {"java.lang.String"} with a payload gives 2 slots, String and InputStream, and
        // no types with no payload gives 0.
        int argLength = 
            (argTypes == null) ? 0 : argTypes.length;
        if (hasPayload) {
            argLength++;
        }
        // With no parameters the array stays null; getDeclaredMethod and invoke both treat null as
        // an empty parameter list.
        Class[] cls =  argLength == 0 ? null : new Class[argLength];

        if(logger.isDebugEnabled()) {
             logger.debug(" Argument lenght is "+argLength+" and argType is "+cls);
        }
        // After the loop, pos equals argTypes.length, which is the payload slot; with no argTypes
        // it stays 0, so the payload becomes the only parameter.
        int pos = 0;
        if (argTypes != null) {
            for (pos = 0; pos < argTypes.length; pos++) {
                cls[pos] = Class.forName(argTypes[pos]);
               logger.debug("Retrieved class object for "+argTypes[pos]);
            }
        }
        // The InputStream to be stored at the last position
        if (hasPayload) {
            cls[pos] = java.io.InputStream.class;
            logger.debug("Since functin is called with PayLoad adding InputStream class to the argType array");
        }
        // getDeclaredMethod finds only methods declared on that exact class, not inherited ones,
        // and the parameter types must match exactly as listed.
        Method method = actionClass.getDeclaredMethod(methodInvocationDesc.getTargetMethod(), 
                                                      cls);
        if(logger.isDebugEnabled() && cls != null) {
            int length = cls.length;
            StringBuffer buff  = new StringBuffer();
            for(int ii=0; ii < length; ii++) {
                buff.append(cls[ii].getName());
            }

          logger.debug("Retrieved target method to be called as "+methodInvocationDesc.getTargetMethod()+"with argumentTypes as " + buff.toString());
        }
        // Arguments are copied in order, and the payload goes just after the last copied argument.
        // For example, one argument with a payload gives args {arg0, payLoadIS}; with no
        // arguments, the payload lands at index 0.
        Object[] args = null;
        if (cls != null) {
            Serializable[] _args = methodInvocationDesc.getArgs();
            args = new Object[cls.length];
            int pos1;
            if (_args != null) {
                for (pos1 = 0; pos1 < _args.length; pos1++) {
                    args[pos1] = _args[pos1];
                   logger.debug("argument as "+_args[pos1]);
                }
            } else {
                pos1 = 0;
                logger.debug("Since we have only one argument so adding '0' for InputStream");
            }
            if(hasPayload) {
              args[pos1] = payLoadIS;
            }
        }
        // The null receiver means only static methods can run; for an instance method, invoke
        // throws NullPointerException.
        Object obj = method.invoke(null, args);
        // A null or non-Serializable result is reported as null, which callers treat as "nothing
        // returned".
        if (obj instanceof java.io.Serializable) {
            java.io.Serializable retObj = (java.io.Serializable)obj;
            return retObj;
        }
        return null;
    }

    /**
     * Here to put the given shippingItem into inbox. Null is passed
     * for {@link InputStream}.
     *
     * @param shippingItem
     * @exception WTDeliveryException 
     */
    private void putToInbox(ShippingItem shippingItem)
        throws WTDeliveryException {
        // Used for stored items that carry no payload, such as the type 3 path of
        // pickUpMessageBiDi.
        this.putToInbox(shippingItem, null);
    }

    /**
     * Here to put back the given shippingItem into inbox. Null is 
     * passed to InputStream
     *  
     * @param shippingItem
     * @exception WTDeliveryException 
     */
    private void putBackItemToInbox(ShippingItem shippingItem)
        throws WTDeliveryException {
            // Same as the two-argument form, with a null stream for receiveFeedBack.
            putBackItemToInbox(shippingItem, null);
    }

    /**
     * Sets the given Throwable as alert on the given AlertItem and returns
     * the AlertItem as an InputStream to be sent back to the sender.
     *
     * @param aItem
     * @param e
     * @return null or an InputStream
     */
    private java.io.InputStream returnAlert(AlertItem aItem, Throwable e) {
        // The error lines are written only when debug is enabled, although they log at error
        // level.
        try {

            if(logger.isDebugEnabled()) {
               logger.error("Exception! return to the sender side with an AlertItem...");
               logger.error( e.getMessage(), e);
            }

            // The given alert replaces whatever alert the item held. A veto or I/O failure while
            // building the stream is logged, and null is returned, which callers pass on as no
            // answer.
            aItem.setAlert(e);
            return new ObjectReadingInputStream(aItem);
        } catch (WTPropertyVetoException ex) {
            logger.error(ex.getMessage(), ex);
        } catch (java.io.IOException ioex) {
            logger.error(ioex.getMessage(), ioex);
        }
        return null;
    }

    /**
     * For the given Receipt, the corresponding InputStream will be
     * formatted. Basically this InputStream is needs to be send to
     * sender.
     *
     * @param aReceipt
     * @return an InputStream
     */
    private java.io.InputStream returnReceipt(Receipt aReceipt) {
        try {
            logger.debug("In returnReceipt with "+aReceipt);
            // The receipt is handed back as a stream for the sender to read; an I/O failure is
            // logged and gives null.
            return new ObjectReadingInputStream(aReceipt);
        } catch (java.io.IOException wpve) {
            logger.error(wpve.getMessage(), wpve);
        }
        return null;
    }

    /**
     * Here for the given Error code and corresponding messages, the will return as
     * an alertItem. It will be send back to sender side as an InputStream.
     * @param code
     * @param args
     * @return
     */
    private AlertItem returnExecutionAlert(String code, Object[] args) {
        // Builds, but does not stream, an AlertItem whose alert is a WTDeliveryException for the
        // given key and arguments; the public execute methods return it as their result.
        logger.trace("In returnExecutionAlert ");
        AlertItem aItem = null;
        try {
            aItem = AlertItem.newAlertItem();
        } catch (WTException ex) {
            ex.printStackTrace();
        }
        // A veto on setAlert is logged, and the item is returned without its alert.
        try {
            WTDeliveryException wde =
                new WTDeliveryException(RESOURCE, code, args);
            logger.warn(wde.getMessage());
            aItem.setAlert(wde);

        } catch (WTPropertyVetoException wpve) {
            logger.error(wpve.getMessage(), wpve);
        }
        return aItem;
    }

    /**
     * Here the given shippingItem and new DeliveryStatus is updates to the
     * DB
     * @param sItem
     * @param deliveryStatus
     * @exception QueryException 
     * @exception WTException 
     * @exception WTPropertyVetoException 
     */
    void updateDeliveryStatus(ShippingItem sItem, DeliveryStatus deliveryStatus)
        throws QueryException, WTException,
               WTPropertyVetoException {
               if(logger.isTraceEnabled()) {
                  logger.trace("In updateDeliveryStatus with ShippingItem as "+sItem+" and DeliveryStatus "+deliveryStatus);

               }
        // The label is used only for the error message when no tracking ID can be found.
        ShippingLabel label = sItem.getItemLabel();
        TrackingID id = null;
        if (sItem instanceof ConfirmableShippingItem) {
            id = ((ConfirmableShippingItem)sItem).getId();
        }
        // The Receipt test comes after the ConfirmableShippingItem test, so for an item that is
        // both, the confirms ID wins over its own ID.
        if (sItem instanceof Receipt) {
            id = ((Receipt)sItem).getConfirmsID();
        }
        // Without a tracking ID there is nothing to match in storage, so key "5" is raised with
        // the label text.
        if (id == null) {
            WTDeliveryException wde =
                new WTDeliveryException(RESOURCE, "5",
                                        new Object[] {
                                        label.toString()
                });
            logger.error(wde.getMessage());
            throw wde;
        }
        // Delegates with the numeric ID and source system, the pair that identifies the stored
        // item.
        updateDeliveryStatus(id.getId(), id.getSrcSystem(), deliveryStatus);
    }

    /**
     * It is just not updating the DB. It checks for unique CommfirmableShippintObjectList.
     * if it is unique, it will actually update DB
     * @param tracingId
     * @param srcSystem
     * @param deliveryStatus
     * @exception QueryException 
     * @exception WTException 
     * @exception WTPropertyVetoException 
     */
    private void updateDeliveryStatus(long tracingId, String srcSystem,
                                      DeliveryStatus deliveryStatus)
        throws QueryException, WTException,
               WTPropertyVetoException {
               if(logger.isTraceEnabled()) {
                  logger.trace("In updateDeliveryStatus with trackingId as "+ tracingId +" and DeliveryStatus " + deliveryStatus);
               }
        logger.debug("Looking for confirmableShppintItem into DB for given param");
        // The stored item is found by both parts of its tracking ID, so the same number from two
        // source systems refers to two different items.
        QuerySpec qs = new QuerySpec(ConfirmableShippingItem.class);
        qs.appendWhere(new SearchCondition(ConfirmableShippingItem.class,
                                           "id.id",
                                           "=",
                                           tracingId));
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(ConfirmableShippingItem.class,
                                           "id.srcSystem",
                                           "=",
                                           srcSystem));
        QueryResult qr = PersistenceHelper.manager.find(qs);
        // Exactly one match is required; zero or several raise key "2" with the count. For
        // example, no match gives the argument "0".
        if (qr.size() == 1) {
            logger.debug("Only ConfirmableShippingItem is returned");
            ConfirmableShippingItem sItem =
                (ConfirmableShippingItem)qr.nextElement();
            // FAILED is final: an item already marked FAILED is left unchanged and no event is
            // sent, whatever status is asked for.
            if (sItem.getStatus().equals(DeliveryStatus.FAILED)) {
                return;
            }
            // The save and the event dispatch share one transaction. If dispatch throws, for
            // example because a listener vetoes, trx is still set and the finally block rolls the
            // status change back.
            Transaction trx = new Transaction();
            try {
                trx.start();
                sItem.setStatus(deliveryStatus);
                sItem = (ConfirmableShippingItem)PersistenceHelper.manager.save(sItem);
                if (deliveryStatus.equals(DeliveryStatus.DELIVERED)) {
                         logger.debug("Delievery Status is DELIVERED");
                    ((StandardShippingService)ServiceFactory.getManagerImpl(ShippingHelper.service))
                        .dispatchVetoableEvent(" DELIVERY_COMPLETE", sItem);

                } else if (deliveryStatus.equals(DeliveryStatus.FAILED)) {
                        logger.debug( "Delievery Status is FAILED");
                    ((StandardShippingService)ServiceFactory.getManagerImpl(ShippingHelper.service))
                        .dispatchVetoableEvent("DELIVERY_FAILED",
                                               sItem);
                }
                // trx is cleared after commit so the finally block does not roll back a committed
                // change.
                trx.commit();
                trx = null;

            } finally {
                if (trx != null) {
                    trx.rollback();
                    trx = null;
                }
            }
        } else {
            // The count is passed as a string so the message shows how many rows matched.
            WTDeliveryException wde =
                new WTDeliveryException(RESOURCE, "2",
                                        new Object[] {
                                        Integer.toString(qr.size())
                });
            logger.error(wde.getMessage());
            throw wde;

        }
    }

    /**
     * Here the given feedback Object and its corresponding Inputstream are
     * formatted and invoke {@link #executeMethodWithPayload(MethodInvocationDesc,boolean,InputStream)} 
     * @param feedbackObj
     * @param in
     * @exception WTDeliveryException 
     */
    private void processFeedbackImmediate(Object feedbackObj, InputStream in)
        throws WTDeliveryException {
            if(logger.isTraceEnabled()) {
               logger.trace("In processFeedbackImmediate with feedbackObj as "+feedbackObj+" and InputStream "+ in );

            }
           // An action item runs by its own description, with the incoming stream as payload only
           // for a PayloadShippingItem. The handler's result is not used.
           if (feedbackObj instanceof ActionShippingItem) {
            // Execute in One-to-One manner
            ActionShippingItem aItem = (ActionShippingItem)feedbackObj;
            MethodInvocationDesc methodInvocationDesc = aItem.getDesc();
            // A missing description means there is nothing to invoke, so key "6" is raised before
            // any reflective call.
            if (methodInvocationDesc == null) {
                WTDeliveryException ex =
                    new WTDeliveryException(RESOURCE, "6",
                                            new Object[] { feedbackObj });
                logger.error(ex.getMessage());
                throw ex;
            }
            try {
                if (aItem instanceof PayloadShippingItem) {
                    executeMethodWithPayload(((PayloadShippingItem)aItem).getDesc(),
                                             true, in);
                } else {
                    executeMethodWithPayload(aItem.getDesc(), false, null);
                }
            } catch (ClassNotFoundException cnfe) {
                logger.error("Class not found " +
                                   methodInvocationDesc.getTargetClass());
                throw new WTDeliveryException(RESOURCE, "17",
                                              new Object[] { methodInvocationDesc.getTargetClass(),
                                              methodInvocationDesc.getTargetMethod() });
            } catch (NoSuchMethodException nsme) {
                logger.error("Method not found " +
                                   methodInvocationDesc.getTargetMethod() +
                                   " in given class " +
                                   methodInvocationDesc.getTargetClass());
                throw new WTDeliveryException(RESOURCE, "16",
                                              new Object[] { methodInvocationDesc.getTargetClass(),
                                              methodInvocationDesc.getTargetMethod() });
            } catch (IllegalAccessException ie) {
                logger.error("Execution problem due to AccessException for method " +
                                   methodInvocationDesc.getTargetMethod() +
                                   " in given class " +
                                   methodInvocationDesc.getTargetClass());
                throw new WTDeliveryException(RESOURCE, "18",
                                              new Object[] { methodInvocationDesc.getTargetClass(),
                                              methodInvocationDesc.getTargetMethod() });
            } catch (IllegalArgumentException iae) {
                logger.error("Execution problem for Method " +
                                   methodInvocationDesc.getTargetMethod() +
                                   " in given class " +
                                   methodInvocationDesc.getTargetClass());
                throw new WTDeliveryException(RESOURCE, "19",
                                              new Object[] { methodInvocationDesc.getTargetMethod(),
                                              methodInvocationDesc.getArgTypes() });
            } catch (InvocationTargetException ite) {
                logger.error("Execution problem for Method " +
                                   methodInvocationDesc.getTargetMethod() +
                                   " in given class " +
                                   methodInvocationDesc.getTargetClass(), ite);
                throw new WTDeliveryException(RESOURCE, "18",
                                              new Object[] { methodInvocationDesc.getTargetClass(),
                                              methodInvocationDesc.getTargetMethod() });
            }
        } else if (feedbackObj instanceof RmtMethodActionDesc) {
            // A remote-method description is rebuilt as a MethodInvocationDesc so it goes through
            // the same allow-listed path. If either the class or the method name is null, nothing
            // runs and the method returns normally.
            RmtMethodActionDesc d = (RmtMethodActionDesc)feedbackObj;
            String rmtClass = d.getRmtClass();
            String rmtMethod = d.getRmtMethod();
            MethodInvocationDesc methodInvocationDesc = null;
            if (rmtClass != null && rmtMethod != null) {
                try {
                    methodInvocationDesc =
                            MethodInvocationDesc.newMethodInvocationDesc();
                    methodInvocationDesc.setTargetClass(rmtClass);
                    methodInvocationDesc.setTargetMethod(rmtMethod);
                    methodInvocationDesc.setArgTypes(d.getArgTypes());
                    methodInvocationDesc.setArgs(d.getArgs());
                    // The payload is decompressed only when the sender flagged it as gzipped;
                    // otherwise the raw stream is passed as is.
                    if (d.hasPayloadStream()) {
                        if (d.isPayloadGzipped()) {
                            in = new GZIPInputStream(in);
                        }
                        executeMethodWithPayload(methodInvocationDesc, true, in);
                    } else {
                        executeMethodWithPayload(methodInvocationDesc, false,
                                                 null);
                    }
                } catch (ClassNotFoundException cnfe) {
                    logger.error("Class not found " +
                                       methodInvocationDesc.getTargetClass());
                    throw new WTDeliveryException(RESOURCE, "17",
                                                  new Object[] {methodInvocationDesc.getTargetClass(),
                                                  methodInvocationDesc.getTargetMethod() });
                } catch (NoSuchMethodException nsme) {
                    logger.error("Method not found " +
                                       methodInvocationDesc.getTargetMethod() +
                                       " in given class " +
                                       methodInvocationDesc.getTargetClass());
                    throw new WTDeliveryException(RESOURCE, "16",
                                                  new Object[] {methodInvocationDesc.getTargetClass(),
                                                  methodInvocationDesc.getTargetMethod() });
                } catch (IllegalAccessException ie) {
                    logger.error("Execution problem due to AccessException for method " +
                                       methodInvocationDesc.getTargetMethod() +
                                       " in given class " +
                                       methodInvocationDesc.getTargetClass());
                    throw new WTDeliveryException(RESOURCE, "18",
                                                  new Object[] {methodInvocationDesc.getTargetClass(),
                                                  methodInvocationDesc.getTargetMethod() });
                } catch (IllegalArgumentException iae) {
                    logger.error("Execution problem for Method " +
                                       methodInvocationDesc.getTargetMethod() +
                                       " in given class " +
                                       methodInvocationDesc.getTargetClass());
                    throw new WTDeliveryException(RESOURCE, "19",
                                                  new Object[] {methodInvocationDesc.getTargetMethod(),
                                                  methodInvocationDesc.getArgTypes() });
                } catch (Exception e) {
                    logger.error("Execution problem for Method " +
                                       methodInvocationDesc.getTargetMethod() +
                                       " in given class " +
                                       methodInvocationDesc.getTargetClass(), e);
                    throw new WTDeliveryException(RESOURCE, "18",
                                                  new Object[] {methodInvocationDesc.getTargetClass(),
                                                  methodInvocationDesc.getTargetMethod() });
                }
            }
        }
    }

    /**
     * Here, the given shippingItem and InputStream are verified
     * and send to {@link #putBackItemToInbox(ShippingItem,InputStream)}
     * @param sItem
     * @param in
     * @exception WTDeliveryException 
     */
    private void processFeedback(ShippingItem sItem, InputStream in)
        throws WTDeliveryException {

        if(logger.isTraceEnabled()) {
           logger.trace("In processFeedback with feedbackObj as "+sItem+" and InputStream "+ in );
        }
        // Checks run in this order, and the first one that fails decides the key: action item
        // without an ID ("5"), receipt without a confirms ID ("5"), label without an inbox ID
        // ("4"), action item without a description ("6").
        if (sItem instanceof ActionShippingItem &&
            ((ActionShippingItem)sItem).getId() == null) {
            WTDeliveryException wde =
                new WTDeliveryException(RESOURCE, "5",
                                        new Object[] {
                                        sItem
                });
            logger.warn(wde.getMessage());
            throw wde;
        }
        if (sItem instanceof Receipt &&
            ((Receipt)sItem).getConfirmsID() == null) {
            WTDeliveryException wde =
                new WTDeliveryException(RESOURCE, "5",
                                        new Object[] {
                                        sItem
                });
            logger.warn(wde.getMessage());
            throw wde;
        }
        // The label itself is known to be present here because pickUpMessage rejects items without
        // one before calling this method.
        if (sItem.getItemLabel().getInboxID() == null) {
            WTDeliveryException wde =
                new WTDeliveryException(RESOURCE, "4",
                                        new Object[] {
                                        sItem
                });
            logger.warn(wde.getMessage());
            throw wde;
        }
        if (sItem instanceof ActionShippingItem &&
            ((ActionShippingItem)sItem).getDesc() == null) {
            WTDeliveryException wde =
                new WTDeliveryException(RESOURCE, "6",
                                        new Object[] {
                                        sItem
                });
            logger.warn(wde.getMessage());
            throw wde;
        }
        // The item and stream go to the inbox's receiveFeedBack; nothing is executed here.
        putBackItemToInbox(sItem, in);
    }

    /**
     * Here, the given ActionShippingItem and its Inputstream
     * is retreived and executed using <CODE>executeMethod and its 
     * overloaded</CODE>.
     * @param sItem
     * @param in
     * @param aItem
     * @return
     * @exception WTDeliveryException 
     * @exception IOException 
     */
    InputStream processActionShippingItem(ActionShippingItem sItem,
                                                  java.io.InputStream in,
                                                  AlertItem aItem)
        throws WTDeliveryException, IOException {
            if(logger.isTraceEnabled()) {
               logger.trace("In processActionShippingItem with ActionShippingItem as "+sItem+" and InputStream " +in +" AlertItem as " +aItem );
            }
        java.io.Serializable obj = null;
        if (sItem instanceof PayloadShippingItem) {
            PayloadShippingItem pSItem = (PayloadShippingItem)sItem;
            // The stream is wrapped only when the payload says it was gzipped, so the handler
            // always reads plain data.
            if (pSItem.getPayload().isStreamGzipped()) {
                logger.debug("The given payLoad is StreamGzipped so creating GZIPInputStream with given InputStream");
                in = new GZIPInputStream(in);
            }
            // The public execute methods return an AlertItem instead of throwing, so a failed call
            // arrives here as a result object.
            obj = executeMethodWithPayload(pSItem.getDesc(), in);
        } else {
            obj = executeMethod(sItem.getDesc());
        }
        // A ShippingItem result is the answer to send back. It takes the incoming label, so its
        // delivery type is the incoming item's type.
        if (obj instanceof ShippingItem) {
            ShippingItem innerItem = (ShippingItem)obj;
            try {
                if(logger.isDebugEnabled()) {
                    logger.debug("setting ItemLabel to "+innerItem+" as "+sItem.getItemLabel());
                }
                innerItem.setItemLabel(sItem.getItemLabel());
            } catch (WTPropertyVetoException pve) {
                return returnAlert(aItem, new WTDeliveryException(RESOURCE, "0",
                                                               new Object[] {
                                                               sItem
                }));
            }
            // Because the label was just copied, de_type equals the incoming item's delivery type.
            // For example, an incoming type 1 item leads to case 1.
            int de_type = innerItem.getItemLabel().getDeliveryType();
            logger.debug("Delivery type for shippingItem is "+de_type);
            if (innerItem instanceof ActionShippingItem) {
                switch (de_type) {
                case -1: ;
                case 0:
                    // For types -1 and 0 the answer is the item itself. For a payload item, its
                    // payload stream is joined after the serialized item, so the receiver reads
                    // the object first and then the bytes.
                    InputStream oin =
                        new ObjectReadingInputStream((ActionShippingItem)innerItem);
                    if (innerItem instanceof PayloadShippingItem) {
                        logger.debug("setting the payload stream");
                        oin =
                                new java.io.SequenceInputStream(oin,
                                                                ((PayloadShippingItem)innerItem).getPayload()
                                                                .getStream());
                    }
                    return oin;

                case 1:
                    // Type 1 answers must confirm the incoming item, so its ID is required (key
                    // "5") and copied onto the result, and the result's label needs an inbox ID
                    // (key "4").
                    if (sItem.getId() == null) {
                        return returnAlert(aItem,
                                           new WTDeliveryException(RESOURCE, "5",
                                                                   new Object[] {
                                           sItem
                        }));
                    }
                    if (innerItem.getItemLabel().getInboxID() != null) {
                        try {
                            ((ActionShippingItem)innerItem).setId(sItem.getId());
                           
                        } catch (WTPropertyVetoException wpve) {
                            return returnAlert(aItem,
                                               new WTDeliveryException(RESOURCE, "0",
                                                                       new Object[] {
                                               sItem
                            }));
                        }
                        return new ObjectReadingInputStream((ActionShippingItem)innerItem);
                    } else {
                        return returnAlert(aItem,
                                           new WTDeliveryException(RESOURCE, "4",
                                                                   new Object[] {
                                           sItem
                        }));
                    }
                // Any type other than -1, 0 or 1 is answered with a key "5" alert.
                default:
                    return returnAlert(aItem,
                                       new WTDeliveryException(RESOURCE, "5",
                                                               new Object[] {
                                       sItem
                    }));
                }
            } else { // AlertItem or Receipt


                // For a non-action result, only an item that is both an AlertItem and a Receipt is
                // answered here; any other kind reaches the final return null.
                if (obj instanceof AlertItem && obj instanceof Receipt) {
                    AlertItem alertItem = (AlertItem)obj;
                    // Outside types 0 and -1, the alert is tied to the incoming item's ID. If that
                    // fails, the alert is still sent, just without the link.
                    if (de_type != 0 && de_type != -1) { // NOT One-To-One

                        try {

                            alertItem.setConfirmsID(sItem.getId());
                        } catch (WTPropertyVetoException wpve) {
                            return returnAlert(alertItem, alertItem.getAlert());
                        }
                    }

                    // returnAlert sets the item's own alert on it again and streams it.
                    return returnAlert(alertItem, alertItem.getAlert());
                }
            }
        }
        // We return the ReceiptType if the executed method does't really return
        // anything or said that it doesn't wanna return anything!
        else {
            // A null or non-ShippingItem result is answered with a receipt carrying the incoming
            // label.
            logger.debug("Returning ReceiptType");
            try {
                Receipt rec = ShippingHelper.service.createReceipt();
                rec.setItemLabel(sItem.getItemLabel());
                // Only types other than 0 and -1 confirm an ID. For example, an incoming type 1
                // item gives a receipt that confirms its ID, while type 0 gives a receipt with no
                // confirms ID.
                if (sItem.getItemLabel().getDeliveryType() != 0 &&
                    sItem.getItemLabel().getDeliveryType() != -1) {
                    rec.setConfirmsID(sItem.getId());
                }
                return returnReceipt(rec);
            } catch (WTPropertyVetoException ex) {
                return returnAlert(aItem, ex);
            }

        }
        // Reached only when a non-action result is not both an AlertItem and a Receipt; null means
        // no answer.
        return null;
    }

    /**
     * Waits for startup and returns null for an unknown name, which createInbox uses as its "not
     * yet present" test.
     */
    Inbox getInbox(String name) {
        waitInitComplete();
        return (Inbox)inboxes.get(name);
    }

    /**
     * The loop re-checks the flags after each wake-up and ends once either one is true. An
     * interrupt ends the wait and is swallowed, so the caller goes on whatever the flags say.
     */
    private void waitInitComplete() {
        // wait if startup has not finished yet
        synchronized (lock) {
            try {
                while (!servDone && !startupEnded) {
                    lock.wait();
                }
            } catch (InterruptedException ie) {
            }
        }
    }
}
