/*
 * Holds the state of a connector node template (function, type, firing threshold, termination
 * flag, user event list, parent container reference, router type and x/y coordinates) and moves it
 * through two forms. The Java-stream path writes a version tag, then the parent's state, then each
 * field in a fixed order, with enums written as their string values. readExternal reads the tag
 * back and readVersion sends it to the one reader that knows that layout, failing on any other
 * tag. The datastore path writes the same fields as named columns and rebuilds enums and the event
 * list from their stored strings. Only the connector type setter validates, and it rejects null.
 */
package wt.workflow.definer;

import java.beans.PropertyChangeEvent;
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
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.workflow.engine.WfConnectorFunction;
import wt.workflow.engine.WfConnectorType;
import wt.workflow.engine.WfRouterType;

public abstract class _WfConnectorTemplate extends WTObject implements WfNodeTemplate, Externalizable {

  static final long serialVersionUID = 1;

  static final String RESOURCE =
      "wt.workflow.definer.definerResource";

  /**
   * Names the concrete subclass, not this abstract class, so introspection lookups and error
   * messages refer to WfConnectorTemplate.
   */
  static final String CLASSNAME = WfConnectorTemplate.class.getName();

  public static final String CONNECTOR_FUNCTION = "connectorFunction";

  /**
   * No validation: null is accepted and is written as a null string by both write paths.
   */
  WfConnectorFunction connectorFunction;

  public WfConnectorFunction getConnectorFunction() {
    return connectorFunction;
  }

  public void setConnectorFunction(WfConnectorFunction _connectorFunction) {
    this.connectorFunction = _connectorFunction;
  }

  public static final String CONNECTOR_TYPE = "connectorType";

  WfConnectorType connectorType;

  public WfConnectorType getConnectorType() {
    return this.connectorType;
  }

  /**
   * Validation runs before assignment, so a vetoed value leaves the current connector type in
   * place.
   */
  public void setConnectorType(WfConnectorType _connectorType) throws WTPropertyVetoException {
    connectorTypeValidate(_connectorType);
    this.connectorType = _connectorType;
  }

  void connectorTypeValidate(WfConnectorType _connectorType) throws WTPropertyVetoException {
// Null is the only value refused. The veto carries a message key from the fc resource bundle, the
// property's display name as its argument, and a change event holding the current and proposed
// values.
if ( _connectorType == null )
    {
      throw new WTPropertyVetoException("wt.fc.fcResource",
        "22",
        new Object[]
         {
           new PropertyDisplayName(CLASSNAME,CONNECTOR_TYPE)
         },
         new PropertyChangeEvent(this,
                    CONNECTOR_TYPE,
                    connectorType,
                     _connectorType) );
    }
  }

  public static final String FIRING_THRESHOLD = "firingThreshold";

  /**
   * Plain int with no range check; it defaults to 0 and is stored as-is in both forms.
   */
  int firingThreshold;

  public int getFiringThreshold() {
    return firingThreshold;
  }

  public void setFiringThreshold(int _firingThreshold) {
    this.firingThreshold = _firingThreshold;
  }

  public static final String TERMINATE_ACTIVITIES = "terminateActivities";

  boolean terminateActivities = false;

  public boolean isTerminateActivities() {
    return terminateActivities;
  }

  public void setTerminateActivities(boolean _terminateActivities) {
    this.terminateActivities = _terminateActivities;
  }

  static int USER_EVENT_LIST_UPPER_LIMIT = -1;

  UserEventVector userEventList;

  public UserEventVector getUserEventList() {
    return userEventList;
  }

  public void setUserEventList(UserEventVector _userEventList) {
    this.userEventList = _userEventList;
  }

  /**
   * Reference to the containing template. It is written as an object reference on both paths, not
   * reduced to a string like the enums.
   */
  WfContainerTemplateReference parentTemplate;

  public WfContainerTemplateReference getParentTemplate() {
    return parentTemplate;
  }

