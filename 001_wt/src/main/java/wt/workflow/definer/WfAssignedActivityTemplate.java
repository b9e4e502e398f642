/*
 * Holds the design-time definition of a workflow activity that is assigned to people, and
 * createWfNode turns it into a runtime WfAssignedActivity in a given container. Assignees are kept
 * in six vectors: principals, roles, actor roles, variables, projects and teams. These vectors may
 * still hold raw references, which the convert helpers wrap into WfAssignee objects. Some getters
 * store the wrapped list back in the field, while others return a wrapped copy, so it matters
 * whether a caller changes the field or the returned vector. The add and remove methods touch the
 * fields directly, so instances must come from the newWfAssignedActivityTemplate factories, whose
 * initialize call creates the empty vectors. The context signature reached through
 * getContextSignature holds a per-role resource pool and permission maps keyed by strings built
 * from assignees; the pool and permission methods read and write both.
 */
package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.federation.Federated;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.DatastoreException;
import wt.project.ActorRole;
import wt.project.ProjectReference;
import wt.project.Role;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.WfException;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfNode;
import wt.workflow.work.WfActorRoleAssignee;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WfAssignee;
import wt.workflow.work.WfPrincipalAssignee;
import wt.workflow.work.WfProjectAssignee;
import wt.workflow.work.WfRoleAssignee;
import wt.workflow.work.WfTeamAssignee;
import wt.workflow.work.WfVariableAssignee;

@GenAsPersistable(superClass = WfTemplateObject.class, versions = 3643218434025406576L,
		properties = { 
			@GeneratedProperty(name = "principalRefList", type = PrincipalRefVector.class, javaDoc = "List of principals to whom the activity will be assigned.  The list is mantained in the form of a vector of references to principals.", accessors = { @PropertyAccessors(getAccess = GetAccess.PROTECTED, setExceptions = {}) }, constraints = { @PropertyConstraints(upperLimit = 4000) }),
			@GeneratedProperty(name = "roleList", type = RoleVector.class, javaDoc = "List of roles to be resolved into principals when the activity is started.  The mapping between roles and principals is held by the owning process.  This default mapping can be overridden if a specific project is passed when the activity is instantiated.", accessors = { @PropertyAccessors(getAccess = GetAccess.PROTECTED, setExceptions = {}) }, constraints = { @PropertyConstraints(upperLimit = 4000) }),
			@GeneratedProperty(name = "taskName", type = String.class, javaDoc = "The task this assignment should invoke", accessors = { @PropertyAccessors(setExceptions = {}) }), 
			@GeneratedProperty(name = "sendNotification", type = boolean.class, javaDoc = "Flag to indicate whether work should be delivered by email or not.", accessors = {@PropertyAccessors(setExceptions = {})}),
			@GeneratedProperty(name = "actorRoleList", type = RoleVector.class, javaDoc = "List of roles to whom the activity will be assigned.  The list is mantained in the form of a vector of roles.", accessors = { @PropertyAccessors(getAccess = GetAccess.PROTECTED, setExceptions = {}) }, constraints = { @PropertyConstraints(upperLimit = 4000) }),
			@GeneratedProperty(name = "variableRefList", type = VariableRefVector.class, javaDoc = "List of variables that hold references to principals.  These will become assignees for the activity .  The list is mantained in the form of a vector of workflow variable names.", accessors = { @PropertyAccessors(getAccess = GetAccess.PROTECTED, setExceptions = {}) }, constraints = { @PropertyConstraints(upperLimit = 4000) }),
			@GeneratedProperty(name = "projectRefList", type = ProjectRefVector.class, javaDoc = "List of variables that hold references to projects. These will become assignees for the activity .", accessors = { @PropertyAccessors(getAccess = GetAccess.PROTECTED, setExceptions = {}) }, constraints = { @PropertyConstraints(upperLimit = 4000) }),
			@GeneratedProperty(name = "teamReference", type = TeamReference.class, javaDoc = "Identifies a local team to use for role resolution for the associated activities."),
			@GeneratedProperty(name = "teamVariableName", type = String.class, javaDoc = "Identifies by name, the variable holding a project to use for role resolution"), 
			@GeneratedProperty(name = "instructions", type = String.class, javaDoc = "Holds instructions to the participant of how to perform task.  The actual instructions are generated through variable substitution in every place a variable name occurs within curly brackets ('{' and '}').  Also HTML formatting is also allowed.", constraints = {@PropertyConstraints(upperLimit = 4000)}),
			@GeneratedProperty(name = "signingRequired", type = boolean.class, initialValue = "false", javaDoc = "Used to determine if this Activity needs to be electronically signed at Task Completion."),
			@GeneratedProperty(name = "teamTemplateReference", type = TeamTemplateReference.class, javaDoc = "Identifies a team to use for role resolution for the associated activities."),
			@GeneratedProperty(name = "teamRefList", type = TeamRefVector.class, javaDoc = "List of variables that hold references to teams. The principals in these teams will become assignees for the activity .", accessors = { @PropertyAccessors(getAccess = GetAccess.PROTECTED, setExceptions = {}) }, constraints = { @PropertyConstraints(upperLimit = 4000) }) 
			}, tableProperties = {@TableProperties(compositeIndex1 = "parentTemplate.key.id")})

public class WfAssignedActivityTemplate extends _WfAssignedActivityTemplate {

    static final long serialVersionUID = 1;

    private static final Logger logger = LogR.getLogger(WfAssignedActivityTemplate.CLASSNAME);

    // Read once at class load from the local property wt.workflow.definer.verbose, defaulting to
    // true when it is absent. When set, getPermissionMap traces each lookup step to standard
    // output.
    private final static boolean VERBOSE;
    static {
	try {
	    VERBOSE = WTProperties.getLocalProperties().getProperty(
		    "wt.workflow.definer.verbose", true);
	} catch (Throwable t) {
	    logger.error("Error initializing "
		    + WfAssignedActivityTemplate.class.getName(), t);
	    // Any failure while reading the properties is logged and rethrown as an initializer error,
	    // so the class fails to load instead of running with the final flag unassigned.
	    throw new ExceptionInInitializerError(t);
	}

    }

    // Source object ids of federated principals that are not yet persistent. addPrincipalAssignee
    // uses them to reject a second assignee for the same source. They are not read back by
    // readVersion, so they exist only on this in-memory object.
    private java.util.Vector principalSourceId;

    private transient java.lang.String OLD_PROJECT_REFERENCE = "projectReference";
    // Filled only when readOldVersion reads the layout that stored one project reference in place
    // of the later team fields.
    private transient wt.project.ProjectReference oldProjectReference;

    public static final int TYPE_HTML = 0;
    // isPDFRenderer compares the context signature's renderer code against this value, 1.
    public static final int TYPE_PDF = 1;
    public static final int TYPE_CONFIGURABLE = 2;
    public static final String CONTEXT_TEAM = "Context Team";
 

