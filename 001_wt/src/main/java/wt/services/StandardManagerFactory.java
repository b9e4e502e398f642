package wt.services;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import wt.util.PropertiesConsumer;
import wt.util.ThrowableUtils;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.util.WTStringUtilities;

/**
 * Default manager factory for manager class lookup and instantiation.
 * 
 * @see ManagerResourceFactory
 */

public class StandardManagerFactory implements ManagerResourceFactory {
    private static final String RESOURCE = "wt.services.servicesResource";
    private static final String CLASSNAME = 
        StandardManagerFactory.class.getName();
    
    /**
     * The primary startup file, always read first.
     */
    public static final String DEFAULT_STARTUP_FILE = "wt.properties";

    /**
     * The property to obtain the startup file.
     */
    public static final String STARTUP_FILES_PROPERTY 
                               = "wt.services.startupFiles";
    
    /**
     * Startup handler built lazily from the declared manager
     * implementations.
     */
    private StartupHandler handler;
    
    /**
     * Invariant map of implementations declared in the startup files.
     */
    private final Map implementations;

    /**
     * Map of constructed manager instances keyed by implementation class
     * name.
     */
    private volatile Map instances;
    
    /**
     * Map of implementation classes for managers not declared in the startup
     * files, keyed by manager class name. Entries are derived on the first
     * request for such a manager.
     */
    private volatile Map derivedManagers;
    /**
     * Separate locks keep derived-class lookup and manager construction from blocking each other.
     */
    private final Object derivedManagersLock = new Object();
    private final Object instancesLock = new Object();

    protected static final String[] STARTUP_FILES;

    private static final String FILE_SEPARATOR = ",";

