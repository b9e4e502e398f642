/*
 * Holds the stored state of a workflow connector node: its function, type, state and router type
 * enums, firing threshold, predecessor counts, template and parent process references, user event
 * and fired link lists, and a terminate flag. The state crosses two paths: a version-tagged
 * Externalizable stream, written by writeExternal(ObjectOutput) and read back through
 * readExternal, readVersion and readVersion_7036831057748669944L, and a named-column store written
 * and read through PersistentStoreIfc and PersistentRetrieveIfc. Both paths handle WTObject's
 * state first, then this class's fields. Enum fields travel as strings and are rebuilt on read,
 * first by a general enum lookup and then by each type's own conversion method.
 */
package wt.workflow.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTStringUtilities;
import wt.workflow.definer.UserEventVector;
import wt.workflow.definer.WfNodeTemplateReference;

public abstract class _WfConnector extends WTObject implements WfNode,Externalizable {
  static final long serialVersionUID =	1;
  static final String RESOURCE = "wt.workflow.engine.engineResource";
  /**
   * The conceptual name is the concrete WfConnector class, not this abstract base, so
   * introspection lookups and error messages use that name.
   */
  static final String CLASSNAME = WfConnector.class.getName ();
  
  public static final String CONNECTOR_FUNCTION = "connectorFunction";
  static int CONNECTOR_FUNCTION_UPPER_LIMIT = -1;
  
  WfConnectorFunction connectorFunction;
  /**
    Returns the value of connectorFunction.
    @return wt.workflow.engine.WfConnectorFunction
  **/
  public WfConnectorFunction getConnectorFunction () {
    return connectorFunction;
  }
  /**
   * This setter and those for state, connectorType and numberFiredPredecessors are protected, so
   * only subclasses and package code can change them, while the other fields have public setters.
   */
  protected void setConnectorFunction (WfConnectorFunction value) {
    connectorFunction = value;
  }

  public static final String STATE = "state";
  static int STATE_UPPER_LIMIT = -1;
  
  WfConnectorState state;
  /**
    Returns the value of state.
    @return wt.workflow.engine.WfConnectorState
  **/
  public WfConnectorState getState () {
    return state;
  }
  protected void setState (WfConnectorState value) {
    state = value;
  }

  public static final String FIRING_THRESHOLD = "firingThreshold";
  int firingThreshold;
  public int getFiringThreshold () {
    return firingThreshold;
  }
  /**
    Sets the value of firingThreshold.
    @param value The value to set.
  **/
  public void setFiringThreshold (int value) {
    firingThreshold = value;
  }

  public static final String NUMBER_PREDECESSORS = "numberPredecessors";
  int numberPredecessors;
  public int getNumberPredecessors () {
    return numberPredecessors;
  }
  /**
    Sets the value of numberPredecessors.
    @param value The value to set.
  **/
  public void setNumberPredecessors (int value) {
    numberPredecessors = value;
  }

  public static final String NUMBER_FIRED_PREDECESSORS = "numberFiredPredecessors";
  /**
   * The two predecessor counts and the threshold are plain ints with no range check in any setter,
   * so any value, including a negative one, is stored and serialized as is.
   */
  int numberFiredPredecessors;
  public int getNumberFiredPredecessors () {
    return numberFiredPredecessors;
  }
  protected void setNumberFiredPredecessors (int value) {
    numberFiredPredecessors = value;
  }

  public static final String TEMPLATE = "template";
  WfNodeTemplateReference template;
  public WfNodeTemplateReference getTemplate () {
    return template;
  }
  /**
    Sets the value of template.
    @param value The value to set.
  **/
  public void setTemplate (WfNodeTemplateReference value) {
    template = value;
  }

  public static final String CONNECTOR_TYPE = "connectorType";
  static int CONNECTOR_TYPE_UPPER_LIMIT = -1;
  
  WfConnectorType connectorType;
  /**
    Returns the value of connectorType.
    @return wt.workflow.engine.WfConnectorType
  **/
  public WfConnectorType getConnectorType () {
    return connectorType;
  }
  protected void setConnectorType (WfConnectorType value) {
    connectorType = value;
  }

  public static final String ROUTER_TYPE = "routerType";
  WfRouterType routerType;
  public WfRouterType getRouterType () {
    return routerType;
  }
  /**
    Sets the value of routerType.
    @param value The value to set.
  **/
  public void setRouterType (WfRouterType value) {
    routerType = value;
  }

  public static final String USER_EVENT_LIST = "userEventList";
  static int USER_EVENT_LIST_UPPER_LIMIT = -1;
  