    // Restores fields from a stream written in an earlier externalization layout and returns
    // whether the read completed. The two known layouts are read field by field in stream order.
    // Any other version is either rejected or handed to the versioned superclass reader.
    @Override
    boolean readOldVersion(ObjectInput in, long version, boolean supSave,
	    boolean strict) throws IOException, ClassNotFoundException {

	boolean complete = true;

	// Oldest known layout, with only five fields. Fields it lacks keep whatever value the object
	// already had.
	if (version == 1539990523911286030L) {
	    actorRoleList = (RoleVector) (in.readObject());
	    principalRefList = (PrincipalRefVector) (in.readObject());
	    roleList = (RoleVector) (in.readObject());
	    // This layout wrote the notification flag at this position.
	    sendNotification = in.readBoolean();
	    taskName = (String) (in.readObject());

	} else {

	    // A later layout that adds instructions, projects, signing, the team variable name and
	    // variables, and stores a single project reference where later layouts have team fields.
	    if (version == 6600305660897156703L) {
		actorRoleList = (RoleVector) (in.readObject());
		instructions = (String) (in.readObject());
		principalRefList = (PrincipalRefVector) (in.readObject());
		projectRefList = (ProjectRefVector) (in.readObject());
		roleList = (RoleVector) (in.readObject());
		sendNotification = (in.readBoolean());
		signingRequired = (in.readBoolean());
		taskName = (String) (in.readObject());

		oldProjectReference = (wt.project.ProjectReference) (in
			.readObject());
		teamVariableName = (String) (in.readObject());
		variableRefList = (VariableRefVector) (in.readObject());

	    } else {

		// In strict mode an unknown version is fatal, and the message reports both the stream's
		// version and the local EXTERNALIZATION_VERSION_UID.
		if (strict) {
		    throw new InvalidClassException(
			    CLASSNAME,
			    "Local class not compatible: stream classdesc externalizationVersionUID="
				    + version
				    + " local class externalizationVersionUID="
				    + EXTERNALIZATION_VERSION_UID);
		} else {
		    // In lenient mode the superclass-chain reader is tried with the stream's version
		    // first.
		    complete = super_readVersion_WfAssignedActivityTemplate(
			    this, in,
			    version, false, false);
		    // When that read succeeded, this is not a superclass-only read, and the version is not
		    // the current one, the stream carries another version number next; that number is read
		    // and dispatched through readVersion in revisit mode.
		    if (complete && !supSave
			    && version != EXTERNALIZATION_VERSION_UID) {
			long newVersion = in.readLong();
			readVersion(this, in,
				newVersion, false, true);
		    }
		}
	    }
	}

	return complete;
    }

    // Never returns null: a missing list is replaced by an empty one through the setter. Each call
    // replaces the field with a freshly built vector, so an enumeration taken from an earlier call
    // keeps walking the previous vector.
    @Override
    protected PrincipalRefVector getPrincipalRefList() {
	if (principalRefList == null) {
	    setPrincipalRefList(new PrincipalRefVector());
	} else {
	    // The converter returns a new vector, and that result is stored in the field, so raw
	    // references are replaced by assignee wrappers.
	    principalRefList = convertPRefs(this.principalRefList);
	}
	return principalRefList;
    }

    // convertPRefs builds a new vector and leaves its argument unchanged, so the argument is
    // stored as given. Raw WTPrincipalReference entries are wrapped on the next
    // getPrincipalRefList call.
    @Override
    protected void setPrincipalRefList(PrincipalRefVector arg_prl) {
	convertPRefs(arg_prl);
	this.principalRefList = arg_prl;
    }

    // Never returns null. The vector built by convertRoles is not stored, so raw Role or ActorRole
    // entries stay in the field. getRoles and getRoleAssignees check the first element and store a
    // converted list through the setter themselves.
    @Override
    protected RoleVector getRoleList() {
	if (roleList == null) {
	    setRoleList(new RoleVector());
	} else {
	    convertRoles(this.roleList);
	}
	return roleList;
    }

    @Override
    protected void setRoleList(RoleVector arg_rl) {
	// As in setPrincipalRefList, the argument is stored as given, without the wrapped copy.
	convertRoles(arg_rl);
	this.roleList = arg_rl;
    }

    // Same pattern as getRoleList, applied to the actor role vector; getActorRoles and
    // getActorRoleAssignees do the storing conversion.
    @Override
    protected RoleVector getActorRoleList() {
	if (actorRoleList == null) {
	    setActorRoleList(new RoleVector());
	} else {
	    convertRoles(this.actorRoleList);
	}
	return actorRoleList;
    }

    @Override
    protected void setActorRoleList(RoleVector arg_arl) {
	convertRoles(arg_arl);
	this.actorRoleList = arg_arl;
    }

    @Override
    protected VariableRefVector getVariableRefList() {
	// Returns a wrapped copy, never the field, so changes to the returned vector do not reach
	// variableRefList. The remove methods below therefore remove from the field itself, using
	// elements found in the copy.
	return convertVariableRefs(variableRefList == null ? new VariableRefVector() : variableRefList);
    }

    @Override
    protected void setVariableRefList(VariableRefVector arg_vrl) {
	convertVariableRefs(arg_vrl);
	this.variableRefList = arg_vrl;
    }

    @Override
    protected ProjectRefVector getProjectRefList() {
	// Like getVariableRefList, this returns a new wrapped vector each call and leaves
	// projectRefList unchanged.
	return convertProjectRefs(projectRefList == null ? new ProjectRefVector() : projectRefList);
    }

    @Override
    protected void setProjectRefList(ProjectRefVector arg_prl) {
	convertProjectRefs(arg_prl);
	this.projectRefList = arg_prl;
    }

    @Override
    public TeamTemplateReference getTeamTemplateReference() {
	return teamTemplateReference;
    }

    @Override
    protected TeamRefVector getTeamRefList() {
	// Returns a new wrapped vector on each call; teamRefList itself is not changed.
	return convertTeamRefs(teamRefList == null ? new TeamRefVector() : teamRefList);
    }

    @Override
    protected void setTeamRefList(TeamRefVector arg_trl) {
	convertTeamRefs(arg_trl);
	this.teamRefList = arg_trl;
    }

    // Builds a multi-line summary. Each list is comma separated, with the separator added only
    // while more elements follow; for example, two principals named a and b give "principals: a,
    // b". Variables and teams are not included.
    @Override
    public String toString() {

	StringBuffer output = new StringBuffer();
	java.util.Enumeration e;

	output.append("ASSIGNED ACTIVITY TEMPLATE:\n" + super.toString());
	output.append("\n principals: ");
	// The cast relies on getPrincipalRefList having wrapped every entry as a WfPrincipalAssignee.
	for (e = getPrincipalRefList().elements(); e.hasMoreElements();) {
	    output.append(((WfPrincipalAssignee) e.nextElement()).getPrincipal()
		    .getName());
	    if (e.hasMoreElements())
		output.append(", ");
	}
	output.append("\n roles: ");
	for (e = getRoleList().elements(); e.hasMoreElements();) {
	    output.append(((WfRoleAssignee) e.nextElement()).getRole());
	    if (e.hasMoreElements())
		output.append(", ");
	}
	output.append("\n actor roles: ");
	for (e = getActorRoleList().elements(); e.hasMoreElements();) {
	    output.append(((WfActorRoleAssignee) e.nextElement()).getActorRole());
	    if (e.hasMoreElements())
		output.append(", ");
	}
	output.append("\n projects: ");
	for (e = getProjectRefList().elements(); e.hasMoreElements();) {
	    output.append(((WfProjectAssignee) e.nextElement()).getProject()
		    .getName());
	    if (e.hasMoreElements())
		output.append(", ");
	}
	output.append("\n Task Name: " + getTaskName());

	return output.toString();
    }

