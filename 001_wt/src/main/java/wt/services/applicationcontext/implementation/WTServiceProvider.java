/*
 * Maps a service request (service name, requestor, optional selector) to implementation objects,
 * using WTServiceInfo records registered through addServiceInfo. Each record is indexed twice:
 * once by service, requestor type and selector, and once without the selector so that
 * getServiceSelectors can list every selector. A lookup walks the requestor's type hierarchy and
 * keeps the matches with the highest priority, caching the result per service/requestor/selector
 * string. getService then loads each chosen implementation class by name, reusing a shared
 * instance for singleton records. When the verbose property is set, each step is traced to
 * standard output.
 */
package wt.services.applicationcontext.implementation;

import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.collections.MultiHashMap;

import wt.services.ac.ACRequestor;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextServiceProvider;
import wt.services.applicationcontext.ServiceNotFoundException;
import wt.services.applicationcontext.UnableToCreateServiceException;
import wt.util.ThrowableUtils;
import wt.util.WTProperties;

public class WTServiceProvider implements ApplicationContextServiceProvider, Serializable {
    private static final String RESOURCE = "wt.services.applicationcontext.implementation.implementationResource";
    private static final String CLASSNAME = WTServiceProvider.class.getName();
    /**
     * Keyed by serviceName+requestorName with no selector; one key can hold several records, one
     * for each selector registered under it.
     */
    private MultiHashMap serviceInfosWOSelector = new MultiHashMap();
    /**
     * Shared singleton instances, keyed by implementation class name and filled by
     * getSingletonImplementation.
     */
    private HashMap serviceImplementationSingletons = new HashMap();
    /**
     * Caches the arrays built by getServiceInfosForRequestor, keyed by
     * serviceName+requestorName+selector; a lookup that finds nothing stores no entry.
     */
    private Hashtable serviceInfosForRequestor = new Hashtable();
    /**
     * Keyed by serviceName+requestorName+selector, with one record per key, so registering the
     * same triple again replaces the earlier record.
     */
    private HashMap serviceInfos = new HashMap();
    private Hashtable service;
    /**
     * Read once when the class loads from the local property
     * wt.services.applicationcontext.verbose, which defaults to false; it gates all the tracing
     * below.
     */
    private static boolean VERBOSE;

    static {
        try {
            // Any failure here becomes an ExceptionInInitializerError, so the class cannot be used
            // at all rather than running with an unknown setting.
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.services.applicationcontext.verbose", false);
        }
        catch (Throwable throwable) {
            System.err.println("Error initialzing " + CLASSNAME);
            throwable.printStackTrace(System.err);
            throw new ExceptionInInitializerError(throwable);
        }
    }

    public MultiHashMap getServiceInfosWOSelector() {
        return this.serviceInfosWOSelector;
    }

    public void setServiceInfosWOSelector(MultiHashMap multiHashMap) {
        this.serviceInfosWOSelector = multiHashMap;
    }

    @Override
    public String[] getServiceNames() {
        // A record exists for each service/requestor/selector, so one service name can occur many
        // times; the map keeps each name once, and the array's order is the map's iteration order.
        HashMap hashMap = new HashMap();
        Collection<WTServiceInfo> collection = (Collection<WTServiceInfo>) this.serviceInfos.values();
        for (WTServiceInfo serviceInfo : collection) {
            hashMap.put(serviceInfo.getServiceName(), serviceInfo.getServiceName());
        }
        String[] serviceNames = new String[hashMap.size()];
        Iterator iterator = hashMap.values().iterator();
        int index = 0;
        while (iterator.hasNext()) {
            serviceNames[index++] = (String) iterator.next();
        }
        return serviceNames;
    }

