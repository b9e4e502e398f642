/*
 * Sends shipping items to other sites through named outboxes and tracks their delivery status. At
 * startup, performStartupProcess loads the tracking-number generator named in server properties
 * and fills the name-to-outbox table. That table is empty in ultra-light mode and otherwise holds
 * every persisted Outbox; in the same step, each IN_TRANSPORT item, plus each DELIVERED one when
 * deletion is enabled, is queued for handleStatusUponStartup. Readers of the table go through
 * waitInitComplete, which blocks on a shared lock until startup sets servDone or startupEnded. The
 * sendItem forms complete a label and hand the item to the outbox the label names, while the
 * immediate forms use one shared transparent outbox and return a stream.
 */
package wt.wrmf.delivery;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Hashtable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.LobLocator;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.intersvrcom.StandardInterSvrComService;
import wt.introspection.PropertyDisplayName;
import wt.log4j.LogR;
import wt.org.UserNotFoundException;
import wt.org.WTPrincipal;
import wt.pom.DatastoreException;
import wt.pom.Transaction;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.ServiceFactory;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
* Delivery service implementation
* @see wt.wrmf.delivery.ShippingHelper
* @see wt.wrmf.delivery.ShippingHelper#service
*/
public class StandardShippingService extends StandardManager
implements ShippingService, Serializable
{
    private static final String RESOURCE = "wt.wrmf.delivery.deliveryResource";
    private static final String CLASSNAME = StandardShippingService.class.getName();
    /**
     * Set once during startup from the class named by wt.wrmf.delivery.TrackingNumberGenerator;
     * stays null until performStartupProcess reaches that step, so createTrackingNumber must not
     * run earlier.
     */
    private TrackingNumberGenerator trackingNumGenerator;
    /**
     * Maps outbox name to Outbox. Only performStartupProcess replaces it; createOutbox adds
     * entries later. getOutboxes and getOutbox make readers wait until startup has signalled
     * through lock.
     */
    private Hashtable outboxes;
    private static final String versionID = "$Header:$";
    private static final boolean VERBOSE;
    private static final String trspOuboxName = "ImmediateOutbox";
    /**
     * Monitor guarding servDone and startupEnded. performStartupProcess holds it while it builds
     * the table, and waitInitComplete waits on it.
     */
    private Object lock;
    /**
     * Set only after the outbox table is filled and startup item handling has run; a startup
     * failure leaves it false.
     */
    private boolean servDone;
    /**
     * Set in a finally block whether startup succeeded or threw, so waiters are released even
     * after a failure.
     */
    private boolean startupEnded;
    /**
     * Static and shared by all queued handleStatusUponStartup calls, so the initial pause happens
     * once per JVM rather than once per item.
     */
    private static boolean waitingDone = false;
    /**
     * The value given here is overwritten by the static block below, which runs after this
     * initializer. That block reads the property with a default of true.
     */
    protected static boolean DELETE_DELIVERED_ITEM = false;

    /**
     * Declared before the static block on purpose: static initializers run in textual order, so
     * the block can log only because logger is already assigned.
     */
    private static final Logger logger =
        LogR.getLogger("wt.wrmf");

    /**
     * Reads the verbose and delete-delivered settings once per class load. Any failure is logged
     * and rethrown as ExceptionInInitializerError, so the class then fails to load instead of
     * running with unset flags.
     */
    static
    {
        try
        {
            WTProperties wtproperties = WTProperties.getServerProperties();
            VERBOSE = wtproperties.getProperty("wt.wrmf.verbose", false);
            DELETE_DELIVERED_ITEM = wtproperties.getProperty("wt.wrmf.delivery.deleteDeliveredItem", true);
            // Verbose mode forces the whole wt.wrmf logger to Level.ALL, which also enables the
            // debug and trace calls throughout this class.
            if(VERBOSE)
                logger.setLevel(Level.ALL);
        }
        catch(Throwable throwable)
        {
            logger.error(throwable.getMessage(), throwable);

            throw new ExceptionInInitializerError(throwable);
        }
    }

    /**
     * Creates only the lock; the generator and outbox table stay null until performStartupProcess
     * runs.
     */
    public StandardShippingService()
    {
        lock = new Object();
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    protected TrackingNumberGenerator getTrackingNumGenerator()
    {
        return trackingNumGenerator;
    }

    /**
     * Validates before assigning, so a rejected value leaves the previous generator in place.
     */
    protected void setTrackingNumGenerator(TrackingNumberGenerator trackingnumbergenerator)
        throws WTPropertyVetoException
    {
        trackingNumGeneratorValidate(trackingnumbergenerator);
        trackingNumGenerator = trackingnumbergenerator;
    }

    private void trackingNumGeneratorValidate(TrackingNumberGenerator trackingnumbergenerator)
        throws WTPropertyVetoException
    {
        // A null generator is vetoed with a PropertyChangeEvent carrying the old and proposed
        // values; any non-null generator is accepted.
        if(trackingnumbergenerator == null)
        {
            Object messageArgs[] = {
                new PropertyDisplayName(CLASSNAME, "trackingNumGenerator")
            };
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", messageArgs, new PropertyChangeEvent(this, "trackingNumGenerator",
                trackingNumGenerator, trackingnumbergenerator));
        } else
        {
            return;
        }
    }

    /**
     * Blocks until startup has signalled, so callers do not see the null table that exists before
     * performStartupProcess assigns it.
     */
    protected Hashtable getOutboxes()
    {
        waitInitComplete();
        return outboxes;
    }

    /**
     * Accepts any table, null included, with no check, unlike the generator setter.
     */
    protected void setOutboxes(Hashtable hashtable)
        throws WTPropertyVetoException
    {
        outboxes = hashtable;
    }

    /**
     * Runs in three steps: load the generator, build the outbox table under lock, then set
     * startupEnded in finally. Each caught checked exception is wrapped in ManagerException, which
     * ends startup without setting servDone. The outer finally still wakes any waiters in that
     * case.
     */
    protected void performStartupProcess()
        throws ManagerException
    {
        try
        {
        WTProperties wtproperties;
        try
        {
            wtproperties = WTProperties.getServerProperties();
        }
        catch(IOException ioexception)
        {
            throw new ManagerException(this, ioexception);
        }
        // With no property set, the default PersistentTrackingIDGenerator class is loaded. The
        // named class needs an accessible no-argument constructor for newInstance to succeed.
        String generatorClassName = wtproperties.getProperty("wt.wrmf.delivery.TrackingNumberGenerator", "wt.wrmf.delivery.PersistentTrackingIDGenerator");
        try
        {
            Class generatorClass = Class.forName(generatorClassName);
            TrackingNumberGenerator trackingnumbergenerator = (TrackingNumberGenerator)generatorClass.newInstance();
            try
            {
                setTrackingNumGenerator(trackingnumbergenerator);
            }
            catch(WTPropertyVetoException wtpropertyvetoexception)
            {
                throw new ManagerException(this, wtpropertyvetoexception);
            }
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new ManagerException(this, classnotfoundexception);
        }
        catch(IllegalAccessException illegalaccessexception)
        {
            throw new ManagerException(this, illegalaccessexception);
        }
        catch(InstantiationException instantiationexception)
        {
            throw new ManagerException(this, instantiationexception);
        }
        // Holding lock for the whole table build means waitInitComplete callers block on entry
        // until startup is finished or has thrown.
        synchronized(lock)
        {
            // In ultra-light mode nothing is read from the database: the table starts empty and
            // outboxes exist only in memory as createOutbox adds them.
            if(StandardInterSvrComService.ULTRA_LIGHT)
            {
                try
                {
                    setOutboxes(new Hashtable());
                }
                catch(WTPropertyVetoException wtpropertyvetoexception1)
                {
                    throw new ManagerException(this, wtpropertyvetoexception1);
                }
                servDone = true;
                lock.notifyAll();
            } else
            {
                boolean wasAccessEnforced = false;
                // Access enforcement is turned off so every persisted Outbox is found regardless
                // of the session user. The previous setting is saved and restored in the finally
                // below.
                wasAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
                try
                {
                    setOutboxes(new Hashtable());
                    QuerySpec queryspec = new QuerySpec(Outbox.class);
                    // Each persisted outbox is keyed by its name; if two rows share a name, the
                    // one returned later replaces the earlier one in the table.
                    for(QueryResult queryresult = PersistenceHelper.manager.find(queryspec); queryresult.hasMoreElements();)
                    {
                        Outbox outbox = (Outbox)queryresult.nextElement();
                        outboxes.put(outbox.getName(), outbox);
                    }

                    // Startup item handling runs as administrator in a fresh session context. The
                    // context returned by newContext is set back in finally, so the administrator
                    // identity does not outlive this block.
                    SessionContext sessioncontext = SessionContext.newContext();
                    try
                    {
                        SessionHelper.manager.setAdministrator();
                        handleItemsUponStartup();
                    }
                    catch(UserNotFoundException usernotfoundexception)
                    {
                        // A missing administrator is only logged, so startup still completes and
                        // sets servDone; the startup items are then not queued.
                        logger.error("wrmf.delivery.ShippingService: failed to set Administrator (ok if installation)");
                    }
                    catch(Exception exception)
                    {
                        throw new ManagerException(this, exception, "Couldn't initialize wrmf.delivery.ShippingService.");
                    }
                    finally
                    {
                        SessionContext.setContext(sessioncontext);
                    }
                    // Reached only when the table is built and the handling step either ran or
                    // failed with UserNotFoundException.
                    servDone = true;
                    lock.notifyAll();
                }
                catch(WTPropertyVetoException wtpropertyvetoexception3)
                {
                    throw new ManagerException(this, wtpropertyvetoexception3);
                }
                catch(QueryException queryexception)
                {
                    throw new ManagerException(this, queryexception);
                }
                catch(WTException wtexception)
                {
                    throw new ManagerException(this, wtexception);
                }
                finally
                {
                    SessionServerHelper.manager.setAccessEnforced(wasAccessEnforced);
                }
            }
        }
        }
        finally
        {
            // Runs on success and on every exception, so the waiting loop in waitInitComplete
            // always gets a condition that ends it.
            synchronized(lock)
            {
                startupEnded = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * Delegates to the generator chosen at startup; before that step it is still null.
     */
    protected TrackingID createTrackingNumber()
    {
        return trackingNumGenerator.getNext();
    }

    protected void sendToOutbox(ShippingItem shippingitem, SiteAddress siteaddress, TransportType transporttype, DeliveryType deliverytype, String s)
    {
    }

    /**
     * Wraps the item in a DeliveryServiceEvent and dispatches it under that event's key. A
     * listener's WTException is passed through unchanged, while any other exception is wrapped in
     * a WTException.
     */
    void dispatchVetoableEvent(String eventType, ShippingItem shippingitem)
        throws WTException
    {
        try
        {
            DeliveryServiceEvent deliveryserviceevent = new DeliveryServiceEvent(this, eventType, shippingitem);
            ManagerService managerservice = getManagerService();
            managerservice.dispatchVetoableEvent(deliveryserviceevent, deliveryserviceevent.getEventKey());
        }
        catch(Exception exception)
        {
            if(exception instanceof WTException)
                throw (WTException)exception;
            else
                throw new WTException(exception);
        }
    }

    /**
     * Registers one branch per event type with the manager service, keyed by
     * DeliveryServiceEvent.generateEventKey of the same string that names the branch.
     */
    public void registerEvents(ManagerService managerservice)
    {
        managerservice.addEventBranch(DeliveryServiceEvent.generateEventKey("PRE_SEND"), DeliveryServiceEvent.class.getName(), "PRE_SEND");
        managerservice.addEventBranch(DeliveryServiceEvent.generateEventKey(" DELIVERY_COMPLETE"), DeliveryServiceEvent.class.getName(), " DELIVERY_COMPLETE");
        managerservice.addEventBranch(DeliveryServiceEvent.generateEventKey("DELIVERY_FAILED"), DeliveryServiceEvent.class.getName(), "DELIVERY_FAILED");
    }

    /**
     * Factory that returns an instance only after initialize() has run on it.
     */
    public static StandardShippingService newStandardShippingService()
        throws WTException
    {
        StandardShippingService standardshippingservice = new StandardShippingService();
        standardshippingservice.initialize();

        return standardshippingservice;
    }

    /**
     * Checks run in this order: a delivery type of 0 is rejected first, before the try, with
     * argument "IMMEDIATE"; then a null inbox ID; then a null outbox ID. The label is changed in
     * place and attached to the item before the outbox is looked up, so a missing outbox still
     * leaves the item carrying the label.
     */
    public TrackingID sendItem(ShippingItem shippingitem, ShippingLabel shippinglabel1)
        throws WTDeliveryException
    {
        if(logger.isDebugEnabled())
            logger.debug("Delivery Type==>" + shippinglabel1.getDeliveryType());
        if(shippinglabel1.getDeliveryType() == 0)
            throw new WTDeliveryException("wt.wrmf.delivery.deliveryResource", "0", new Object[] {
                                "IMMEDIATE"
                            });
        try
        {
            if(shippinglabel1.getInboxID() == null)
                throw new WTDeliveryException("wt.wrmf.delivery.deliveryResource", "4", new Object[] {
                                    shippingitem
                                });
            if(shippinglabel1.getOutboxID() == null)
                throw new WTDeliveryException("wt.wrmf.delivery.deliveryResource", "11", new Object[] {
                                    shippingitem
                                });
            // A return type of 1 is not refused here; it is logged as a warning and rewritten to 0
            // on the caller's label.
            if(shippinglabel1.getReturnType() == 1)
            {
                logger.warn("WARNING!! The Return Type must be ReturnPreference.INDIRECT if using ShippingHelper.service.sendItem(...)");
                shippinglabel1.setReturnType(0);
            }
            // A null transport is filled from the destination. For example, when
            // compressContentFor returns true for that address, the label gets "GZIPHttpPipe",
            // otherwise "HttpPipe".
            if(shippinglabel1.getRequestedTransportType().getTransportType() == null)
            {
                boolean compress = StandardInterSvrComService.compressContentFor(shippinglabel1.getDestination().getAddress());
                shippinglabel1.getRequestedTransportType().setTransportType(compress ? "GZIPHttpPipe" : "HttpPipe");
            }
            shippingitem.setItemLabel(shippinglabel1);
        }
        catch(WTPropertyVetoException wtpropertyvetoexception)
        {
            throw new WTDeliveryException(wtpropertyvetoexception);
        }
        catch(WTException wtexception)
        {
            throw new WTDeliveryException(wtexception);
        }
        // The outbox is found by the ID now on the item's label. getOutboxes waits for startup,
        // and a name absent from the table gives the same message key as a null outbox ID.
        Outbox outbox = (Outbox)getOutboxes().get(shippingitem.getItemLabel().getOutboxID());
        if(outbox == null)
            throw new WTDeliveryException("wt.wrmf.delivery.deliveryResource", "11", new Object[] {
                            shippingitem
                        });
        else
            return (TrackingID)outbox.send(shippingitem);
    }

    /**
     * Same checks and transport defaulting as the two-argument form, except the return type is
     * left as given. The receipt label is also attached to the item before it is sent.
     */
    public TrackingID sendItem(ShippingItem shippingitem, ShippingLabel shippinglabel1, ShippingLabel receiptlabel)
        throws WTDeliveryException
    {
        if(logger.isDebugEnabled())
            logger.debug("Delivery Type==>" + shippinglabel1.getDeliveryType());
        if(shippinglabel1.getDeliveryType() == 0)
            throw new WTDeliveryException("wt.wrmf.delivery.deliveryResource", "0", new Object[] {
                                "IMMEDIATE"
                            });
        try
        {
            if(shippinglabel1.getInboxID() == null)
                throw new WTDeliveryException("wt.wrmf.delivery.deliveryResource", "4", new Object[] {
                                    shippingitem
                                });
            if(shippinglabel1.getOutboxID() == null)
                throw new WTDeliveryException("wt.wrmf.delivery.deliveryResource", "11", new Object[] {
                                    shippingitem
                                });
            if(shippinglabel1.getRequestedTransportType().getTransportType() == null)
            {
                boolean compress = StandardInterSvrComService.compressContentFor(shippinglabel1.getDestination().getAddress());
                shippinglabel1.getRequestedTransportType().setTransportType(compress ? "GZIPHttpPipe" : "HttpPipe");
            }
            shippingitem.setItemLabel(shippinglabel1);
            shippingitem.setReceiptLabel(receiptlabel);
        }
        catch(WTPropertyVetoException wtpropertyvetoexception)
        {
            throw new WTDeliveryException(wtpropertyvetoexception);
        }
        catch(WTException wtexception)
        {
            throw new WTDeliveryException(wtexception);
        }
        Outbox outbox = (Outbox)getOutboxes().get(shippingitem.getItemLabel().getOutboxID());
        if(outbox == null)
            throw new WTDeliveryException("wt.wrmf.delivery.deliveryResource", "11", new Object[] {
                            shippingitem
                        });
        else
            return (TrackingID)outbox.send(shippingitem);
    }

    public InputStream sendImmediateItem(ShippingItem shippingitem, SiteAddress siteaddress, TransportType transporttype)
        throws WTDeliveryException
    {
        // Delegates with return type 0.
        return sendImmediateItem(shippingitem, siteaddress, transporttype, 0);
    }

    /**
     * Sends over the shared "ImmediateOutbox", creating it as a TransparentOutbox on first use.
     * The item's label is replaced with one built here, using delivery type 0 and return type returnType.
     * The transporttype passed in may be changed in place when its transport is null.
     */
    public InputStream sendImmediateItem(ShippingItem shippingitem, SiteAddress siteaddress, TransportType transporttype, int returnType)
        throws WTDeliveryException
    {
        logger.trace("StandardShippingService.sendImmediateItem");
        // The shared outbox is created lazily. createOutbox may load an existing persisted one by
        // that name instead of making a new instance.
        Outbox outbox = (Outbox)getOutboxes().get("ImmediateOutbox");
        if(outbox == null)
        {
            createOutbox(TransparentOutbox.class, "ImmediateOutbox");
            outbox = (Outbox)getOutboxes().get("ImmediateOutbox");
        }
        try
        {
            ShippingLabel shippinglabel1 = ShippingLabel.newShippingLabel();
            shippinglabel1.setDestination(siteaddress);
            // Delivery type 0 is exactly the value the sendItem forms refuse, so immediate items
            // reach the outbox only through this method.
            shippinglabel1.setDeliveryType(0);
            shippinglabel1.setReturnType(returnType);
            if(logger.isDebugEnabled())
            {
                logger.debug("Destination   : " + siteaddress);
                logger.debug("Delivery Type : IMMEDIATE");
                logger.debug("ReturnType    : " + returnType);
            }
            if(transporttype.getTransportType() == null)
            {
                boolean compress = StandardInterSvrComService.compressContentFor(siteaddress.getAddress());
                transporttype.setTransportType(compress ? "GZIPHttpPipe" : "HttpPipe");
            }
            shippinglabel1.setRequestedTransportType(transporttype);
            // No inbox ID is set on this label, unlike the labels that sendItem requires.
            shippinglabel1.setOutboxID("ImmediateOutbox");
            shippingitem.setItemLabel(shippinglabel1);
        }
        catch(WTException wtexception)
        {
            throw new WTDeliveryException(wtexception);
        }
        catch(WTPropertyVetoException wtpropertyvetoexception)
        {
            throw new WTDeliveryException(wtpropertyvetoexception);
        }
        // The transparent outbox's send result is cast to a stream here, whereas the sendItem
        // forms cast it to a TrackingID.
        return (InputStream)outbox.send(shippingitem);
    }

    /**
     * Always returns null whatever the address.
     */
    public InputStream get(SiteAddress siteaddress)
    {
        return null;
    }

    /**
     * Looks up the persisted ConfirmableShippingItem whose id and source system both match the
     * tracking ID, then returns its stored status.
     */
    public DeliveryStatus inquireStatus(TrackingID trackingid)
        throws WTDeliveryException
    {
        try
        {
            QuerySpec queryspec = new QuerySpec(ConfirmableShippingItem.class);
            queryspec.appendWhere(new SearchCondition(ConfirmableShippingItem.class, "id.id", "=", trackingid.getId()));
            queryspec.appendAnd();
            queryspec.appendWhere(new SearchCondition(ConfirmableShippingItem.class, "id.srcSystem", "=", trackingid.getSrcSystem()));
            QueryResult queryresult = PersistenceHelper.manager.find(queryspec);
            // Exactly one match is required. For example, zero rows raise the error with argument
            // "0" and two rows with "2"; the error is logged before it is thrown.
            if(queryresult.size() != 1)
            {
                logger.error("TrackingID is not uniquely matched in the database. We have " + queryresult.size() + " matches.");
                throw new WTDeliveryException("wt.wrmf.delivery.deliveryResource", "2", new Object[] {
                                    Integer.toString(queryresult.size())
                                });
            }
            ConfirmableShippingItem confirmableshippingitem = (ConfirmableShippingItem)queryresult.nextElement();
            return confirmableshippingitem.getStatus();
        }
        catch(QueryException queryexception)
        {
            throw new WTDeliveryException(queryexception);
        }
        catch(WTException wtexception)
        {
            throw new WTDeliveryException(wtexception);
        }
    }

    /**
     * Builds a label with a new SiteAddress and TransportType from the plain values, without
     * checking any of them. A WTException is logged and produces null, while a property veto
     * propagates to the caller.
     */
    public ShippingLabel createShippingLabel(int deliveryType, String inboxID, String outboxID, String address, String transportType)
        throws WTPropertyVetoException
    {
        logger.trace("StandardShippingService.createShippingLabel");
        try
        {
            if(logger.isDebugEnabled())
                logger.debug("deliveryType=" + deliveryType + ",inboxID=" + inboxID + ",destination=" + address + ",transportType=" + transportType);
            ShippingLabel shippinglabel = ShippingLabel.newShippingLabel();
            shippinglabel.setDeliveryType(deliveryType);
            shippinglabel.setInboxID(inboxID);
            shippinglabel.setOutboxID(outboxID);
            SiteAddress siteaddress = SiteAddress.newSiteAddress();
            siteaddress.setAddress(address);
            shippinglabel.setDestination(siteaddress);
            TransportType transporttype = TransportType.newTransportType();
            transporttype.setTransportType(transportType);
            shippinglabel.setRequestedTransportType(transporttype);
            return shippinglabel;
        }
        catch(WTException wtexception)
        {
            logger.error(wtexception.getMessage(), wtexception);
        }
        return null;
    }

    /**
     * Returns a new action item, or null after logging if creation throws WTException. The other
     * create methods below follow the same pattern.
     */
    public ActionShippingItem createActionShippingItem()
    {
        logger.trace("StandardShippingService.createActionShippingItem");
        try
        {
            return ActionShippingItem.newActionShippingItem();
        }
        catch(WTException wtexception)
        {
            logger.error(wtexception.getMessage(), wtexception);
        }
        return null;
    }

    public PayloadShippingItem createPayloadShippingItem()
    {
        logger.trace("StandardShippingService.createPayloadShippingItem");
        try
        {
            return PayloadShippingItem.newPayloadShippingItem();
        }
        catch(WTException wtexception)
        {
            logger.error(wtexception.getMessage(), wtexception);
        }
        return null;
    }

    public Receipt createReceipt()
    {
        logger.trace("StandardShippingService.createReceipt");
        try
        {
            return Receipt.newReceipt();
        }
        catch(WTException wtexception)
        {
            logger.error(wtexception.getMessage(), wtexception);
        }
        return null;
    }

    /**
     * Wraps the reference in a new ContentIS without checking or resolving it.
     */
    public ContentIS createContentIS(ObjectReference objectreference)
    {
        logger.trace("StandardShippingService.createContentIS");
        ContentIS contentis = new ContentIS(objectreference);
        return contentis;
    }

    public FileIS createFileIS(String path)
    {
        logger.trace("StandardShippingService.createFileIS");
        FileIS fileis = new FileIS(path);
        return fileis;
    }

    public BLOB_IS createBLOB_IS(LobLocator loblocator)
    {
        logger.trace("StandardShippingService.createBLOB_IS");
        BLOB_IS blob_is = new BLOB_IS(loblocator);
        return blob_is;
    }

    /**
     * Finds or makes the outbox with this name and puts it in the in-memory table. If an outbox with
     * that name is already in the table, the only check is that its class matches outboxClass exactly;
     * a subclass does not match.
     */
    public void createOutbox(Class outboxClass, String name)
        throws WTDeliveryException
    {
        logger.trace("StandardShippingService.createOutbox");
        if(logger.isDebugEnabled())
            logger.debug("Class: " + outboxClass + ", name: " + name);
        // getOutbox waits for startup, so the table is complete before deciding whether the name
        // is new.
        if(getOutbox(name) == null)
        {
            if(StandardInterSvrComService.ULTRA_LIGHT)
            {
                try
                {
                    // The in-memory case needs a public no-argument constructor on outboxClass;
                    // any failure is logged and rethrown as WTDeliveryException.
                    Outbox outbox = (Outbox)outboxClass.newInstance();
                    outbox.setName(name);
                    outboxes.put(name, outbox);
                }
                catch(Exception exception)
                {
                    logger.error(exception.getMessage(), exception);
                    throw new WTDeliveryException(exception);
                }
            } else
            {
                try
                {
                    QuerySpec queryspec = new QuerySpec(Outbox.class);
                    queryspec.appendWhere(new SearchCondition(Outbox.class, "name", "=", name));
                    QueryResult queryresult = PersistenceHelper.manager.find(queryspec);
                    // One persisted row with this name is reused and cached without checking its
                    // class. More than one row is refused with a message-less exception, and no
                    // row leads to a new outbox.
                    if(queryresult.size() == 1)
                    {
                        Outbox outbox1 = (Outbox)queryresult.nextElement();
                        outboxes.put(name, outbox1);
                    } else
                    if(queryresult.size() > 1)
                        throw new WTDeliveryException();
                    else
                    {
                        logger.debug("Outbox not in DB and hashtable; create a new one");
                        // The new outbox is saved with access enforcement off, and the finally
                        // restores the previous setting. The object returned by save is the one
                        // cached.
                        boolean wasAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
                        try
                        {
                            Outbox outbox2 = (Outbox)outboxClass.newInstance();
                            outbox2.setName(name);
                            outbox2 = (Outbox)PersistenceHelper.manager.save(outbox2);
                            outboxes.put(name, outbox2);
                        }
                        catch(IllegalAccessException illegalaccessexception)
                        {
                            logger.error(illegalaccessexception.getMessage(), illegalaccessexception);
                            throw new WTDeliveryException(illegalaccessexception);
                        }
                        catch(InstantiationException instantiationexception)
                        {
                            logger.error(instantiationexception.getMessage(), instantiationexception);
                            throw new WTDeliveryException(instantiationexception);
                        }
                        catch(WTPropertyVetoException wtpropertyvetoexception)
                        {
                            logger.error(wtpropertyvetoexception.getMessage(), wtpropertyvetoexception);
                            throw new WTDeliveryException(wtpropertyvetoexception);
                        }
                        finally
                        {
                            SessionServerHelper.manager.setAccessEnforced(wasAccessEnforced);
                        }
                    }
                }
                catch(QueryException queryexception)
                {
                    logger.error(queryexception.getMessage(), queryexception);
                    throw new WTDeliveryException(queryexception);
                }
                catch(WTException wtexception)
                {
                    logger.error(wtexception.getMessage(), wtexception);
                    throw new WTDeliveryException(wtexception);
                }
            }
        } else
        if(!((Outbox)outboxes.get(name)).getClass().equals(outboxClass))
            throw new WTDeliveryException("wt.wrmf.delivery.deliveryResource", "21", new Object[] {
                            name
                        });
    }

    public ActionPullItem createActionPullItem()
    {
        logger.trace("StandardShippingService.createActionPullItem");
        try
        {
            return ActionPullItem.newActionPullItem();
        }
        catch(WTException wtexception)
        {
            logger.error(wtexception.getMessage(), wtexception);
        }
        return null;
    }

    /**
     * Pulls content straight away through the immediate outbox, to address over transportType.
     * A null transportType is replaced using the compression rule. The returned stream is
     * whatever the transparent outbox gives back.
     */
    public InputStream iasPullContentImmediate(String address, String transportType, MethodInvocationDesc methodinvocationdesc, String fullUrl, String pullMethod)
        throws WTDeliveryException
    {
        logger.trace("StandardShippingService.iasPullContentImmediate");
        try
        {
            // Builds the address and transport locally; the item itself is created through
            // ShippingHelper.service rather than directly.
            SiteAddress siteaddress = SiteAddress.newSiteAddress();
            TransportType transporttype = TransportType.newTransportType();
            siteaddress.setAddress(address);
            // The local transportType string is defaulted before the TransportType is filled. For
            // example, a null value with compression enabled for the address becomes
            // "GZIPHttpPipe".
            if(transportType == null)
            {
                boolean compress = StandardInterSvrComService.compressContentFor(address);
                transportType = compress ? "GZIPHttpPipe" : "HttpPipe";
            }
            transporttype.setTransportType(transportType);
            ActionPullItem actionpullitem = ShippingHelper.service.createActionPullItem();
            actionpullitem.setDesc(methodinvocationdesc);
            actionpullitem.setFullUrl(fullUrl);
            actionpullitem.setPullMethod(pullMethod);
            // The pipe descriptor names a fixed target class and method, while the caller's
            // descriptor goes in setDesc. Both travel with the item.
            MethodInvocationDesc methodinvocationdesc1 = MethodInvocationDesc.newMethodInvocationDesc();
            methodinvocationdesc1.setTargetClass("com.ptc.gateway.ilpdm.iasservlet.IASServletHelper");
            methodinvocationdesc1.setTargetMethod("doGetForWindchillConfig");
            actionpullitem.setPipeDesc(methodinvocationdesc1);
            // Uses the three-argument form, so the return type is 0.
            return sendImmediateItem(actionpullitem, siteaddress, transporttype);
        }
        catch(WTException wtexception)
        {
            throw new WTDeliveryException(wtexception);
        }
        catch(WTPropertyVetoException wtpropertyvetoexception)
        {
            throw new WTDeliveryException(wtpropertyvetoexception);
        }
    }

    /**
     * Queued form of the IAS pull. It makes sure outbox outboxID (per destination) and inbox inboxID
     * (transparent) exist, then sends with delivery type 1.
     */
    public TrackingID iasPullContent(String address, String transportType, MethodInvocationDesc methodinvocationdesc, String fullUrl, String pullMethod, String outboxID, String inboxID)
        throws WTDeliveryException
    {
        logger.trace("StandardShippingService.iasPullContent");
        try
        {
            // Either call can throw when a box of that name already exists with a different class,
            // and that stops the pull before any item is built.
            createOutbox(PerDestinationOutbox.class, outboxID);
            ReceiverHelper.service.createInbox(TransparentInbox.class, inboxID);
            if(transportType == null)
            {
                boolean compress = StandardInterSvrComService.compressContentFor(address);
                transportType = compress ? "GZIPHttpPipe" : "HttpPipe";
            }
            // Delivery type 1 passes sendItem's refusal of type 0; the label carries both box IDs
            // just ensured above.
            ShippingLabel shippinglabel = ShippingHelper.service.createShippingLabel(1, inboxID, outboxID, address, transportType);
            ActionPullItem actionpullitem = createActionPullItem();
            actionpullitem.setDesc(methodinvocationdesc);
            actionpullitem.setFullUrl(fullUrl);
            actionpullitem.setPullMethod(pullMethod);
            MethodInvocationDesc methodinvocationdesc1 = MethodInvocationDesc.newMethodInvocationDesc();
            methodinvocationdesc1.setTargetClass("com.ptc.gateway.ilpdm.iasservlet.IASServletHelper");
            methodinvocationdesc1.setTargetMethod("doGetForWindchillConfig");
            actionpullitem.setPipeDesc(methodinvocationdesc1);
            // Sending through ShippingHelper.service means the caller receives a TrackingID for
            // later inquireStatus calls, not the content.
            return ShippingHelper.service.sendItem(actionpullitem, shippinglabel);
        }
        catch(WTException wtexception)
        {
            throw new WTDeliveryException(wtexception);
        }
        catch(WTPropertyVetoException wtpropertyvetoexception)
        {
            throw new WTDeliveryException(wtpropertyvetoexception);
        }
    }

    /**
     * Package-level lookup by name. It waits for startup and returns null for a name not in the
     * table.
     */
    Outbox getOutbox(String name)
    {
        waitInitComplete();
        return (Outbox)outboxes.get(name);
    }

    /**
     * Blocks callers until performStartupProcess has filled the outbox table and set servDone. The
     * flag is checked under the lock, so a caller that sees it unset waits for the notifyAll sent
     * when startup ends, whether it finished or failed. An interrupt ends the wait early and is
     * swallowed, so the caller then goes on with whatever outboxes currently holds.
     */
    private void waitInitComplete()
    {
        synchronized(lock)
        {
            try
            {
                // Either flag ends the wait: servDone after a completed startup, startupEnded
                // after any exit, including a failed one.
                while(!servDone && !startupEnded)
                    lock.wait();
            }
            catch(InterruptedException interruptedexception) { }
        }
    }

    /**
     * IN_TRANSPORT items are always queued. DELIVERED items are queued only when
     * wt.wrmf.delivery.deleteDeliveredItem is true, which is also its default.
     */
    private void handleItemsUponStartup()
    {
        addItemsToQueue(DeliveryStatus.IN_TRANSPORT);
        if(DELETE_DELIVERED_ITEM)
            addItemsToQueue(DeliveryStatus.DELIVERED);
    }

    /**
     * Queues one entry per persisted item with the given status on the queue
     * "DeliveryStatusOnStartup", creating the queue if needed. Each entry calls
     * handleStatusUponStartup with an ObjectReference to the item.
     */
    private void addItemsToQueue(DeliveryStatus deliverystatus)
    {
        try
        {
            QuerySpec queryspec = new QuerySpec(ConfirmableShippingItem.class);
            queryspec.appendWhere(new SearchCondition(ConfirmableShippingItem.class, "status", "=", deliverystatus));
            QueryResult queryresult = PersistenceHelper.manager.find(queryspec);
            String queueName = new String("DeliveryStatusOnStartup");
            ProcessingQueue processingqueue = QueueHelper.manager.getQueue(queueName);
            if(processingqueue == null)
                processingqueue = QueueHelper.manager.createQueue(queueName);
            // Entries run as the principal current here, which during startup is the administrator
            // set in performStartupProcess.
            WTPrincipal wtprincipal = SessionHelper.manager.getPrincipal();
            Class argTypes[] = {
                ObjectReference.class
            };
            while(queryresult.hasMoreElements()) 
            {
                ObjectReference objectreference = ObjectReference.newObjectReference((ConfirmableShippingItem)queryresult.nextElement());
                Object args[] = {
                    objectreference
                };
                // The method is named by string together with argTypes. Renaming
                // handleStatusUponStartup or changing its parameter type would break every queued
                // entry.
                processingqueue.addEntry(wtprincipal, "handleStatusUponStartup", StandardShippingService.class.getName(), argTypes, args);
            }
        }
        catch(QueryException queryexception)
        {
            // Query and queue errors are logged and swallowed, so startup still sets servDone. The
            // message chosen depends on which status was being queued.
            if(deliverystatus.equals(DeliveryStatus.IN_TRANSPORT))
                logger.error("Can not update DeliveryStatus to FAILED for items with status IN_TRANSPORT upon MethodServer start.", queryexception);
            else
                logger.error("Can not delete DELIVERED ShippingItems from database upon MethodServer start.", queryexception);
        }
        catch(WTException wtexception)
        {
            if(deliverystatus.equals(DeliveryStatus.IN_TRANSPORT))
                logger.error("Can not update DeliveryStatus to FAILED for items with status IN_TRANSPORT upon MethodServer start.", wtexception);
            else
                logger.error("WARNING!! Can not delete DELIVERED ShippingItems from database upon MethodServer start.", wtexception);
        }
    }

    /**
     * Processes one queued item inside its own transaction. An IN_TRANSPORT item is marked FAILED,
     * saved and announced with a DELIVERY_FAILED event; a DELIVERED item is deleted; any other
     * status is left alone and committed.
     */
    public static void handleStatusUponStartup(ObjectReference objectreference)
    {
        // the first queued entry waits five minutes before any item is processed
        if(!waitingDone)
        {
            try
            {
                Thread.sleep(300000L);
            }
            catch(InterruptedException interruptedexception) { }
            // The flag is set even when the sleep is interrupted, so later entries never pause.
            waitingDone = true;
        }
        Transaction transaction = new Transaction();
        try
        {
            transaction.start();
            ConfirmableShippingItem confirmableshippingitem;
            try
            {
                // An item that can no longer be resolved, or cannot be locked, is skipped by
                // returning. The finally then rolls back the open transaction.
                confirmableshippingitem = (ConfirmableShippingItem)objectreference.getObject();
            }
            catch(Exception exception)
            {
                return;
            }
            try
            {
                PersistenceServerHelper.manager.lock(confirmableshippingitem);
            }
            catch(Exception exception1)
            {
                return;
            }
            // Refreshes after taking the lock, so the status test sees the stored value and not
            // the one from when the entry was queued.
            confirmableshippingitem = (ConfirmableShippingItem)PersistenceHelper.manager.refresh(confirmableshippingitem);
            if(confirmableshippingitem.getStatus().equals(DeliveryStatus.IN_TRANSPORT))
            {
                confirmableshippingitem.setStatus(DeliveryStatus.FAILED);
                confirmableshippingitem = (ConfirmableShippingItem)PersistenceHelper.manager.save(confirmableshippingitem);
                ((StandardShippingService)ServiceFactory.getManagerImpl(ShippingHelper.service)).dispatchVetoableEvent("DELIVERY_FAILED", confirmableshippingitem);
            } else
            if(confirmableshippingitem.getStatus().equals(DeliveryStatus.DELIVERED))
            {
                confirmableshippingitem = (ConfirmableShippingItem)PersistenceHelper.manager.delete(confirmableshippingitem);
            }
            transaction.commit();
            // Nulling the reference after commit is what stops the finally from rolling back a
            // committed transaction. Every other exit leaves it set and so rolls back.
            transaction = null;
        }
        catch(WTException wtexception)
        {
            // DatastoreException is skipped silently, while other WTExceptions are logged with the
            // item reference.
            if(!(wtexception instanceof DatastoreException))
                logger.error("Can not update status to FAILED for ConfirmableShippingItem: " + objectreference.toString(), wtexception);
            return;
        }
        catch(WTPropertyVetoException wtpropertyvetoexception)
        {
            logger.error("Can not update status to FAILED for ConfirmableShippingItem: " + objectreference.toString(), wtpropertyvetoexception);
            return;
        }
        finally
        {
            if(transaction != null)
            {
                transaction.rollback();
            }
        }
    }

    /**
     * Deletes the item only when its status is DELIVERED. A null item is ignored, and delete
     * errors are logged instead of thrown.
     */
    public static void deleteDeliveredItem(ConfirmableShippingItem confirmableshippingitem)
    {
        logger.trace("StandardShippingService.deleteDeliveredItem");
        if(confirmableshippingitem == null)
            return;
        try
        {
            if(confirmableshippingitem.getStatus().equals(DeliveryStatus.DELIVERED))
            {
                confirmableshippingitem = (ConfirmableShippingItem)PersistenceHelper.manager.delete(confirmableshippingitem);
                if(logger.isDebugEnabled())
                    logger.debug("successfully deleted csi: " + confirmableshippingitem.toString());
            }
        }
        catch(WTException wtexception)
        {
            logger.error("Can not delete delivered ConfirmableShippingItem successfully: <" + confirmableshippingitem.toString() + ">.", wtexception);
        }
    }

    /**
     * Adds an adapter, named by the conceptual class name, as a listener for this service's
     * PRE_SEND event key.
     */
    private void registerAsListener()
        throws ManagerException
    {
        ManagerService managerservice = getManagerService();
        ServiceEventListenerAdapter serviceeventlisteneradapter = new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableEvent(Object obj)
                throws WTException
            {
                obj = (DeliveryServiceEvent)obj;
            }
        };
        managerservice.addEventListener(serviceeventlisteneradapter, DeliveryServiceEvent.generateEventKey("PRE_SEND"));
    }

}
