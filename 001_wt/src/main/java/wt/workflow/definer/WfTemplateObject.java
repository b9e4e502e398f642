/*
 * Abstract persistent workflow template node that holds the settings from which an executable
 * workflow object is built: name, category, context signature, timing values, responsible and
 * overdue roles, router type, user events and diagram coordinates. Stored streams are read back
 * through readOldVersion, which picks a field layout from the stream's externalization UID or
 * hands unknown UIDs to the generated superclass reader. To build an executable activity,
 * setAttributes calls setBasicAttributes, setRouterAttributes and setVariableMapping. The first
 * and third of these use getRequester to climb chains of ad hoc activities and take data from the
 * root one instead of this template. initialize seeds non-null defaults, including a hidden "self"
 * variable, and copyAttributes serves subclass copy implementations.
 */
package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.util.Enumeration;
import java.util.Vector;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.Item;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.project.Role;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfAdHocActivity;
import wt.workflow.engine.WfBlock;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfEventConfiguration;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfRequester;
import wt.workflow.engine.WfRouterType;
import wt.workflow.engine.WfTransition;
import wt.workflow.work.WfRoleAssignee;

/**
 * Base class for workflow template objects from which executable workflow
 * objects are instantiated.
 */
@GenAsPersistable (
   superClass = Item.class,
   interfaces = { WfNodeTemplate.class, WTContained.class },
   properties = {
      @GeneratedProperty(name = "name", type=String.class, javaDoc = "Human readable, descriptive identifier of the execution object.", 
      constraints = @PropertyConstraints(required=true, upperLimit = 4000),
      accessors = {@PropertyAccessors(setExceptions = {})}),

      @GeneratedProperty(name = "description",  type=String.class, javaDoc = "Description of the execution object.", 
      constraints = @PropertyConstraints(upperLimit = 4000),
      accessors = {@PropertyAccessors(setExceptions = {})}),

      @GeneratedProperty(name = "category", type=WfTemplateCategory.class, javaDoc = "Classification attribute.", 
      accessors = { @PropertyAccessors(setExceptions = {})}),

      @GeneratedProperty(name = "contextSignature", type=ProcessDataInfo.class, javaDoc = "Map between variable names and their types.", 
      columnProperties = @ColumnProperties(columnType=ColumnType.INLINE_BLOB),
      accessors=@PropertyAccessors(setExceptions={}),
      supportedAPI=SupportedAPI.PUBLIC),

      @GeneratedProperty(name = "iconName", type=String.class, javaDoc = "Name of the icon associated with object."),

      @GeneratedProperty(name = "duration", type=TimeToElapse.class, javaDoc = "Time allowed for the object instantiated from the template to complete.", 
      accessors = { @PropertyAccessors(setExceptions = {}) }),

      @GeneratedProperty(name = "processDuration", type=TimeToElapse.class, javaDoc = "Time allowed for the object instantiated from the template to complete, counting from the start of the host process execution.", 
      accessors = { @PropertyAccessors(setExceptions = {}) }),

      @GeneratedProperty(name = "eventConfiguration", type=WfEventConfiguration.class, javaDoc = "Stores information about which events are stored and/or emitted during execution of the derived process.  This attribute is initialized with the defaults specified in the wt.properties file.", 
      accessors = { @PropertyAccessors(setExceptions = {}) }),

      @GeneratedProperty(name = "startDelay", type= TimeToElapse.class, javaDoc = "Time in milliseconds the execution of the derived instance should delay measured from the start transition is issued.", 
      accessors = { @PropertyAccessors(setExceptions = {}) }),

      @GeneratedProperty(name = "startProcessDelay", type= TimeToElapse.class, javaDoc = "Time in milliseconds the execution of the derived instance should delay measured from the start of the hosting process.", 
      accessors = { @PropertyAccessors(setExceptions = {}) }),

      @GeneratedProperty(name = "timeToDeadline", type= TimeToElapse.class, javaDoc = "Time in milliseconds the execution before the deadline is reached that a notification is sent to the appropriate parties."),

      @GeneratedProperty(name = "timePastDeadline", type= TimeToElapse.class, javaDoc = "Time in milliseconds the execution after the deadline is reached that a notification is sent to the appropriate parties."),

      @GeneratedProperty(name = "responsibleRole", type= Role.class, javaDoc = "Role responsible for taking action when the execution object becomes overdue or an exception/abort occurs.", 
      accessors = { @PropertyAccessors(setExceptions = {}) }),

      @GeneratedProperty(name = "overdueNotificationList", type=RoleVector.class, javaDoc = "List of roles of people to be notifified if the execution object becomes overdue.", 
      constraints = @PropertyConstraints(upperLimit = 4000),
      accessors = {@PropertyAccessors(setExceptions = {})}),

      @GeneratedProperty(name = "parentLinkRef", type=ObjectReference.class, javaDoc = "Reference to the ProcessStepTemplateLink that associates the template object to its parent template. Null in cases of template objects that are not embedded.   <p>Note: the storage of a reference to the link is for performance reasons, to avoid navigating to the link.",
      accessors={@PropertyAccessors(setExceptions={}, getAccess=GetAccess.PROTECTED)})
   },
   versions = { 5191617799619553046L }
   )

