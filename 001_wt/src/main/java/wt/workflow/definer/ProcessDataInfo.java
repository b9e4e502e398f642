package wt.workflow.definer;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import wt.fc.NetFactor;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.project.Role;
import wt.util.EnumeratorVector;
import wt.util.Evolvable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.WfException;

/**
 * Holds process variables together with per-assignee route permissions, a role resource pool, a
 * renderer value, a task template name, expression code and a role reset map. It is externalized
 * field by field behind a leading version id, and each stored format has its own reader.
 */
public class ProcessDataInfo implements Externalizable, NetFactor, Evolvable {

    private static final String RESOURCE = "wt.workflow.definer.definerResource";
    private static final String CLASSNAME = ProcessDataInfo.class.getName();

    /**
     * Keyed by assignee name. Each value maps a Role to a three-entry Boolean array, the shape
     * copyPermissionMap relies on.
     */
    private HashMap<String, HashMap> routeInfo = null;
    private HashMap<Role, Vector<String>> poolMap = null;
    private HashMap<Role, Boolean> roleResetMap = null;

    private int renderer;

    public final static String TASK_TEMPLATE_NAME = "taskTemplateName";
    private String taskTemplateName = null;

    private HashMap<String, String> wfExpCode = null;

    /** Formal name for getting/setting the Variables attribute */
    public final static String VARIABLES = "variables";

    /**
     * Holds WfVariableInfo entries in insertion order. Names stay unique when entries are added
     * through addVariableInfo or addOrReplaceVariableInfo. Most accessors replace null with an
     * empty Vector, so they can change state.
     */
    private Vector variables = null;

    static final long serialVersionUID = 1;

    /** Externalization uid for this class in the current implementation */
    public static final long EXTERNALIZATION_VERSION_UID = 589802658586398760L;
    /** Externalization uid of an older format of this class */
    protected static final long OLD_FORMAT_VERSION_UID	 = 2390634633579490322L;
    /** Externalization uid of an older version of this class */
    protected static final long OLD_VERSION_ID		 	 = 2055783808965500478L;
    /** Externalization uid of an older version of this class */
    protected static final long OLD_VERSION_ID_2 		 = 4650877090898691059L;
    /** Externalization uid of an older version of this class */
    protected static final long OLD_VERSION_ID_3 		 = 487626305154381282L;
    /** Externalization uid of an older version of this class */
    protected static final long OLD_VERSION_ID_4 		 = 589802658586398759L;

    /**
     * Leaves variables null; newProcessDataInfo or a reader fills it. Externalizable requires this
     * public no-argument constructor.
     */
    public ProcessDataInfo() { }

    /**
     * Writes the ProcessDataInfo instance in flattened format to the given <code>ObjectOutputStream</code>.
     *
     * @param output The <code>ObjectOutput</code> instance presently used for spooling to persistent storage.
     *
     */
    public void writeExternal(ObjectOutput output) throws java.io.IOException {

        // The order below is the stream format for EXTERNALIZATION_VERSION_UID and must match
        // readVersion exactly. Changing it needs a new id plus a reader that keeps the old format.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        // Expects variables to be non-null, as initialize and every reader leave it.
        output.writeInt(variables.size());

        if (variables.size() > 0) {

            Enumeration theEnum = variables.elements();

            while (theEnum.hasMoreElements()) {

                output.writeObject(theEnum.nextElement());
            }
        }

        output.writeObject(routeInfo);
        output.writeObject(poolMap);
        output.writeInt(renderer);
        output.writeObject(taskTemplateName);
        output.writeObject(wfExpCode);
        output.writeObject(roleResetMap);
    }

    public void readExternal(ObjectInput input)
        throws java.io.IOException, java.lang.ClassNotFoundException {

        // The leading version id decides which reader parses the rest of the stream.
        long streamVersionUID = input.readLong();
        readVersion(this, input, streamVersionUID, false, false);
    }