  UserEventVector userEventList;
  public UserEventVector getUserEventList () {
    return userEventList;
  }
  /**
    Sets the value of userEventList.
    @param value The value to set.
  **/
  public void setUserEventList (UserEventVector value) {
    userEventList = value;
  }

  public static final String FIRED_LINK_LIST = "firedLinkList";
  static int FIRED_LINK_LIST_UPPER_LIMIT = -1;
  
  /**
   * Has no accessor in this class; it is filled and saved only by the two read and write paths
   * below.
   */
  FiredLinkVector firedLinkList;

  public static final String TERMINATE_ACTIVITIES = "terminateActivities";
  boolean terminateActivities;
  public boolean isTerminateActivities () {
    return terminateActivities;
  }
  /**
    Sets the value of terminateActivities.
    @param value The value to set.
  **/
  public void setTerminateActivities (boolean value) {
    terminateActivities = value;
  }

  /**
   * Unlike the other fields, this has no public name constant here.
   */
  WfContainerReference parentProcessRef;
  @Override
  public WfContainerReference getParentProcessRef () {
    return parentProcessRef;
  }
  /**
    Sets the value of parentProcessRef.
    @param value The value to set.
  **/
  @Override
  public void setParentProcessRef (WfContainerReference value) {
    parentProcessRef = value;
  }

  /**
    Returns the logical identifier of the class.
  **/
  @Override
  public String getConceptualClassname () {
    // Feeds getClassInfo, so introspection data for every instance is keyed by the WfConnector
    // name.
    return CLASSNAME;
  }

  /**
    Returns the persistence information for the class.
  **/
  @Override
  public ClassInfo getClassInfo () throws WTIntrospectionException {
    return WTIntrospector.getClassInfo (getConceptualClassname());
  }

  @Override
  public String getType() {
    try {
      // If introspection fails, the fallback is the last dotted part of the class name, such as
      // WfConnector from wt.workflow.engine.WfConnector.
      return getClassInfo().getDisplayName();
    } catch (WTIntrospectionException e) {
      return WTStringUtilities.tail (getConceptualClassname(), '.');
    }
  }

  /**
    Writes the <code>Externalizable</code> form for out to the provided <code>ObjectOutput</code>.
    @param out the <code>ObjectOutput</code> to which the <code>Externalizable</code> form is written.
  **/
  @Override
  public void writeExternal (ObjectOutput out) throws IOException {
    // The version id must come first because readExternal reads this long before anything else and
    // uses it to pick the reader.
    out.writeLong (EXTERNALIZATION_VERSION_UID);
    super.writeExternal (out);
    // Enums are written as their string values, with null for an unset field, and
    // readVersion_7036831057748669944L turns them back into enum instances.
    out.writeObject (connectorFunction == null ? null : connectorFunction.getStringValue ());
    out.writeObject (connectorType == null ? null : connectorType.getStringValue ());
    // Fields follow in the same fixed order that readVersion_7036831057748669944L reads them, so
    // adding, removing or reordering one here without changing the reader and the version id would
    // misread every stream.
    out.writeObject (firedLinkList);
    out.writeInt (firingThreshold);
    out.writeInt (numberFiredPredecessors);
    out.writeInt (numberPredecessors);
    out.writeObject (parentProcessRef);
    out.writeObject (routerType == null ? null : routerType.getStringValue ());
    out.writeObject (state == null ? null : state.getStringValue ());
    out.writeObject (template);
    out.writeBoolean (terminateActivities);
    out.writeObject (userEventList);
  }

  /**
   * Lets subclasses serialize only WTObject's part, skipping this class's overrides and the
   * version id they write.
   */
  protected void super_writeExternal_WfConnector (ObjectOutput out) throws IOException  {
    super.writeExternal (out);
  }

  /**
    Restores the state of this object from the provided <code>ObjectInput</code>.
    @param in the <code>ObjectInput</code> from which the object's new state is found.
  **/
  @Override
  public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException  {
    long readSerialVersionUID = in.readLong ();
    // Passing false for both flags means WTObject's state has not yet been read, so the version
    // reader reads it before this class's fields.
    readVersion ((WfConnector) this, in, readSerialVersionUID, false, false);
  }

  /**
   * Reads only WTObject's part of a stream, for subclasses that have to bypass this class's
   * version handling.
   */
  protected void super_readExternal_WfConnector (ObjectInput in) throws IOException, ClassNotFoundException  {
    super.readExternal (in);
  }

