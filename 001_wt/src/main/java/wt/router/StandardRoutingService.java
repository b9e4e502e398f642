package wt.router;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.pom.Transaction;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.MethodArgument;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.scheduler.ScheduleHistory;
import wt.services.ManagerException;
import wt.services.ManagerServiceFactory;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * Standard implementation of the routing service.
 *
 */

public class StandardRoutingService extends StandardManager
    implements RoutingService, Serializable
{

    public String getConceptualClassname() {
        return StandardRoutingService.CLASSNAME;
    }

    /**
     * Reads wt.router.1, wt.router.2 and so on, and stops at the first missing number: with 1 and
     * 2 set and 3 absent, property 4 is never read. A value of RESERVED, in any case, creates no
     * router but still uses up its number, so router numbers always equal the property index.
     */
    protected void performStartupProcess() throws ManagerException {
        try {
            WTProperties props = WTProperties.getServerProperties();
            String routerName;
            Router router;
            for (int i = 1;
                 null != (routerName = props.getProperty(StandardRoutingService.QUEUE_PREFIX + i));
                 ++i) {
                if (!routerName.equalsIgnoreCase(StandardRoutingService.RESERVED_ROUTER)) {
                    // The index i becomes the router number, which getQueueName later embeds in
                    // queue names such as wt.router.2.0.
                    router = Router.newRouter(routerName,i,getConceptualClassname());
                    routers.put(routerName,router);
                }
            }
            // Boolean(String) is true only for "true" in any case, so a missing or other value
            // leaves printing off.
            if (new Boolean(props.getProperty("wt.router.verbose")).booleanValue()) {
                printAllRoutersConfig();
            }

        } catch (WTPropertyVetoException e) {
            throw new ManagerException(this, e);

        } catch (IOException e) {
            throw new ManagerException(this, e);

        } catch (WTException e) {
            throw new ManagerException(this, e);
        }
    }

    public static StandardRoutingService newStandardRoutingService()
        throws WTException
    {
        // The instance is initialized before it is returned, so callers receive a ready manager.
        StandardRoutingService instance =
            new StandardRoutingService();
        instance.initialize();
        return instance;
    }

    /**
     * Processes the pending to-do items of the given router.
     */

    public static void processToDoList(String router, ScheduleHistory scheduleHist) {
        try {
            QuerySpec qspec = new QuerySpec(ToDoItem.class);
            qspec.appendWhere(new SearchCondition(ToDoItem.class,"routerName","=",router));
            qspec.appendAnd();
            qspec.appendWhere(new SearchCondition(ToDoItem.class,"status","=",RoutingStatus.TODO));
            Enumeration en = PersistenceHelper.manager.find(qspec);
            while (en.hasMoreElements()) {
                ToDoItem item = (ToDoItem)en.nextElement();
                try {
                    // Each item gets its own transaction, and its WTException or veto is
                    // swallowed, so one failing item does not stop the items after it.
                    Transaction trx = null;
                    try {
                        trx = new Transaction();
                        trx.start();
                        PersistenceServerHelper.manager.lock(item, 10, 5);
                        ToDoItem toDoItem =
                            (ToDoItem)PersistenceHelper.manager.refresh(item);
                        if (toDoItem.getStatus().equals(RoutingStatus.TODO)) {
                            //post event to router.
                            RouterIfc routerIfc = (RouterIfc)RoutingServerHelper.service.getRouters().get(router);
                            // The stored arguments are copied in order into an array for the
                            // queued call.
                            Vector vargs = toDoItem.getArgs();
                            Serializable[] args = new Serializable[vargs.size()];
                            for (int i = 0; i < vargs.size(); i++)
                                args[i] = (Serializable)vargs.elementAt(i);
                            // This method is static, so it fetches the service instance from the
                            // manager factory to reach the instance method processImmediateMode.
                            StandardRoutingService standardRoutingService =
                                (StandardRoutingService)ManagerServiceFactory.getDefault().getManager(StandardRoutingService.class);
                            // The persistent flag is rebuilt from the wrapper type chosen by
                            // getMethodArg, and the unwrapped target is passed. Because
                            // scheduleHist is forwarded, a non-null history wraps the call in
                            // execScheduled.
                            standardRoutingService.processImmediateMode(routerIfc,
                                                                        RoutingServerHelper.service.toMethod(toDoItem.getMethodName()),
                                                                        (toDoItem.getT_object()
                                                                         instanceof
                                                                         PersistentRouterArg)
                                                                       ,toDoItem.getT_object().getMethodArgument(),
                                                                        args,
                                                                        scheduleHist);;
                            toDoItem.setStatus(RoutingStatus.DONE);
                            PersistenceServerHelper.manager.update(toDoItem);
                        }
                        trx.commit();
                        // Clearing trx after a successful commit tells the finally block not to
                        // roll back; any exception before this point leaves trx set and triggers
                        // the rollback.
                        trx = null;
                    } finally {
                        if (trx != null) {
                            trx.rollback();
                        }
                    }
                } catch (WTException e) { // eat the exceptions
                } catch (WTPropertyVetoException e) { //eat the exceptions
                }
            }
        } catch (QueryException e)  { // eat the exceptions
        } catch (WTException e) {
        }
    }

    /**
     * callback method used by the queue for persistent targets
     */

    public static void wrapperForPersistentTarg(ObjectReference targ, Serializable[] args,
                                                String  methodName, String className)
        throws IllegalAccessException, IllegalArgumentException,
               InvocationTargetException {
        // If the reference can no longer be resolved, the method returns quietly and the target
        // method is never called.
        Persistable persistableTarg = null;
        try {
            persistableTarg = (Persistable)targ.getObject();
        } catch (WTRuntimeException e) { // eat these exceptions
            return;
        }
        // The target must be declared directly on className, since getDeclaredMethod ignores
        // inherited methods, and take (Serializable, Serializable[]). It is invoked with a null
        // receiver, so it must be static. The resolved Persistable replaces the reference as the
        // first argument.
        Class[] argTypes = {Serializable.class,
                            Serializable[].class };
        Class myClass = null;
        Method myMethod = null;
        try {
            myClass = Class.forName(className);
            myMethod = myClass.getDeclaredMethod(methodName,  argTypes);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new InvocationTargetException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new InvocationTargetException(e);
        }
        myMethod.invoke(null,  new Object[] { persistableTarg, args });
    }


    public void postMethod(RouterIfc router, Method method, Serializable target, Serializable[] args)       throws WTException
    {
        // here's where we determine if it should be posted immediately
        // or kept as a to-do item

        if (router.getConfig().isImmediate()){
            // A persistent target is replaced by an ObjectReference, so the queue entry carries a
            // reference that is resolved when the entry runs.
            if (PersistenceHelper.isPersistent(target))
                processImmediateMode(router, method, true, ObjectReference.newObjectReference((Persistable)target), args);
            else
                processImmediateMode(router, method, false, target, args);
        } else {
            processTodoMode(router, method, target, args);
        }
    }


    /**
     * Splits at the last dot, so "wt.router.StandardRoutingService.testRouter" gives class
     * wt.router.StandardRoutingService and method testRouter. A name with no dot makes substring
     * throw StringIndexOutOfBoundsException, which is not caught.
     */
    public Method toMethod(String mName)  throws WTPropertyVetoException {
        Method method = null;
        String cName = null;
        String mmName = null;
        try {
            cName = mName.substring(0,mName.lastIndexOf("."));
            cName = cName.trim();
            Class cls = Class.forName(cName);
            mmName = mName.substring(mName.lastIndexOf(".") + 1,mName.length());
            mmName = mmName.trim();
            try {
                // First, try the method signature of new processors.
                method = cls.getDeclaredMethod(mmName,
                                                  new Class[] {
                                                  Serializable.class,
                                                  String.class,
                                                  Serializable[].class,
                                                  ScheduleHistory.class
                                              });
             }
            // If the new processor method (see above) is not found, look for the old style signature
            catch( java.lang.NoSuchMethodException noSuchMethodEx) {
                // The fallback uses getMethod, so this older two-argument form must be public but
                // may be inherited. Its NoSuchMethodException is handled by the outer catch below.
                method = cls.getMethod(mmName,
                                       new Class[] {
                                       Serializable.class,
                                       Serializable[].class });


            }
        } catch (ClassNotFoundException e) {
            // Each lookup failure becomes a WTPropertyVetoException with its own resource key. The
            // PropertyChangeEvent names the class or method that could not be found.
            throw
                new WTPropertyVetoException(e,
                                            StandardRoutingService.RESOURCE,
                                            "2", new Object[]
                                            { cName},
                                            new java.beans.PropertyChangeEvent(RouterIfc.class,
                                                                               "PostedMethodClass",
                                                                               "",
                                                                               cName));
        } catch (java.lang.NoSuchMethodException f) {
            throw
                new WTPropertyVetoException(f,
                                            StandardRoutingService.RESOURCE,
                                            "3", new Object[]
                                            { mmName },
                                            new java.beans.PropertyChangeEvent(RouterIfc.class,
                                                                               "PostedMethod",
                                                                               "",
                                                                               mmName));
        } catch (SecurityException ss) {
            throw
                new WTPropertyVetoException(ss,
                                            StandardRoutingService.RESOURCE,
                                            "4", new Object[]
                                            { mmName },
                                            new java.beans.PropertyChangeEvent(RouterIfc.class,
                                                                               "PostedMethod",
                                                                               "",
                                                                               mmName));
        }
        return method;
    }


    public String getQueueName(RouterIfc router, int queueNumber) {
        // The router's configured number is used, so the result matches the names clearQueues
        // parses.
        return getQueueName(router.getConfig().getRouterNumber(), queueNumber);
    }

    public String getQueueName(int router, int queueNumber) {
        // Router 3, queue 1 gives "wt.router.3.1".
        return StandardRoutingService.QUEUE_PREFIX + router + "." + queueNumber;
    }

    public boolean isEmpty(ProcessingQueue queue) throws WTException {
        // Only these three states count; a queue holding items in any other state is still treated
        // as empty.
        String[] statesOfInterest = {"READY", "EXECUTING", "SUSPENDED"};
        return !queue.hasItems(statesOfInterest);
    }

    public void subscribeOnRoutingEvent(Class eventClass, RouterIfc router)
    {
        // The key is built from the event class alone (null second argument), and the router
        // itself becomes the listener.
        String eventKey = RoutingEvent.generateEventKey(eventClass, null);
        getManagerService().addEventListener(router, eventKey);
    }

    public Hashtable getRouters()
    {
        // Returns the live table, not a copy, so callers see and share the same entries.
        return routers;
    }

    /**
     * process a method in immediate, non-delayed mode.
     */

    private void processImmediateMode(RouterIfc router,
                                      Method method,
                                      boolean persistentTarg,
                                      Serializable t_object,
                                      Serializable[] args) throws WTException {
        // A null history selects the plain, non-scheduled way of building the queued call.
        processImmediateMode(router, method, persistentTarg, t_object, args, null);
    }


    /**
     * Process the method denoted by method.
     * The ScheduleHistory argument is optional. In the case
     * of null ScheduleHistory, then create the executable differently
     */
    private void processImmediateMode(RouterIfc router,
                                      Method method,
                                      boolean persistentTarg,
                                      Serializable t_object,
                                      Serializable[] args,
                                      ScheduleHistory scheduleHist) throws WTException {
        // Every post, scheduled or not, goes through the router's round-robin router, which picks
        // the queue.
        RoundRobinRouter roundRobinRouterIfc = router.getRoundRobinRouter();

        if (scheduleHist == null) {

            // Persistent targets are routed through wrapperForPersistentTarg,
            // which resolves the reference and skips objects that can no
            // longer be retrieved.

            Serializable[] targAndArgs = new Serializable[2 + (persistentTarg ? 2 : 0)];
            Class[] targAndArgClasses = new Class[2 + (persistentTarg ? 2 : 0)];
            targAndArgs[0] = t_object;
            if (persistentTarg) targAndArgClasses[0] = ObjectReference.class;
            else targAndArgClasses[0] = Serializable.class;
            targAndArgs[1] = args;
            targAndArgClasses[1] = Serializable[].class;
            if (persistentTarg){
                targAndArgs[2] = method.getName();
                targAndArgClasses[2] = String.class;
                targAndArgs[3] = method.getDeclaringClass().getName();
                targAndArgClasses[3] = String.class;
                // For a persistent target the queue calls
                // StandardRoutingService.wrapperForPersistentTarg(ref, args, "m", "pkg.C"), which
                // resolves ref and then calls pkg.C.m.
                roundRobinRouterIfc.postToQueue(router,
                                            SessionHelper.manager.getPrincipal(),
                                            "wrapperForPersistentTarg",
                                            StandardRoutingService.class.getName(),
                                            targAndArgClasses,
                                            targAndArgs);
            } else
                roundRobinRouterIfc.postToQueue(router,
                                            SessionHelper.manager.getPrincipal(),
                                            method.getName(),
                                            method.getDeclaringClass().getName(),
                                            targAndArgClasses,
                                            targAndArgs);

        } else {
             // The call is wrapped into execScheduled of the ScheduleHistory
             // class, with the method name, its arguments and the
             // ScheduleHistory itself passed as arguments.
            Serializable[] targAndArgs = new Serializable[2 + (persistentTarg ? 2 : 0)];
            Class[] targAndArgClasses = new Class[2 + (persistentTarg ? 2 : 0)];
            targAndArgs[0] = t_object;
            if (persistentTarg) targAndArgClasses[0] = ObjectReference.class;
            else targAndArgClasses[0] = Serializable.class;
            // The real call is packed as {"pkg.C.m", args, scheduleHist}. execScheduled on the
            // history's class receives it, directly or through wrapperForPersistentTarg when the
            // target is persistent.
            targAndArgs[1] = new Serializable[] {method.getDeclaringClass().getName() + "." + method.getName(),args,scheduleHist};
            targAndArgClasses[1] = Serializable[].class;
            if (persistentTarg){
                targAndArgs[2] = "execScheduled";
                targAndArgClasses[2] = String.class;
                targAndArgs[3] = scheduleHist.getClass().getName();
                targAndArgClasses[3] = String.class;
                roundRobinRouterIfc.postToQueue(router,
                                            SessionHelper.manager.getPrincipal(),
                                            "wrapperForPersistentTarg",
                                            StandardRoutingService.class.getName(),
                                            targAndArgClasses,
                                            targAndArgs);
            } else
                roundRobinRouterIfc.postToQueue(router,
                                            SessionHelper.manager.getPrincipal(),
                                            "execScheduled",
                                            scheduleHist.getClass().getName(),
                                            targAndArgClasses,
                                            targAndArgs);
        }
    }

    private void processTodoMode(RouterIfc router,
                                 Method method,
                                 Serializable t_object,
                                 Serializable[] args) throws WTException {
        try {
            // The method name is stored as "Class.method", the same form toMethod splits when
            // processToDoList replays the item.
            ToDoItem item = ToDoItem.newToDoItem();
            item.setRouterName(router.getConfig().getRouterName());
            item.setMethodName(method.getDeclaringClass().getName() + "." +
                              method.getName());
            item.setStatus(RoutingStatus.TODO);
            //package up t_object as a router method argument
            item.setT_object(this.getMethodArg(t_object));
            Vector vargs = new Vector();
            for (int i = 0; i < args.length; i++) {
                vargs.addElement(this.getMethodArg(args[i]));
            }
            item.setArgs(vargs);
            ToDoItem tObject =
                (ToDoItem)PersistenceHelper.manager.save(item);

        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }


    /**
     * this method will destroy all empty queues whereby:
     * a queue is empty if there is no item in READY, EXECUTING, SUSPENDED states
     * a queue is destroyed if 1) its router no longer exists (config file updates)
     * 2) if its router has fewer queues now declared in config file
     */

    private void clearQueues(Hashtable routers) throws WTException {
        // first get all queues with name having prefix QUEUE_PREFIX
        Vector queues = new Vector();
        Enumeration en = QueueHelper.manager.queues();
        ProcessingQueue q = null;
        while (en.hasMoreElements()) {
            q = (ProcessingQueue)en.nextElement();
            if (q.getName().startsWith(StandardRoutingService.QUEUE_PREFIX)) {
                queues.addElement(q);
            }
        }

        //next - get all available routers and put in by route number
        Hashtable routables =  new Hashtable();
        // Routers are re-keyed by their number so the number parsed from a queue name can be
        // looked up.
        en = routers.elements();
        RouterIfc r = null;
        while (en.hasMoreElements()) {
            r = (RouterIfc)en.nextElement();
            routables.put(new Integer(r.getConfig().getRouterNumber()), r);
        }
        //now enumerate over queues and determine if they need to be
        //removed or not
        en = queues.elements();
        while (en.hasMoreElements()) {
            q = (ProcessingQueue)en.nextElement();
            // only destroy empty queues
            if (this.isEmpty(q)) {
                String name = q.getName();
                // extract the router
                String sRouter = name.substring(StandardRoutingService.QUEUE_PREFIX.length(),
                                                name.lastIndexOf("."));
                RouterIfc router = (RouterIfc)routables.get(new Integer(sRouter));

                if (router == null) {
                    // router has been removed
                    QueueHelper.manager.deleteQueue(q);
                } else { //router still exists, check number of queues
                    int routerNQueues = router.getConfig().getNQueues();
                    // grab queue number from name of queue
                    int queueNo = Integer.parseInt(name.substring(name.lastIndexOf(".") + 1));
                    // Queue numbers start at zero: a router configured with 2 queues keeps .0 and
                    // .1 and loses .2 and above, but only once they are empty.
                    if (queueNo >= routerNQueues) {
                        QueueHelper.manager.deleteQueue(q);
                    }
                }
            }
        }
    }


    /**
     * The resource bundle that supplies the veto messages built in toMethod.
     */
    private static final String RESOURCE = "wt.router.routerResource";
    private static final String CLASSNAME = StandardRoutingService.class.getName();
    /**
     * One prefix serves both the startup property names and the queue names, which clearQueues
     * relies on.
     */
    private static final String QUEUE_PREFIX = "wt.router.";
    /**
     * Maps router name to its Router; filled in performStartupProcess and read by processToDoList
     * and clearQueues.
     */
    public final Hashtable  routers = new Hashtable();
    private static final String RESERVED_ROUTER = "RESERVED";


    //test router - prints its argument.
    public static void testRouter(Serializable per) {
        System.out.println(per);
    }

    private RouterMethodArg getMethodArg(Object o)
        throws WTException, WTPropertyVetoException {
        // Persistent objects are wrapped as an ObjectReference in a PersistentRouterArg, which
        // processToDoList checks with instanceof. Any other value is wrapped with its runtime
        // class in a MethodArgument.
        if (PersistenceHelper.isPersistent(o)){
            PersistentRouterArg persistArg = new PersistentRouterArg();
            persistArg.setArg(ObjectReference.newObjectReference((Persistable)o));
            return persistArg;
        }
        PrimitiveRouterArg primitiveRouterArg = new PrimitiveRouterArg();
        MethodArgument methodArgument = new MethodArgument(o.getClass(), o);
        primitiveRouterArg.setArg(methodArgument);
        return primitiveRouterArg;
    }


    private void printAllRoutersConfig() {
        // Each entry is cast to Router, the type performStartupProcess stores, so its
        // configuration can be printed.
        Enumeration en = this.routers.elements();
        while (en.hasMoreElements()) {
            ((Router)en.nextElement()).getConfig().printConfig();
        }
    }


}