    @Override
    public Object getService(ApplicationContextChild applicationContextChild, Object requestor, String serviceName, Object selector) throws ServiceNotFoundException, UnableToCreateServiceException {
        if (VERBOSE) {
            System.out.println("Entering   getService()...");
        }
        // The selector is cast to String, so any other selector type fails with
        // ClassCastException. A null result means no type in the requestor's hierarchy has a
        // record for this service and selector.
        WTServiceInfo[] infos = this.getServiceInfosForRequestor(applicationContextChild, requestor, serviceName, (String) selector);
        if (infos == null) {
            throw new ServiceNotFoundException(applicationContextChild, requestor, serviceName, this);
        }
        // The result is an Object array holding one implementation for each record that tied for
        // the highest priority, in hierarchy order, not a single service object.
        Object[] implementations = new Object[infos.length];
        int index = 0;
        while (index < infos.length) {
            implementations[index] = this.getServiceImplementation(applicationContextChild, requestor, serviceName, infos[index].getServiceImplementationName(), infos[index].isSingleton());
            ++index;
        }
        return implementations;
    }

    @Override
    public Object getService(ApplicationContextChild applicationContextChild, Object requestor, Class clazz, Object selector) throws ServiceNotFoundException, UnableToCreateServiceException {
        return this.getService(applicationContextChild, requestor, clazz.getName(), selector);
    }

    @Override
    public Map getServiceMap(ApplicationContextChild applicationContextChild, Object[] requestors, String serviceName, Object selector) throws UnableToCreateServiceException {
        throw new UnsupportedOperationException("Please write an enhancement SPR to get this API supported.");
    }

    @Override
    public Map getServiceMap(ApplicationContextChild applicationContextChild, Object[] requestors, Class clazz, Object selector) throws UnableToCreateServiceException {
        return this.getServiceMap(applicationContextChild, requestors, clazz.getName(), selector);
    }

    @Override
    public Map getServiceMap(ApplicationContextChild applicationContextChild, ACRequestor aCRequestor, String serviceName, Object selector) throws UnableToCreateServiceException {
        throw new UnsupportedOperationException("Please write an enhancement SPR to get this API supported.");
    }

    @Override
    public Map getServiceMap(ApplicationContextChild applicationContextChild, ACRequestor aCRequestor, Class clazz, Object selector) throws UnableToCreateServiceException {
        return this.getServiceMap(applicationContextChild, aCRequestor, clazz.getName(), selector);
    }

    @Override
    public Enumeration getServiceSelectors(ApplicationContextChild applicationContextChild, String serviceName, Object requestor) {
        if (VERBOSE) {
            System.out.println("Entering getServiceSelectors()...");
        }
        HashMap hashMap = new HashMap();
        // Collects selectors across the whole hierarchy, so one registered on a superclass or
        // interface is listed for a subclass requestor too; the map removes duplicates and records
        // with no selector are skipped.
        Vector vector = this.getAllClasses(requestor);
        int index = 0;
        while (index < vector.size()) {
            Class clazz = (Class) vector.elementAt(index);
            // MultiHashMap.iterator(key) yields every record stored under the key, and nothing if
            // the key is absent.
            Iterator iterator = this.serviceInfosWOSelector.iterator(this.createInfoKeyWOSelector(serviceName, clazz.getName()));
            while (iterator.hasNext()) {
                String selector = ((WTServiceInfo) iterator.next()).getSelector();
                if (selector == null) continue;
                hashMap.put(selector, selector);
            }
            ++index;
        }
        return Collections.enumeration(hashMap.values());
    }

    @Override
    public String getServiceImplementationName(ApplicationContextChild applicationContextChild, Object requestor, String serviceName, Object selector) {
        WTServiceInfo[] infos = this.getServiceInfosForRequestor(applicationContextChild, requestor, serviceName, (String) selector);
        if (infos == null) {
            throw new ServiceNotFoundException(applicationContextChild, requestor, serviceName, this);
        }
        // With several tied records, the first is the one found nearest the requestor's own class
        // in the breadth-first order built by getAllSuperClasses.
        return infos[0].getServiceImplementationName();
    }

    @Override
    public Map getServiceImplementationNameMap(ApplicationContextChild applicationContextChild, Object[] requestors, String serviceName, Object selector) {
        throw new UnsupportedOperationException("Please write an enhancement SPR to get this API supported.");
    }

    @Override
    public Map getServiceImplementationNameMap(ApplicationContextChild applicationContextChild, ACRequestor aCRequestor, String serviceName, Object selector) {
        throw new UnsupportedOperationException("Please write an enhancement SPR to get this API supported.");
    }