public abstract class WfTemplateObject extends _WfTemplateObject {
    // Compatibility checks in readOldVersion compare the stream's UID against the externalization
    // UID constants below, not against this value.
    static final long serialVersionUID = 1;

  /** An old externalization version UID */
    public static final long oldVersionId_3 = 5693042382207787705L;

  /** The constant denoting the R30 externalization version UID Constant */
    public static final long R30_EXTERNALIZATION_VERSION_UID = -3395437636901271941L;

  /** The constant denoting the R60 externalization version UID Constant */
    public static final long R60_EXTERNALIZATION_VERSION_UID = -6513523613832265105L;

  /** The name of the variable that represents this object */
    public static final String SELF_VARIABLE_NAME = "self";

    static final String ORG_ATTRIBUTE = "o";


    // Fields are read by position, so each branch must consume values in exactly the order the
    // matching writer produced them. Three known UIDs have fixed layouts here. Any other UID
    // throws when localClass is true, and otherwise goes to the superclass reader.
    @Override
    boolean readOldVersion(ObjectInput input, long versionId, boolean skipSuperRead, boolean localClass)
            throws IOException, ClassNotFoundException{
        boolean result = true;
        if (versionId == oldVersionId_3) {
            // First read super class information
            if (!localClass) {
                super_readExternal_WfTemplateObject(input);
            }
            // Enumerated values are stored as strings. EnumeratedTypeUtil.toEnumeratedType is
            // tried first, and if it rejects the string with WTInvalidParameterException, the
            // type's own factory resolves it. Role and router type below follow the same pattern.
            String catName = (String)input.readObject();
            try {
                this.category = (WfTemplateCategory)EnumeratedTypeUtil.toEnumeratedType(catName);
            } catch (WTInvalidParameterException e) {
                this.category = WfTemplateCategory.toWfTemplateCategory(catName);
            }
            // This layout carries containerReference between category and contextSignature.
            this.containerReference = (WTContainerRef)input.readObject();
            this.contextSignature = (ProcessDataInfo)input.readObject();
            this.description = (String)input.readObject();
            this.duration = (TimeToElapse)input.readObject();
            this.eventConfiguration = (WfEventConfiguration)input.readObject();
            this.iconName = (String)input.readObject();
            this.name = (String)input.readObject();
            this.overdueNotificationList = (RoleVector)input.readObject();
            this.parentLinkRef = (ObjectReference)input.readObject();
            this.parentTemplate = (WfContainerTemplateReference)input.readObject();
            this.processDuration = (TimeToElapse)input.readObject();
            String respRoleString = (String)input.readObject();
            try {
                this.responsibleRole = (Role)EnumeratedTypeUtil.toEnumeratedType(respRoleString);
            } catch (WTInvalidParameterException e) {
                this.responsibleRole = Role.toRole(respRoleString);
            }
            String routerStr = (String)input.readObject();
            try {
                this.routerType = (WfRouterType)EnumeratedTypeUtil.toEnumeratedType(routerStr);
            } catch (WTInvalidParameterException e) {
                this.routerType = WfRouterType.toWfRouterType(routerStr);
            }
            this.startDelay = (TimeToElapse)input.readObject();
            this.startProcessDelay = (TimeToElapse)input.readObject();
            this.timePastDeadline = (TimeToElapse)input.readObject();
            this.timeToDeadline = (TimeToElapse)input.readObject();
            this.userEventList = (UserEventVector)input.readObject();
            // Coordinates are primitive longs in the stream, so they are read with readLong rather
            // than readObject.
            this.xCoord = input.readLong();
            this.yCoord = input.readLong();
        } else if (versionId == R60_EXTERNALIZATION_VERSION_UID) { 
      if (!localClass) {
        super_readExternal_WfTemplateObject(input);
      }
      // prop category
      String catName = (String) input.readObject();
      try {
        category = (WfTemplateCategory) EnumeratedTypeUtil.toEnumeratedType(catName);
      } catch (WTInvalidParameterException wte) {
        category = WfTemplateCategory.toWfTemplateCategory(catName);
      }

      // prop contextSignature 
      contextSignature = (ProcessDataInfo) input.readObject();

      // prop description
      description = (String) input.readObject();

      // prop duration
      duration = (TimeToElapse) input.readObject();

      // prop eventConfiguration
      eventConfiguration = (WfEventConfiguration) input.readObject();

      // prop iconName
      iconName = (String) input.readObject();
      
      // prop name
      name = (String) input.readObject();
      
      // prop overdueNotificationList
      overdueNotificationList = (RoleVector) input.readObject();

      // prop parentLinkRef 
      parentLinkRef = (ObjectReference) input.readObject();

      // prop parentTemplate 
      parentTemplate = (WfContainerTemplateReference) input.readObject();

      // prop processDuration
      processDuration = (TimeToElapse) input.readObject();

      // prop responsibleRole
      String respRoleString = (String) input.readObject();
      try {
        responsibleRole = (Role) EnumeratedTypeUtil.toEnumeratedType(respRoleString);
      } catch (WTInvalidParameterException wte) {
        responsibleRole = Role.toRole(respRoleString);
      }  

      // prop routerType
      String routerStr = (String) input.readObject();
      
      try {
        routerType = (WfRouterType) EnumeratedTypeUtil.toEnumeratedType(routerStr);
      } catch (WTInvalidParameterException wte) {
        routerType = WfRouterType.toWfRouterType(routerStr);
      } 

      // prop startDelay
      startDelay = (TimeToElapse) input.readObject();

      // prop startProcessDelay
      startProcessDelay = (TimeToElapse) input.readObject();

      // prop timePastDeadline
      timePastDeadline = (TimeToElapse) input.readObject();

      // prop timeToDeadline 
      timeToDeadline = (TimeToElapse) input.readObject();

      // prop userEventList
      userEventList = (UserEventVector) input.readObject();
      // prop xCoord
      xCoord = input.readLong();

      // prop yCoord
      yCoord = input.readLong();

    } else if (versionId == R30_EXTERNALIZATION_VERSION_UID) { 
      // This layout has no superclass block and no container reference, and it holds fewer fields.
      // Values with no matching field here are still read so that the stream position stays
      // aligned for the fields that follow.
      category = WfTemplateCategory.toWfTemplateCategory((String) input.readObject());  
      contextSignature = (ProcessDataInfo) input.readObject();  
      description = (String) input.readObject();  
      // This long and the booleans below are read only to step past them; nothing is stored.
      input.readLong();  
      input.readBoolean();  
      iconName = (String) input.readObject();  
      name = (String) input.readObject();  
      input.readBoolean();  
      // The router string is converted but not assigned, so routerType keeps whatever value it
      // held before this read.
      WfRouterType.toWfRouterType((String) input.readObject());  
      userEventList = (UserEventVector) input.readObject();  
      xCoord = input.readLong();  
      yCoord = input.readLong();  
    } else {
      // Reached for any UID not matched above.
      if (localClass) {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + versionId +
          " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      } else {
        result = super_readVersion_WfTemplateObject(this, input, versionId, false, false); 
        // After the superclass reader succeeds, and unless skipSuperRead is set or the UID is the
        // current one, the next long in the stream is taken as this class's own layout UID. It is
        // read again through readVersion with localClass true, so no superclass block is read a
        // second time.
        if (result && (!skipSuperRead) && versionId != EXTERNALIZATION_VERSION_UID) {
         	readVersion(this, input, input.readLong(), false, true);
  		}
  	}
      
    }
		// True for the three known layouts; otherwise whatever the superclass reader reported.
		return result;
	}
	
