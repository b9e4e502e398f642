/*
 * Represents a persistent work item assigned to an owner, carrying role, description, source,
 * priority, completion and status data, plus the path info used to build its task URL. The factory
 * methods create and initialize an instance, then set its owner and, in the multi-argument form,
 * its URL path and other properties. setComplete and setIncomplete move status between COMPLETED
 * and POTENTIAL together with completedBy, which is what isComplete reads. readOldVersion and the
 * two readVersion methods restore fields from an ObjectInput, choosing the field layout by the
 * version identifier read from the stream. getIdentity and canSetupParticipants read the source
 * activity and its parent process, or hand the work item to the workflow service.
 */
package wt.workflow.work;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.util.Properties;

import wt.fc.ObjectReference;
import wt.fc.PersistentReference;
import wt.fc.WTObject;
import wt.fc.WTStringSet;
import wt.httpgw.GatewayURL;
import wt.notify.Notifiable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.ownership.OwnershipHelper;
import wt.project.Role;
import wt.recent.RecentlyVisited;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.WfException;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfProcess;

/**
 * Each property declared here matches a field this class assigns directly, such as completedBy,
 * status and taskURLPathInfo; status starts as POTENTIAL, required and reassigned start false, and
 * delegate is marked non-persistent. The two versions listed match the
 * readVersion6766956989929071622L and readVersion1803105130206756296L readers below.
 */
@GenAsPersistable(superClass = WTObject.class, interfaces = {
		LWWorkItemIfc.class, Ownable.class, Notifiable.class,
		TypeManaged.class, RecentlyVisited.class }, versions = { 6766956989929071622L, 1803105130206756296L }, properties = {
		@GeneratedProperty(name = "taskURLPathInfo", type = String.class, accessors = @PropertyAccessors(setExceptions = {}), constraints = @PropertyConstraints(upperLimit = 2000), javaDoc = "A string representation of the everything after the gateway portion of the task URL.  The actual URL for the task associated with this work item is built as needed by calling the method <code>wt.httpgw.GatewayURL.getURL</code>. <p> The value for this attribute should be created using <code>wt.httpgw.GatewayURL.buildPathInfo</code> or by constructing a work item with the multi argument constructor in this class.  <p> Example:  Properties params = new Properties(); params.put(\"action\", \"WfTask\"); //Add other query string parameters...  String taskURLPathInfo = GatewayURL.buildPathInfo(\"wt.enterprise.URLProcessor\", \"URLTemplateAction\", null, params);  WorkItem wi = newWorkItem(); wi.setTaskURL(taskURLPathInfo);  @see wt.httpgw.GatewayURL"),
		@GeneratedProperty(name = "role", type = wt.project.Role.class, javaDoc = "The role that the owner will play in completing the work item"),
		@GeneratedProperty(name = "description", type = String.class, constraints = @PropertyConstraints(upperLimit = 4000), javaDoc = "A description of the work"),
		@GeneratedProperty(name = "source", type = ObjectReference.class, accessors = @PropertyAccessors(setExceptions = {}), javaDoc = "The source that created this work item"),
		@GeneratedProperty(name = "priority", type = String.class, constraints = @PropertyConstraints(upperLimit = 20)),
		@GeneratedProperty(name = "required", type = boolean.class, initialValue = "false", javaDoc = "Indicates whether or not this work item HAS to be completed"),
		@GeneratedProperty(name = "completedBy", type = String.class, accessors = @PropertyAccessors(setAccess = SetAccess.PRIVATE), javaDoc = "The name of the entity that completed this work item.   Work can be completed by humans as well as workflow robot activities."),
		@GeneratedProperty(name = "primaryBusinessObject", type = PersistentReference.class, accessors = @PropertyAccessors(setExceptions = {}), columnProperties = @ColumnProperties(index = true)),
		@GeneratedProperty(name = "parentWA", type = ObjectReference.class),
		@GeneratedProperty(name = "status", type = wt.workflow.work.WfAssignmentState.class, initialValue = "WfAssignmentState.POTENTIAL", accessors = @PropertyAccessors(setExceptions = {}), javaDoc = "State of the assignment. One of {POTENTIAL, ACCEPTED}."),
		@GeneratedProperty(name = "variablePermissionMap", type = VariablePermissionTable.class, accessors = @PropertyAccessors(getAccess = GetAccess.PROTECTED, setExceptions = {}), columnProperties = @ColumnProperties(columnType = ColumnType.SMALL_BLOB), javaDoc = "Associates variable names to lists of permissions actually granted to task participant.  After task is done all the permissions in the list must be revoked for each variable."),
		@GeneratedProperty(name = "reassigned", type = boolean.class, initialValue = "false", javaDoc = "Indicates whether or not this work item has been reassigned."),
		@GeneratedProperty(name = "origOwner", type = ObjectReference.class, accessors = @PropertyAccessors(setExceptions = {}), javaDoc = "The original owner when a task is delegated."),
		@GeneratedProperty(name = "context", type = ProcessData.class, accessors = @PropertyAccessors(setExceptions = {}), columnProperties = @ColumnProperties(columnType = ColumnType.INLINE_BLOB), javaDoc = "Input and output data for the execution object.  The context is described by a set of named variables (also called \"attributes\" or \"properties\").  These variables can be both read and written by the object. The context for a WorkItem corresponds to all variables in the activity. The workitem owner can update the variables without completing the workitem. The variables in the workitem are communicated to the activity when the workitem is completed."),
		@GeneratedProperty(name = "actionPerformed", type = String.class),
		@GeneratedProperty(name = "delegate", type = WTPrincipalReference.class, columnProperties = @ColumnProperties(persistent = false)) }, tableProperties = @TableProperties(compositeIndex1 = "ownership.owner.key.id", compositeIndex2 = "primaryBusinessObject.key.classname", compositeIndex3 = "source.key.id", compositeIndex4 = "ownership.owner.key.id + completedBy", oracleTableSize = OracleTableSize.LARGE), iconProperties = @IconProperties(standardIcon = "netmarkets/images/open_work.gif", openIcon = "netmarkets/images/open_work.gif"))
