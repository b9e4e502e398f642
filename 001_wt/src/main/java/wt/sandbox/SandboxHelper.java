package wt.sandbox;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.epm.EPMDocument;
import wt.facade.rema.RemaFacade;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.locks.LockHelper;
import wt.locks.Lockable;
import wt.log4j.LogR;
import wt.method.MethodLocal;
import wt.org.WTPrincipal;
import wt.part.WTPart;
import wt.pds.PDSObjectInput;
import wt.projmgmt.admin.Project2;
import wt.query.LogicalOperator;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTRuntimeException;
import wt.vc.OneOffVersioned;
import wt.vc.Versioned;
import wt.vc.config.ConfigSpec;

/**
 * Provides methods to get information about sandbox-related objects.
 *
 */
public final class SandboxHelper implements Externalizable {

  private static final String RESOURCE = "wt.sandbox.sandboxResource";
  private static final String CLASSNAME = SandboxHelper.class.getName();

  public static final SandboxService service = ServiceFactory.getService(SandboxService.class);

  static final long serialVersionUID = 1;

  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

  protected static final long OLD_FORMAT_VERSION_UID = -2110962169850953900L;

  private static final Logger logger = LogR.getLogger(SandboxHelper.class.getName());

  public static final IOPState[] HIDDEN_OBJECT_STATES = SandboxUtilities.HIDDEN_OBJECT_STATES;