  /**
    Writes the persistable form of this object to the provided <code>PersistentStoreIfc</code>.
    @param pout the <code>PersistentStoreIfc</code> to which the persistable form is written.
  **/
  @Override
  public void writeExternal (PersistentStoreIfc pout) throws SQLException, DatastoreException {
    // Parent columns are written first. Each field then goes to a column named after it, with the
    // enums and both lists stored as strings.
    super.writeExternal (pout);
    pout.setString ("connectorFunction", connectorFunction == null ? null : connectorFunction.toString ());
    pout.setString ("connectorType", connectorType == null ? null : connectorType.toString ());
    pout.setString ("firedLinkList", firedLinkList == null ? null : firedLinkList.toString ());
    pout.setInt ("firingThreshold", firingThreshold);
    pout.setInt ("numberFiredPredecessors", numberFiredPredecessors);
    pout.setInt ("numberPredecessors", numberPredecessors);
    pout.writeObject ("parentProcessRef", parentProcessRef, WfContainerReference.class, false);
    pout.setString ("routerType", routerType == null ? null : routerType.toString ());
    pout.setString ("state", state == null ? null : state.toString ());
    pout.writeObject ("template", template, WfNodeTemplateReference.class, false);
    pout.setBoolean ("terminateActivities", terminateActivities);
    pout.setString ("userEventList", userEventList == null ? null : userEventList.toString ());
  }

  /**
    Restores the state of this object from the provided <code>PersistentRetrieveIfc</code>.
    @param pin the <code>PersistentRetrieveIfc</code> from which the object's new state is found.
  **/
  @Override
  public void readExternal (PersistentRetrieveIfc pin) throws SQLException, DatastoreException {
    super.readExternal (pin);
    String connectorFunctionStringValue = pin.getString ("connectorFunction");
    // A null column leaves the field at its current value instead of setting it to null. A
    // non-null string is first matched against the enum constraint for this property, then passed
    // to the type's own converter if that lookup returns null.
    if (connectorFunctionStringValue != null) {
      connectorFunction = (WfConnectorFunction) ClassInfo.getConstrainedEnum (getClass (), "connectorFunction", connectorFunctionStringValue);
      if (connectorFunction == null) {
        connectorFunction = WfConnectorFunction.toWfConnectorFunction (connectorFunctionStringValue);
      }
    }
    String connectorTypeStringValue = pin.getString ("connectorType");
    if (connectorTypeStringValue != null) {
      connectorType = (WfConnectorType) ClassInfo.getConstrainedEnum (getClass (), "connectorType", connectorTypeStringValue);
      if (connectorType == null) {
        connectorType = WfConnectorType.toWfConnectorType (connectorTypeStringValue);
      }
    }
    // Both lists are rebuilt from their stored strings through String constructors, whereas the
    // stream path stores and restores them as whole objects.
    firedLinkList = new FiredLinkVector (pin.getString ("firedLinkList"));
    firingThreshold = pin.getInt ("firingThreshold");
    numberFiredPredecessors = pin.getInt ("numberFiredPredecessors");
    numberPredecessors = pin.getInt ("numberPredecessors");
    parentProcessRef = (WfContainerReference)pin.readObject ("parentProcessRef", parentProcessRef, WfContainerReference.class, false);
    String routerTypeStringValue = pin.getString ("routerType");
    if (routerTypeStringValue != null) {
      routerType = (WfRouterType) ClassInfo.getConstrainedEnum (getClass (), "routerType", routerTypeStringValue);
      if (routerType == null) {
        routerType = WfRouterType.toWfRouterType (routerTypeStringValue);
      }
    }
    String stateStringValue = pin.getString ("state");
    if (stateStringValue != null) {
      state = (WfConnectorState) ClassInfo.getConstrainedEnum (getClass (), "state", stateStringValue);
      if (state == null) {
        state = WfConnectorState.toWfConnectorState (stateStringValue);
      }
    }
    template = (WfNodeTemplateReference)pin.readObject ("template", template, WfNodeTemplateReference.class, false);
    terminateActivities = pin.getBoolean ("terminateActivities");
    userEventList = new UserEventVector (pin.getString ("userEventList"));
  }