    @Override
    public WfNode createWfNode(WfContainer container) throws WTException {

	// The new activity is created in the passed container, and the inherited setAttributes copies
	// the common template settings onto it before the instructions are set.
	WfAssignedActivity a_node = WfAssignedActivity.newWfAssignedActivity(container);
	setAttributes(a_node);

	try {
	    a_node.setInstructions(instructions);
	    return a_node;
	} catch (WTPropertyVetoException e) {
	    // Vetoed property changes are rethrown as WTException, so callers handle a single checked
	    // type.
	    throw new WTException(e);
	}
    }




        public boolean addPrincipal (WTPrincipal arg_pr1) throws WTException {

        // Wraps the principal in a reference and delegates, so the rejection of the ALL and OWNER
        // references applies here as well.
        return addPrincipal(wt.org.WTPrincipalReference.newWTPrincipalReference(arg_pr1));
    }



    // Compares the principal resolved from each assignee's reference with the argument by identity
    // (==), removes only the first match and returns true. It returns false when no match is
    // found.
    public boolean removePrincipal (WTPrincipal arg_pr1) throws WTException {

        java.util.Enumeration assigneeList = getPrincipalRefList().elements();
        WfPrincipalAssignee assignee = null;

        while (assigneeList.hasMoreElements()) {
            assignee = (WfPrincipalAssignee) assigneeList.nextElement();
            if (assignee.getPrincipal().getPrincipal() == arg_pr1) {
                // getPrincipalRefList has just stored its wrapped vector in the field, so this
                // assignee is the same object held in principalRefList.
                principalRefList.removeElement (assignee);
                return true;
            } else {
                continue;
            }
        }

        return false;
    }




	// Unwraps each assignee into its WTPrincipalReference and returns an enumeration over a new
	// vector, detached from the stored list.
	public java.util.Enumeration getPrincipalRefs() {

		Vector principalRefVector = new Vector();

		java.util.Enumeration e = getPrincipalRefList().elements();

		while (e.hasMoreElements()) {
			WfPrincipalAssignee pref = (WfPrincipalAssignee) e.nextElement();
			principalRefVector.addElement(pref.getPrincipal());
		}

		return principalRefVector.elements();
	}



    public boolean addRole(wt.project.Role arg_role) throws WTException {

        // Wraps the role in a new assignee. The assignee is added only if no equal one is already
        // in roleList; otherwise the method returns false.
        WfRoleAssignee role = new WfRoleAssignee();

        try {
            role.setRole(arg_role);
        } catch (WTPropertyVetoException ex) {
            throw new WTException( ex );
        }

        return addRoleAssignee (role);
    }
    // Matches by identity (==) of the Role, removes the first match only and returns true. It
    // returns false when nothing matches.
    public boolean removeRole(wt.project.Role arg_role) throws WTException {
        java.util.Enumeration assigneeList = getRoleList().elements();
        WfRoleAssignee assignee = null;

        while (assigneeList.hasMoreElements()) {
            assignee = (WfRoleAssignee) assigneeList.nextElement();
            if (assignee.getRole() == arg_role) {
                roleList.removeElement (assignee);
                return true;
            } else {
                continue;
            }
        }

        return false;
    }

   /** 
    * Returns an Enumeration of Roles.
    */
    
    public java.util.Enumeration getRoles() {
        Vector returnVector = new Vector ();
        Object element = null;
        WfRoleAssignee tempRoleAssignee = null;
        java.util.Enumeration e = null;

        // the list may still hold plain Role objects; those are converted first
       if (roleList != null && roleList.size() > 0) {
            // Only the first element is inspected. If it is already an assignee, the whole list is
            // treated as wrapped. If it is a raw Role, the list is converted and stored once
            // before unwrapping; for example, [Role A, Role B] is stored as two WfRoleAssignee
            // objects, and the method yields A, B.
            element = roleList.elementAt (0);
            if (element instanceof WfRoleAssignee) {
                e= getRoleList().elements();
                while (e.hasMoreElements()) {
                    tempRoleAssignee = (WfRoleAssignee) e.nextElement();
                    returnVector.addElement (tempRoleAssignee.getRole());
                }
            } else if (element instanceof Role) {
                setRoleList (convertRoles(roleList));

                e= getRoleList().elements();
                while (e.hasMoreElements()) {
                    tempRoleAssignee = (WfRoleAssignee) e.
                            nextElement();
                    returnVector.addElement (tempRoleAssignee.getRole());
                }
            }
        }

        // A null or empty list, or a first element of any other type, yields an empty enumeration.
        return returnVector.elements();
    }

	@Override
	public WfTemplateObject copy() throws WTException {

		// The copy is created in this template's own container; copy(WTContainerRef) is the
		// variant that targets another container.
		WfAssignedActivityTemplate a_object = newWfAssignedActivityTemplate(this
				.getContainerReference());
		copyAttributes(a_object);
		return a_object;

	}

	// Wraps the reference in a WfPrincipalAssignee and adds it, returning false for a duplicate.
	// The special ALL and OWNER references are refused with a WfException carrying their display
	// name.
	public boolean addPrincipal(WTPrincipalReference arg_prref)
			throws WTException {

		try {
			WfPrincipalAssignee assignee = new WfPrincipalAssignee();
			assignee.setPrincipal(arg_prref);

			if ( arg_prref.equals(wt.org.WTPrincipalReference.ALL) || arg_prref.equals(wt.org.WTPrincipalReference.OWNER) )
            {
               Object args[] = {
                  arg_prref
                     .getDisplayName()
               };
               throw new WfException("wt.workflow.definer.definerResource", "11", args);
            }

	    // Federated, non-persistent principals are deduplicated by source id inside
	    // addPrincipalAssignee; all other principals are deduplicated by equals.
	    return this.addPrincipalAssignee(assignee);	

		} catch (WTPropertyVetoException ex) {
			throw new WTException( ex );
		}
	}

	// The reference itself is compared by identity (==), so a different reference object to the
	// same principal does not match.
	public boolean removePrincipal(WTPrincipalReference arg_prref)
			throws WTException {

		java.util.Enumeration assigneeList = getPrincipalRefList().elements();
		WfPrincipalAssignee assignee = null;

		while (assigneeList.hasMoreElements()) {
			assignee = (WfPrincipalAssignee) assigneeList.nextElement();
			if (assignee.getPrincipal() == arg_prref) {
				principalRefList.removeElement(assignee);
				return true;
			} else {
				continue;
			}
		}

		return false;
	}