    /**
     * Reads the instance stored in the specified format into this <code>ProcessDataInfo</code> instance. The
     * following format versions are supported:<li>{@link ProcessDataInfo#EXTERNALIZATION_VERSION_UID Externalization Version UID}
     */
    protected boolean readVersion(ProcessDataInfo instance, ObjectInput in, long strmVersionID,
                                  boolean ignoreRefs, boolean readStringsAsUTF) throws
        IOException, ClassNotFoundException {

        boolean entirelyRead = true;

        if (strmVersionID == EXTERNALIZATION_VERSION_UID) {
            variables = new Vector(10);
            int numVariables = in.readInt();
            if (numVariables > 0) {
                for (int i = 0; i < numVariables; i++) {
                    variables.addElement(in.readObject());
                }
            }
            routeInfo = (HashMap)in.readObject();
            poolMap = (HashMap<Role, Vector<String>>)in.readObject();
            renderer = in.readInt();
            taskTemplateName = (String)in.readObject();
            wfExpCode = (HashMap<String, String>)in.readObject();
            roleResetMap = (HashMap<Role, Boolean>)in.readObject();
        }
        else {

            entirelyRead = readOldVersion(in, strmVersionID, ignoreRefs, readStringsAsUTF);
        }

        return entirelyRead;
    }

    private boolean readOldVersion( ObjectInput in, long strmVersionID, boolean ignoreRefs, boolean readStringsAsUTF) throws IOException, ClassNotFoundException {
        boolean entirelyRead = true;

        // Each older format is a prefix of the current one: variables only, then route info, pool
        // and renderer, then the task template name, then expression code. Fields a format lacks
        // keep their prior values, which are null or 0 on a freshly constructed instance.
        if(strmVersionID == OLD_VERSION_ID_3){
            entirelyRead = readVersion487626305154381282L(in,strmVersionID, readStringsAsUTF);
        }
		else if (strmVersionID == OLD_VERSION_ID_4)
		{
			entirelyRead = readVersion589802658586398759L(in, strmVersionID, readStringsAsUTF);
		}
        else if (strmVersionID == 981112L) {
            read981112L(in);
        }
        else if (strmVersionID == OLD_VERSION_ID) {
            read2055783808965500478L(in);
        }
        else if (strmVersionID == OLD_VERSION_ID_2) {
            read4650877090898691059L(in);
        }
        else {
            // Any id not matched above is rejected, and nothing after the id is read.
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " +
                                                                "externalizationVersionUID=" + strmVersionID +
                                                                " local class externalizationVersionUID=" +
                                                                EXTERNALIZATION_VERSION_UID);
        }