  boolean readVersion_7036831057748669944L (ObjectInput in, long readSerialVersionUID, boolean superSuperHasRead) throws IOException, ClassNotFoundException {
    // The flag is true when a caller has already consumed WTObject's part of the stream. Reading
    // it again would shift every field that follows.
    if (!superSuperHasRead) {
      super.readExternal (in);
    }
    {
      String connectorFunctionStringValue = (String) in.readObject ();
      try {
        // If the general enum lookup rejects the string with WTInvalidParameterException, the
        // type's own converter is tried next. The same two-step pattern restores connectorType,
        // routerType and state.
        connectorFunction = (WfConnectorFunction) EnumeratedTypeUtil.toEnumeratedType (connectorFunctionStringValue);
      }
      catch (WTInvalidParameterException e) {
        connectorFunction = WfConnectorFunction.toWfConnectorFunction (connectorFunctionStringValue);
      }
    }
    {
      String connectorTypeStringValue = (String) in.readObject ();
      try {
        connectorType = (WfConnectorType) EnumeratedTypeUtil.toEnumeratedType (connectorTypeStringValue);
      }
      catch (WTInvalidParameterException e) {
        connectorType = WfConnectorType.toWfConnectorType (connectorTypeStringValue);
      }
    }
    // The ints and the boolean use primitive reads to match the writeInt and writeBoolean calls in
    // writeExternal.
    firedLinkList = (FiredLinkVector)in.readObject ();
    firingThreshold = (int) in.readInt ();
    numberFiredPredecessors = (int) in.readInt ();
    numberPredecessors = (int) in.readInt ();
    parentProcessRef = (WfContainerReference) in.readObject ();
    {
      String routerTypeStringValue = (String) in.readObject ();
      try {
        routerType = (WfRouterType) EnumeratedTypeUtil.toEnumeratedType (routerTypeStringValue);
      }
      catch (WTInvalidParameterException e) {
        routerType = WfRouterType.toWfRouterType (routerTypeStringValue);
      }
    }
    {
      String stateStringValue = (String) in.readObject ();
      try {
        state = (WfConnectorState) EnumeratedTypeUtil.toEnumeratedType (stateStringValue);
      }
      catch (WTInvalidParameterException e) {
        state = WfConnectorState.toWfConnectorState (stateStringValue);
      }
    }
    template = (WfNodeTemplateReference) in.readObject ();
    terminateActivities = (boolean) in.readBoolean ();
    userEventList = (UserEventVector)in.readObject ();
    // Returning true reports that this class's fields were read in full for the current version.
    return true;
  }

  /**
    Superclass call for version response method.
  **/
  protected boolean super_readVersion_WfConnector (_WfConnector sub, ObjectInput in, long readSerialVersionUID, boolean superSuperHasRead, boolean mustBeLatest) throws IOException, ClassNotFoundException {
    // Passes the version check up to WTObject's readVersion for subclasses that need the parent's
    // handling.
    return super.readVersion (sub, in, readSerialVersionUID, superSuperHasRead, mustBeLatest);
  }

  /**
    Reads this class's fields for the externalization version found in the stream.
    @param in the <code>ObjectInput</code> from which the object's new state is found.
    @param readSerialVersionUID the externalization version ID of the data retrieved from the <code>ObjectInput</code>.
  **/
  protected boolean readVersion (WfConnector sub, ObjectInput in, long readSerialVersionUID, boolean mustBeLatest, boolean superSuperHasRead) throws IOException, ClassNotFoundException {
    boolean rewriteRequested = false;
    // Only a stream tagged with EXTERNALIZATION_VERSION_UID is read field by field. Any other id
    // goes to readOldVersion.
    if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
      return readVersion_7036831057748669944L (in, readSerialVersionUID, superSuperHasRead);
    }
    if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
      return ((WfConnector)this).readVersion_7036831057748669944L (in, readSerialVersionUID, superSuperHasRead);
    }
    else {
      // When reading a stored blob through PDSObjectInput, an evolved object is flagged so the
      // store can write it back in the current form.
      rewriteRequested = readOldVersion (in, readSerialVersionUID, mustBeLatest, superSuperHasRead);
      if (in instanceof PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject ();
      return rewriteRequested;
    }
  }

  boolean readOldVersion (ObjectInput in, long readSerialVersionUID, boolean readOppositeByteOrder, boolean superSuperHasRead) throws IOException, ClassNotFoundException {
    // This class knows no older layouts, so an unknown id fails with InvalidClassException, and
    // the message names both the stream's id and this class's id.
    throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+readSerialVersionUID+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
  }

  /**
   * The value written at the start of every stream and compared in readVersion. It has to change
   * whenever the order or the types of the fields in writeExternal change.
   */
  public static final long EXTERNALIZATION_VERSION_UID =	-7036831057748669944L;
}