	// Copies every template setting onto the target, which must be a WfAssignedActivityTemplate
	// because it is cast without a check. Team and team template references are copied as the same
	// objects, while the assignee lists are rebuilt as new vectors.
	@Override
	protected void copyAttributes(WfTemplateObject arg_AsgnTemplate) {

	   super.copyAttributes( arg_AsgnTemplate );

		try {
			
			((WfAssignedActivityTemplate) arg_AsgnTemplate).setTaskName(getTaskName());
			((WfAssignedActivityTemplate) arg_AsgnTemplate).setTeamReference(getTeamReference());
			((WfAssignedActivityTemplate) arg_AsgnTemplate).setTeamTemplateReference(getTeamTemplateReference());
			((WfAssignedActivityTemplate) arg_AsgnTemplate).setTeamVariableName(getTeamVariableName());
			((WfAssignedActivityTemplate) arg_AsgnTemplate).setSendNotification(isSendNotification());
			((WfAssignedActivityTemplate) arg_AsgnTemplate).setSigningRequired(isSigningRequired());  
			((WfAssignedActivityTemplate) arg_AsgnTemplate).setInstructions(getInstructions());  

			// each list is rebuilt from its string form so that the copy
			// does not share this object's vectors
			
			if (getPrincipalRefList() != null)
				((WfAssignedActivityTemplate) arg_AsgnTemplate).
				
				setPrincipalRefList(new
			PrincipalRefVector(getPrincipalRefList().toString()));

			// Each getter here returns a non-null vector and creates an empty one when the field
			// is null, so every list is copied.
			if (getRoleList() != null)
				((WfAssignedActivityTemplate) arg_AsgnTemplate).
			
				setRoleList(new RoleVector(getRoleList().toString()));	  
				
			if (getActorRoleList() != null)
		
				((WfAssignedActivityTemplate) arg_AsgnTemplate).setActorRoleList(new
			RoleVector(getActorRoleList().toString()));
												
			if (getVariableRefList() != null)
		
				((WfAssignedActivityTemplate) arg_AsgnTemplate).
					setVariableRefList(new
			VariableRefVector(getVariableRefList().toString()));

			if (getProjectRefList() != null)
				((WfAssignedActivityTemplate) arg_AsgnTemplate).
					setProjectRefList(new
			ProjectRefVector(getProjectRefList().toString()));

			if (getTeamRefList()!= null)
				((WfAssignedActivityTemplate) arg_AsgnTemplate).
					setTeamRefList(new
			TeamRefVector(getTeamRefList().toString()));
	
		} catch (DatastoreException ex) {
		     // copyAttributes declares no checked exceptions, so datastore and veto failures
		     // surface as WTRuntimeException.
		     throw new WTRuntimeException( ex );
		} catch (WTPropertyVetoException e) {
			throw new WTRuntimeException( e );
		}
	}

	/*
	 * Wraps the actor role in an assignee and adds it to the actor role list.
	 */
	public boolean addActorRole(ActorRole arg_role) throws WTException {

		try {
			WfActorRoleAssignee role = new WfActorRoleAssignee();
			role.setActorRole(arg_role);

			// Returns false when an equal assignee is already in actorRoleList.
			return addActorRoleAssignee(role);

		} catch (WTPropertyVetoException ex) {
			throw new WTException( ex );
		}
	}

	// Identity match (==) on the ActorRole, first occurrence only; returns false when nothing
	// matches.
	public boolean removeActorRole(ActorRole arg_role) throws WTException {

		java.util.Enumeration assigneeList = getActorRoleList().elements();
		WfActorRoleAssignee assignee = null;

		while (assigneeList.hasMoreElements()) {
			assignee = (WfActorRoleAssignee) assigneeList.nextElement();
			if (assignee.getActorRole() == arg_role) {
				actorRoleList.removeElement(assignee);
				return true;
			} else {
				continue;
			}
		}

		return false;
	}

	public java.util.Enumeration getActorRoles() {
		Vector aReturnVector = new Vector();
		Object obj = null;
                WfActorRoleAssignee actorAsg = null;

		// the list may still hold plain ActorRole objects; those are converted first

		if (actorRoleList != null && actorRoleList.size() > 0) {
			// Only the first element is inspected: a raw ActorRole causes the whole list to be
			// converted and stored once, and an assignee means the list is taken as already
			// wrapped. An empty or null list yields an empty enumeration.
			obj = actorRoleList.elementAt(0);
			java.util.Enumeration e;

			if (obj instanceof WfActorRoleAssignee) {
				e = getActorRoleList().elements();
				while (e.hasMoreElements()) {
					actorAsg = (WfActorRoleAssignee) e.nextElement();
					aReturnVector.addElement(actorAsg.getActorRole());
				}
			} else if (obj instanceof ActorRole) {
				setActorRoleList(convertRoles(actorRoleList));

				e = getActorRoleList().elements();
				while (e.hasMoreElements()) {
					actorAsg = (WfActorRoleAssignee) e.nextElement();
					aReturnVector.addElement(actorAsg.getActorRole());
				}
			}
		}

		return aReturnVector.elements();
	}

   // Wraps the variable info in an assignee. A duplicate, judged by equals in addVariableAssignee,
   // is rejected with false.
   public
   boolean addVariable( WfVariableInfo arg_varInfo ) throws WTException {

      WfVariableAssignee var = new WfVariableAssignee( arg_varInfo );

      // variable must be one that gets assigned a principal
      // reference at run-time activity
      // At DesignTime/AdministrationTime, checking complexity is expensive.
      // So all you can do is to add the variableName. When the assignment
      // rules are checked, i.e. at CheckInTime or when you hit next,
      // the engine will make sure that the variable can hold a principal's
      // reference

      return addVariableAssignee( var );
    }


        // Matches on the variable name with equals, so any info with the same name removes the
        // first such assignee. The element is located in the wrapped copy and then removed from
        // the field by equals through Vector.removeElement.
        public boolean removeVariable( WfVariableInfo arg_varInfo ) throws WTException {
        java.util.Enumeration assigneeList = null;
        WfVariableAssignee assignee = null;

        assigneeList = getVariableRefList().elements();

        while( assigneeList.hasMoreElements() ) {
            assignee = (WfVariableAssignee)assigneeList.nextElement();

            if( assignee.getVarName().equals( arg_varInfo.getName() )) {
                variableRefList.removeElement( assignee );
                return true;
            } 
		else {
                continue;
		}
        }

        return false;
    }

   /**
    * Adds the project as an assignee of this activity.
    */
   public
   boolean addProject( wt.project.ProjectReference  arg_project ) throws WTException {

	try {

      // Wraps the project reference; a veto while setting it is rethrown as WTException.
      WfProjectAssignee asg = new WfProjectAssignee();

      asg.setProject( arg_project );

      	return addProjectAssignee( asg );

	} catch (WTPropertyVetoException ex) {
		throw new WTException( ex );
	} 
       
   }

   // Identity match (==) on the ProjectReference; the assignee found in the wrapped copy is
   // removed from projectRefList by equals.
   public
   boolean removeProject( wt.project.ProjectReference  arg_project ) throws WTException {


        java.util.Enumeration assigneeList = getProjectRefList().elements();
        WfProjectAssignee assignee = null;

        while( assigneeList.hasMoreElements() ) {
            assignee = (WfProjectAssignee)assigneeList.nextElement();

            if( assignee.getProject() == arg_project ) {
                projectRefList.removeElement( assignee );
                return true;

            } else {
                continue;
            }
        }

        return false;
    }

    // Unwraps each project assignee into its ProjectReference and returns an enumeration over a
    // new vector.
    public java.util.Enumeration getProjectRefs() {
        Vector returnVector = new Vector();

        java.util.Enumeration e = getProjectRefList().elements();

        while( e.hasMoreElements() ) {
            WfProjectAssignee ref = (WfProjectAssignee)e.nextElement(); 
            returnVector.addElement( ref.getProject() );
        };

        return returnVector.elements();
    }

	@Override
	public java.lang.Class getExecObjClass() {
		// The runtime class matches the object that createWfNode builds.
		return wt.workflow.work.WfAssignedActivity.class;
	}

	/***********************
	 * API for WfAssignments 
	 **********************/

	public java.util.Enumeration getActorRoleAssignees() {
		// If the first element is a raw ActorRole, the field is replaced by its wrapped form
		// before enumerating, so the cast of every element to an assignee holds when the list was
		// uniformly raw.
		RoleVector v = getActorRoleList();

                if (v.size() > 0) {
                    if (v.elementAt(0) instanceof ActorRole) {
                        setActorRoleList(convertRoles(v));
                    }
                }
		// The enumeration walks the stored vector itself, not a copy.
		return getActorRoleList().elements();
	}