public class WorkItem extends _WorkItem {

	// Java serialization identifier; the externalized field layouts are told apart separately by
	// the long version values compared in readOldVersion.
	static final long serialVersionUID = 1L;

	/**
	 * The maximum length of a user comment.
	 */
	public static int USER_COMMENT_UPPER_LIMIT = 4000;

	/**
	 * Reads the fields written by older externalization versions of this
	 * class.
	 */
	@Override
	boolean readOldVersion(ObjectInput input, long version,
			boolean passThrough, boolean localClass) throws IOException,
			ClassNotFoundException {
		// Stays true in every branch that matches a known version; only the fallback branch can
		// replace it, with the result of super_readVersion_WorkItem.
		boolean performedFullRead = true;

		// This layout starts with a boolean that is read and discarded and does not read
		// superclass state first. Fields it lacks, such as delegate, parentWA and status, keep
		// whatever values they had before the read.
		if (version == -8131602492092178820L) {
			input.readBoolean();

			// The reads must follow the exact order the stream was written in; swapping any two
			// would cast the wrong value or throw ClassCastException.
			this.completedBy = (String) input.readObject();
			this.description = (String) input.readObject();
			this.ownership = (Ownership) input.readObject();

			this.primaryBusinessObject = (PersistentReference) input
					.readObject();
			this.priority = (String) input.readObject();
			this.required = input.readBoolean();
			// Unlike the later layouts, the role string goes straight to Role.toRole with no
			// EnumeratedTypeUtil attempt first.
			this.role = wt.project.Role.toRole((String) input.readObject());
			this.source = (ObjectReference) input.readObject();
			this.taskURLPathInfo = (String) input.readObject();
		}

		else if (version == 349319936802945592L) {
			// When localClass is false the stream holds the superclass's state ahead of this
			// class's fields, so that state has to be consumed before completedBy is read.
			if (localClass == false) {
				super.super_readExternal_WorkItem(input);
			}

			this.completedBy = (String) input.readObject();
			this.delegate = (WTPrincipalReference) input.readObject();
			this.description = (String) input.readObject();
			this.ownership = (Ownership) input.readObject();

			this.parentWA = (ObjectReference) input.readObject();
			this.primaryBusinessObject = (PersistentReference) input
					.readObject();
			this.priority = (String) input.readObject();
			this.required = input.readBoolean();

			String nameForRole = (String) input.readObject();

			// The stored role name is first resolved through EnumeratedTypeUtil; if that rejects
			// it with WTInvalidParameterException, the same string is passed to Role.toRole
			// instead.
			try {
				this.role = (Role) wt.fc.EnumeratedTypeUtil
						.toEnumeratedType(nameForRole);
			} catch (WTInvalidParameterException e) {
				this.role = Role.toRole(nameForRole);
			}
			this.source = (ObjectReference) input.readObject();

			String nameForStatus = (String) input.readObject();

			// Status is resolved the same way as role: EnumeratedTypeUtil first, falling back to
			// WfAssignmentState.toWfAssignmentState on WTInvalidParameterException.
			try {
				this.status = (WfAssignmentState) wt.fc.EnumeratedTypeUtil
						.toEnumeratedType(nameForStatus);
			} catch (WTInvalidParameterException e) {
				this.status = WfAssignmentState.toWfAssignmentState(nameForStatus);
			}

			this.taskURLPathInfo = (String) input.readObject();
			this.variablePermissionMap = (VariablePermissionTable) input
					.readObject();
		} else if (version == -1164694920307784801L) {
			if (localClass == false) {
				super.super_readExternal_WorkItem(input);
			}

			this.completedBy = (String) input.readObject();
			this.delegate = (WTPrincipalReference) input.readObject();
			this.description = (String) input.readObject();
			this.ownership = (Ownership) input.readObject();

			this.parentWA = (ObjectReference) input.readObject();
			this.primaryBusinessObject = (PersistentReference) input
					.readObject();
			this.priority = (String) input.readObject();
			this.reassigned = input.readBoolean();
			this.required = input.readBoolean();

			String nameForRole = (String) input.readObject();

			try {
				this.role = (Role) wt.fc.EnumeratedTypeUtil
						.toEnumeratedType(nameForRole);
			} catch (WTInvalidParameterException e) {
				this.role = Role.toRole(nameForRole);
			}
			this.source = (ObjectReference) input.readObject();

			String nameForStatus = (String) input.readObject();

			try {
				this.status = (WfAssignmentState) wt.fc.EnumeratedTypeUtil
						.toEnumeratedType(nameForStatus);
			} catch (WTInvalidParameterException e) {
				this.status = WfAssignmentState.toWfAssignmentState(nameForStatus);
			}

			this.taskURLPathInfo = (String) input.readObject();
			this.variablePermissionMap = (VariablePermissionTable) input
					.readObject();
		} else if (version == -7730179206225345186L) {
			if (localClass == false) {
				super.super_readExternal_WorkItem(input);
			}

			this.completedBy = (String) input.readObject();
			this.delegate = (WTPrincipalReference) input.readObject();
			this.description = (String) input.readObject();
			this.origOwner = (ObjectReference) input.readObject();
			this.ownership = (Ownership) input.readObject();

			this.parentWA = (ObjectReference) input.readObject();
			this.primaryBusinessObject = (PersistentReference) input
					.readObject();
			this.priority = (String) input.readObject();
			this.reassigned = input.readBoolean();
			this.required = input.readBoolean();

			String nameForRole = (String) input.readObject();

			try {
				this.role = (Role) wt.fc.EnumeratedTypeUtil
						.toEnumeratedType(nameForRole);
			} catch (WTInvalidParameterException e) {
				this.role = Role.toRole(nameForRole);
			}
			this.source = (ObjectReference) input.readObject();

			String nameForStatus = (String) input.readObject();

			try {
				this.status = (WfAssignmentState) wt.fc.EnumeratedTypeUtil
						.toEnumeratedType(nameForStatus);
			} catch (WTInvalidParameterException e) {
				this.status = WfAssignmentState.toWfAssignmentState(nameForStatus);
			}

			this.taskURLPathInfo = (String) input.readObject();
			this.variablePermissionMap = (VariablePermissionTable) input
					.readObject();
		} else {
			// An unrecognized version fails outright when the caller marks the class as local, and
			// the exception message reports both the stream's version and
			// EXTERNALIZATION_VERSION_UID.
			if (localClass) {
				throw new InvalidClassException(
						CLASSNAME,
						"Local class not compatible:"
								+ " stream classdesc externalizationVersionUID="
								+ version
								+ " local class externalizationVersionUID="
								+ EXTERNALIZATION_VERSION_UID);
			} else {
				// Otherwise the read goes to super_readVersion_WorkItem with passThrough and
				// localClass both false, and its result decides whether a further version follows.
				performedFullRead = super_readVersion_WorkItem(this, input,
						version, false, false);
			}

			// After a full read of a non-current version that is not a pass-through, the stream
			// holds another long version value. For example, with version V not equal to
			// EXTERNALIZATION_VERSION_UID and passThrough false, the next long L is read and
			// readVersion is called with L, passThrough false and localClass true.
			if ((performedFullRead) && (!passThrough)
					&& (version != EXTERNALIZATION_VERSION_UID)) {
				long newVersioName = input.readLong();
				this.readVersion(this, input, newVersioName, false, true);
			}
		}

		// Every matched-version branch returns true; only the fallback path can return false.
		return performedFullRead;
	}