    // A reference whose key is null is treated the same as no reference, so callers such as
    // setVariableMapping need only a null check to know whether this template is embedded.
    protected ObjectReference getParentLinkRef() {
   	 return (parentLinkRef != null) && (parentLinkRef.getKey() != null) ? parentLinkRef : null;
   }
	
	// Builds one attribute per line, with a leading space on the first line. The overdue
	// notification list and the user event list are appended only when they are non-null.
	public String toString() {
		StringBuffer tempBuffer = new StringBuffer();
		tempBuffer.append(" name = " + getName());
		tempBuffer.append("\n description = " + getDescription());
		tempBuffer.append("\n category = " + getCategory());
		tempBuffer.append("\n context signature = " + getContextSignature());
		tempBuffer.append("\n event configuration = " +
			getEventConfiguration());
		tempBuffer.append("\n router type = " + getRouterType());
		tempBuffer.append("\n duration = " + getDuration());
		tempBuffer.append("\n process duration = " + getProcessDuration());
		tempBuffer.append("\n start delay = " + getStartDelay());
		tempBuffer.append("\n start process delay = " + getStartProcessDelay());
		tempBuffer.append("\n responsible role = " + getResponsibleRole());
		RoleVector roles = getOverdueNotificationList();
		if (roles != null) {
			tempBuffer.append("\n overdue notification list = [" +
				roles.toString() + "]");
		}
		UserEventVector userEvents = getUserEventList();
		if (userEvents != null) {
			tempBuffer.append("\n user event list = [" +
				userEvents.toString() + "]");
		}
		return tempBuffer.toString();
	}