    public boolean addServiceInfo(WTServiceInfo serviceInfo) {
        // The keyed map keeps only the latest record for a service/requestor/selector triple,
        // while the multimap below adds every record, duplicates included; the method returns true
        // in every case.
        this.serviceInfos.put(this.createInfoKey(serviceInfo.getServiceName(), serviceInfo.getSelector(), serviceInfo.getRequestorName()), serviceInfo);
        this.serviceInfosWOSelector.put(this.createInfoKeyWOSelector(serviceInfo.getServiceName(), serviceInfo.getRequestorName()), serviceInfo);
        return true;
    }

    public WTServiceInfo[] getServiceInfos() {
        // The array is sized from the map, so it holds exactly one entry per distinct key.
        WTServiceInfo[] infos = new WTServiceInfo[this.serviceInfos.size()];
        Iterator iterator = this.serviceInfos.values().iterator();
        int index = 0;
        while (iterator.hasNext()) {
            infos[index++] = (WTServiceInfo) iterator.next();
        }
        return infos;
    }

    protected Object getServiceImplementation(ApplicationContextChild applicationContextChild, Object requestor, String serviceName, String implementationName, boolean singleton) throws UnableToCreateServiceException {
        if (VERBOSE) {
            System.out.println("Entering getServiceImplementation()...");
        }
        Object implementation = null;
        // Singletons are looked up by implementation name first; a non-singleton record always
        // yields a fresh instance through the no-argument constructor that Class.newInstance
        // needs.
        if (singleton) {
            implementation = this.serviceImplementationSingletons.get(implementationName);
        }
        if (implementation == null) {
            try {
                if (VERBOSE) {
                    System.out.println("  about to create instance of " + implementationName);
                }
                Class clazz = Class.forName(implementationName);
                if (singleton) {
                    // getSingletonImplementation can return null when the class has no public
                    // constructor and no static no-argument getInstance. Nothing is stored then,
                    // so the next request tries to create it again.
                    implementation = this.getSingletonImplementation(clazz);
                } else {
                    implementation = clazz.newInstance();
                }
            }
            catch (ClassNotFoundException classNotFoundException) {
                // Each of the three reflection failures, including an InstantiationException
                // raised from a failed getInstance call, is reported as
                // UnableToCreateServiceException with the implementation name.
                throw new UnableToCreateServiceException(applicationContextChild, requestor, serviceName, classNotFoundException, implementationName, this);
            }
            catch (IllegalAccessException illegalAccessException) {
                throw new UnableToCreateServiceException(applicationContextChild, requestor, serviceName, illegalAccessException, implementationName, this);
            }
            catch (InstantiationException instantiationException) {
                throw new UnableToCreateServiceException(applicationContextChild, requestor, serviceName, instantiationException, implementationName, this);
            }
        }
        return implementation;
    }