	// add static methods
	public static WorkItem newWorkItem(WTPrincipal owner) throws WfException {

		// Any WTException from initialization is rethrown wrapped in a WfException, so callers
		// handle a single exception type.
		try {
			WorkItem workitem = new WorkItem();
			workitem.initialize(owner);
			return workitem;
		} catch (WTException e) {
			throw new WfException(e);
		}
	}

	public static WorkItem newWorkItem(WTPrincipal newOwner, String action,
			String server, Properties paramList, Role role,
			String description, ObjectReference source, String priority,
			boolean required) throws WfException {
		// Builds the item with the owner-less newWorkItem and then sets the owner, so ownership is
		// assigned before any other property.
		try {
			WorkItem workitem = newWorkItem();
			OwnershipHelper.setOwner(workitem, newOwner);

			// action and server fill the first two buildPathInfo arguments, the third is null, and
			// paramList supplies the query parameters; only the resulting path info is stored, not
			// a full URL.
			String taskURLPathInfo = GatewayURL.buildPathInfo(action, server,
					null, paramList);
			workitem.setTaskURLPathInfo(taskURLPathInfo);

			workitem.setRole(role);
			workitem.setDescription(description);
			workitem.setSource(source);
			workitem.setPriority(priority);
			workitem.setRequired(required);

			return workitem;
		} catch (WTPropertyVetoException wtpe) {
			throw new WfException(wtpe);
		} catch (WTException wte) {
			throw new WfException(wte);
		}

	}