	// The identity shown for a template is its name.
	public String getIdentity() {
		return getName();
	}

	// Asks the persistence manager for the objects at the "destination" end of NodeTemplateLink
	// links attached to this template.
	public Enumeration getSuccessors() throws WTException {
		return PersistenceServerHelper.manager.expand(this, "destination", NodeTemplateLink.class, true);
	}

	// Same query as getSuccessors, but it follows the "source" end of NodeTemplateLink.
	public Enumeration getPredecessors() throws WTException {
		return PersistenceServerHelper.manager.expand(this, "source", NodeTemplateLink.class, true);
	}

	// The result lists every standard WfTransition first, then this template's user events in list
	// order. For example, two user events "Approve" and "Reject" add two entries after the
	// transitions. userEventList must be non-null, which initialize guarantees.
	public Enumeration getSourceEvents() {
		Vector returnVector = new Vector();
		WfTransition[] transArray = WfTransition.getWfTransitionSet();
		for (int i=0; i<transArray.length; i++) {
			returnVector.addElement(transArray[i]);
		}

		UserEventVector userEvents = getUserEventList();
		Enumeration enumUserEvents = userEvents.elements();
		while (enumUserEvents.hasMoreElements()) {
			returnVector.addElement(enumUserEvents.nextElement());
		}
		return returnVector.elements();
	}

	// Only the standard transitions are returned here; user events appear only in getSourceEvents.
	public Enumeration getDestinationActions() {
		Vector returnVector = new Vector();
		WfTransition[] transArray = WfTransition.getWfTransitionSet();
		for (int i=0; i<transArray.length; i++) {
			returnVector.addElement(transArray[i]);
		}
		return returnVector.elements();
	}

	// Fills an already constructed target with this template's settings. Container, parent link
	// and parent template are not set here. Checked exceptions from the setters are rethrown as
	// WTRuntimeException, so subclass copy methods need not declare them.
	protected void copyAttributes(WfTemplateObject newWfTemplateObject) {

		try {

			// Strings, roles and TimeToElapse values are passed straight to the setters, with no
			// copy() call.
			newWfTemplateObject.setName(this.getName());
			newWfTemplateObject.setDescription(this.getDescription());
			newWfTemplateObject.setCategory(this.getCategory());
			newWfTemplateObject.setResponsibleRole(this.getResponsibleRole());
			newWfTemplateObject.setIconName(this.getIconName());
			newWfTemplateObject.setDuration(this.getDuration());
			newWfTemplateObject.setProcessDuration(this.getProcessDuration());
			newWfTemplateObject.setStartDelay(this.getStartDelay());
			newWfTemplateObject.setStartProcessDelay(this.getStartProcessDelay());
			newWfTemplateObject.setTimeToDeadline(this.getTimeToDeadline());
			newWfTemplateObject.setTimePastDeadline(this.getTimePastDeadline());

			// Context signature and event configuration go through their own copy() methods, and
			// only when non-null; a null value leaves the target's own value in place.
			if (this.getContextSignature() != null) {
				newWfTemplateObject.setContextSignature(this.getContextSignature().copy());
			}

			if (this.getEventConfiguration() != null) {
				newWfTemplateObject.setEventConfiguration(this.getEventConfiguration().copy());
			}

			// The role list is rebuilt from its string form rather than passed across, so the
			// target gets its own RoleVector instance.
			if (this.getOverdueNotificationList() != null) {
				newWfTemplateObject.setOverdueNotificationList(
					new RoleVector(this.getOverdueNotificationList().toString()));
			}

			newWfTemplateObject.setXCoord(this.getXCoord());
			newWfTemplateObject.setYCoord(this.getYCoord());

			// for the router
			newWfTemplateObject.setRouterType(this.getRouterType());
			// The user event list is rebuilt from its string form as well; a null list leaves the
			// target's list untouched.
			if (this.getUserEventList() != null) {
				newWfTemplateObject.setUserEventList(
					new UserEventVector(this.getUserEventList().toString()));
			}
		} catch (WTException we) {
			throw new WTRuntimeException(we);
		} catch(WTPropertyVetoException pve) {
			throw new WTRuntimeException(pve);
		}
		
	}