    protected WTServiceInfo[] getServiceInfosForRequestor(ApplicationContextChild applicationContextChild, Object requestor, String serviceName, String selector) {
        String requestorName;
        if (VERBOSE) {
            System.out.println("Entering getServiceInfosForRequestor()...");
            System.out.println("  requestor:   " + requestor);
            System.out.println("  serviceName: " + serviceName);
            System.out.println("  selector:    " + selector);
        }
        Object unused = null;
        // A null requestor is treated as java.lang.Object, and a Class requestor stands for itself
        // rather than for java.lang.Class, matching how getAllClasses builds the hierarchy.
        if (requestor == null) {
            requestorName = "java.lang.Object";
        } else if (requestor instanceof Class) {
            requestorName = ((Class) requestor).getName();
        } else {
            requestorName = requestor.getClass().getName();
        }
        // String concatenation turns a null selector into the text "null", so requests with and
        // without a selector get different cache keys.
        String cacheKey = serviceName + requestorName + selector;
        WTServiceInfo[] cachedInfos = (WTServiceInfo[]) this.serviceInfosForRequestor.get(cacheKey);
        if (cachedInfos != null) {
            if (VERBOSE) {
                System.out.println("  Getting WTServiceInfos from cache for: " + serviceName + "/" + requestorName + "/" + selector);
            }
            return cachedInfos;
        }
        Vector vector = this.getAllClasses(requestor);
        Vector<WTServiceInfo> matchingInfos = new Vector<WTServiceInfo>();
        int index = 0;
        while (index < vector.size()) {
            Class clazz = (Class) vector.elementAt(index);
            // Only exact keys are looked up for each type in the hierarchy; a record is matched
            // only if its selector equals the requested one (or both are null).
            String infoKey = this.createInfoKey(serviceName, selector, clazz.getName());
            WTServiceInfo serviceInfo = (WTServiceInfo) this.serviceInfos.get(infoKey);
            if (serviceInfo != null) {
                matchingInfos.addElement(serviceInfo);
            }
            ++index;
        }
        if (VERBOSE) {
            System.out.println("  " + matchingInfos.size() + " matching WTServiceInfos found:");
            System.out.println("  Two WTServiceInfo's are equal if contextName, requestorName, serviceName and selector are equal");
            int n2 = 0;
            while (n2 < matchingInfos.size()) {
                WTServiceInfo serviceInfo = matchingInfos.elementAt(n2);
                System.out.println("  WTServiceInfo " + n2);
                System.out.println("    contextName:               " + serviceInfo.getContextName());
                System.out.println("    requestorName:             " + serviceInfo.getRequestorName());
                System.out.println("    serviceName:               " + serviceInfo.getServiceName());
                System.out.println("    selector:                  " + serviceInfo.getSelector());
                System.out.println("    type:                      " + serviceInfo.getType());
                System.out.println("    priority:                  " + serviceInfo.getPriority());
                System.out.println("    serviceImplementationName: " + serviceInfo.getServiceImplementationName());
                System.out.println("    singleton:                 " + serviceInfo.isSingleton());
                ++n2;
            }
        }
        // No match returns null without caching, so callers turn this into
        // ServiceNotFoundException and repeated misses walk the hierarchy again.
        if (matchingInfos.size() == 0) {
            return null;
        }
        // only the infos with the highest priority are returned
        int highestPriority = matchingInfos.firstElement().getPriority();
        // For example, matches with priorities 5, 10 and 10 give 10 here, and the loop below keeps
        // the two records with priority 10 in their hierarchy order.
        index = 0;
        while (index < matchingInfos.size()) {
            int priority = matchingInfos.elementAt(index).getPriority();
            if (priority > highestPriority) {
                highestPriority = priority;
            }
            ++index;
        }
        Vector<WTServiceInfo> bestInfos = new Vector<WTServiceInfo>(10);
        index = 0;
        while (index < matchingInfos.size()) {
            WTServiceInfo serviceInfo = matchingInfos.elementAt(index);
            if (serviceInfo.getPriority() == highestPriority) {
                bestInfos.addElement(serviceInfo);
            }
            ++index;
        }
        WTServiceInfo[] result = new WTServiceInfo[bestInfos.size()];
        bestInfos.copyInto(result);
        if (VERBOSE) {
            System.out.println("  Putting WTServiceInfos in cache for: " + serviceName + "/" + requestorName + "/" + selector);
            System.out.print("  Based on priority rules returning " + result.length + " WTServiceInfos: ");
            StringBuffer stringBuffer = new StringBuffer(100);
            int n5 = 0;
            while (n5 < result.length) {
                stringBuffer.append(result[n5].getRequestorName() + ", ");
                ++n5;
            }
            System.out.println(stringBuffer.toString());
        }
        // From now on the same service/requestor/selector string is answered from this stored
        // array without walking the hierarchy.
        this.serviceInfosForRequestor.put(cacheKey, result);
        return result;
    }

    protected Vector getAllClasses(Object requestor) {
        if (VERBOSE) {
            System.out.println("Entering getAllClasses()...");
        }
        Vector<Class> vector = new Vector<Class>();
        // Null gives a one-element list holding java.lang.Object, matching the requestor name used
        // by getServiceInfosForRequestor.
        if (requestor == null) {
            try {
                vector.addElement(Class.forName("java.lang.Object"));
            }
            catch (ClassNotFoundException classNotFoundException) {
            }
        } else if (requestor instanceof Class) {
            this.getAllSuperClasses((Class) requestor, vector);
        } else {
            this.getAllSuperClasses(requestor.getClass(), vector);
        }
        if (VERBOSE) {
            System.out.println("  " + vector.size() + " allClasses -> " + vector);
        }
        return vector;
    }