	// add methods
	@Override
	public boolean isComplete() {
		// Completion depends only on status; completedBy is not consulted, so a non-null
		// completedBy with another status still reports incomplete.
		if (this.getStatus() == WfAssignmentState.COMPLETED)
			return true;
		return false;
	}

	public void setComplete(String user) throws WTPropertyVetoException {
		// Validation runs before any assignment, so a rejected name leaves both completedBy and
		// status unchanged. For example, a 201-character name throws, while null or a
		// 200-character name passes.
		completedByValidate(user);
		this.completedBy = user;
		setStatus(WfAssignmentState.COMPLETED);
	}

	// Package-private reverse of setComplete: restoring POTENTIAL and clearing completedBy makes
	// isComplete return false again.
	void setIncomplete() {
		setStatus(WfAssignmentState.POTENTIAL);
		this.completedBy = null;
	}

	// Creates an item with no owner; the multi-argument factory relies on this and sets the owner
	// afterwards.
	public static WorkItem newWorkItem() throws WTException {
		WorkItem instance = new WorkItem();
		instance.initialize();
		return instance;
	}

	// Reader for the first version named in the class annotation. Its layout starts with
	// actionPerformed and includes context and eventSet, which the legacy branches above never
	// read, and it always returns true.
	boolean readVersion6766956989929071622L(ObjectInput input, long version,
			boolean localClass) throws IOException, ClassNotFoundException {
		if (localClass == false) {
			super.super_readExternal_WorkItem(input);
		}

		this.actionPerformed = (String) input.readObject();
		this.completedBy = (String) input.readObject();
		this.context = (ProcessData) input.readObject();
		this.delegate = (WTPrincipalReference) input.readObject();
		this.description = (String) input.readObject();
		this.eventSet = (WTStringSet) input.readObject();
		this.origOwner = (ObjectReference) input.readObject();
		this.ownership = (Ownership) input.readObject();

		this.parentWA = (ObjectReference) input.readObject();
		this.primaryBusinessObject = (PersistentReference) input.readObject();
		this.priority = (String) input.readObject();
		this.reassigned = input.readBoolean();
		this.required = input.readBoolean();

		String nameForRole = (String) input.readObject();

		try {
			this.role = (Role) wt.fc.EnumeratedTypeUtil
					.toEnumeratedType(nameForRole);
		} catch (WTInvalidParameterException e) {
			this.role = Role.toRole(nameForRole);
		}
		this.source = (ObjectReference) input.readObject();

		String nameForStatus = (String) input.readObject();

		try {
			this.status = (WfAssignmentState) wt.fc.EnumeratedTypeUtil
					.toEnumeratedType(nameForStatus);
		} catch (WTInvalidParameterException e) {
			this.status = WfAssignmentState.toWfAssignmentState(nameForStatus);
		}

		this.taskURLPathInfo = (String) input.readObject();
		this.variablePermissionMap = (VariablePermissionTable) input
				.readObject();
		return true;
	}