	public java.util.Enumeration getPrincipalAssignees() {
		// The field has just been replaced by its wrapped form, so this enumerates the stored
		// vector.
		return getPrincipalRefList().elements();
	}

	public java.util.Enumeration getProjectAssignees() {
		// Enumerates a wrapped copy, so the enumeration does not reflect later changes to
		// projectRefList.
		return getProjectRefList().elements();
	}

	public java.util.Enumeration getRoleAssignees() {

        		// Same first-element check as getActorRoleAssignees, applied to the role list.
        		RoleVector v = getRoleList();

		if (v.size() > 0) {
                        if (v.elementAt(0) instanceof Role) {
                            setRoleList(convertRoles(v));
                        }
                    }
               

		return getRoleList().elements();
	}

	public java.util.Enumeration getVariableAssignees() {
		return getVariableRefList().elements();
	}

	public boolean addActorRoleAssignee(WfActorRoleAssignee arg_assignee) {
		// Uses the field directly without conversion and relies on initialize having created it.
		// Duplicates are judged by equals and yield false.
		if (actorRoleList.contains(arg_assignee)) {
			return false;
		} else {
			actorRoleList.addElement(arg_assignee);
		}
		return true;
	}

	// WfAssignee must have principal resolved
	public boolean addPrincipalAssignee(WfPrincipalAssignee arg_assignee) {

            // Resolving the principal may fail; the catch below then treats the assignee as not
            // added.
            WTPrincipalReference prefReference = arg_assignee.getPrincipal();

            try {
                WTPrincipal wtp = prefReference.getPrincipal();
                boolean federated = wtp instanceof Federated;
                PersistenceHelper.isPersistent(wtp);
            // A federated principal that is not yet persistent is deduplicated by its source
            // object id instead of by equals. For example, adding two such principals with the
            // same source id adds the first and returns false for the second.
            if (federated && !PersistenceHelper.isPersistent(wtp)) {
                   String sourceId = ((Federated)wtp).getSourceObjectId();
                   Vector sid = principalSourceId;
                   if (sid == null) {
                      sid = new Vector();
                      principalSourceId = sid;
                   }
                   if (sid.contains(sourceId)) {
                      return false;
                   } else {
                      sid.addElement(sourceId);
                      principalRefList.addElement(arg_assignee);
                   }
                   return true;
                }
            } catch (WTException e) {
                // Any failure while resolving the principal is logged at debug level only, and the
                // assignee is not added.
                logger.debug("", e);
                return false;
            }

        // Persistent or non-federated principals are deduplicated by equals against the current
        // contents of the field.
        if (principalRefList.contains(arg_assignee)) {
            return false;
        } else {
            principalRefList.addElement(arg_assignee);
        }

		return true;
	}

	public boolean addProjectAssignee(WfProjectAssignee arg_assignee) {

		// Direct field access, so it relies on initialize; returns false for an equal assignee
		// already present.
		if (projectRefList.contains(arg_assignee)) {
			return false;
		} else {
			projectRefList.addElement(arg_assignee);
		}

		return true;
	}

	// WfAssignee must be resolved to a Role
	public boolean addRoleAssignee(WfRoleAssignee arg_assignee) {

		if (roleList.contains(arg_assignee)) {
			return false;
		} else {
			roleList.addElement(arg_assignee);
		}

		return true;
	}

        public boolean addVariableAssignee( WfVariableAssignee arg_assignee ) {

            // Direct field access on variableRefList, so changes here are visible to later
            // getVariableRefList copies.
            if( variableRefList.contains( arg_assignee )) {
                return false;
            } else {
                variableRefList.addElement( arg_assignee );
            }

            return true;
        }

	// Unlike removeVariable, this removes by equals on the assignee itself, not by variable name.
	public boolean removeVariableAssignee(WfVariableAssignee arg_assignee) {
		if (variableRefList.contains(arg_assignee)) {
			variableRefList.removeElement(arg_assignee);
			return true;
		} else {
			return false;
		}

	}

	// Removes by equals, whereas removeRole matches the Role by identity.
	public boolean removeRoleAssignee(WfRoleAssignee arg_assignee) {
		if (roleList.contains(arg_assignee)) {
			roleList.removeElement(arg_assignee);
			return true;
		} else {
			return false;
		}
	}

	public boolean removeProjectAssignee(WfProjectAssignee arg_assignee) {
		if (projectRefList.contains(arg_assignee)) {
			projectRefList.removeElement(arg_assignee);
			return true;
		} else {
			return false;
		}
	}

	// Removes by equals on the assignee, whereas the removePrincipal overloads match by identity.
	public boolean removePrincipalAssignee(WfPrincipalAssignee arg_assignee) {
		if (principalRefList.contains(arg_assignee)) {
			principalRefList.removeElement(arg_assignee);
			return true;
		} else {
			return false;
		}
	}

	// Removes by equals on the assignee, whereas removeActorRole matches the ActorRole by
	// identity.
	public boolean removeActorRoleAssignee(WfActorRoleAssignee arg_assignee) {
		if (actorRoleList.contains(arg_assignee)) {
			actorRoleList.removeElement(arg_assignee);
			return true;
		} else {
			return false;
		}
	}

        public Enumeration getTeamAssignees() {
            // Enumerates a wrapped copy of teamRefList.
            return getTeamRefList().elements();
        }

        // WfAssignee must have team resolved
        public boolean addTeamAssignee( WfTeamAssignee arg_assignee ) {
            // Direct field access; an equal assignee already present makes this return false.
            if( teamRefList.contains( arg_assignee )) {
                return false;
            } else {
                teamRefList.addElement( arg_assignee );
            }

            return true;
        }

        public boolean removeTeamAssignee( WfTeamAssignee arg_assignee ) {
            // Removes by equals on the assignee; returns false when it is absent.
            if( teamRefList.contains( arg_assignee )) {
                teamRefList.removeElement( arg_assignee );
                return true;
            } else {
                return false;
            }
        }

        // Unwraps each team assignee through getTeam and returns an enumeration over a new vector.
        public java.util.Enumeration getTeamRefs() {
            Vector returnVector = new Vector();

            java.util.Enumeration e = getTeamRefList().elements();

            while( e.hasMoreElements() ) {
                WfTeamAssignee ref = (WfTeamAssignee)e.nextElement(); 
                returnVector.addElement( ref.getTeam() );
            };

            return returnVector.elements();
        }

        // Wraps the TeamTemplate in a WfTeamAssignee and adds it to the list.
        public boolean addTeamTemplate( TeamTemplateReference arg_TeamTemplateRef ) throws WTException {
            try {

		// The template reference goes into the same team list as team references, and
		// getTeamTemplateRefs reads it back through getTeamTemplate.
		WfTeamAssignee asg = new WfTeamAssignee();

		asg.setTeamTemplate( arg_TeamTemplateRef );

		return addTeamAssignee( asg );

		} catch (WTPropertyVetoException ex) {
			throw new WTException( ex );
		}
        }
	

        // Collects getTeamTemplate from every entry of the team list into a new vector.
        public Enumeration getTeamTemplateRefs() {
            Vector returnVector = new Vector();

            java.util.Enumeration e = getTeamRefList().elements();

            while( e.hasMoreElements() ) {
                WfTeamAssignee asg= (WfTeamAssignee)e.nextElement();
                returnVector.addElement( asg.getTeamTemplate() );
            };

            return returnVector.elements();
        }