        return entirelyRead;
    }

    /**
     * Provides the kind of object being stored.
     *
     * @return <code>String</code> object giving the kind of ProcessDataInfo.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Provides <code>ClassInfo</code> for the <code>ProcessDataInfo</code>.
     *
     * @return <code>ClassInfo</code> object giving the class information for ProcessDataInfo.
     */
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * The TaskTemplateName.
     */
    public String getTaskTemplateName() {
        return this.taskTemplateName;
    }

    /**
     * Sets the value of the TaskTemplateName
     *
     * @param taskTemplateName the value being set
     * @exception WTPropertyVetoException thrown when the value is longer than 600 characters
     */
    public void setTaskTemplateName(String taskTemplateName) throws WTPropertyVetoException {

        taskTemplateNameValidate(taskTemplateName);
        this.taskTemplateName = taskTemplateName;
    }

    private void taskTemplateNameValidate(String taskTemplateName) throws WTPropertyVetoException {

        // Null is accepted. A 600-character name passes and a 601-character name is vetoed; the
        // event carries the old and the proposed names.
        if (taskTemplateName != null && taskTemplateName.length() > 600) {

            Object[] args = {new PropertyDisplayName(CLASSNAME, TASK_TEMPLATE_NAME), "600"};

            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                                              "20", args,
                                              new PropertyChangeEvent(this, TASK_TEMPLATE_NAME, this.taskTemplateName,
                                                                      taskTemplateName));
        }
    }

    /** Returns a string representing the object.
     *  @return the string representing the object
     */
    public String toString() {
        if (variables == null) {
            variables = new Vector();
        }
        StringBuffer buf = new StringBuffer();
        // One variable per line with no trailing newline, so three variables give two line breaks.
        for(Enumeration e = variables.elements();e.hasMoreElements();) {
            buf.append(e.nextElement());
            if(e.hasMoreElements()) {
                buf.append("\n");
            }
        }
        return buf.toString();
    }
    /**
     Get method for the attribute name "variables"
     @return Vector
     **/
    public Vector getVariables() {
        return variables;
    }
    /**
     Set method for the attribute name "variables"
     @param aVector
     @exception wt.util.WTPropertyVetoException
     **/
    public void setVariables(Vector aVector) throws WTPropertyVetoException {
        this.variables = aVector;
    }
    /**
     Find the variable named by the given name.
     @param varName String variable name to look for
     @return WfVariableInfo or null if no variable matches
     **/
    public WfVariableInfo getVariableInfo(String varName) {
        if (variables == null) {
            variables = new Vector();
        }
        for (Enumeration e = variables.elements();e.hasMoreElements();) {
            WfVariableInfo info = (WfVariableInfo)e.nextElement();
            // varName must be non-null; the first variable with that name is returned.
            if (varName.equals(info.getName())) { // does variable match name?
                return info;
            }
        }
        return null;
    }
    /**
     Add the given variable to the set of known variables.
     @param info WfVariableInfo object
     @return boolean true if the addition was made
                     false is the name of the new variable already exists
     @exception wt.workflow.WfException
     **/
    public boolean addVariableInfo(WfVariableInfo info) throws WfException {
        // Validity is checked before the duplicate test, so an invalid entry throws even when its
        // name already exists.
        if (!info.isValid()) {
            throw new InvalidVariableInfoException(RESOURCE, "13", null);
        }
        if (getVariableInfo(info.getName()) != null) { // name already exists
            return false;
        }
        if (variables == null) {
            variables = new Vector();
        }
        variables.addElement(info);
        return true;
    }
    /**
     Return the classes of the known variables.
     @return java.lang.Class[] array of classes
     **/
    public Class[] getClassArray() throws InvalidVariableInfoException {
        if (variables == null) {
            variables = new Vector();
        }
        // Classes come out in the same order as variables, and the first invalid entry aborts the
        // whole array.
        Class[] classArray = new Class[variables.size()];
        int i=0;
        for (Enumeration e = variables.elements();e.hasMoreElements();) {
            WfVariableInfo info = (WfVariableInfo)e.nextElement();
            if (!info.isValid()) { // variable is not fully specified
                throw new InvalidVariableInfoException(RESOURCE, "13", null);
            }
            classArray[i++] = info.getVariableClass();
        }
        return classArray;
    }
    /**
     Return the known variables.
     @return wt.workflow.definer.WfVariableInfo[] array of variable descriptions
    **/
    public WfVariableInfo[] getVariableList() {
        if (variables == null) {
            variables = new Vector();
        }
        WfVariableInfo[] retVal = new WfVariableInfo[variables.size()];
        for (int i=0;i<retVal.length;i++) {
            retVal[i] = (WfVariableInfo)variables.elementAt(i);
        }
        return retVal;
    }
    /**
     Use this static constructor to create a ProcessDataInfo
     @return ProcessDataInfo
     **/
    public static ProcessDataInfo newProcessDataInfo() throws WTException {
        ProcessDataInfo retVal = new ProcessDataInfo();
        retVal.initialize();
        return retVal;
    }
    /**
     Use this method to initialize the ProcessDataInfo
     **/
    protected void initialize() throws WTException {
        variables = new Vector();
    }
    /**
     Remove the given variable.
     @param varName String variable name to remove
     @return boolean true if variable existed and was removed
     **/
    public boolean removeVariableInfo(String varName) {
        // Unlike the readers, this expects variables and varName to be non-null. Only the first
        // matching entry is removed.
        for (int i=0;i<variables.size();i++) {
            WfVariableInfo info = (WfVariableInfo)variables.elementAt(i);
            if (varName.equals(info.getName())) { // does variable match name?
                variables.removeElementAt(i);
                return true;
            }
        }
        return false;
    }
    /**
     Add the given variable to the set of known variables or replace the named
     variable if it already exists.
     @param info WfVariableInfo object
     @exception wt.workflow.definer.InvalidVariableInfoException
     **/
    public void addOrReplaceVariableInfo(WfVariableInfo info) throws InvalidVariableInfoException {
        if (!info.isValid()) {
            throw new InvalidVariableInfoException(RESOURCE, "13", null);
        }
        // Expects variables to be non-null. A replacement keeps the old entry's position; a new
        // name is appended at the end.
        for (int i=0;i<variables.size();i++) {
            WfVariableInfo tmpInfo = (WfVariableInfo)variables.elementAt(i);
            if (info.getName().equals(tmpInfo.getName())) { // does variable match name?
                variables.setElementAt(info,i);
                return;
            }
        }
        variables.addElement(info);
    }
    /**
     Return the number of known variables.
     @return int
     **/
    public int getNumberVariables() {
        if (variables == null) {
            variables = new Vector();
        }
        return variables.size();
    }
    /**
     Return the the name of the known variables.
     @return java.lang.String[] list of variable names
     **/
    public String[] getVariableNames() {
        if (variables == null) {
            variables = new Vector();
        }
        String[] names = new String[variables.size()];
        for (int i=0;i<names.length;i++) {
            names[i] = ((WfVariableInfo)variables.elementAt(i)).getName();
        }
        return names;
    }

    /**
      * Return an Enumeration of the variables in <code>variables</code>.
      *
      * @return <code>Enumeration</code> of variables.
      */
    public Enumeration getVariableEnum() {

        if (variables == null) {
            variables = new Vector();
        }
        // The enumeration is filled from a fresh EnumeratorVector, so later changes to the list do
        // not show in it. The elements themselves are shared.
        EnumeratorVector varEnum = new EnumeratorVector();
        for(int i = 0; i < variables.size(); i++) {
            varEnum.addElement(variables.elementAt(i));
        }
        return varEnum;
    }

    /**
     * Creates a copy holding copies of the variables, route info and resource pool,
     * along with the renderer and task template name.
     */
    public ProcessDataInfo copy() {
        // Variables and permission arrays are copied into new objects, while Role keys and pool
        // name strings are shared. wfExpCode and roleResetMap are not carried over and stay null
        // in the copy. Expects variables to be non-null.
        ProcessDataInfo info = new ProcessDataInfo();
        info.variables = new Vector();
        for(int i = 0; i < variables.size(); i++) {
            info.variables.addElement( ((WfVariableInfo) variables.elementAt(i)).copy());
        }

        //copy Route info
        info.routeInfo = new HashMap();
        // routeInfo and poolMap in the copy are empty maps rather than null even when this
        // instance has none.
        if(routeInfo != null) {
            String keyStr = null;
            for(Iterator it=routeInfo.keySet().iterator();it.hasNext() ;) {
                keyStr = (String) it.next();
                HashMap map = copyPermissionMap((HashMap)routeInfo.get(keyStr));
                info.routeInfo.put(keyStr,map );
            }
        }

        // copy Resource Pool
        info.poolMap = new HashMap();
        if(poolMap != null) {
            Role roleKey = null;
            for(Iterator it1=poolMap.keySet().iterator();it1.hasNext() ;) {
                roleKey = (Role) it1.next();
                Vector tempVector = (Vector)poolMap.get(roleKey);
                Vector tempNewVector = new Vector();
                for(Iterator it=tempVector.iterator();it.hasNext();) {
                    String keyStr = (String) it.next();
                    tempNewVector.addElement(keyStr);
                }
                info.poolMap.put(roleKey,tempNewVector);
            }
        }
        //copy renderer and taskTemplate
        info.renderer = renderer;
        info.taskTemplateName = taskTemplateName;
        return info;
    }

    /**
     * Returns the route setup info for the given assignee, or null if there is none.
     */
    public HashMap<Role, Boolean[]>  getRouteSetupInfoForAssignee(String assigneePluName){
        if (routeInfo != null){
            return routeInfo.get(assigneePluName);
        }
        return null;
    }

    /**
     * Removes the route setup info for the given assignee.
     */
    public void removeRouteSetupInfoForAssignee(String assigneePluName){
        if (routeInfo != null && routeInfo.containsKey(assigneePluName)){
            routeInfo.remove(assigneePluName);
        }
    }

    /**
     * Sets the route setup info for the given assignee; an empty map removes the entry.
     */
    public void setRouteSetupInfoForAssignee(String assigneePluName, HashMap<Role, Boolean[]> info){
        if (routeInfo == null){
            routeInfo = new HashMap();
        }
        // info must be non-null. An empty map clears the assignee's entry instead of being stored.
        if (info.size() > 0){
            routeInfo.put(assigneePluName, info);
        }else{ //no information
            routeInfo.remove(assigneePluName); //remove any existing entry
        }
    }

    /**
     * Removes the given roles from every entry of the route setup info.
     */
    public void removeRolesFromRouteSetup(Vector<Role> deletedRoles){
        // Entries are edited in place; an assignee whose map becomes empty keeps an empty entry.
        if (routeInfo != null){
            for (String attachReference : routeInfo.keySet()){
                HashMap<Role, Boolean[]> roleToPermissionMap = routeInfo.get(attachReference);
                if (roleToPermissionMap != null){
                    for (Role role : deletedRoles){
                        if (roleToPermissionMap.containsKey(role)){
                            roleToPermissionMap.remove(role);
                        }
                    }
                }
            }
        }

    }
    /**
     * Returns the resource pool map.
     */
    public HashMap<Role, Vector<String>> getResourcePool(){
        // Returns the stored map itself, so changes made through it affect this object.
        return this.poolMap;
    }

    /**
     * Sets the resource pool map.
     */
    public void setResourcePool(HashMap<Role, Vector<String>> info){
        this.poolMap = info;
    }

    /**
     * @return Returns the renderer.
     */
    public int getRenderer() {
        return renderer;
    }

    /**
     * @param renderer The renderer to set.
     */
    public void setRenderer(int renderer) {
        this.renderer = renderer;
    }

    public HashMap getRouteSetupInfo(){
        // Returns the live map, not a copy.
        if (routeInfo != null){
            return routeInfo;
        }
        return null;
    }


    private boolean readVersion589802658586398760L(ObjectInput in, long strmVersionID, boolean readStringsAsUTF) throws IOException, ClassNotFoundException{
        variables = new Vector(10);
        int numVariables = in.readInt();
        if (numVariables > 0) {
            for (int i = 0; i < numVariables; i++) {
                    variables.addElement(in.readObject());
            }
        }
        // Route info
        routeInfo = (HashMap)in.readObject();

        // Resource Pool
        poolMap = (HashMap<Role, Vector<String>>)in.readObject();

        // renderer
        renderer = in.readInt();

        //taskTemplate
        taskTemplateName = (String) in.readObject();

        // workflow expression code
        wfExpCode = (HashMap<String, String>) in.readObject();

        roleResetMap = (HashMap<Role, Boolean>)in.readObject();

        return true;
    }

	private boolean readVersion589802658586398759L(ObjectInput in, long strmVersionID, boolean readStringsAsUTF) throws IOException, ClassNotFoundException{
        variables = new Vector(10);
        int numVariables = in.readInt();
        if (numVariables > 0) {
            for (int i = 0; i < numVariables; i++) {
                    variables.addElement(in.readObject());
            }
        }
        // Route info
        routeInfo = (HashMap)in.readObject();

        // Resource Pool
        poolMap = (HashMap<Role, Vector<String>>)in.readObject();

        // renderer
        renderer = in.readInt();

        //taskTemplate
        taskTemplateName = (String) in.readObject();

        // workflow expression code
        wfExpCode = (HashMap<String, String>) in.readObject();

        return true;

    }

    private boolean readVersion487626305154381282L(ObjectInput in, long strmVersionID, boolean readStringsAsUTF) throws IOException, ClassNotFoundException{
        variables = new Vector(10);
        int numVariables = in.readInt();
        if (numVariables > 0) {
            for (int i = 0; i < numVariables; i++) {
                    variables.addElement(in.readObject());
            }
        }
        // Route info
        routeInfo = (HashMap)in.readObject();

        // Resource Pool
        poolMap = (HashMap<Role, Vector<String>>)in.readObject();

        // renderer
        renderer = in.readInt();

        //taskTemplate
        taskTemplateName = (String) in.readObject();

        return true;

    }



    private void read981112L(ObjectInput in) throws IOException, ClassNotFoundException {
            variables = new Vector(10);
            int numVariables = in.readInt();
            if (numVariables > 0) {
                for (int i = 0; i < numVariables; i++) {
                    variables.addElement(in.readObject());
                }
            }
    }


    /**
     * Copies each Role's permission array as exactly three new Boolean values. Roles mapped to
     * null are left out, and a null map yields null.
     */
    private HashMap<Role, Boolean[]> copyPermissionMap(HashMap<Role, Boolean[]> origMap) {
        HashMap map = null;

        if(origMap != null) {
            Role roleKey = null;
            map = new HashMap();
            for(Iterator it=origMap.keySet().iterator();it.hasNext() ;) {
                roleKey = (Role) it.next();
                Boolean[] permissions = origMap.get(roleKey);
                Boolean[] newPermissions = new Boolean[3];
                if(permissions != null) {
                    for (int k=0; k<3; k++){
                        newPermissions[k] = new Boolean(permissions[k].booleanValue());
                    }
                    map.put(roleKey,newPermissions );
                }
            }
        }
        return map;
    }



    /**
     * Reads the instance stored in the specified format into this <code>ProcessDataInfo</code> instance. The
     * following format versions are supported:<li>{@link ProcessDataInfo#OLD_VERSION_ID}
     *
     * @param in The <code>ObjectInput</code> instance presently used for reading in from persistent
     *         storage.
     */
    private void read2055783808965500478L(ObjectInput in)
        throws java.io.IOException, java.lang.ClassNotFoundException {

        variables = new Vector(10);
        int numVariables = in.readInt();
        if (numVariables > 0) {
            for (int i = 0; i < numVariables; i++) {
                variables.addElement(in.readObject());
            }
        }
    }

    /**
    * Reads the instance stored in the specified format into this <code>ProcessDataInfo</code> instance. The
    * following format versions are supported:<li>{@link ProcessDataInfo#OLD_VERSION_ID_2}
    *
    * @param in The <code>ObjectInput</code> instance presently used for reading in from persistent
    *         storage.
    */
    private void read4650877090898691059L (ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {

        variables = new Vector(10);
        int numVariables = in.readInt();
        if (numVariables > 0) {
            for (int i = 0; i < numVariables; i++) {
                variables.addElement(in.readObject());
            }
        }
        // Route info
        this.routeInfo = (HashMap)in.readObject();

        // Resource Pool
        this.poolMap = (HashMap<Role, Vector<String>>)in.readObject();

        // renderer
        this.renderer = in.readInt();
    }

	public HashMap<String, String> getWfExpCode() {
		return wfExpCode;
	}

	public void setWfExpCode(HashMap<String, String> wfExpCode) {
		this.wfExpCode = wfExpCode;
	}

	public HashMap<Role, Boolean> getRoleResetMap() {
		return roleResetMap;
	}

	public void setRoleResetMap(HashMap<Role, Boolean> roleResetMap) {
		this.roleResetMap = roleResetMap;
	}

}