	// Reader for the second annotated version: the same order as the previous method minus
	// actionPerformed, so completedBy comes first. It always reports a full read.
	boolean readVersion1803105130206756296L(ObjectInput input, long version,
			boolean localClass) throws IOException, ClassNotFoundException {
		if (localClass == false) {
			super.super_readExternal_WorkItem(input);
		}

		this.completedBy = (String) input.readObject();
		this.context = (ProcessData) input.readObject();
		this.delegate = (WTPrincipalReference) input.readObject();
		this.description = (String) input.readObject();
		this.eventSet = (WTStringSet) input.readObject();
		this.origOwner = (ObjectReference) input.readObject();
		this.ownership = (Ownership) input.readObject();

		this.parentWA = (ObjectReference) input.readObject();
		this.primaryBusinessObject = (PersistentReference) input.readObject();
		this.priority = (String) input.readObject();
		this.reassigned = input.readBoolean();
		this.required = input.readBoolean();

		String nameForRole = (String) input.readObject();

		try {
			this.role = (Role) wt.fc.EnumeratedTypeUtil
					.toEnumeratedType(nameForRole);
		} catch (WTInvalidParameterException e) {
			this.role = Role.toRole(nameForRole);
		}
		this.source = (ObjectReference) input.readObject();

		String nameForStatus = (String) input.readObject();

		try {
			this.status = (WfAssignmentState) wt.fc.EnumeratedTypeUtil
					.toEnumeratedType(nameForStatus);
		} catch (WTInvalidParameterException e) {
			this.status = WfAssignmentState.toWfAssignmentState(nameForStatus);
		}

		this.taskURLPathInfo = (String) input.readObject();
		this.variablePermissionMap = (VariablePermissionTable) input
				.readObject();

		return true;
	}

	private void completedByValidate(String theCompletedBy)
			throws WTPropertyVetoException {
		// Only non-null strings longer than 200 characters are rejected, so null is accepted as a
		// valid completedBy.
		if (theCompletedBy != null
				&& theCompletedBy.length() > 200) {
			// Message 20 of wt.fc.fcResource is built with the property label and the limit as its
			// arguments. The change event carries the current completedBy as both old and new
			// values, so the rejected string does not appear in it.
			Object[] args = {
					"completedByValidate",
					"200" };
			throw new WTPropertyVetoException("wt.fc.fcResource", "20", args,
					new PropertyChangeEvent(this, "completedByValidate",
							this.completedBy, this.completedBy));
		}
	}

	// ///////////////////////////////////////////////////////////////
	// //// IdentityObject Methods ////
	// ///////////////////////////////////////////////////////////////

	/**
	 * getIdentity() returns the Identity of this object : < ProcessName >-<
	 * ActivityName >
	 */
	@Override
	public String getIdentity() {
		try {
			// source must reference a WfActivity, or the cast throws ClassCastException; the
			// activity's parent process supplies the first half of the identity.
			WfActivity activity = (WfActivity) source.getObject();
			WfProcess process = (WfProcess) activity.getParentProcess();
			// The identity joins the process and activity names with a hyphen; for example,
			// process "Review" and activity "Approve" give "Review-Approve".
			return process.getName() + "-" + activity.getName();
		} catch (WTException exc) {
			// getIdentity declares no checked exceptions, so a lookup failure surfaces as an
			// unchecked WTRuntimeException wrapping the original.
			throw new WTRuntimeException(exc);
		}
	}

	public boolean canSetupParticipants() throws WTException {
		// The decision is made entirely by the workflow service, which is passed this item.
		return WorkflowHelper.service.canSetupParticipants(this);
	}

	// ///////////////////////////////////////////////////////////////
	// //// Initializers ////
	// ///////////////////////////////////////////////////////////////

	protected void initialize(WTPrincipal owner) throws WTException {
		// Runs the no-argument superclass initialization and then assigns the owner;
		// newWorkItem(WTPrincipal) depends on this order.
		super.initialize();
		OwnershipHelper.setOwner(this, owner);
	}

}