	// @return boolean; true if the TeamTemplate was removed
	public boolean removeTeamTemplate( TeamTemplateReference arg_TeamTemplateRef ) {
            // Identity match (==) on the template reference. The first match is removed from the
            // field, and false is returned when none is found.
            java.util.Enumeration assigneeList = getTeamRefList().elements();
            WfTeamAssignee assignee = null;

            while( assigneeList.hasMoreElements() ) {
                assignee = (WfTeamAssignee)assigneeList.nextElement();
                if( assignee.getTeamTemplate() == arg_TeamTemplateRef ){
                    teamRefList.removeElement( assignee );
                    return true;
                }
            }

            return false;
        }

	/**
	 * To create a valid new instance of WfAssignedActivityTemplate, you
	 * should use this method. The new instance will be put in a default
	 * container.
	 * 
	 * @return WfAssignedActivityTemplate
	 */
	public static WfAssignedActivityTemplate newWfAssignedActivityTemplate()
			throws WTException {
		// The no-argument initialize places the new object in the exchange container.
		WfAssignedActivityTemplate a_WfAssignedActivityTemplate = new WfAssignedActivityTemplate();

		a_WfAssignedActivityTemplate.initialize();

		return a_WfAssignedActivityTemplate;
	}

	public static WfAssignedActivityTemplate newWfAssignedActivityTemplate(
			WTContainerRef a_container) throws WTException {
		WfAssignedActivityTemplate a_WfAssignedActivityTemplate = new WfAssignedActivityTemplate();

		// initialize creates the empty assignee vectors, which the add and remove methods need
		// before use.
		a_WfAssignedActivityTemplate.initialize(a_container);

		return a_WfAssignedActivityTemplate;
	}

	/**
	 * Copy the object to another container
	 */
	@Override
	public WfTemplateObject copy(WTContainerRef a_newWTContainerRef)
			throws WTException {

		// A new template is created in the target container and receives every attribute through
		// copyAttributes.
		WfAssignedActivityTemplate a_object = newWfAssignedActivityTemplate(a_newWTContainerRef);
		copyAttributes(a_object);

		return a_object;

	}

	/* Externalizable Methods */

	@Override
	boolean readVersion3643218434025406576L(ObjectInput in, long serialVersionUID, boolean rev)
    	   	throws IOException, ClassNotFoundException

	{

    	   	   	// With rev false, the superclass fields are read first, because they precede this
    	   	   	// class's fields in the stream.
    	   	   	if (!rev)
    	   	    super_readExternal_WfAssignedActivityTemplate( in );

   
    	   	   	// Fields are read in the fixed order they were written in; reordering them would
    	   	   	// misassign every later field.
    	   	   	actorRoleList = (RoleVector)(in.readObject());
    	   	  	instructions = (String)(in.readObject());
    	   	  	principalRefList = (PrincipalRefVector)(in.readObject());
    	   	  	projectRefList = (ProjectRefVector)(in.readObject());
    	   	  	roleList = (RoleVector)(in.readObject());
    	   	  	sendNotification = (in.readBoolean());  
    	   	  	signingRequired = (in.readBoolean());
    	   	  	taskName = (String)(in.readObject());
    	   	  	teamRefList = (TeamRefVector)(in.readObject());
    	   	  	teamReference = (wt.team.TeamReference)(in.readObject());
    	   	  	teamTemplateReference = (wt.team.TeamTemplateReference)(in.readObject());
    	   	    teamVariableName = (String)(in.readObject());
    	   	    variableRefList = (VariableRefVector)(in.readObject());
    	   	 
	 
    	 // The current layout always reads completely.
    	 return true;
	} 



	@Override
	protected void initialize() throws WTException {
		System.out.println("In WfAssignedActivityTemplate.initialize for getExchangeRef");
		// Announces itself on standard output, then uses the exchange container as the default
		// container.
		initialize(WTContainerHelper.service
				.getExchangeRef());
	}

	@Override
	protected void initialize(WTContainerRef a_WTContainerRef)
			throws WTException {

		super.initialize(a_WTContainerRef);
		// Starts every assignee list empty, so getters and add methods find non-null vectors.
		principalRefList = new PrincipalRefVector();
		roleList = new RoleVector();
		actorRoleList = new RoleVector();
		variableRefList = new VariableRefVector();
		projectRefList = new ProjectRefVector();
                teamRefList = new TeamRefVector();
	}

	// Builds a new vector with each raw ActorRole wrapped as a WfActorRoleAssignee and each raw
	// Role as a WfRoleAssignee, and keeps existing assignees as they are. Elements of any other
	// type are dropped. For example, [Role A, WfRoleAssignee B, a String] becomes
	// [WfRoleAssignee(A), B]. The input vector is not modified.
	protected RoleVector convertRoles(RoleVector arg_roleVector) {

		int i_size = 0;
		WfActorRoleAssignee actAsg = null;
		WfRoleAssignee asg = null;

		RoleVector returnVector = new RoleVector();

		i_size = arg_roleVector.size();

		if (i_size <= 0) {
			return returnVector;
		} else {

            for( int i = 0; i < i_size; i++ ) {
                try {

				// The ActorRole test comes first, and the first matching branch decides how an
				// element is wrapped.
				if (arg_roleVector.elementAt(i) instanceof ActorRole) {

					actAsg = new WfActorRoleAssignee();
					actAsg.setActorRole((ActorRole) arg_roleVector.elementAt(i));
					returnVector.addElement(actAsg);

				} else if (arg_roleVector.elementAt(i) instanceof Role) {

					asg = new WfRoleAssignee();
					asg.setRole((Role) arg_roleVector.elementAt(i));
					returnVector.addElement(asg);
				}

				// if the vector already has WfAssignees in it, no
				// problem.
				else if (arg_roleVector.elementAt(i) instanceof WfRoleAssignee
						|| arg_roleVector.elementAt(i) instanceof WfActorRoleAssignee) {
					returnVector.addElement(arg_roleVector.elementAt(i));
				}

                } catch (WTPropertyVetoException ex) {
                     // A vetoed element is logged and left out, so the result can be shorter than
                     // the input.
                     logger.error( "", ex );
                }
			}

			return returnVector;
		}
	}

	// Wraps raw WTPrincipalReference entries as WfPrincipalAssignee and keeps existing assignees;
	// other types and vetoed elements are dropped, and the input is not changed.
	protected PrincipalRefVector convertPRefs(PrincipalRefVector arg_VectorIn) {

		int i_size = 0;
		WfPrincipalAssignee asg = null;

		PrincipalRefVector returnVector = new PrincipalRefVector();

		i_size = arg_VectorIn.size();

		if (i_size <= 0) {
			return returnVector;
		} else {

			for (int i = 0; i < i_size; i++) {

				try {
					
				if (arg_VectorIn.elementAt(i) instanceof WTPrincipalReference) {
					asg = new WfPrincipalAssignee();
					asg.setPrincipal((WTPrincipalReference) arg_VectorIn
							.elementAt(i));
					returnVector.addElement(asg);
				}

				// if the vector already has WfAssignees in it, no problem.
				else if (arg_VectorIn.elementAt(i) instanceof WfPrincipalAssignee) {
					returnVector.addElement(arg_VectorIn.elementAt(i));
				}
				} catch (WTPropertyVetoException ex) {
                     logger.error( "", ex );
                }
			}

			return returnVector;
		}
	}