	/**
	 * Copy this template and everything that descends from it.
	 *
	 * @return the copied template object.
	 * @exception WTException
	 **/
	abstract public WfTemplateObject copy() throws WTException;

	/**
	 * Adds a UserEvent and returns true if successful.
	 * Returns false if the UserEvent already exists in the list of UserEvents.
	 *
	 * @param object the object to check if it already exists.
	 * @return true if successful, false if already exists.
	 */
	public boolean addUserEvent(Object object) {
	    // The argument is cast to String, so any other type throws ClassCastException. Duplicates
	    // are rejected through contains, and userEventList must be non-null.
	    if ( userEventList.contains( (String) object) ) {
	        return false;
	    } else {
	        userEventList.addElement( (String) object);
	    }
	    return true;
	}

	/**
	 * Removes the named user event from the list of user events. If
	 * the event was not found in the list it returns false.
	 *
	 * @param object the object to check if it already exists.
	 * @return true if successful, false if name could not be found.
	 */
	public boolean removeUserEvent(Object object) {
	    // removeElement removes only the first match, but addUserEvent keeps names unique, so at
	    // most one entry normally exists.
	    if (!userEventList.contains( (String) object) ) {
	        return false;
	    } else {
	        userEventList.removeElement( (String) object);
	    }
	    return true;
	}

	/**
	 * Returns an array of user events, which can be an empty list.
	 *
	 * @return an array of user events, which can be an empty list.
	 */
	public Object[] getUserEvents() {
	    // The array is sized from the list and filled in enumeration order; an empty list yields a
	    // zero-length array.
	    Object[] returnArray = new Object[getUserEventList().size()];
	    Enumeration userEvents = getUserEventList().elements();
	    int i = 0;
	    while (userEvents.hasMoreElements()) {
	        returnArray[i++] = userEvents.nextElement();
	    }

	    return returnArray;
	}

	/**
	 * Sets the following attributes for the given object:
	 * context signature, description, name, event configuration and template.
	 * <p>
	 *@exception wt.util.WTException
	 **/
	public void setBasicAttributes(WfExecutionObject wfObj) throws WTException {
		// The context is first built from this template's signature, and below it may be replaced
		// by one built from an ad hoc template.
		wfObj.setName(getName());
		wfObj.setDescription(getDescription());

		wfObj.setContext(ProcessData.newProcessData(getContextSignature()));

		if (wfObj instanceof WfActivity) {
			// the process-to-be may itself be a subprocess that is being
			//created through adhoc activities within an execution block. In
			//such a case, the context signature is obtained from the first
			//adhoc activity in the pyramid hierarchy.
			WfContainer block = (WfContainer)((WfActivity)wfObj).getParentProcessRef().getObject();
			if (block instanceof WfBlock) {
				WfRequester requester = block.getRequester();
				if (requester instanceof WfAdHocActivity) {
					WfAdHocActivity adhocActivity = (WfAdHocActivity) requester;
					//get a reference to the root adhoc activity in the pyramid
					WfRequester prevRequester =  getRequester(adhocActivity);
					while (prevRequester != null && prevRequester instanceof WfAdHocActivity) {
						adhocActivity = (WfAdHocActivity)prevRequester;
						prevRequester = getRequester(adhocActivity);
					}
					//get the context signature from the first adhoc activity template
					WfAdHocActivityTemplate adhocTemplate = (WfAdHocActivityTemplate)(adhocActivity.getTemplateReference()).getObject();
					wfObj.setContext(ProcessData.newProcessData(adhocTemplate.getContextSignature()));
				}
			}
		}
		// The event configuration is passed as held, and a reference back to this template is
		// stored on the executable object.
		wfObj.setEventConfiguration(getEventConfiguration());
		wfObj.setTemplate(WfTemplateObjectReference.newWfTemplateObjectReference(this));
	}