  public static final String INTEROP_STATE_ATTRIBUTE = "interopInfo.state";


  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    // Only the version id is written; the helper has no state, so readExternal reads nothing more.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
  }

  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    readVersion(this, input, input.readLong(), false, false);
  }

  protected boolean readVersion(SandboxHelper instance, ObjectInput input, long readSetVersion, boolean forRead,
      boolean forReadObject) throws IOException,
      ClassNotFoundException {
    // The current version id needs no further data; any other id goes through readOldVersion.
    if (readSetVersion == EXTERNALIZATION_VERSION_UID)
      return readVersion957977401221134810L(input, readSetVersion, forReadObject);

    boolean useReadResolve = readOldVersion(input, readSetVersion, forRead, forReadObject);
    // After an older layout is read from a persistence stream, this asks for the stored blob to be
    // rewritten in the current form.
    if (input instanceof PDSObjectInput)
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return useReadResolve;
  }

  private boolean readOldVersion(ObjectInput uncastInput, long readSetVersion, boolean useReadResolve,
      boolean forReadObject) throws IOException, ClassNotFoundException {
    // The old format id is still accepted and carries no data either. Any other id is rejected
    // with an InvalidClassException that names both ids.
    if (readSetVersion == OLD_FORMAT_VERSION_UID)
      return true;

    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
        + readSetVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }

  private boolean readVersion957977401221134810L(ObjectInput uncastInput, long readSetVersion, boolean forReadObject) throws IOException,
      ClassNotFoundException {
    return true;
  }


  // ************************************************* METHODS *************************************************

  /**
   * Determines if a version is one off.
   *
   * @param working The item to check.
   * @return true if the object is a one off item, false otherwise.
   * @throws WTException
   */
  public static boolean isSandboxWorkingCopyNoDBHack(Versioned working) throws WTException {
    // Same test as isObjectOneOff: true only for an Interoperable whose IOP state is IOP_O_O.
    return isObjectOneOff(working);
  }

  /**
   * Determines, without reading the referenced objects, if a one off object is used in a project container.
   *
   * @param subDescription Reference to the object to check; it must reference a one off versioned class.
   * @param containerRef The container; its class is taken from its object identifier if not known.
   * @param businessKey Must be non-null for a positive result.
   * @return true if the object is one off and the container is a project, false otherwise.
   * @throws WTException
   */

  public static boolean isSandboxWorkingCopyNoDBHack(WTReference subDescription, WTContainerRef containerRef, Object businessKey)
      throws WTException {
    boolean result = false;
    // Decided from reference class metadata alone. subDescription must not be null; a null
    // containerRef gives false.
    if (containerRef != null && OneOffVersioned.class.isAssignableFrom(subDescription.getReferencedClass())) {
      Class<?> referencedClass = containerRef.getReferencedClass();
      // The container's key must be an ObjectIdentifier. The class name is the text between its
      // first and last colon, so "x:wt.projmgmt.admin.Project2:42" yields
      // "wt.projmgmt.admin.Project2". The string needs at least two colons for substring to
      // succeed.
      if (referencedClass == null) {
        // guess the reference class anyway
        try {
          String oidAsString = ((ObjectIdentifier) containerRef.getKey()).getStringValue();
          String className = oidAsString.substring(oidAsString.indexOf(':') + 1, oidAsString.lastIndexOf(':'));
          referencedClass = Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
          // An unknown class name gives false after a line on stderr; no exception escapes.
          System.err.println("SandboxHelper - " + ex);
          return result;
        }

      }
      if (referencedClass != null && Project2.class.isAssignableFrom(referencedClass)) {
        // businessKey is only tested for null; its value is never read.
        if (businessKey != null) {
          result = true;
        }
      }
    }

    return result;
  }

  /**
   * Determines if a part is in the "Checked Out To Sandbox" state.
   *
   * @param persistable The item to check.
   * @return true if the part is in the "Checked Out To Sandbox" state, false otherwise.
   */
  public static boolean isCheckedOutToSandbox(Persistable persistable) {
    // Objects that are not Interoperable never count as checked out.
    if (!(persistable instanceof Interoperable)) {
      return false;
    }

    // While _setAddProject has registered a collection for the current method context, membership
    // in it replaces the state test. The answer then applies only to the container given there.
    WTCollection checkMe = SBAddToProject.get();
    if (checkMe != null) {
      boolean result = checkMe.contains(persistable);
      if (logger.isDebugEnabled()) {
        logger.debug("isCheckedOutToSandbox -- specific to a specific container -- result is " + result);
      }
      return result;
    }

    InteropState interopState = ((Interoperable) persistable).getInteropInfo().getState();
    boolean result = interopState.equals(InteropState.CHECKED_OUT);
    if (logger.isDebugEnabled()) {
      logger.debug("isCheckedOutToSandbox to any container -- " + result);
    }
    return result;
  }

  /**
   * Determines if a part is in the "Checked Out To Sandbox" state for the specified principal.
   *
   * @param persistable The item to check.
   * @param principal The principal who holds the lock.
   * @return true if the part is in the "Checked Out To Sandbox" state for the given worker, false otherwise.
   * @throws WTException
   */
  public static boolean isCheckedOutToSandbox(Persistable persistable, WTPrincipal principal) throws WTException {
    logger.trace("entering isCheckedOutToSandbox...");
    if (!isCheckedOutToSandbox(persistable)) {
      return false;
    }

    // The cast requires the object to be Lockable. The result is true only when the locker's key
    // equals the principal's object identifier.
    return LockHelper.getLockerReference((Lockable) persistable).getKey()
        .equals(PersistenceHelper.getObjectIdentifier(principal));
  }

  /**
   * Determines if is in the "Terminal" state.
   *
   * @param persistable The item to check.
   * @return true if the object is in the "Terminal" state, false otherwise.
   */
  public static boolean isObjectTerminal(Persistable persistable) {
    if (!(persistable instanceof Interoperable)) {
      return false;
    }

    IOPState iopState = ((Interoperable) persistable).getInteropInfo().getIopState();
    if (logger.isDebugEnabled()) {
      logger.debug("isObjectTerminal -- " + iopState);
    }
    return iopState.equals(IOPState.IOP_TERMINAL);
  }

  /**
   * Determines if an object is in the "Deprecated" state.
   *
   * @param persistable The item to check.
   * @return true if the object is in the "Deprecated" state, false otherwise.
   */
  public static boolean isObjectDeprecated(Persistable persistable) {
    if (!(persistable instanceof Interoperable)) {
      return false;
    }

    IOPState iopState = ((Interoperable) persistable).getInteropInfo().getIopState();
    if (logger.isDebugEnabled()) {
      logger.debug("isObjectDeprecated -- " + iopState);
    }
    return iopState.equals(IOPState.IOP_DEPRECATED);
  }

  /**
   * Determines if an object is in the "Abandoned" state.
   *
   * @param persistable The item to check.
   * @return true if the object is in the "Abandoned" state, false otherwise.
   */
  public static boolean isObjectAbandoned(Persistable persistable) {
    if (!(persistable instanceof Interoperable)) {
      return false;
    }

    IOPState iopState = ((Interoperable) persistable).getInteropInfo().getIopState();
    if (logger.isDebugEnabled()) {
      logger.debug("isObjectAbandoned -- " + iopState);
    }
    return iopState.equals(IOPState.IOP_ABANDONED);
  }

  /**
   * Determines if an object is in the "Abandoned" or "Terminal" state.
   *
   * @param persistable The item to check.
   * @return true if the object is in hidden state, false otherwise.
   */
  public static boolean isObjectHidden(Persistable persistable) {
    // When hidden objects are ignored, nothing counts as hidden, whatever its state.
    if (SandboxUtilities.isIgnoreHiddenObjects()) {
      return false;
    }

    if (!(persistable instanceof Interoperable)) {
      return false;
    }

    IOPState iopState = ((Interoperable) persistable).getInteropInfo().getIopState();
    if (logger.isDebugEnabled()) {
      logger.debug("isObjectHidden -- " + iopState);
    }
    return isStateHidden(iopState);
  }

  /**
   * Determines if an object is in the "One Off" state.
   *
   * @param persistable The item to check.
   * @return true if the object is in "One Off" state, false otherwise.
   */
  public static boolean isObjectOneOff(Persistable persistable) {
    if (!(persistable instanceof Interoperable)) {
      return false;
    }

    IOPState iopState = ((Interoperable) persistable).getInteropInfo().getIopState();
    if (logger.isDebugEnabled()) {
      logger.debug("isObjectOneOff -- " + iopState);
    }
    return iopState.equals(IOPState.IOP_O_O);
  }

  /**
   * Determines if an object is in the "Not Applicable" state.
   *
   * @param persistable The item to check.
   * @return true if the object is in "Not Applicable" state, false otherwise.
   */
  public static boolean isObjectNotApplicable(Persistable persistable) {
    if (!(persistable instanceof Interoperable)) {
      return false;
    }

    IOPState iopState = ((Interoperable) persistable).getInteropInfo().getIopState();
    if (logger.isDebugEnabled()) {
      logger.debug("isObjectNotApplicable -- " + iopState);
    }
    return iopState.equals(IOPState.IOP_N_A);
  }

  /**
   * Gets the objects in the "Terminal" state.
   *
   * @param collection The collection to check.
   * @return A set containing all terminal objects from the provided collection.
   * @throws WTException
   *
   * @see #sortObjectsByIOPStates
   */
  public static WTSet getTerminalObjects(WTCollection collection) throws WTException {
    // Each getter sorts the whole collection into a fresh map with one bucket per IOP state and
    // returns a single bucket.
    Map map = new HashMap(IOPState.getIOPStateSet().length);
    sortObjectsByIOPStates(collection, null, map);
    return (WTSet) map.get(IOPState.IOP_TERMINAL);
  }

  /**
   * Gets the objects in the "Deprecated" state.
   *
   * @param collection The collection to check.
   * @return A set containing all deprecated objects from the provided collection.
   * @throws WTException
   *
   * @see #sortObjectsByIOPStates
   */
  public static WTSet getDeprecatedObjects(WTCollection collection) throws WTException {
    Map map = new HashMap(IOPState.getIOPStateSet().length);
    sortObjectsByIOPStates(collection, null, map);
    return (WTSet) map.get(IOPState.IOP_DEPRECATED);
  }

  /**
   * Gets the objects in the "Abandoned" state.
   *
   * @param collection The collection to check.
   * @return A set containing all abandoned objects from the provided collection.
   * @throws WTException
   *
   * @see #sortObjectsByIOPStates
   */
  public static WTSet getAbandonedObjects(WTCollection collection) throws WTException {
    Map map = new HashMap(IOPState.getIOPStateSet().length);
    sortObjectsByIOPStates(collection, null, map);
    return (WTSet) map.get(IOPState.IOP_ABANDONED);
  }

  /**
   * Gets the objects in "Hidden" state, i.e. in "Abandoned" or "Terminal" state.
   *
   * @param collection The collection to check.
   * @return A set containing all terminal and abandoned objects from the provided collection.
   * @throws WTException
   *
   * @see #sortObjectsByIOPStates
   */
  public static WTSet getHiddenObjects(WTCollection collection) throws WTException {
    Map map = new HashMap(IOPState.getIOPStateSet().length);
    sortObjectsByIOPStates(collection, null, map);
    // The terminal objects are added into the abandoned bucket itself, and that set is returned.
    WTSet result = (WTSet) map.get(IOPState.IOP_ABANDONED);
    result.addAll((Collection) map.get(IOPState.IOP_TERMINAL));
    return result;
  }

  /**
   * Gets the objects in the "One-Off" state.
   *
   * @param collection The collection to check.
   * @return A set containing all one off objects from the provided collection.
   * @throws WTException
   *
   * @see #sortObjectsByIOPStates
   */
  public static WTSet getOneOffObjects(WTCollection collection) throws WTException {
    Map map = new HashMap(IOPState.getIOPStateSet().length);
    sortObjectsByIOPStates(collection, null, map);
    return (WTSet) map.get(IOPState.IOP_O_O);
  }

  /**
   * Gets the objects in the "Terminal", "Deprecated" or "Abandoned" state.
   * 
   * @param sharedObjects The collection to check.
   * @return A set containing all terminal, deprecated and abandoned objects from the provided collection.
   * @throws WTException
   *
   * @see #sortObjectsByIOPStates
   */
  public static WTSet getOneOffObjectsAfterSentToPDM(WTCollection sharedObjects) throws WTException {
    Map map = new HashMap(IOPState.getIOPStateSet().length);
    sortObjectsByIOPStates(sharedObjects, null, map);
    // Deprecated and abandoned objects are merged into the terminal bucket, which is returned.
    WTSet result = (WTSet) map.get(IOPState.IOP_TERMINAL);
    result.addAll((Collection) map.get(IOPState.IOP_DEPRECATED));
    result.addAll((Collection) map.get(IOPState.IOP_ABANDONED));
    return result;

  }

  /**
   * Gets the objects in the "Not Applicable" state.
   *
   * @param collection The collection to check.
   * @return A set containing all not applicable objects from the provided collection.
   * @throws WTException
   *
   * @see #sortObjectsByIOPStates
   */
  public static WTSet getNotApplicableObjects(WTCollection collection) throws WTException {
    Map map = new HashMap(IOPState.getIOPStateSet().length);
    sortObjectsByIOPStates(collection, null, map);
    return (WTSet) map.get(IOPState.IOP_N_A);
  }

  /**
   * Gets the "Not Applicable" objects contained in the given container, or in any project if no container is given.
   */
  public static WTSet getNewObjectsCreatedInContainer(WTCollection collection, WTContainerRef containerRef) throws WTException {
    Map map = new HashMap(IOPState.getIOPStateSet().length);
    sortObjectsByIOPStates(collection, null, map);
    WTSet result = (WTSet) map.get(IOPState.IOP_N_A);
    // Inflated once so the getObject calls in the loop below work on loaded objects.
    result.inflate();

    for (Iterator i = SandboxUtilities.getRefIterator(result); i.hasNext();) {
      WTReference wtr = (WTReference) i.next();
      Persistable testMe = wtr.getObject();
      // Objects that are not WTContained are always kept, whatever containerRef is.
      if (testMe instanceof WTContained) {
        WTContained wtContained = (WTContained) testMe;
        // With no container given, objects whose container is not Project2 or a subclass are
        // dropped. Otherwise only objects in exactly that container stay.
        if (containerRef == null) {
          WTContainerRef testContainerRef = ((WTContained) testMe).getContainerReference();
          Class containerClass = testContainerRef.getReferencedClass();
          if (!Project2.class.isAssignableFrom(containerClass)) {
            // Removal goes through the iterator so the set can shrink while it is being walked.
            i.remove();
          }
        }
        else {
          if (!(wtContained.getContainerReference().equals(containerRef))) {
            i.remove();
          }
        }
      }
    }

    return result;
  }

  /**
   * Updates a query specification to exclude the "Terminal" and "Abandoned" objects.
   *
   * @param spec The query specification to update.
   * @param objectClass Do the criteria for this class.
   * @param startIndex The start index within the query specification at which to begin updating.
   * @param operator The operator by which to update the query specification.
   * @throws QueryException
   */

  public static void addHiddenObjectFilter(QuerySpec spec, Class<?> objectClass, int startIndex, LogicalOperator operator)
      throws QueryException {
    SandboxUtilities.addHiddenObjectFilter(spec, objectClass, startIndex, operator);
  }

  /**
   * Updates a query specification by adding non-terminal/non-abandoned criteria
   * 
   * @param spec The query specification to update.
   * @param objectClass What persistable to do the criteria for
   * @param startIndex
   * @param operator The operator by which to update the query specification (AND or OR).
   * @param searchRoundOff For false, exclude the round off objects. For true, then don't exclude the round off objects from
   *        the search.
   * @throws QueryException
   */
  public static void addHiddenObjectCriteria(QuerySpec spec, Class<?> objectClass, int startIndex, LogicalOperator operator,
      boolean searchRoundOff)
      throws QueryException {
    logger.trace("entering addHiddenObjectCriteria...");
    SandboxUtilities.addHiddenObjectCriteria(spec, objectClass, startIndex, operator, searchRoundOff);
    if (logger.isDebugEnabled()) {
      logger.debug("addHiddenObjectCriteria -- " + spec);
    }
  }

  public static void checkDeleteConflicts(WTCollection targets) throws WTException {
    logger.trace("entering checkDeleteConflicts...");

    Set pdmCheckout = null;

    Iterator targetsIter = targets.persistableIterator(Persistable.class, true);
    while (targetsIter.hasNext()) {
      Persistable target = (Persistable) targetsIter.next();
      if (isCheckedOutToSandbox(target)) {
        // The set is created only on the first checked-out target, so null afterward means none
        // were found.
        if (pdmCheckout == null) {
          pdmCheckout = new HashSet();
        }
        pdmCheckout.add(target);
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug("checkDeleteConflicts -- found pdmCheckout: " + pdmCheckout);
    }

    // Any sandbox checkout among the targets blocks the whole delete. All such objects are
    // reported in one SandboxException with one detail message each.
    if (pdmCheckout != null && !pdmCheckout.isEmpty()) {
      ArrayList detailsList = new ArrayList();
      for (Iterator iter = pdmCheckout.iterator(); iter.hasNext();) {
        Persistable elem = (Persistable) iter.next();
        WTMessage details = new WTMessage(RESOURCE, "38", new Object[] { IdentityFactory.getDisplayIdentity(elem), "" });
        detailsList.add(details);

      }
      throw new SandboxException(null, RESOURCE, "0", pdmCheckout.toArray(), detailsList.toArray());
    }
  }

  /**
   * Method-context value consulted by isCheckedOutToSandbox; _setAddProject fills it, and a null
   * collection clears it.
   */
  private static final MethodLocal<WTCollection> SBAddToProject = new MethodLocal<>();

  public static void _setAddProject(String adoptedContainerIdAsString, WTCollection collection) throws WTException {
    logger.warn("entering _setAddProject..." + adoptedContainerIdAsString);

    // A null collection is the cleanup call and resets the value to null.
    if (collection == null) {
      logger.debug("This is cleaning up.");
      SBAddToProject.set(null);
      return;
    }

    WTCollection noTrollsPlease = collection.subCollection(Interoperable.class, true);
    if (noTrollsPlease.isEmpty()) {
      logger.debug("No Interoperables to worry about.");
      SBAddToProject.set(CollectionsHelper.EMPTY_SET);
    }
    // The id string must parse as an object identifier. The subset checked out to that container
    // becomes what isCheckedOutToSandbox consults.
    ObjectIdentifier adoptedContainerIdentifier = ObjectIdentifier.newObjectIdentifier(adoptedContainerIdAsString);
    WTContainerRef adoptingContainerRef = WTContainerRef.newWTContainerRef(adoptedContainerIdentifier);
    WTSet result = (WTSet) service.getSubsetCheckedOutToSandbox(noTrollsPlease, adoptingContainerRef);
    if (logger.isDebugEnabled()) {
      logger.debug("Add to project UI --> SandboxHelper: found these " + "object checked out to the project " + result);
    }

    SBAddToProject.set(result);
  }

  /**
   * @return the string representations of Hidden (Abandoned and Terminal) object states.
   * @see #HIDDEN_OBJECT_STATES
   */
  public static String[] getHiddenObjectStates() {
    logger.trace("entering getHiddenObjectStates...");
    String[] result = new String[HIDDEN_OBJECT_STATES.length];
    for (int i = 0; i < HIDDEN_OBJECT_STATES.length; i++) {
      result[i] = HIDDEN_OBJECT_STATES[i].toString();
    }
    return result;
  }

  // looks up the ProjectTerminalConfigSpec constructor by reflection, keeping any lookup failure for later
  private static final class ProjectTerminalConfigSpecAccessor {

    /**
     * Built once when the class is first used. A lookup failure is kept and rethrown on every
     * later call, not retried.
     */
    static final ProjectTerminalConfigSpecAccessor instance = new ProjectTerminalConfigSpecAccessor();

    private final Constructor<? extends ConfigSpec> projectTerminalConfigSpecConstructor;
    private final Exception exception;

    private ProjectTerminalConfigSpecAccessor() {
      Constructor<? extends ConfigSpec> tConstructor;
      Exception tException;
      try {
        // Looked up by name, so this class has no compile-time dependency on
        // ProjectTerminalConfigSpec; a (Persistable, ConfigSpec) constructor must exist.
        tConstructor = (Constructor<? extends ConfigSpec>) Class.forName("wt.sandbox.ProjectTerminalConfigSpec").getDeclaredConstructor(
            Persistable.class, ConfigSpec.class);
        tException = null;
      }
      catch (Exception ex) {
        tConstructor = null;
        tException = ex;
      }
      projectTerminalConfigSpecConstructor = tConstructor;
      exception = tException;
    }

    Constructor<? extends ConfigSpec> getConstructor() throws Exception {
      if (projectTerminalConfigSpecConstructor != null) {
        return projectTerminalConfigSpecConstructor;
      }
      else {
        throw exception;
      }
    }
  }

  /**
   * Generates a {@link wt.vc.config.ConfigSpec} object for a specified project and with a given config spec.
   *
   * @param project The project passed to the new config spec.
   * @param configSpec The configuration whose terminal object representation should be the same as the specified project's
   *        representation.
   * @return The config spec object for the project.
   *
   */
  public static ConfigSpec newProjectTerminalConfigSpec(Persistable project, ConfigSpec configSpec) {
    logger.trace("entering newProjectTerminalConfigSpec...");
    try {
      // Any lookup or construction failure reaches the caller wrapped in WTRuntimeException.
      return ProjectTerminalConfigSpecAccessor.instance.getConstructor().newInstance(project, configSpec);
    }
    catch (Exception ex) {
      throw new WTRuntimeException(ex);
    }
  }

  /**
   * Sorts the objects in a collection by their IOP states.
   *
   * @param collection The collection to sort.
   * @param supplySpecificMap A map of the references to their corresponding IOP states.
   * @param map A map from each IOP state to a collection of references with that state.
   * @see Interoperable
   * @see IOPState
   */
  public static void sortObjectsByIOPStates(WTCollection collection, Map<WTReference, IOPState> supplySpecificMap,
      Map<IOPState, WTSet> map) throws WTException {
    logger.trace("entering sortObjectsByIOPStates...");
    SandboxUtilities.sortObjectsByIOPStates(collection, supplySpecificMap, map);
    if (logger.isDebugEnabled()) {
      // Logs supplySpecificMap when the caller supplied one, otherwise the state-to-set map.
      if (supplySpecificMap != null) {
        logger.debug("sortObjectsByIOPStates returning states2refs -- \n" + supplySpecificMap);
      }
      else {
        logger.debug("sortObjectsByIOPStates returning states2refs -- \n" + map);
      }
    }
  }

  /**
   * Determines if an iop state is hidden.
   *
   * @see #HIDDEN_OBJECT_STATES
   * @param iopState The state to check.
   * @return true if the state is hidden, false otherwise.
   */
  public static boolean isStateHidden(IOPState iopState) {
    // Hidden means Terminal or Abandoned only; a null state gives false.
    return IOPState.IOP_TERMINAL.equals(iopState) || IOPState.IOP_ABANDONED.equals(iopState);
  }

  public static boolean isAllowableProjBaselineType(Object o) {
    Class candidateClass = null;
    // Takes an object, a reference or a class; anything else, including null, is not allowed.
    if (o instanceof Persistable) {
      candidateClass = o.getClass();
    }
    else if (o instanceof WTReference) {
      candidateClass = ((WTReference) o).getReferencedClass();
    }
    else if (o instanceof Class) {
      candidateClass = (Class) o;
    }

    if (candidateClass != null) {
      // Allowed are WTPart, EPMDocument and their subclasses, plus any class the Rema facade
      // recognises.
      return WTPart.class.isAssignableFrom(candidateClass) || EPMDocument.class.isAssignableFrom(candidateClass)
          || RemaFacade.getInstance().isRemaObject(candidateClass);
    }

    return false;
  }


}