  public void setParentTemplate(WfContainerTemplateReference _parentTemplate) {
    this.parentTemplate = _parentTemplate;
  }

/*
  ================
  Inherited Interface
  ================
*/
  long xCoord;
  long yCoord;
  WfRouterType routerType;
  public long getXCoord() {
    return xCoord;
  }
  public void setXCoord(long xCoord)
    throws WTPropertyVetoException {
    xCoordValidate(xCoord);
    this.xCoord = xCoord;
  }
  /**
   * Accepts every value. setXCoord still calls it before assigning, so any check added here takes
   * effect without changing the setter.
   */
  void xCoordValidate(long xCoord)
    throws WTPropertyVetoException {
  }
  public long getYCoord() {
     return yCoord;
   }
   public void setYCoord(long yCoord)
     throws WTPropertyVetoException {
     yCoordValidate(yCoord);
     this.yCoord = yCoord;
   }
   /**
    * Accepts every value, the same as xCoordValidate.
    */
   void yCoordValidate(long yCoord)
     throws WTPropertyVetoException {
   }
  public WfRouterType getRouterType() {
    return routerType;
  }
  /**
   * Unlike setConnectorType, there is no check here, so null is allowed.
   */
  public void setRouterType(WfRouterType routerType) {
    this.routerType = routerType;
  }
  public String getConceptualClassname() {
    return CLASSNAME;
  }
  public ClassInfo getClassInfo()
    throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }
  /**
   * Falls back to the last dotted segment of the class name when introspection fails, e.g.
   * "wt.workflow.definer.WfConnectorTemplate" becomes "WfConnectorTemplate".
   */
  public String getType() {
    try {
      return getClassInfo().getDisplayName();
    }
    catch (WTIntrospectionException wie) {
      return WTStringUtilities.tail(getConceptualClassname(),'.');
    }
  }

/*
  ================
  Externalizable Interface
  ================
*/
  public static final long EXTERNALIZATION_VERSION_UID = -7888410023918183179L;
  /**
   * The tag must come first and the field order must match readVersion_7888410023918183179L
   * exactly, because the reader takes values back by position, not by name.
   */
  public void writeExternal(ObjectOutput output)
    throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    // Enums are written as their string values, or null when unset, and the reader turns that
    // string back into the enum.
    output.writeObject(connectorFunction == null ? null : connectorFunction.getStringValue());
    output.writeObject(connectorType == null ? null : connectorType.getStringValue());
    output.writeInt(firingThreshold);
    output.writeObject(parentTemplate);
    output.writeObject(routerType == null ? null : routerType.getStringValue());
    output.writeBoolean(terminateActivities);
    output.writeObject(userEventList);
    output.writeLong(xCoord);
    output.writeLong(yCoord);
  }

  /**
   * Writes only the parent's state, without this level's tag or fields.
   */
  protected void super_writeExternal_WfConnectorTemplate(ObjectOutput output)
    throws IOException {
    super.writeExternal(output);
  }
  /**
   * rflag and skipSuper are passed as false, so the parent's state is read as well as this level's
   * fields.
   */
  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException {
    long version = input.readLong();
       readVersion( (WfConnectorTemplate)this, input, version, false, false);
  }

  protected void super_readExternal_WfConnectorTemplate(ObjectInput input)
    throws IOException, ClassNotFoundException {
    super.readExternal(input);
  }