	// Same pattern for projects: ProjectReference entries are wrapped, WfProjectAssignee entries
	// are kept, and anything else is dropped.
	protected ProjectRefVector convertProjectRefs(
			ProjectRefVector arg_VectorIn) {

		int i_size = 0;
		WfProjectAssignee asg = null;

		ProjectRefVector returnVector = new ProjectRefVector();

		i_size = arg_VectorIn.size();

		if (i_size <= 0) {
			return returnVector;
		} else {

			for (int i = 0; i < i_size; i++) {

		    try {
				if (arg_VectorIn.elementAt(i) instanceof ProjectReference) {
					asg = new WfProjectAssignee();
					asg.setProject((ProjectReference) arg_VectorIn
							.elementAt(i));
					returnVector.addElement(asg);
				}

				// if the vector already has WfAssignees in it, no problem.
				else if (arg_VectorIn.elementAt(i) instanceof WfProjectAssignee) {
					returnVector.addElement(arg_VectorIn.elementAt(i));
				}
			} catch (WTPropertyVetoException ex) {
                     logger.error( "", ex );
                }

		}

                return returnVector;
            }
        }

        // WfVariableInfo entries are wrapped through the assignee constructor and existing
        // assignees are kept. No veto can occur here, so there is no catch, and other types are
        // dropped.
        protected VariableRefVector convertVariableRefs( VariableRefVector arg_VectorIn ) {
            int i_size = 0;
            WfVariableAssignee asg = null;

            VariableRefVector returnVector = new VariableRefVector();

            i_size = arg_VectorIn.size();

            if( i_size <= 0 ) {
                return returnVector;
                } else {

                for( int i = 0; i < i_size; i++ ) {
                    if( arg_VectorIn.elementAt(i) instanceof WfVariableInfo ) {
                        asg = new WfVariableAssignee( (WfVariableInfo) arg_VectorIn.elementAt( i ));
                        returnVector.addElement( asg );

                    } else if( arg_VectorIn.elementAt( i ) instanceof WfVariableAssignee ) {

                        returnVector.addElement( arg_VectorIn.elementAt( i ));
                    }
                }
            }

            return returnVector;
        }

        protected TeamRefVector convertTeamRefs( TeamRefVector arg_TeamRefVector ) {
            int i_size = 0;
            WfTeamAssignee asg = null;

            // the converted entries go into a new vector; the input is left unchanged
            TeamRefVector returnVector = new TeamRefVector();

            // TeamReference entries are wrapped through setTeam and existing WfTeamAssignee
            // entries are kept; other types and vetoed entries are dropped.
            i_size = arg_TeamRefVector.size();

            if( i_size <= 0 ) {
                return returnVector;
            } else {

                for( int i = 0; i < i_size; i++ ) {
                    try {
                        if( arg_TeamRefVector.elementAt( i ) instanceof wt.team.TeamReference ) {
                            asg = new WfTeamAssignee();
                            asg.setTeam((wt.team.TeamReference)arg_TeamRefVector.elementAt(i));
                            returnVector.addElement( asg );
                        }
                        else if( arg_TeamRefVector.elementAt( i ) instanceof WfTeamAssignee ) {
                            returnVector.addElement( arg_TeamRefVector.elementAt( i ));
                        }

                    } catch (WTPropertyVetoException ex) {
                           logger.error( "", ex );
                    }
                }
            }

            return returnVector;
        }
   
        public ProjectRefVector covertGetProjectRefList() {
            // Returns a wrapped copy of projectRefList without the null handling of
            // getProjectRefList.
            return convertProjectRefs( projectRefList );
        }
    
        public boolean isPDFRenderer()
        {
        		// Returns true only when the renderer code equals TYPE_PDF, which is 1; every
        		// other code gives false.
        		int i = getContextSignature().getRenderer();
        		if (i == 1 )
        		{
        			return true;
        		}
        		else
        			return false;
        }

    public java.util.Vector<String> getPoolReferenceStrings() throws WTException
    {
        java.util.Vector<String> returnVector;
        // The resource pool maps each Role to a Vector of reference strings.
        HashMap map = getContextSignature().getResourcePool();

        if (map == null) {
            // A missing pool gives an empty vector, not null.
            return new Vector<String>();
        }

        java.util.Iterator i = map.keySet().iterator();

        returnVector = new Vector<String>();

        while (i.hasNext()) {
            Role r = (Role)i.next();
            Vector temp = (Vector)map.get(r);

            // All roles' strings are flattened into one vector. Duplicates across roles are kept,
            // so a string pooled under two roles appears twice.
            returnVector.addAll(temp);
        }

        return returnVector;
    }

    public java.util.Vector<String> getPoolReferenceStrings(Role arg_role) throws WTException {
        Vector returnVector = null;
        HashMap poolMap = getContextSignature().getResourcePool();

        if (poolMap != null) {
            // Returns the pool's own vector for the role, not a copy. The result is null when
            // there is no pool or the role has no entry.
            returnVector = (Vector) poolMap.get(arg_role);
        }

        return returnVector;
    }

    public java.util.Vector<String> getResourcePoolStrings(Role arg_role) throws WTException {
       java.util.Vector<String> aReturnVector;
       HashMap aMap = getContextSignature().getResourcePool();

       // Like the single-role getPoolReferenceStrings, but it reads the map without a null test on
       // the map; a role without an entry gives null.
       aReturnVector = (Vector<String>)aMap.get(arg_role);

       return aReturnVector;
   }

    public HashMap<Role, Vector<String>> getPoolMap() {
	// Returns the context signature's pool map itself.
	return getContextSignature().getResourcePool();
    }

    /*
     * Return an HashMap containing permission info for a given actor,
     * principal or a role.  The hashmap has Role as Key and a Boolean[]
     * as value.
     */
    public HashMap<Role, Boolean[]> getPermissionMap(WfAssignee a_Assignee)
	    throws WTException {
	// Stays null when no key can be built for the assignee or when every lookup below finds
	// nothing.
	HashMap<Role, Boolean[]> returnMap = null;

	if (VERBOSE)
	    System.out.println("==> getPermissionMap START <==");

	if (VERBOSE)
	    System.out.println("==> a_Assignee:" + a_Assignee);

	// Keys are built as "name_Role", "displayName_Principal", "name_ActorRole" or "varName_Var";
	// any other assignee type gives null, and the method then returns null.
	String stringFormatAssignee = buildStringFormatAssignee(a_Assignee);
	if (VERBOSE)
	    System.out.println("==> stringFormatAssignee:" + stringFormatAssignee);

	if (stringFormatAssignee != null) {

	    returnMap = getContextSignature().getRouteSetupInfoForAssignee(
		    stringFormatAssignee);
	    //The below will execute for a new Actor havn't set up anything yet.
	    if (returnMap == null) {
		if(VERBOSE)System.out.println("permissionMap was null");

		// for an actor role, fall back to the permission map of the
		// creator's display name
		if (a_Assignee instanceof WfActorRoleAssignee) {
		    if(VERBOSE)System.out.println("Getting permissionMap for CREATOR");

		    // The first fallback retries with the actor role's display text in place of its string
		    // form.
		    stringFormatAssignee = buildStringFormatCreatorAssignee(a_Assignee);
		    returnMap = getContextSignature().getRouteSetupInfoForAssignee(
			    stringFormatAssignee);
		    if (returnMap== null) {
			if(VERBOSE) {
			    System.out.println("permissionMap for CREATOR was null");
			    System.out.println("Looking for Actor in case of other language locales");
			}
			// try to see if there is anything with ActorRole ending
			StringBuffer actorRole = new StringBuffer();
			returnMap = null;
			// The last fallback scans every stored route setup key and takes the first one ending
			// in "ActorRole". Because it iterates a HashMap's key set, which entry is taken among
			// several such keys is not predictable.
			HashMap tmpRouteSetup = getContextSignature()
				.getRouteSetupInfo();
			if (tmpRouteSetup != null) {
			    Set keySet = tmpRouteSetup.keySet();
			    if (keySet != null) {
				for (Iterator iterator = keySet
					.iterator(); iterator
					.hasNext();) {
				    String element = (String) iterator
					    .next();
				    // The matched key is kept only for the verbose trace; the map found for it is
				    // what is returned.
				    if (element.endsWith("ActorRole")) {
					returnMap = getContextSignature()
						.getRouteSetupInfoForAssignee(
							element);
					actorRole.append(element);
					if(VERBOSE)System.out
						.println("ActorRole found :: "
								+ actorRole + " Permission Map :: "
								+ returnMap);
					break;
				    }
				}
			    }
			}
		    }
		}
	    }

	}
	
	if(VERBOSE) {
	    System.out.println("==> permissionMap:" + returnMap);
	    System.out.println("==> getPermissionMap END <==");
	}

	return returnMap;
    }