    protected void getAllSuperClasses(Class clazz, Vector<Class> vector) {
        // The result is breadth-first: for a class C extends B implements I, the order starts C,
        // B, I, then B's own supertypes, ending at Object. An interface requestor yields itself
        // and its superinterfaces, with no java.lang.Object, because an interface has no
        // superclass.
        vector.addElement(clazz);
        // the vector grows while it is walked, so every added type is visited too
        int index = 0;
        while (index < vector.size()) {
            Class current = vector.elementAt(index);
            Class superclass = current.getSuperclass();
            if (superclass != null) {
                // Superclasses are added without a contains check, since each class sits on a
                // single superclass chain; interfaces can be reached by several paths, so they are
                // checked to avoid repeats.
                vector.addElement(superclass);
            }
            Class[] interfaces = current.getInterfaces();
            int interfaceIndex = 0;
            while (interfaceIndex < interfaces.length) {
                if (false == vector.contains(interfaces[interfaceIndex])) {
                    vector.addElement(interfaces[interfaceIndex]);
                }
                ++interfaceIndex;
            }
            ++index;
        }
    }

    protected String createInfoKeyWOSelector(String serviceName, String requestorName) {
        // Parts are joined with no separator, so service "S" and requestor "java.lang.Object" give
        // "Sjava.lang.Object"; createInfoKey appends the selector only when it is non-null.
        return new StringBuffer(128).append(serviceName).append(requestorName).toString();
    }

    protected String createInfoKey(String serviceName, String selector, String requestorName) {
        String key = this.createInfoKeyWOSelector(serviceName, requestorName);
        if (selector != null) {
            key = key + selector;
        }
        return key;
    }

    public void printOn(PrintStream printStream) {
        printStream.println("ServiceInfos:");
        for (String key : (Set<String>) this.serviceInfos.keySet()) {
            WTServiceInfo serviceInfo = (WTServiceInfo) this.serviceInfos.get(key);
            printStream.println(key + " -> " + serviceInfo);
        }
        printStream.println("ServiceInfosWOSelector:");
        Set<String> set = (Set<String>) this.serviceInfosWOSelector.keySet();
        for (String key : set) {
            // Only the first record stored under each selector-less key is printed, even when
            // several selectors are registered for it.
            WTServiceInfo serviceInfo = (WTServiceInfo) ((ArrayList) this.serviceInfosWOSelector.get(key)).get(0);
            printStream.println(key + " -> " + serviceInfo);
        }
    }

    protected Object getSingletonImplementation(Class clazz) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Object object = null;
        // getConstructors returns public constructors only, so index reaches length exactly when
        // the class has none; a public constructor still has to take no arguments for newInstance
        // to succeed.
        Constructor[] constructorArray = clazz.getConstructors();
        int index = 0;
        int length = constructorArray.length;
        while (index < length && !Modifier.isPublic(constructorArray[index].getModifiers())) {
            ++index;
        }
        if (index >= length) {
            // no public constructor: fall back to a static no-arg getInstance()
            Method[] methodArray = clazz.getMethods();
            int methodIndex = 0;
            int n3 = methodArray.length;
            while (methodIndex < n3) {
                Method method = methodArray[methodIndex];
                if ("getInstance".equals(method.getName()) && method.getParameterTypes().length == 0 && Modifier.isStatic(method.getModifiers())) {
                    try {
                        object = method.invoke(null);
                        break;
                    }
                    catch (Exception exception) {
                        // The result of ThrowableUtils.unwrapAndRethrowVirtualMachineErrors
                        // becomes the cause of an InstantiationException, which
                        // getServiceImplementation turns into UnableToCreateServiceException.
                        Throwable e = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(exception);
                        InstantiationException instantiationException = new InstantiationException(e.getMessage());
                        instantiationException.initCause(e);
                        throw instantiationException;
                    }
                }
                ++methodIndex;
            }
        } else {
            object = clazz.newInstance();
        }
        if (object != null) {
            // Stored under the class name, which equals the implementation name
            // getServiceImplementation loaded it by, so later singleton requests find it there.
            this.serviceImplementationSingletons.put(clazz.getName(), object);
        }
        return object;
    }
}