    static {
        try {
            // A missing or empty property yields just wt.properties. Any failure here aborts class
            // loading with ExceptionInInitializerError.
            STARTUP_FILES = parseArray(WTProperties.getLocalProperties().
                    getProperty(STARTUP_FILES_PROPERTY), FILE_SEPARATOR, 
                    DEFAULT_STARTUP_FILE);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    
    /**
     * Initialize on demand holder for StandardManagerFactory.
     */
    private static final class Singleton {
        private static final StandardManagerFactory instance;
        static {
            try {
                instance = new StandardManagerFactory();
            } catch (WTException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }
    
    protected static StandardManagerFactory getInstance() throws WTException {
        return Singleton.instance;
    }
    
    /**
     * Constructs the factory from the manager implementations declared in the
     * startup files.
     * 
     * @throws WTException indicating reason for failure to construct.
     */
    public StandardManagerFactory() throws WTException {
        instances = new HashMap();
        derivedManagers = new HashMap();
        implementations = createImplementations(new PropertiesConsumer(
                STARTUP_FILES));
    }
    
    /**
     * Returns declared manager service implementations. Implementations
     * defined later override those defined prior.
     * 
     * @return Map of ManagerImplementations keyed by manager class
     * @throws WTException if a manager is declared in different groups
     */
    protected Map createImplementations(Iterator i) throws WTException {
        Map resourceMap = new HashMap();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            ManagerImplementation impl = ManagerImplementation.create(
                    (String) e.getKey(), (String) e.getValue());
            if (impl == null)
                continue;
            String mgrName = impl.managerClass.getName();
            // Redefinition within one group is allowed and the later entry wins. The same manager
            // in two different groups is rejected with message "13".
            if (resourceMap.containsKey(mgrName)) {
                ManagerImplementation entry = (ManagerImplementation)
                        resourceMap.get(mgrName);
                if (entry.groupIndex != impl.groupIndex)
                    throw new WTException(RESOURCE, "13", 
                            new Object[] {mgrName, entry.groupName, 
                                    impl.groupName});
                else {
                    String name = impl.implementationClass.getName();
                    String entName = entry.implementationClass.getName();
                    System.out.print("\n*** Service " + mgrName + " redefined: ");
                    if (name.equals(entName))
                        System.out.println(entName + " definition repeated\n");
                    else
                        System.out.println(name + " overrides " + entName + "\n");
                }
            }
            resourceMap.put(mgrName, impl);
        }
        return resourceMap;
    }
    
    /**
     * Thread safe manager instantiation method. This method will safely 
     * construct and intern a manager, returning a reference to the single 
     * shared instance.
     * 
     * @param managerClass the specified manager class
     * @return shared Manager instance
     */
    protected Manager instantiateManager(
            Class managerClass) 
    throws InstantiationException, IllegalAccessException {
        String managerName = managerClass.getName();
        // Lock-free first read of the volatile map. The map is never mutated after publication,
        // only replaced by a copy under instancesLock.
        Manager m = (Manager) instances.get(managerName);
        if (m == null) {
            synchronized (instancesLock) {
                if ((m = (Manager) instances.get(managerName)) == null) {
                    // Copy-on-write: readers outside the lock never see a HashMap mid-update.
                    Map map = (Map) ((HashMap) instances).clone();
                    Object lock = new Object();
                    synchronized (lock) {
                        try {
                            // invoke the static factory method named
                            // "new" + simple class name.
                            Method m1 = managerClass.getMethod("new" +
                                        WTStringUtilities.tail(managerClass.
                                        getName(), '.'), null);
                            m = (Manager) m1.invoke(null,  null);
                            map.put(managerName, m);
                        }
                        catch (NoSuchMethodException e) {
                            // A missing factory method or a failure inside it escapes as an
                            // unchecked WTRuntimeException, and the instance is not cached.
                            throw new WTRuntimeException(e);
                        } 
                        catch (InvocationTargetException e) {
                            throw new WTRuntimeException(
                                    ThrowableUtils
                                        .unwrapAndRethrowVirtualMachineErrors(e));
                        }
                    }
                    synchronized (lock) {
                        instances = map;
                    }
                    if (ManagerServiceFactory.VERBOSE)
                        ManagerServiceFactory.printLog("Manager " + 
                            m.getName() + " constructed.");
                }
            }
        }
        return m;
    }
    
    // implements ManagerResourceFactory .......................................

    /**
     * Returns the classes of all managers defined for the method server.
     * 
     * @return classes of all managers defined for the method server.
     */
    public Class[] getAllManagerClasses() {
        Class[] classes = new Class[implementations.size()];
        int index = 0;
        Iterator iter = implementations.values().iterator();
        while (iter.hasNext()) {
            classes[index] = ((ManagerImplementation) iter.next()).
                    managerClass;
            index++;
        }
        return classes;
    }

    /**
     * Returns the manager specified by the class.
     * 
     * @param c Manager Class for which to retrieve the implementation
     */
    public Manager getManager(Class c)
    throws InstantiationException, IllegalAccessException {
        String managerName = c.getName();
        Class classToInstantiate;
        ManagerImplementation mgrDefinition = 
            (ManagerImplementation) implementations.get(managerName);
        if (mgrDefinition != null) {
             classToInstantiate = mgrDefinition.implementationClass;
        }
        else {
            //it is not a declared manager
            //determine if it is already in the lookup space
            Object lock = null;
            // Undeclared managers are resolved once and cached by manager class name.
            classToInstantiate =
                (Class) derivedManagers.get(managerName);
            if (classToInstantiate == null) {
                //not derived yet: look for a more specific
                //implementation class by naming convention
                int index = managerName.lastIndexOf('.');

                // to implement the naming convention for manager.
                String standardName =
                    new StringBuilder(128).
                        append(managerName.substring(0, index)).
                        append(".Standard").
                        append(managerName.substring(index + 1)).
                        toString();
                try {
                    classToInstantiate = Class.forName(standardName);
                }
                catch (ClassNotFoundException e) {
                    classToInstantiate = c;
                }

                //now add the new derivedManager to the derivedManagers
                //lookupSpace
                synchronized (derivedManagersLock) {
                    //check again under the lock
                    if (!derivedManagers.containsKey(managerName)) {
                        Map map = (Map) ((HashMap) derivedManagers).clone();
                        lock = new Object();
                        synchronized (lock) {map.put(managerName, classToInstantiate);}
                        lock = new Object();
                        synchronized (lock) {derivedManagers = map;}
                    }
                }
            }
        }
        return instantiateManager(classToInstantiate);
    }

    public String getManagerStartupType(Class managerClass) {
        String startupType;
        ManagerImplementation mgrDefinition = (ManagerImplementation) 
            implementations.get(managerClass.getName());
        if (mgrDefinition != null) {
            // Managers declared in the startup files start automatically. Any other Manager
            // subtype is started manually.
            startupType = "Automatic";
        }
        else if (Manager.class.isAssignableFrom(managerClass)) {
            startupType = "Manual";
        }
        else {
            throw new ClassCastException(
                        "Only managers have a atartup type!" +
                        " You supplied: " + managerClass);
        }
        return startupType;
    }

    public StartupHandler getStartupHandler() {
        // Unsynchronized lazy init. Concurrent first calls may build two handlers from the same
        // immutable map.
        if (handler == null) {
            handler = new DefaultStartupHandler((ManagerImplementation[])
                    implementations.values().
                    toArray(new ManagerImplementation[implementations.size()]));
        }
        return handler;
    }
    
    private static final String [] parseArray(String values,   // the input String
                                              String delimiters, // the set of delimiters
                                              String startupFile // the primary startup file
                                                 ) {
      String[] theResult = null;
      if (values != null && !"".equals(values)) {
        // the List of results
        final List resultArray = new ArrayList();

        // always put the startup file first
        resultArray.add(startupFile);
        // create the tokenizer
        final java.util.StringTokenizer strTokens = new java.util.StringTokenizer(values, delimiters);

        // loop over the elements in the delimited list to get the elements
        while (strTokens.hasMoreTokens()) {
            final String aValue = strTokens.nextToken();
            // Duplicates are dropped. The primary startup file stays first, even if it is listed
            // again.
            if (resultArray.contains(aValue)) {
               continue;
            }
            // add it to the list of results
            resultArray.add(aValue);
        }
        // transform the results in a String array
        theResult = (String [])resultArray.toArray(new String[resultArray.size()]);
      }
      else {
          theResult = new String[]{startupFile};
      }
      return theResult;
    }
}