    /**
     * @param assignee
     * @param permissionMap
     */
    public void setPermissionMap(WfAssignee assignee, HashMap<Role, Boolean[]> permissionMap ) throws WTException {
	
	// Uses the same key scheme as getPermissionMap, so a map stored here is found by the first
	// lookup there. For assignee types other than role, principal, actor role and variable the key
	// is null.
	String strAssignee = buildStringFormatAssignee(assignee);
	getContextSignature().setRouteSetupInfoForAssignee(strAssignee, permissionMap);
       
    }

    public void setPermissionMap( String poolRef, String sLabel, HashMap<Role, Boolean[]> permissionMap ) throws WTException {

	// The key is the label, an underscore and the pool reference; for example, label "Review" and
	// reference "p1" give "Review_p1".
	String strAssignee = buildStringFormatAssignee(poolRef, sLabel);
	getContextSignature().setRouteSetupInfoForAssignee(strAssignee, permissionMap);
    }

    /*
     * Adds or replaces the permissions of one role in the permission map
     * stored under the given route key and label.
     */
    public void appendPermissionMap( String a_routeKey, String label, Role a_role, Boolean[] stringArrayValues ) throws WTException {

	// Permission Map
	HashMap<Role, Boolean[]> permissionMap = null;
	// Reads the existing map for the key or starts an empty one, so permissions already stored for
	// other roles are kept. An entry for the same role is replaced.
	String permissionID = buildStringFormatAssignee(a_routeKey, label);
	permissionMap = getContextSignature().getRouteSetupInfoForAssignee(permissionID);
	if (permissionMap == null) {
	    permissionMap = new HashMap<Role, Boolean[]>();
	}
	permissionMap.put(a_role, stringArrayValues);		// appending role to map

	// Put the map back to RouteSetup
	getContextSignature().setRouteSetupInfoForAssignee(permissionID, permissionMap);

    }

	// this method allows you to add any entries to the resource pool....
    public void addResourcePool(String a_referenceString, Role r) {

		// A missing pool is created here and written back at the end through setResourcePool.
		HashMap map = getContextSignature().getResourcePool();

        if (map == null) {
            map = new HashMap();
        }

		// see if there are values there already for the role..
        Object obj = map.get(r);
        Vector v = null;

        if (obj == null) {

            // first time here...
            v = new Vector();

        } else {
            v = (Vector) obj;
        }

        // add the new instance
        if (!v.contains(a_referenceString)) {
            v.add(a_referenceString);
        }

        // put the map into the variable
        map.put(r, v);

        getContextSignature().setResourcePool(map);
    }

    public void removeResourcePool(String a_referenceString, Role r) {

		HashMap map = getContextSignature().getResourcePool();
        // Reads the pool map without a null test. A role with no vector returns without any
        // change.
        Vector v = (Vector) map.get(r);

        if (v == null) {
            // its empty here
            return;
        }

        int index = v.indexOf(a_referenceString);
        if (index >= 0) {
            // Only the first occurrence is removed, directly from the pool's vector;
            // setResourcePool is not called.
            v.remove(index);
        }
    }

    public void grantActorPermissionsToAllRoles(ActorRole actor, WfProcessTemplate aTemplate) throws WTException {

    // Every role known to the given process template gets an entry, and the actor's previous map
    // is replaced as a whole, so entries for roles outside the template are dropped.
    Collection col = aTemplate.getRolesInCurrentTemplate().keySet();
    	String strAssignee = buildStringFormatAssignee(actor);

    	HashMap<Role, Boolean[]> actorPermissionMap = new HashMap<Role, Boolean[]>();

	Iterator iterator = col.iterator();
	while(iterator.hasNext()) {

	    Role key = (Role)iterator.next();

	    // Every slot of the three-element array is set to TRUE.
	    Boolean[] value = new Boolean[3];
		
	    // set value to true
	    for(int i=0;i < value.length; i++) {
	        value[i] = Boolean.TRUE;
	    }

		// add to map
		actorPermissionMap.put(key, value);

	}
	// write back to route setup
	getContextSignature().setRouteSetupInfoForAssignee(strAssignee, actorPermissionMap);

    }

	// Principals use their display name and the other types use their string form, each followed
	// by a type suffix; for example, a variable named x gives "x_Var". Project and team assignees
	// fall through to null.
	private String buildStringFormatAssignee(WfAssignee a_Assignee)
			throws WTException {

		String stringName = null;

		if (a_Assignee instanceof WfRoleAssignee) {
			stringName = ((WfRoleAssignee) a_Assignee).getRole().toString()
					+ "_Role";
		} else if (a_Assignee instanceof WfPrincipalAssignee) {
			stringName = ((WfPrincipalAssignee) a_Assignee).getPrincipal()
					.getDisplayName()
					+ "_Principal";
		} else if (a_Assignee instanceof WfActorRoleAssignee) {
			stringName = ((WfActorRoleAssignee) a_Assignee).getActorRole()
					.toString()
					+ "_ActorRole";
		} else if (a_Assignee instanceof WfVariableAssignee) {
			stringName = ((WfVariableAssignee) a_Assignee).getVarName()
					.toString()
					+ "_Var";
		}

		return stringName;
	}

	private String buildStringFormatAssignee(String a_routeKey, String label)
			throws WTException {
		String stringFormatAssignee = null;

		// Label first, then the route key, joined by one underscore.
		stringFormatAssignee = label + "_" + a_routeKey;

		return stringFormatAssignee;
	}

    private String buildStringFormatAssignee(ActorRole aActorRole) throws WTException {
        String stringFormatAssignee = null;

    // Produces the same key as the actor role branch of the assignee-based overload, without
    // needing an assignee wrapper.
    stringFormatAssignee = aActorRole.toString() + "_ActorRole";

        return stringFormatAssignee;
    }

    private String buildStringFormatCreatorAssignee(WfAssignee aAssignee)
        throws WTException
    {
        String stringName = null;

	if (aAssignee instanceof WfActorRoleAssignee) {
		// Uses getDisplay rather than toString, which is what lets getPermissionMap retry under a
		// second key form. Any non-actor-role assignee gives null.
		stringName = ((WfActorRoleAssignee) aAssignee).getActorRole().getDisplay()
					+ "_ActorRole";

	}
	return stringName;
    }
}
