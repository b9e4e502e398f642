/*
 * Holds the state an activity adds on top of WfExecutionObject: router type, user event list,
 * input and output variable maps, trip count and a parent process reference, each with plain
 * accessors. The fields travel two ways. In stream form, a version long comes first, then the
 * parent's state, then the fields in a fixed order. In datastore form, they are keyed by the name
 * constants, and the maps, event list and router type are stored as strings. Each path reads back
 * in the order it wrote. A stream whose version differs from EXTERNALIZATION_VERSION_UID is
 * rejected with InvalidClassException.
 */
package wt.workflow.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTStringUtilities;
import wt.workflow.definer.UserEventVector;
import wt.workflow.definer.WfVariableMap;

public abstract class _WfActivity extends wt.workflow.engine.WfExecutionObject implements WfNode, Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.engine.engineResource";
    static final String CLASSNAME = WfActivity.class.getName();

    // Contents
    public static final String ROUTER_TYPE = "routerType";
	static int ROUTER_TYPE_UPPER_LIMIT = -1;
	/**
	 * May be null; both writers store null as a null string, and the datastore reader then keeps
	 * the current value.
	 */
	WfRouterType routerType;
  
    public WfRouterType getRouterType(){
  
      return routerType;
    }
  
    public void setRouterType(WfRouterType i_routerType){
  
      routerType = i_routerType;
    }
    public static final String USER_EVENT_LIST = "userEventList";
	static int USER_EVENT_LIST_UPPER_LIMIT = -1;
	UserEventVector userEventList;
  
    public UserEventVector getUserEventList(){
  
      return userEventList;
    }
  
    public void setUserEventList(UserEventVector i_userEventList){
  
      userEventList = i_userEventList;
    }
    public static final String INPUT_VARIABLE_MAP = "inputVariableMap";
	static int INPUT_VARIABLE_MAP_UPPER_LIMIT = -1;
	WfVariableMap inputVariableMap;
  
    public WfVariableMap getInputVariableMap(){
  
      return inputVariableMap;
    }
  
    public void setInputVariableMap(WfVariableMap i_inputVariableMap){
  
      inputVariableMap = i_inputVariableMap;
    }
    public static final String OUTPUT_VARIABLE_MAP = "outputVariableMap";
	static int OUTPUT_VARIABLE_MAP_UPPER_LIMIT = -1;
	WfVariableMap outputVariableMap;
  
    public WfVariableMap getOutputVariableMap(){
  
      return outputVariableMap;
    }
  
    public void setOutputVariableMap(WfVariableMap i_outputVariableMap){
  
      outputVariableMap = i_outputVariableMap;
    }
    public static final String TRIP_COUNT = "tripCount";
	/**
	 * Starts at 0 and is stored as a plain int in both forms.
	 */
	int tripCount = 0;
  
    public int getTripCount(){
  
      return tripCount;
    }
  
    public void setTripCount(int i_tripCount)
      throws wt.util.WTPropertyVetoException
    {
      // Validation runs before the assignment, so a veto leaves the old count in place.
      tripCountValidate(i_tripCount);
      tripCount = i_tripCount;
    }
    /**
     * Throws nothing as written, so setTripCount accepts any int, including negatives.
     */
    void tripCountValidate(int i)
      throws wt.util.WTPropertyVetoException
    {
    }
  
	/**
	 * Has no name constant; the datastore path uses the literal "parentProcessRef" for it.
	 */
	WfContainerReference parentProcessRef;
  
    public WfContainerReference getParentProcessRef(){
  
      return parentProcessRef;
    }
  
    public void setParentProcessRef(WfContainerReference i_parentProcessRef){
  
      parentProcessRef = i_parentProcessRef;
    }

  
  
    // Operations


    public String getConceptualClassname() {
        // Returns WfActivity's name, not this abstract class's, for introspection and getType.
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType() {
         try {
             return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException ignore) {
            // If introspection throws, falls back to WTStringUtilities.tail of the class name on
            // '.'.
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

	// externalization
    public static final long EXTERNALIZATION_VERSION_UID = -7862258174138194826L;

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The version long goes first so readExternal can check it before any parent or activity
        // data.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // After the parent's state, the order is input map, output map, parent reference, router
        // type, trip count, user event list; readVersion_7862258174138194826L reads in the same
        // order, so changing either side shifts every later field.
        output.writeObject(inputVariableMap);
        output.writeObject(outputVariableMap);
        output.writeObject(parentProcessRef);
        // Only the router type's string value is written, and the reader rebuilds the type from
        // it; a null router type is written as a null string.
        output.writeObject(routerType == null ? null : routerType.getStringValue());
        output.writeInt(tripCount);
        output.writeObject(userEventList);
    }

    protected void super_writeExternal_WfActivity(java.io.ObjectOutput output) throws java.io.IOException {
    	super.writeExternal(output);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // Throws ClassCastException unless this is a WfActivity.
        readVersion((WfActivity) this, input, version, false, false);
    }

    protected void super_readExternal_WfActivity(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
    	super.readExternal(input);
    }

    /**
     * Writes the contents of a data object to PersistentStoreIfc to persist the object.
     */
    @Override
    public void writeExternal(wt.pds.PersistentStoreIfc pstore) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.writeExternal(pstore);
        // The maps and the event list are stored through toString and rebuilt by their String
        // constructors in readExternal, so those two forms must round-trip.
        pstore.setString(INPUT_VARIABLE_MAP, inputVariableMap == null ? null : inputVariableMap.toString());
        pstore.setString(OUTPUT_VARIABLE_MAP, outputVariableMap == null ? null : outputVariableMap.toString());
        pstore.writeObject("parentProcessRef", parentProcessRef, wt.workflow.engine.WfContainerReference.class, false);
        pstore.setString(ROUTER_TYPE, routerType == null ? null : routerType.toString());
        pstore.setInt(TRIP_COUNT, tripCount);
        pstore.setString(USER_EVENT_LIST, userEventList == null ? null : userEventList.toString());
    }

    /**
     * Reads the contents of a data object from PersistentRetrieveIfc to refresh the object.
     */
    @Override
    public void readExternal(wt.pds.PersistentRetrieveIfc pstore) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(pstore);
        // The constructor always produces a new map here, so inputVariableMap and
        // outputVariableMap are non-null after a datastore read, even when a column was null.
        inputVariableMap = new WfVariableMap(pstore.getString(INPUT_VARIABLE_MAP));
        outputVariableMap = new WfVariableMap(pstore.getString(OUTPUT_VARIABLE_MAP));
        parentProcessRef = (wt.workflow.engine.WfContainerReference)pstore.readObject("parentProcessRef", parentProcessRef, wt.workflow.engine.WfContainerReference.class, false);
        String tmp = pstore.getString(ROUTER_TYPE);
        // A null column skips this block, leaving routerType as it was before the read.
        if (tmp != null) {
          // The enum constrained for this class's routerType property is tried first; if that
          // lookup gives null, WfRouterType.toWfRouterType parses the same string.
          routerType = (wt.workflow.engine.WfRouterType)ClassInfo.getConstrainedEnum(this.getClass(), ROUTER_TYPE, tmp);
          if (routerType == null) {
            routerType = wt.workflow.engine.WfRouterType.toWfRouterType(tmp);
          }
        }
        tripCount = pstore.getInt(TRIP_COUNT);
        // Like the maps, the event list is always rebuilt from its string column, so it is
        // non-null after this read.
        userEventList = new UserEventVector(pstore.getString(USER_EVENT_LIST));
    }

    boolean readVersion_7862258174138194826L(ObjectInput input, long version, boolean superdone) throws java.io.IOException, java.lang.ClassNotFoundException {
        // Reading the parent again after a caller already did so would consume bytes meant for the
        // activity fields.
        if (!superdone) {
          super.readExternal(input);
        }
        inputVariableMap = (WfVariableMap) input.readObject();
        outputVariableMap = (WfVariableMap) input.readObject();
        parentProcessRef = (wt.workflow.engine.WfContainerReference) input.readObject();
        // The router type arrives as a string; EnumeratedTypeUtil is tried first, and
        // WfRouterType.toWfRouterType takes over when it throws WTInvalidParameterException.
        String tmp = (String) input.readObject();
        try {
          routerType = (wt.workflow.engine.WfRouterType)wt.fc.EnumeratedTypeUtil.toEnumeratedType( tmp );
        }
        catch(wt.util.WTInvalidParameterException e) {
          routerType = wt.workflow.engine.WfRouterType.toWfRouterType(tmp);
        }
        // The trip count is a raw int in the stream, read at the same point where writeExternal
        // wrote it.
        tripCount = input.readInt();
        userEventList = (UserEventVector) input.readObject();
        return true;
    }

    protected boolean readVersion(WfActivity pom, ObjectInput input, long version, boolean superdone, boolean noMore) throws java.io.IOException, java.lang.ClassNotFoundException {
        int localLogicIndex = 1;
        // The current version is read field by field, while any other value goes to
        // readOldVersion.
        if (version == EXTERNALIZATION_VERSION_UID) {
          return readVersion_7862258174138194826L(input, version, noMore);
        } else if ( version == EXTERNALIZATION_VERSION_UID ) {
          return ((WfActivity) this).readVersion_7862258174138194826L(input, version, noMore);
        } else {
          boolean r = readOldVersion(input, version, superdone, noMore);
          // After an older version is read from a PDSObjectInput, asks EvolvableHelper to rewrite
          // the stored object.
          if ( input instanceof wt.pds.PDSObjectInput ) { wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject(); }
          return r;
        }
    }

    @SuppressWarnings({ "deprecation" })
    protected boolean super_readVersion_WfActivity(_WfActivity pom, ObjectInput input, long version, boolean superdone, boolean noMore) throws java.io.IOException, java.lang.ClassNotFoundException {
    	// Gives callers direct access to the parent's readVersion under a name specific to this
    	// class.
    	return super.readVersion(pom, input, version, superdone, noMore);
    }

    @SuppressWarnings({ "deprecation" })
	boolean readOldVersion(ObjectInput input, long version, boolean superdone, boolean noMore) throws java.io.IOException, java.lang.ClassNotFoundException {
        // Every version other than -7862258174138194826 ends here; for example, a stream carrying
        // 4 reports 4 against that value.
        throw new java.io.InvalidClassException(CLASSNAME,
          "Local class not compatible: stream classdesc externalizationVersionUID=" + version +
          " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