/*
  ================
  Persistable Interface
  ================
*/

  public void writeExternal(PersistentStoreIfc output)
    throws SQLException, DatastoreException {
    super.writeExternal(output);
    // Enum columns hold the toString form, or null when the field is unset.
    output.setString ("connectorFunction", connectorFunction == null ? null : connectorFunction.toString());
    output.setString ("connectorType", connectorType == null ? null : connectorType.toString());
    output.setInt     ("firingThreshold", firingThreshold);
    output.writeObject("parentTemplate", parentTemplate, WfContainerTemplateReference.class, true);
    output.setString ("routerType", routerType == null ? null : routerType.toString());
    output.setBoolean ("terminateActivities", terminateActivities);
    // The event list is stored as its string form, and readExternal rebuilds it by passing that
    // string to the UserEventVector constructor.
    output.setString ("userEventList", userEventList == null ? null : userEventList.toString());
    output.setLong    ("xCoord", xCoord);
    output.setLong    ("yCoord", yCoord);
  }

  public void readExternal(PersistentRetrieveIfc input)
    throws SQLException, DatastoreException {
    super.readExternal(input);
    // A null column leaves the field unchanged. Otherwise the class's constrained enum for this
    // property is tried first, then the enum's own parse is used if that lookup gives null.
    String temp0 = input.getString("connectorFunction");
        if ( temp0 != null )
        {
          connectorFunction =
            (WfConnectorFunction) ClassInfo.getConstrainedEnum(getClass(),"connectorFunction", temp0);
          if ( connectorFunction == null )
          {
            connectorFunction = WfConnectorFunction.toWfConnectorFunction(temp0);
          }
        }
String temp1 = input.getString("connectorType");
        if ( temp1 != null )
        {
          connectorType =
            (WfConnectorType) ClassInfo.getConstrainedEnum(getClass(),"connectorType", temp1);
          if ( connectorType == null )
          {
            connectorType = WfConnectorType.toWfConnectorType(temp1);
          }
        }
    firingThreshold  = input.getInt     ("firingThreshold");
    // The current value is passed to readObject together with the expected reference class.
    parentTemplate   = (WfContainerTemplateReference) input.readObject("parentTemplate", parentTemplate, WfContainerTemplateReference.class, true);
String temp2 = input.getString("routerType");
        if ( temp2 != null )
        {
          routerType =
            (WfRouterType) ClassInfo.getConstrainedEnum(getClass(),"routerType", temp2);
          if ( routerType == null )
          {
            routerType = WfRouterType.toWfRouterType(temp2);
          }
        }
    terminateActivities = input.getBoolean ("terminateActivities");
    // The list is built from the stored string each time, whatever that string holds.
    userEventList    = new UserEventVector ( input.getString("userEventList") );
    xCoord           = input.getLong    ("xCoord");
    yCoord           = input.getLong    ("yCoord");
  }

  /**
   * Reads the fields in the same order writeExternal wrote them. Each enum is tried through
   * EnumeratedTypeUtil first, and its type-specific parse is used only if that throws
   * WTInvalidParameterException. skipSuper lets a caller that has already read the parent's state
   * skip it.
   */
  boolean readVersion_7888410023918183179L( ObjectInput input, long version, boolean skipSuper)
    throws IOException, ClassNotFoundException {
    if ( !skipSuper ) super.readExternal(input);
    String temp3 = (String)(input.readObject());
    try
    {
      connectorFunction = (WfConnectorFunction)
        EnumeratedTypeUtil.toEnumeratedType(temp3);
    } catch (WTInvalidParameterException e) {
      connectorFunction = WfConnectorFunction.toWfConnectorFunction (temp3);
    }
    String temp4 = (String)(input.readObject());
    try
    {
      connectorType = (WfConnectorType)
        EnumeratedTypeUtil.toEnumeratedType(temp4);
    } catch (WTInvalidParameterException e) {
      connectorType = WfConnectorType.toWfConnectorType (temp4);
    }
    firingThreshold = ((int)(input.readInt()));
    parentTemplate = ((WfContainerTemplateReference)(input.readObject()));
    String temp5 = (String)(input.readObject());
    try
    {
      routerType = (WfRouterType)
        EnumeratedTypeUtil.toEnumeratedType(temp5);
    } catch (WTInvalidParameterException e) {
      routerType = WfRouterType.toWfRouterType (temp5);
    }
    terminateActivities = ((boolean)(input.readBoolean()));
    userEventList = ((UserEventVector)(input.readObject()));
    xCoord = ((long)(input.readLong()));
    yCoord = ((long)(input.readLong()));
    return true;
  }

  /**
   * A known tag goes to the matching reader. Any other tag goes to readOldVersion, which throws
   * InvalidClassException here. The rewrite request below is reached only if readOldVersion
   * returns normally while the input is a PDS stream.
   */
  protected boolean readVersion( WfConnectorTemplate instance,
                                   ObjectInput input,
                                   long version,
                                   boolean rflag, boolean skipSuper )
    throws IOException, ClassNotFoundException {
    boolean doEvolve = true;
  if (version == -7888410023918183179L)
  {
    doEvolve = readVersion_7888410023918183179L(input, version, skipSuper);
  }
  else if (version == EXTERNALIZATION_VERSION_UID)
  {
    doEvolve = ((WfConnectorTemplate)this).readVersion_7888410023918183179L(input, version, skipSuper);
  }
    else
    {
      doEvolve = readOldVersion( input, version, rflag, skipSuper );
      if ( input instanceof PDSObjectInput )
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
  return doEvolve;
  }

  /**
   * Gives subclasses access to the parent's version dispatch, past this level's override.
   */
  protected boolean super_readVersion_WfConnectorTemplate( _WfConnectorTemplate instance,
                        ObjectInput input,
                        long version,
                        boolean rflag, boolean skipSuper )
    throws IOException, ClassNotFoundException {
    return super.readVersion(instance, input, version, rflag, skipSuper );
  }

  /**
   * The message holds both the stream's tag and the local tag, so a mismatch can be diagnosed from
   * the exception alone.
   */
  boolean readOldVersion( ObjectInput input, long version, boolean rflag, boolean skipSuper) throws IOException, ClassNotFoundException {
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: " +
      "stream classdesc externalizationVersionUID=" + version +
      " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