	/**
	 * Sets the following router attributes for the object:
	 * router type and user event list.
	 * <p>
	 *@exception wt.util.WTException
	 **/
	public void setRouterAttributes(WfActivity wfActivity) throws WTException {
		// The user event list is handed over as a new UserEventVector rebuilt from its string
		// form; a null list leaves the activity's list unchanged.
		wfActivity.setRouterType(getRouterType());

		if (getUserEventList() != null) {
			wfActivity.setUserEventList(new UserEventVector(getUserEventList().toString()));
		}
	}

	/**
	 * Sets the variable mappings (which consist of an input variable map and
	 * output variable map).
	 * <p>
	 *@exception wt.util.WTException
	 **/
	public void setVariableMapping(WfActivity wfActivity) throws WTException {
   // Uses the same ad hoc root walk as setBasicAttributes. When a root ad hoc activity exists, its
   // variable maps win and the method returns early, skipping this template's parent link.
   WfContainer block = (WfContainer)((WfActivity)wfActivity).getParentProcessRef().getObject();
  
		if (block instanceof WfBlock) {
			WfRequester requester = block.getRequester();
			if (requester instanceof WfAdHocActivity) {
				WfAdHocActivity adhocActivity = (WfAdHocActivity) requester;
				//get a reference to the root adhoc activity in the pyramid
				WfRequester prevRequester =  getRequester(adhocActivity);
				while (prevRequester != null && prevRequester instanceof WfAdHocActivity) {
					adhocActivity = (WfAdHocActivity)prevRequester;
					prevRequester = getRequester(adhocActivity);
				}
				//get the variable mapping from the root adhoc activity
				wfActivity.setInputVariableMap(adhocActivity.getInputVariableMap().copy());
				wfActivity.setOutputVariableMap(adhocActivity.getOutputVariableMap().copy());
				return;
			}
		}
		// Otherwise only an embedded template, one with a keyed parent link, supplies maps, copied
		// from its ProcessStepTemplateLink. With neither source present, the activity's maps are
		// left unchanged.
		if(this.getParentLinkRef() != null){
			ProcessStepTemplateLink parentLink =
				(ProcessStepTemplateLink)this.getParentLinkRef().getObject();
			wfActivity.setInputVariableMap(parentLink.getInputVariableMap().copy());
			wfActivity.setOutputVariableMap(parentLink.getOutputVariableMap().copy());
		}

	}

	/**
	 * Calls <code>setBasicAttributes(WfExecutionObject)</code>,
	 * <code>setRouterAttributes(WfActivity)</code>,
	 * and <code>setVariableMapping(WfActivity)</code>.
	 * <p>Use this convenience method when converting a template to an executable
	 * object to handle all common attributes and variable mapping from
	 * the template-to-be.
	 *@exception wt.util.WTException
	 **/
	public void setAttributes(WfActivity wfActivity) throws WTException {
		// The three calls set separate attributes: name, description, context, events and
		// template; then router type and user events; then the input and output variable maps.
		setBasicAttributes(wfActivity);
		setRouterAttributes(wfActivity);
		setVariableMapping(wfActivity);
	}

	/**
	 * Returns an Enumeration of the roles of users to be notified if this template's
	 * executed process becomes overdue.
	 *
	 * @return Enumeration of overdue notification recipients.
	 */
	public Enumeration getOverdueNotificationRoles() {
    // Returns null rather than an empty enumeration when the list is null. The list may hold plain
    // Role entries or WfRoleAssignee entries; assignees are unwrapped to their role, and
    // duplicates are kept.
    Vector roles = new Vector();
		if (this.overdueNotificationList == null) {
			return null;
		}
		for (int ii = 0; ii < this.overdueNotificationList.size(); ii++) {
      if (this.overdueNotificationList.elementAt(ii) instanceof Role) {
        roles.addElement(this.overdueNotificationList.elementAt(ii));
      } else {
        roles.addElement(((WfRoleAssignee)this.overdueNotificationList.elementAt(ii)).getRole());
      }
		}
		return roles.elements();
    }

