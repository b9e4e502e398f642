/*
 * Finds or creates Windchill masters, versions, iterations and links for data imported from STEP
 * entities, fills in their attributes by reflection, places new objects in an import folder and
 * saves them. Lookups run master, then version, then iteration, and the create methods follow the
 * same chain: a new master with its first version, a new version from the latest one, or a new
 * iteration by checkout, after which makePersistent saves and checks in. Factories, getters and
 * setters are reached through reflection helpers that turn failures into TransferException. All
 * state is static: the registered listeners with a flag that every event call checks first, the
 * cached import folder and container, and one argument array shared by all reflective setter
 * calls.
 */
package wt.step.processor;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

import wt.auth.Authentication;
import wt.doc.DepartmentList;
import wt.doc.DocumentType;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.enterprise.RevisionControlled;
import wt.fc.EnumeratedType;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.folder.FolderingInfo;
import wt.inf.container.ClassicContainerNotFoundException;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.series.Series;
import wt.series.SeriesException;
import wt.step.Message;
import wt.step.processor.expressParser.EntityDefinition;
import wt.step.processor.expressParser.ExpressSchema;
import wt.step.processor.stepParser.StepData;
import wt.step.processor.stepParser.StepEntity;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.Mastered;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class WTImportService
{

    /**
     * Creates the listener list on first registration and sets the flag that every event-firing
     * path tests before it touches the list. Adding the same listener twice stores it twice, so
     * that listener then receives each event twice.
     */
    public static void addListener(WTImportEventListener listener)
    {
        if(_listeners == null)
            _listeners = new Vector();
        _listeners.addElement(listener);
        _hasListeners = true;
    }

    /**
     * Removes one occurrence of the listener. The flag goes back to false only when the list
     * becomes empty, which sends progress messages back to Message.println.
     */
    public static void removeListener(WTImportEventListener listener)
    {
        if(_listeners != null)
        {
            _listeners.removeElement(listener);
            if(_listeners.size() == 0)
                _hasListeners = false;
        }
    }

    /**
     * Shorthand that passes null for both key and name.
     */
    private static void fireEvent(Persistable fromObject, Persistable toObject, int associated, int eventType)
    {
        fireEvent(fromObject, toObject, associated, eventType, null, null);
    }

    /**
     * Shorthand that passes null for the name.
     */
    private static void fireEvent(Persistable fromObject, Persistable toObject, int associated, int eventType, String key)
    {
        fireEvent(fromObject, toObject, associated, eventType, key, null);
    }

    /**
     * Builds a separate event object for each listener and calls the listeners in registration
     * order. It reads _listeners without a null check, so every caller tests _hasListeners first.
     * The numeric association and event-type codes are passed through unchanged from the callers.
     */
    private static void fireEvent(Persistable fromObject, Persistable toObject, int associated, int eventType, String key, String name)
    {
        for(int idx = 0; idx < _listeners.size(); idx++)
        {
            WTImportEvent event = new WTImportEvent(WTImportService.class, fromObject, toObject, associated, eventType, key, name);
            ((WTImportEventListener)_listeners.elementAt(idx)).instanceUpdate(event);
        }

    }

    /**
     * Sends a warning text about one object to each listener. Callers use it alongside
     * ImportLog.warning when imported ids or names differ from the stored ones.
     */
    private static void fireWarningEvent(Persistable fromObject, String message)
    {
        for(int idx = 0; idx < _listeners.size(); idx++)
        {
            WTImportEvent event = new WTImportEvent(WTImportService.class, fromObject, message);
            ((WTImportEventListener)_listeners.elementAt(idx)).instanceUpdate(event);
        }

    }

    /**
     * Tells listeners that makePersistent returned a different instance, giving them both the
     * original object and the stored one.
     */
    private static void firePersistenceEvent(Persistable fromObject, Persistable toObject)
    {
        for(int idx = 0; idx < _listeners.size(); idx++)
        {
            WTImportEvent event = new WTImportEvent(WTImportService.class, fromObject, toObject);
            ((WTImportEventListener)_listeners.elementAt(idx)).instanceUpdate(event);
        }

    }

    /**
     * With listeners registered, the text goes only to them as an event; with none, it is printed
     * through Message.println instead, so a message is never both sent and printed.
     */
    public static void progressMessage(String message)
    {
        if(_hasListeners)
        {
            for(int idx = 0; idx < _listeners.size(); idx++)
            {
                WTImportEvent event = new WTImportEvent(WTImportService.class, message);
                ((WTImportEventListener)_listeners.elementAt(idx)).instanceUpdate(event);
            }

        } else
        {
            Message.println(WTImportService.class, message);
        }
    }

    /**
     * Looks up a master by number and returns it only when exactly one row matches; no match or
     * several matches both give null. The number is upper-cased before the query, so "ab-1"
     * searches for "AB-1". The stored name is read back through a reflective getName call. A
     * differing name does not reject the match: the existing master is returned and the imported
     * name is only logged as a warning.
     */
    public static Mastered findMaster(Class masteredClass, String stepEntityNumber, String stepEntityName)
        throws TransferException
    {
        QueryResult result;
        try
        {
            QuerySpec qs = new QuerySpec(masteredClass);
            qs.appendSearchCondition(new SearchCondition(masteredClass, "number", "=", stepEntityNumber.toUpperCase()));
            result = PersistenceHelper.manager.find(qs);
        }
        catch(QueryException e)
        {
            throw new TransferException(e);
        }
        catch(WTException e)
        {
            throw new TransferException(e);
        }
        if(result.size() == 1)
        {
            Persistable existingInstance = (Persistable)result.nextElement();
            Object returnValues[] = null;
            String existingName = (String)invokeMethod(getMethod(masteredClass, "getName"), existingInstance);
            if(_hasListeners)
                fireEvent(existingInstance, null, 4, 3, stepEntityNumber, stepEntityName);
            if(!existingName.equals(stepEntityName))
            {
                String msg = (new StringBuilder("The imported Master name does not match the existing Master name.\nThe imported name will be ignored.\nMaster number:")).append(stepEntityNumber).append(" Imported name:").append(stepEntityName).append(" Actual name:").append(existingName).toString();
                ImportLog.warning(msg);
                if(_hasListeners)
                    fireWarningEvent(existingInstance, msg);
            }
            return (Mastered)existingInstance;
        } else
        {
            return null;
        }
    }

    /**
     * Walks every version of the master and returns the first whose version series value equals
     * the given string exactly, so "B" does not match "b"; returns null if none matches. A failed
     * lookup or an unreadable version identifier becomes a TransferException.
     */
    public static Versioned findVersion(Mastered master, String version)
        throws TransferException
    {
        Object returnValues[] = null;
        QueryResult result;
        try
        {
            result = VersionControlHelper.service.allVersionsOf(master);
        }
        catch(WTException e)
        {
            throw new TransferException(e);
        }
        while(result.hasMoreElements()) 
        {
            Versioned existing = (Versioned)result.nextElement();
            Object paramValues[] = null;
            String existingValue;
            try
            {
                existingValue = existing.getVersionIdentifier().getSeries().getValue();
            }
            catch(VersionControlException e)
            {
                throw new TransferException(e);
            }
            if(existingValue.equals(version))
            {
                if(_hasListeners)
                    fireEvent(existing, master, 5, 3, version);
                return existing;
            }
        }
        return null;
    }

    /**
     * Returns the first element the version-control service gives for the master, so which version
     * counts as latest depends on the order of that result. Returns null when the master has no
     * versions, and unlike the other finders it fires no event.
     */
    public static RevisionControlled findLatestVersion(Mastered master)
        throws TransferException
    {
        Object returnValues[] = null;
        QueryResult result;
        try
        {
            result = VersionControlHelper.service.allVersionsOf(master);
        }
        catch(WTException e)
        {
            throw new TransferException(e);
        }
        if(result.size() > 0)
            return (RevisionControlled)result.nextElement();
        else
            return null;
    }

    /**
     * Same scheme as findVersion, one level down: scans the iterations of a version for an exact
     * match of the iteration series value and fires a found event for it.
     */
    public static RevisionControlled findIteration(Versioned version, String iteration)
        throws TransferException
    {
        Object returnValues[] = null;
        QueryResult result;
        try
        {
            result = VersionControlHelper.service.iterationsOf(version);
        }
        catch(WTException e)
        {
            throw new TransferException(e);
        }
        while(result.hasMoreElements()) 
        {
            RevisionControlled existing = (RevisionControlled)result.nextElement();
            Object paramValues[] = null;
            String existingValue;
            try
            {
                existingValue = existing.getIterationIdentifier().getSeries().getValue();
            }
            catch(VersionControlException e)
            {
                throw new TransferException(e);
            }
            if(existingValue.equals(iteration))
            {
                if(_hasListeners)
                    fireEvent(existing, version, 6, 3, iteration);
                return existing;
            }
        }
        return null;
    }

    /**
     * Resolves a full imported identity in three steps, stopping at the first level that is
     * missing and printing which one failed. Example: number "p1", version "B", iteration "2"
     * returns iteration 2 of version B of master P1, or null if the master, the version or the
     * iteration is absent. Because findMaster runs first, a name mismatch is warned about even
     * when the version turns out not to exist.
     */
    public static RevisionControlled findIteration(Class masteredClass, String stepEntityNumber, String stepEntityName, String version, String iteration)
        throws TransferException
    {
        Message.println(WTImportService.class, (new StringBuilder("Find iteration: ")).append(masteredClass).append(" ").append(stepEntityNumber).append("-").append(stepEntityName).append(" ").append(version).append(".").append(iteration).toString());
        Mastered existingMaster = findMaster(masteredClass, stepEntityNumber, stepEntityName);
        if(existingMaster != null)
        {
            Versioned existingVersion = findVersion(existingMaster, version);
            if(existingVersion != null)
            {
                RevisionControlled existingIteration = findIteration(existingVersion, iteration);
                if(existingIteration != null)
                    return existingIteration;
                else
                    Message.println(WTImportService.class, "Failed to find Iteration");
            } else
            {
                Message.println(WTImportService.class, "Failed to find Version");
            }
        } else
        {
            Message.println(WTImportService.class, "Failed to find Master");
        }
        return null;
    }

    /**
     * Takes the first iteration returned by iterationsOf as the latest. createNewIteration checks
     * out this object, so the order of that result decides which iteration the new one is based
     * on.
     */
    public static RevisionControlled findLatestIteration(Versioned version)
        throws TransferException
    {
        Object returnValues[] = null;
        QueryResult result;
        try
        {
            result = VersionControlHelper.service.iterationsOf(version);
        }
        catch(WTException e)
        {
            throw new TransferException(e);
        }
        if(result.size() > 0)
        {
            RevisionControlled latestIteration = (RevisionControlled)result.nextElement();
            if(_hasListeners)
                fireEvent(latestIteration, version, 6, 3, "Latest");
            return latestIteration;
        } else
        {
            return null;
        }
    }

    /**
     * Looks up a public method that takes no parameters.
     */
    private static Method getMethod(Class type, String name)
        throws TransferException
    {
        return getMethod(type, name, NO_ARGS);
    }

    /**
     * Resolves a public method by name and parameter types. If the lookup fails and an args array
     * was given, the first parameter type is replaced by its superclass, one step at a time up the
     * hierarchy, until a lookup succeeds. This finds, for example, a factory declared for a base
     * type when it is called with a subclass instance. The array is changed in place and only its
     * first entry moves. If the hierarchy runs out, or args is null, the original
     * NoSuchMethodException is wrapped in a TransferException.
     */
    private static Method getMethod(Class type, String name, Class args[])
        throws TransferException
    {
        Method method;
        try
        {
            method = type.getMethod(name, args);
        }
        catch(NoSuchMethodException e)
        {
            // Retry with the superclasses of the first argument type until a match is found
            if(args != null)
            {
                for(Class superclass = args[0].getSuperclass(); superclass != null; superclass = args[0].getSuperclass())
                    try
                    {
                        System.out.println((new StringBuilder("-> now try ")).append(superclass).append(" instead of ").append(args[0]).toString());
                        args[0] = superclass;
                        return method = type.getMethod(name, args);
                    }
                    catch(Exception ex) { }

            }
            throw new TransferException(e);
        }
        return method;
    }

    /**
     * Invokes a static method with no arguments; used here for the generated factory methods.
     */
    private static Object invokeMethod(Method method)
        throws TransferException
    {
        return invokeMethod(method, null, null);
    }

    private static Object invokeMethod(Method method, Object target)
        throws TransferException
    {
        return invokeMethod(method, target, null);
    }

    /**
     * Wraps both access failures and exceptions thrown by the called method in a TransferException
     * that names the method and the target class, so callers deal with a single exception type.
     */
    private static Object invokeMethod(Method method, Object target, Object args[])
        throws TransferException
    {
        Object obj;
        try
        {
            obj = method.invoke(target, args);
        }
        catch(InvocationTargetException e)
        {
            throw new TransferException((new StringBuilder("Failed invoking method: ")).append(method).append(" on Object: ").append(target == null ? null : target.getClass()).toString(), e);
        }
        catch(IllegalAccessException e)
        {
            throw new TransferException((new StringBuilder("Failed invoking method: ")).append(method).append(" on Object: ").append(target == null ? null : target.getClass()).toString(), e);
        }
        return obj;
    }

    /**
     * Creates a new master together with its first version and iteration through the static
     * factory named "new" plus the short class name, called with no arguments; for example
     * wt.doc.WTDocument gives newWTDocument. Each writable property is then set, name and number
     * from the import and every other one to a default, and the object is placed in the import
     * folder. Nothing is saved here; makePersistent does that. The version and iteration arguments
     * appear only in the log line and the event keys.
     */
    public static RevisionControlled createNewMasterVersionAndIteration(Class masteredClass, String number, String name, String version, String iteration)
        throws TransferException
    {
        Message.println(WTImportService.class, (new StringBuilder("NEW Master: ")).append(number).append(" - ").append(name).append(" ").append(version).append("/").append(iteration).toString());
        Object returnValues[] = null;
        Method newMethod = getMethod(masteredClass, (new StringBuilder("new")).append(getShortClassName(masteredClass)).toString());
        RevisionControlled newInstance = (RevisionControlled)invokeMethod(newMethod);
        PropertyDescriptor propDescriptors[];
        int i;
        try
        {
            propDescriptors = WTIntrospector.getClassInfo(masteredClass).getPropertyDescriptors();
        }
        catch(WTIntrospectionException e)
        {
            throw new TransferException(e);
        }
        for(i = 0; i < propDescriptors.length; i++)
        {
            String propName = propDescriptors[i].getName();
            Method writeMethod = propDescriptors[i].getWriteMethod();
            // Properties without a write method are skipped and keep whatever the factory set.
            if(writeMethod != null)
                if(propName.equals("name"))
                {
                    // _singleArg is one static array shared by every reflective setter call, so it
                    // must be filled right before each invoke.
                    _singleArg[0] = name;
                    try
                    {
                        invokeMethod(writeMethod, newInstance, _singleArg);
                    }
                    catch(TransferException _ex)
                    {
                        _singleArg[0] = UNNAMED_MASTER_NAME;
                        invokeMethod(writeMethod, newInstance, _singleArg);
                    }
                } else
                if(propName.equals("number"))
                {
                    _singleArg[0] = number;
                    invokeMethod(writeMethod, newInstance, _singleArg);
                } else
                {
                    // Every other writable property is reset to its type default here, including
                    // ones that setInstanceAttributes may fill in later.
                    setPropertyToDefault(newInstance, propDescriptors[i]);
                }
        }

        // The folder is assigned before the object is saved; getImportFolder resolves the folder
        // first if it is not cached yet.
        setImportFolder(newInstance);
        if(_hasListeners)
        {
            // Events report the master, then the version, then the iteration. The version key has
            // the form number/A/version/class, e.g. "P1/A/B/class wt.doc.WTDocument", and the
            // iteration key is "1/" followed by the version.
            Mastered master = getMaster(newInstance);
            fireEvent(master, null, 4, 2, number, name);
            fireEvent(newInstance, master, 5, 2, (new StringBuilder(String.valueOf(number))).append("/A").append("/").append(version).append("/").append(masteredClass).toString());
            fireEvent(newInstance, newInstance, 6, 2, (new StringBuilder("1/")).append(version).toString());
        }
        return newInstance;
    }

    /**
     * Calls getMaster reflectively on the runtime class of the version, so it works for any
     * revision-controlled type that declares that public method.
     */
    public static Mastered getMaster(RevisionControlled version)
        throws TransferException
    {
        Method newMethod = getMethod(version.getClass(), "getMaster");
        return (Mastered)invokeMethod(newMethod, version);
    }

    /**
     * Derives a new version from whatever findLatestVersion returns. It logs a warning if the
     * version and iteration ids the system assigned differ from the imported ones, then assigns
     * the import folder. The iteration series is compared as assigned, without incrementing. The
     * result is not saved here.
     */
    public static RevisionControlled createNewVersionAndIteration(Mastered master, String number, String name, String version, String iteration)
        throws TransferException
    {
        Message.println(WTImportService.class, (new StringBuilder("NEW Version: ")).append(name).append(" - ").append(number).append(" ").append(version).append(".").append(iteration).toString());
        Object returnValues[] = null;
        RevisionControlled latestVersion = findLatestVersion(master);
        RevisionControlled newInstance;
        try
        {
            newInstance = (RevisionControlled)VersionControlHelper.service.newVersion(latestVersion);
        }
        catch(WTException e)
        {
            throw new TransferException(e);
        }
        catch(WTPropertyVetoException e)
        {
            throw new TransferException(e);
        }
        if(_hasListeners)
        {
            fireEvent(newInstance, master, 5, 2, version);
            fireEvent(newInstance, master, 6, 2, iteration);
        }
        validateNewIterationIds(newInstance, number, name, version, iteration, false);
        setImportFolder(newInstance);
        return newInstance;
    }

    /**
     * Checks out the latest iteration into the import folder with a fixed comment and returns the
     * working copy, which makePersistent later saves and checks in. The id check advances the
     * working copy's iteration series before comparing. An import of iteration "3" therefore
     * matches when the checked-out copy holds "2" and its series steps to "3".
     */
    public static RevisionControlled createNewIteration(Versioned version, String number, String name, String version_value, String iteration)
        throws TransferException
    {
        Message.println(WTImportService.class, (new StringBuilder("NEW Iteration: ")).append(name).append(" - ").append(number).append(" ").append(version_value).append(".").append(iteration).toString());
        Object returnValues[] = null;
        RevisionControlled latestIteration = findLatestIteration(version);
        returnValues = null;
        RevisionControlled newInstance;
        try
        {
            RevisionControlled tmp = (RevisionControlled)WorkInProgressHelper.service.checkout(latestIteration, getImportFolder(), STEP_CHECKOUT_COMMENT).getWorkingCopy();
            newInstance = tmp;
        }
        catch(WorkInProgressException e)
        {
            throw new TransferException(e);
        }
        catch(WTPropertyVetoException e)
        {
            throw new TransferException(e);
        }
        catch(WTException e)
        {
            throw new TransferException(e);
        }
        if(_hasListeners)
            fireEvent(newInstance, version, 6, 2, iteration);
        validateNewIterationIds(newInstance, number, name, version_value, iteration, true);
        return newInstance;
    }

    /**
     * Compares the version and iteration values carried by the new object with the imported ones.
     * A mismatch does not stop the import: it is logged as a warning and sent to listeners, and
     * the object keeps the system-assigned ids. When incrementIteration is set, the iteration
     * series is advanced one step before its value is read.
     */
    private static void validateNewIterationIds(RevisionControlled newInstance, String number, String name, String version, String iteration, boolean incrementIteration)
        throws TransferException
    {
        Object returnValues[] = null;
        Object paramValues[] = null;
        String newVersion;
        String newIteration;
        try
        {
            newVersion = newInstance.getVersionIdentifier().getSeries().getValue();
            Series series = newInstance.getIterationIdentifier().getSeries();
            if(incrementIteration)
                series.increment();
            newIteration = series.getValue();
        }
        catch(VersionControlException e)
        {
            throw new TransferException(e);
        }
        catch(WTPropertyVetoException e)
        {
            throw new TransferException(e);
        }
        catch(SeriesException e)
        {
            throw new TransferException(e);
        }
        if(!newVersion.equals(version) || !newIteration.equals(iteration))
        {
            String msg = (new StringBuilder("The new Version and Iteration ids do not match the imported ids.\nThe imported ids are: Number: ")).append(name).append(" Name:").append(number).append(" Version:").append(version).append(" Iteration:").append(iteration).append("\n").append("The actual ids are: Version:").append(newVersion).append(" Iteration:").append(newIteration).toString();
            ImportLog.warning(msg);
            if(_hasListeners)
                fireWarningEvent(newInstance, msg);
        }
    }

    /**
     * Strips the package, so wt.doc.WTDocument becomes WTDocument. For a class in the default
     * package lastIndexOf returns -1 and the whole name is kept; a nested class keeps its $ part.
     */
    private static String getShortClassName(Class classInstance)
    {
        String name = classInstance.getName();
        int dotIndex = name.lastIndexOf('.');
        name = name.substring(dotIndex + 1);
        return name;
    }

    /**
     * Sets a property to a type default. Enumerated types get the value of their static
     * get<Short>Default method, e.g. getDocumentTypeDefault for DocumentType, and String
     * properties get the empty string. Properties of any other type are left unchanged. The
     * default lookup passes null parameter types, so a missing default method ends in a
     * TransferException with no superclass retry.
     */
    private static void setPropertyToDefault(Persistable inst, PropertyDescriptor desc)
        throws TransferException
    {
        Class propClass = desc.getPropertyType();
        String propClassShort = getShortClassName(propClass);
        Method writeMethod = desc.getWriteMethod();
        if(EnumeratedType.class.isAssignableFrom(propClass))
        {
            Object defaultValue = invokeMethod(getMethod(propClass, (new StringBuilder("get")).append(propClassShort).append("Default").toString(), null));
            _singleArg[0] = defaultValue;
            invokeMethod(writeMethod, inst, _singleArg);
        } else
        if(propClass == String.class)
        {
            _singleArg[0] = "";
            invokeMethod(writeMethod, inst, _singleArg);
        }
    }

    /**
     * Resolves the folder that new objects are placed in and caches it. When PDMLink is installed
     * and the location has a ':' after its first character, the location is treated as an object
     * reference string; otherwise it is a folder path looked up in a container. The container is
     * resolved once and cached: the classic container, or the exchange container when there is no
     * classic one. Calling this again replaces the cached folder.
     */
    public static void setImportFolder(String folderLocation)
        throws TransferException
    {
        try
        {
            if(InstalledProperties.isInstalled("Windchill.PDMLink") && folderLocation.indexOf(':') > 0)
                _importFolder = (Folder)(new ReferenceFactory()).getReference(folderLocation).getObject();
            else
            {
                if(_containerRef == null)
                    try
                    {
                        _containerRef = WTContainerHelper.service.getClassicRef();
                    }
                    catch(ClassicContainerNotFoundException _ex)
                    {
                        _containerRef = WTContainerHelper.service.getExchangeRef();
                    }
                _importFolder = FolderHelper.service.getFolder(folderLocation, _containerRef);
            }
            // The foldering info is rebuilt each time the folder changes, so it always matches
            // _importFolder.
            _importFolderingInfo = FolderingInfo.newFolderingInfo(_importFolder);
        }
        catch(WTException e)
        {
            throw new TransferException("Failed to set folder for new instances: ", e);
        }
    }

    /**
     * Returns the cached folder, resolving it on first use from the wt.step.import.folder
     * property. When the property is unset, the path is "/" plus the current user name, e.g. "/u1"
     * for user u1.
     */
    public static Folder getImportFolder()
        throws TransferException
    {
        if(_importFolder == null)
        {
            String location = MappingUtilities.getProperty(IMPORT_FOLDER_PROP);
            if(location == null)
            {
                try
                {
                    location = (new StringBuilder("/")).append(Authentication.getUserName()).toString();
                }
                catch(RemoteException e)
                {
                    throw new TransferException("Access to user name failed.", e);
                }
            }
            setImportFolder(location);
        }
        return _importFolder;
    }

    /**
     * Assigns the object to the import folder. The getImportFolder call is what makes sure
     * _importFolder is set before assignLocation reads it.
     */
    public static void setImportFolder(Foldered object)
        throws TransferException
    {
        getImportFolder();
        try
        {
            FolderHelper.assignLocation(object, _importFolder);
        }
        catch(WTException e)
        {
            throw new TransferException("Failed to set folder for new instances: ", e);
        }
    }

    /**
     * Saves an imported object. A checked-out working copy is first saved, then checked in with
     * the STEP comment, and the checked-in object becomes the result. Any other object is saved
     * only if it is not yet persistent, so calling this twice on the same stored object saves
     * nothing. Listeners are told only when the result is a different instance from the object as
     * it stands after any first save.
     */
    public static Persistable makePersistent(Persistable persistable)
        throws TransferException
    {
        Persistable result = persistable;
        try
        {
            if((persistable instanceof Workable) && WorkInProgressHelper.isCheckedOut((Workable)persistable))
            {
                // The saved copy replaces persistable so that the checkin works on the stored
                // object and the later isPersistent test sees it as persistent, skipping a second
                // save.
                persistable = PersistenceHelper.manager.save(persistable);
                result = WorkInProgressHelper.service.checkin((Workable)persistable, STEP_CHECKIN_COMMENT);
            }
            if(!PersistenceHelper.isPersistent(persistable))
                result = PersistenceHelper.manager.save(persistable);
        }
        catch(WTException e)
        {
            throw new TransferException(e);
        }
        catch(WTPropertyVetoException e)
        {
            throw new TransferException(e);
        }
        if(_hasListeners && result != persistable)
            firePersistenceEvent(persistable, result);
        return result;
    }

    /**
     * Looks for a link of linkClass with leftInst on its role A and rightInst on the other side;
     * the role name comes from introspection of the link class. When one or more links exist, the
     * first is returned and a found event is fired; otherwise the result is null.
     */
    public static ObjectToObjectLink getExistingLink(Class linkClass, Object linkedValue, Persistable leftInst, Persistable rightInst)
        throws TransferException
    {
        QueryResult result;
        try
        {
            String roleAname = WTIntrospector.getLinkInfo(linkClass).getRoleA().getName();
            Message.println(WTImportService.class, (new StringBuilder("Find link: ")).append(linkClass).append(" ").append(roleAname).append(":").append(leftInst).append(" to ").append(rightInst).toString());
            result = PersistenceHelper.manager.find(linkClass, leftInst, roleAname, rightInst);
        }
        catch(WTException e)
        {
            throw new TransferException(e);
        }
        System.out.println((new StringBuilder("mkr: found ")).append(result.size()).append(" existing links").toString());
        if(result.size() >= 1)
        {
            Object returnValues = result.nextElement();
            if(_hasListeners)
                fireEvent(leftInst, rightInst, 7, 3);
            return (ObjectToObjectLink)returnValues;
        } else
        {
            return null;
        }
    }

    /**
     * Creates a link through the static factory "new" plus the short link class name, called with
     * the two linked objects; a class named XLink gives newXLink(left, right). The factory is
     * looked up with the runtime classes of the objects, and getMethod walks up the first object's
     * superclasses if there is no exact match. Writable properties whose names do not start with
     * "role" are reset to defaults, so the role properties keep the objects passed to the factory.
     * The link is not saved here.
     */
    public static ObjectToObjectLink createNewLink(Class linkClass, Persistable leftInst, Persistable rightInst)
        throws TransferException
    {
        Message.println(WTImportService.class, (new StringBuilder("NEW Link: ")).append(linkClass).toString());
        Class methodArgTypes[] = new Class[2];
        methodArgTypes[0] = leftInst.getClass();
        methodArgTypes[1] = rightInst.getClass();
        Method newMethod = getMethod(linkClass, (new StringBuilder("new")).append(getShortClassName(linkClass)).toString(), methodArgTypes);
        Object params[] = new Object[2];
        params[0] = leftInst;
        params[1] = rightInst;
        ObjectToObjectLink newInstance = (ObjectToObjectLink)invokeMethod(newMethod, null, params);
        PropertyDescriptor propDescriptors[];
        int i;
        try
        {
            propDescriptors = WTIntrospector.getLinkInfo(linkClass).getPropertyDescriptors();
        }
        catch(WTIntrospectionException e)
        {
            throw new TransferException(e);
        }
        for(i = 0; i < propDescriptors.length; i++)
        {
            String propName = propDescriptors[i].getName();
            Method writeMethod = propDescriptors[i].getWriteMethod();
            if(writeMethod != null && !propName.startsWith("role"))
                setPropertyToDefault(newInstance, propDescriptors[i]);
        }

        if(_hasListeners)
            fireEvent(leftInst, rightInst, 7, 2);
        return newInstance;
    }

    /**
     * Copies the simple attribute values of a STEP entity onto a Windchill object. Only attributes
     * whose type is a native STEP type or an enumerated type are handled; all others leave
     * setMethod null and are skipped. The attribute name is converted to a Windchill field name, a
     * matching setter is found, and enumerated values are turned into EnumeratedType instances.
     * Missing setters and null values are skipped silently, and setter failures are only logged,
     * so one bad attribute does not stop the rest.
     */
    public static void setInstanceAttributes(Persistable persistable, StepEntity entity, ExpressSchema schema, StepData data)
        throws TransferException
    {
        for(Enumeration attrs = entity.getAttributeDefinitions(schema); attrs.hasMoreElements();)
        {
            EntityDefinition.AttributeDefinition attrDefinition = (EntityDefinition.AttributeDefinition)attrs.nextElement();
            Object attrValue = null;
            Method setMethod = null;
            if(MappingUtilities.isNativeStepType(attrDefinition.type) || MappingUtilities.isEnumeratedType(attrDefinition.type))
            {
                String windchillName = MappingUtilities.convertAttributeNameToWindchillField(attrDefinition.name);
                setMethod = findSetMethod(persistable, windchillName, attrDefinition.type);
                attrValue = entity.getAttribute(attrDefinition.name, schema, data);
                System.out.println((new StringBuilder("setInstanceAttribute for ")).append(windchillName).append(": ").append(setMethod).append(" value=").append(attrValue).toString());
                if(MappingUtilities.isEnumeratedType(attrDefinition.type))
                    attrValue = convertToEnumTypeValue(attrValue, attrDefinition.type, schema, data);
            }
            if(setMethod != null && attrValue != null)
                try
                {
                    setMethod.invoke(persistable, new Object[] {
                        attrValue
                    });
                }
                catch(IllegalAccessException _ex)
                {
                    ImportLog.warning((new StringBuilder("Failed setting attribute. IllegalAccessException.\nMethod was: ")).append(setMethod).toString());
                }
                catch(InvocationTargetException iException)
                {
                    ImportLog.warning((new StringBuilder("Failed setting attribute. InvocationTargetException(")).append(iException.getTargetException()).append(").\nMethod was: ").append(setMethod).toString());
                }
        }

    }

    /**
     * Turns a STEP enumeration entity into a Windchill EnumeratedType. It reads the entity's
     * string_value attribute, takes the tail of that string at '.', and looks up that value in the
     * Windchill class mapped to the enumeration's entity type. It returns null when the entity or
     * its string value is null, which makes setInstanceAttributes skip the attribute.
     */
    protected static Object convertToEnumTypeValue(Object foundEntity, String enumEntityType, ExpressSchema schema, StepData data)
        throws TransferException
    {
        if(foundEntity != null)
        {
            Object stringValue = ((StepEntity)foundEntity).getAttribute(ENUMERATED_TYPE_VALUE_ATTRIBUTE, schema, data);
            if(stringValue != null)
            {
                String enumValue = WTStringUtilities.tail((String)stringValue, '.');
                String enumClassName = MappingUtilities.getWindchillClassForEntityType(enumEntityType).getName();
                return EnumeratedType.toEnumeratedType(enumClassName, enumValue);
            }
        }
        return null;
    }

    /**
     * Finds the setter for a field. On a WTDocument the DepartmentList field maps to
     * setDepartment, and on a WTDocument or WTDocumentMaster the DocumentType field maps to
     * setDocType; if those lookups fail, the general rule applies. That rule builds "set" plus the
     * field with its first letter upper-cased, so "title" gives setTitle. The parameter type
     * follows the STEP type: STRING gives String, BOOLEAN gives boolean and REAL gives double.
     * Returns null when nothing fits.
     */
    protected static Method findSetMethod(Object persistable, String field, String type)
    {
        Method result = null;
        String setMethodName = null;
        try
        {
            if((persistable instanceof WTDocument) && field.equals("DepartmentList"))
                try
                {
                    System.out.println("mkr: hardcode setDepartment");
                    String sSetMethodName = "setDepartment";
                    Class paramTypes[] = {
                        DepartmentList.class
                    };
                    result = persistable.getClass().getMethod(sSetMethodName, paramTypes);
                    if(result != null)
                        return result;
                }
                catch(Exception _ex) { }
            if((persistable instanceof WTDocument) || (persistable instanceof WTDocumentMaster))
                if(field.equals("DocumentType"))
                    try
                    {
                        System.out.println("mkr: hardcode setDocType");
                        String sSetMethodName = "setDocType";
                        Class paramTypes[] = {
                            DocumentType.class
                        };
                        result = persistable.getClass().getMethod(sSetMethodName, paramTypes);
                        if(result != null)
                            return result;
                    }
                    catch(Exception _ex) { }
            setMethodName = (new StringBuilder("set")).append(Character.toUpperCase(field.charAt(0))).append(field.substring(1)).toString();
            // For any other STEP type args stays null, so the direct lookup matches only a setter
            // with no parameters and usually falls through to the search in the catch block.
            Class args[] = null;
            if(type.equals("STRING"))
                args = (new Class[] {
                    String.class
                });
            else
            if(type.equals("BOOLEAN"))
                args = (new Class[] {
                    Boolean.TYPE
                });
            else
            if(type.equals("REAL"))
                args = (new Class[] {
                    Double.TYPE
                });
            result = persistable.getClass().getMethod(setMethodName, args);
        }
        catch(Exception e)
        {
            // Fall back to any single-argument void setter with the expected name
            Method candidates[] = persistable.getClass().getMethods();
            int i = 0;
            do
            {
                if(i >= candidates.length)
                    break;
                // The first public method in getMethods order that matches wins, and that order is
                // not defined by the platform, so with overloaded setters of one argument the
                // choice among them is not fixed.
                if(candidates[i].getName().equals(setMethodName) && candidates[i].getParameterTypes().length == 1 && candidates[i].getReturnType() == Void.TYPE)
                {
                    result = candidates[i];
                    break;
                }
                i++;
            } while(true);
            // When the field name is empty, charAt throws before setMethodName is built, nothing
            // matches the null name and null is returned.
            if(result == null)
                System.out.println((new StringBuilder("exception finding setter method ")).append(setMethodName).append(" type ").append(type).append(": ").append(e).toString());
        }
        return result;
    }

    /**
     * Mapping property that getImportFolder reads for the folder location.
     */
    private static final String IMPORT_FOLDER_PROP = "wt.step.import.folder";
    private static final String STEP_CHECKOUT_COMMENT = "Checked out for STEP Import";
    private static final String STEP_CHECKIN_COMMENT = "Created by STEP Import";
    /**
     * Placeholder name used when the name setter rejects the imported master name.
     */
    private static final String UNNAMED_MASTER_NAME = "UNNAMED";
    /**
     * Attribute read from a STEP enumeration entity to get its value text.
     */
    private static final String ENUMERATED_TYPE_VALUE_ATTRIBUTE = "string_value";
    /**
     * Foldering info built from the folder most recently set; kept in step with _importFolder.
     */
    private static FolderingInfo _importFolderingInfo;
    private static Folder _importFolder;
    /**
     * Container used to resolve folder paths; cached after the first lookup.
     */
    private static WTContainerRef _containerRef = null;
    /**
     * Empty parameter list for lookups of methods that take no arguments.
     */
    private static final Class NO_ARGS[] = new Class[0];
    /**
     * One-element argument array shared by all reflective setter calls; its content is replaced
     * before each call and stays set afterwards.
     */
    private static final Object _singleArg[] = new Object[1];
    private static Vector _listeners = null;
    /**
     * True only while at least one listener is registered. Every event path checks it because the
     * fire methods do not check _listeners for null.
     */
    private static boolean _hasListeners = false;

}