	/**
	 * Adds the specified role to the list of people to be notified
	 * if this template's executed process becomes overdue.
	 *
	 * @param role  the role to be added to the notification list.
	 *
	 * @return true if role is added, false otherwise.
	 */
	public boolean addOverdueNotificationRole(Role role) {
      // New entries are always stored as WfRoleAssignee. A null list is created and the role
      // appended, returning true. A plain Role entry equal to the role is replaced by an assignee,
      // returning false. An assignee that already has the role returns false with no change.
      // Anything else appends and returns true.
      WfRoleAssignee roler = new WfRoleAssignee();
      try {
        roler.setRole(role);
      } catch ( WTPropertyVetoException e) {
      }
		if (this.overdueNotificationList == null) {
			this.overdueNotificationList = new RoleVector();
		} else if (overdueNotificationList.contains(role)) {
			overdueNotificationList.removeElement(role);
	      overdueNotificationList.addElement(roler);
			return false;
		} else {
       // This loop compares only WfRoleAssignee elements; plain Role entries for other roles are
       // skipped.
       for (int kk = 0; kk < overdueNotificationList.size(); kk++ ) {
         if (overdueNotificationList.elementAt(kk) instanceof WfRoleAssignee
             && ((WfRoleAssignee)overdueNotificationList.elementAt(kk)).getRole().equals(role)) {
           return false;
         }
       }
		}
      overdueNotificationList.addElement(roler);
		return true;
	}

	/**
	 * Removes the specified role from the list of people to be notified
	 * if this template's executed process becomes overdue.
	 *
	 * @param role  the role to be removed from the notification list.
	 *
	 * @return true if role is removed, false otherwise.
	 */
	public boolean removeOverdueNotificationRole(Role role) {
      // Returns false when the list is null or nothing matched, and true if any entry was removed.
      boolean rtn = false;
		if (overdueNotificationList != null) {
			// Only the first plain Role occurrence is removed here, because removeElement stops at
			// its first match.
			if (overdueNotificationList.contains(role)) {
        overdueNotificationList.removeElement(role);
        rtn = true;
			}
      // The index advances only when nothing was removed, because a removal shifts later entries
      // left. Example: with assignees [X, Y, X] and role X, index 0 removes and the size becomes
      // 2; then Y at 0 is kept and the index moves to 1; then X at 1 is removed, the size becomes
      // 1, and the loop ends.
      for (int kk = 0, list_size = overdueNotificationList.size(); kk < list_size; ) {
        if (overdueNotificationList.elementAt(kk) instanceof WfRoleAssignee
            && ((WfRoleAssignee)overdueNotificationList.elementAt(kk)).getRole().equals(role)) {
          overdueNotificationList.removeElement(overdueNotificationList.elementAt(kk));
          list_size--;
          rtn = true;
        } else {
          kk++;
        }
      }
		}
		return rtn;
	}

	/**
	 * Return the Class object for the corresponding execution object
	 *
	 * @return the Class for the paired execution object
	 * 
	 */

	public abstract Class getExecObjClass();


	/**
	 *  Initializes this object
	 *  <p>
	 *  @exception  wt.util.WTException
	 **/
	protected void initialize(WTContainerRef containerReference) throws WTException
	{      
		// The reference must resolve to a WTContainer, because its system domain becomes this
		// object's domain. A veto on the container reference is rethrown as WTException.
		super.initialize();
		try
		{
			this.setContainerReference(containerReference);
		}
		catch(WTPropertyVetoException wtpve)
		{ throw new WTException(wtpve);}

		setDomainRef(((WTContainer)containerReference.getObject()).getSystemDomainReference());

		// Defaults start with the DEFAULT category and no router.
		category = WfTemplateCategory.DEFAULT;
		routerType = WfRouterType.NONE;
		contextSignature = ProcessDataInfo.newProcessDataInfo();
		{
			// Every template starts with this hidden, optional, immutable "self" variable of type
			// ObjectReference in its context signature. setBasicAttributes builds process data
			// from that signature, so executable objects inherit the slot.
			WfVariableInfo hiddenVariableInfo = WfVariableInfo.newWfVariableInfo();
			hiddenVariableInfo.setName(SELF_VARIABLE_NAME);
			hiddenVariableInfo.setTypeName(ObjectReference.class.getName());
			hiddenVariableInfo.setRequired(false);
			hiddenVariableInfo.setVisible(false);
			hiddenVariableInfo.setDefaultValue(null);
			hiddenVariableInfo.setResetable(false);
			hiddenVariableInfo.setMutable(false);
			hiddenVariableInfo.setDestination(WfDestination.LOCAL); ;
			contextSignature.addVariableInfo(hiddenVariableInfo);
		}    
		userEventList = new UserEventVector();
		eventConfiguration = new WfEventConfiguration();
		// All six timing values start as zero-length TimeToElapse objects rather than null.
		duration = new TimeToElapse(0L);
		processDuration = new TimeToElapse(0L);
		startDelay = new TimeToElapse(0L);
		startProcessDelay = new TimeToElapse(0L);
		timeToDeadline = new TimeToElapse(0L);
		timePastDeadline = new TimeToElapse(0L);

	}

	/**
	 * Copy this template and everything that descends from it.
	 *
	 * @return the copied template object.
	 * @exception WTException
	 **/
	abstract public WfTemplateObject copy(WTContainerRef containerReference) throws WTException;

	// Follows the same rule as getParentLinkRef: a reference without a key is reported as null.
	public  WfContainerTemplateReference getParentTemplate() {
	     return (parentTemplate != null) && (parentTemplate.getKey() != null) ? parentTemplate : null;
	}

    // Reads the current layout, whose field order matches the oldVersionId_3 branch. Superclass
    // fields are read first unless skipSuperRead is set, and the method always returns true.
    @Override
    boolean readVersion5191617799619553046L(ObjectInput input, long versionId, boolean skipSuperRead)
            throws IOException, ClassNotFoundException {
        if (!skipSuperRead) {
            super_readExternal_WfTemplateObject(input);
        }
        String catName = (String)input.readObject();
        try {
            this.category = (WfTemplateCategory)EnumeratedTypeUtil.toEnumeratedType(catName);
        } catch (WTInvalidParameterException e) {
            this.category = WfTemplateCategory.toWfTemplateCategory(catName);
        }
        this.containerReference = (WTContainerRef)input.readObject();
        this.contextSignature = (ProcessDataInfo)input.readObject();
        this.description = (String)input.readObject();
        this.duration = (TimeToElapse)input.readObject();
        this.eventConfiguration = (WfEventConfiguration)input.readObject();
        this.iconName = (String)input.readObject();
        this.name = (String)input.readObject();
        this.overdueNotificationList = (RoleVector)input.readObject();
        this.parentLinkRef = (ObjectReference)input.readObject();
        this.parentTemplate = (WfContainerTemplateReference)input.readObject();
        this.processDuration = (TimeToElapse)input.readObject();
        String respRoleString = (String)input.readObject();
        try {
            this.responsibleRole = (Role)EnumeratedTypeUtil.toEnumeratedType(respRoleString);
        } catch (WTInvalidParameterException e) {
            this.responsibleRole = Role.toRole(respRoleString);
        }
        String routerStr = (String)input.readObject();
        try {
            this.routerType = (WfRouterType)EnumeratedTypeUtil.toEnumeratedType(routerStr);
        } catch (WTInvalidParameterException e) {
            this.routerType = WfRouterType.toWfRouterType(routerStr);
        }
        this.startDelay = (TimeToElapse)input.readObject();
        this.startProcessDelay = (TimeToElapse)input.readObject();
        this.timePastDeadline = (TimeToElapse)input.readObject();
        this.timeToDeadline = (TimeToElapse)input.readObject();
        this.userEventList = (UserEventVector)input.readObject();
        this.xCoord = input.readLong();
        this.yCoord = input.readLong();
        return true;
    }

    @Override
    protected void initialize()
            throws WTException
    {
    	System.out.println("In WfTemplateObject.initialize for getExchangeRef");
    	// Without an explicit container, the exchange container supplied by WTContainerHelper is
    	// used.
    	initialize(WTContainerHelper.service.getExchangeRef());
    }

    // Returns the requester of the block that holds the activity, or null when the parent process
    // is not a WfBlock. That null is what ends the root-walk loops.
    private WfRequester getRequester(WfAdHocActivity wfActivity) throws WTException{
       WfContainer parent = (WfContainer) ((WfActivity)wfActivity).getParentProcessRef().getObject();
       if(parent instanceof WfBlock){
          return ((WfBlock)parent).getRequester();
       }
       return null;
    
    }
   
   // Stores the reference as given; a keyless reference is later reported as null by
   // getParentLinkRef.
   public void setLinkRef(ObjectReference parentLinkRef) {
      this.parentLinkRef = parentLinkRef;
   }
}
