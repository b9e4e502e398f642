/*
 * Holds the assignment data of an assigned activity template and moves it through two
 * externalization paths. The data is principal, role, actor role, variable, project and team
 * lists, the task name, the notification and signing flags, the instructions, a team reference, a
 * team variable name and a team template reference. Each setter first passes its value to a
 * package-private validate hook, which is empty here, and then stores it. The object-stream form
 * is a version marker, the superclass state, then the thirteen fields in a fixed order, and
 * reading dispatches on the marker through readVersion. The datastore form stores each list as its
 * string form and rebuilds it from that string.
 */
package wt.workflow.definer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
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
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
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

/**
 * Generated base of WfAssignedActivityTemplate: its principalRefList, roleList, taskName, sendNotification, actorRoleList, variableRefList, projectRefList, teamReference, teamVariableName, instructions, signingRequired, teamTemplateReference, teamRefList.
 */
public abstract class _WfAssignedActivityTemplate extends WfTemplateObject implements Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.definer.definerResource";
    /**
     * CLASSNAME names the concrete subclass WfAssignedActivityTemplate, not this abstract base, so
     * introspection and the version-mismatch message report the concrete class.
     */
    static final String CLASSNAME = WfAssignedActivityTemplate.class.getName();

    public static final String PRINCIPAL_REF_LIST = "principalRefList";
    PrincipalRefVector principalRefList;

    /**
     * The list fields have only protected accessors, so outside the package and its subclasses
     * they are reached only through the subclass's own methods.
     */
    protected PrincipalRefVector getPrincipalRefList() {
        return principalRefList;
    }

    /**
     * The validate hook runs before the assignment; because it is empty here, any value, null
     * included, is stored.
     */
    protected void setPrincipalRefList(PrincipalRefVector principalRefList) {
        principalRefListValidate(principalRefList);
        this.principalRefList = principalRefList;
    }

    /**
     * Package-private and empty: a subclass in the same package can override it to reject a value,
     * while this version accepts everything.
     */
    void principalRefListValidate(PrincipalRefVector principalRefList) {
    }

    public static final String ROLE_LIST = "roleList";
    RoleVector roleList;

    protected RoleVector getRoleList() {
        return roleList;
    }

    protected void setRoleList(RoleVector roleList) {
        roleListValidate(roleList);
        this.roleList = roleList;
    }

    void roleListValidate(RoleVector roleList) {
    }

    public static final String TASK_NAME = "taskName";
    String taskName;

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        taskNameValidate(taskName);
        this.taskName = taskName;
    }

    void taskNameValidate(String taskName) {
    }

    public static final String SEND_NOTIFICATION = "sendNotification";
    /**
     * Stored as a primitive boolean in both forms, so it can never be null; a new template starts
     * with false.
     */
    boolean sendNotification;

    public boolean isSendNotification() {
        return sendNotification;
    }

    public void setSendNotification(boolean sendNotification) {
        sendNotificationValidate(sendNotification);
        this.sendNotification = sendNotification;
    }

    void sendNotificationValidate(boolean sendNotification) {
    }

    public static final String ACTOR_ROLE_LIST = "actorRoleList";
    /**
     * actorRoleList has the same RoleVector type as roleList, so only its key and its place in the
     * stream keep the two lists apart.
     */
    RoleVector actorRoleList;

    protected RoleVector getActorRoleList() {
        return actorRoleList;
    }

    protected void setActorRoleList(RoleVector actorRoleList) {
        actorRoleListValidate(actorRoleList);
        this.actorRoleList = actorRoleList;
    }

    void actorRoleListValidate(RoleVector actorRoleList) {
    }

    public static final String VARIABLE_REF_LIST = "variableRefList";
    VariableRefVector variableRefList;

    protected VariableRefVector getVariableRefList() {
        return variableRefList;
    }

    protected void setVariableRefList(VariableRefVector variableRefList) {
        variableRefListValidate(variableRefList);
        this.variableRefList = variableRefList;
    }

    void variableRefListValidate(VariableRefVector variableRefList) {
    }

    public static final String PROJECT_REF_LIST = "projectRefList";
    ProjectRefVector projectRefList;

    protected ProjectRefVector getProjectRefList() {
        return projectRefList;
    }

    protected void setProjectRefList(ProjectRefVector projectRefList) {
        projectRefListValidate(projectRefList);
        this.projectRefList = projectRefList;
    }

    void projectRefListValidate(ProjectRefVector projectRefList) {
    }

    public static final String TEAM_REFERENCE = "teamReference";
    TeamReference teamReference;

    public TeamReference getTeamReference() {
        return teamReference;
    }

    public void setTeamReference(TeamReference teamReference) throws WTPropertyVetoException {
        teamReferenceValidate(teamReference);
        this.teamReference = teamReference;
    }

    /**
     * This hook declares WTPropertyVetoException, so an override can veto a team reference, while
     * the list hooks declare no checked exception.
     */
    void teamReferenceValidate(TeamReference teamReference) throws WTPropertyVetoException {
    }

    public static final String TEAM_VARIABLE_NAME = "teamVariableName";
    String teamVariableName;

    public String getTeamVariableName() {
        return teamVariableName;
    }

    public void setTeamVariableName(String teamVariableName) throws WTPropertyVetoException {
        teamVariableNameValidate(teamVariableName);
        this.teamVariableName = teamVariableName;
    }

    void teamVariableNameValidate(String teamVariableName) throws WTPropertyVetoException {
    }

    public static final String INSTRUCTIONS = "instructions";
    String instructions;

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) throws WTPropertyVetoException {
        instructionsValidate(instructions);
        this.instructions = instructions;
    }

    void instructionsValidate(String instructions) throws WTPropertyVetoException {
    }

    public static final String SIGNING_REQUIRED = "signingRequired";
    /**
     * The explicit false is the same as the Java default; a datastore or stream read replaces it
     * with the stored value.
     */
    boolean signingRequired = false;

    public boolean isSigningRequired() {
        return signingRequired;
    }

    public void setSigningRequired(boolean signingRequired) throws WTPropertyVetoException {
        signingRequiredValidate(signingRequired);
        this.signingRequired = signingRequired;
    }

    void signingRequiredValidate(boolean signingRequired) throws WTPropertyVetoException {
    }

    public static final String TEAM_TEMPLATE_REFERENCE = "teamTemplateReference";
    TeamTemplateReference teamTemplateReference;

    public TeamTemplateReference getTeamTemplateReference() {
        return teamTemplateReference;
    }

    public void setTeamTemplateReference(TeamTemplateReference teamTemplateReference) throws WTPropertyVetoException {
        teamTemplateReferenceValidate(teamTemplateReference);
        this.teamTemplateReference = teamTemplateReference;
    }

    void teamTemplateReferenceValidate(TeamTemplateReference teamTemplateReference) throws WTPropertyVetoException {
    }

    public static final String TEAM_REF_LIST = "teamRefList";
    TeamRefVector teamRefList;

    protected TeamRefVector getTeamRefList() {
        return teamRefList;
    }

    protected void setTeamRefList(TeamRefVector teamRefList) {
        teamRefListValidate(teamRefList);
        this.teamRefList = teamRefList;
    }

    void teamRefListValidate(TeamRefVector teamRefList) {
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Looks up the metadata by the conceptual class name, so it returns the info of the concrete
     * subclass and not of this base.
     */
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Marker written ahead of this class's fields; readVersion accepts a stream only if its marker
     * equals this value.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 3643218434025406576L;

    /**
     * Writes the marker, the superclass state, and then the thirteen fields. The two flags are
     * written as primitives and the rest as objects that may be null. This order must match
     * readVersion3643218434025406576L exactly, or every later field is read into the wrong slot.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(principalRefList);
        output.writeObject(roleList);
        output.writeObject(taskName);
        output.writeBoolean(sendNotification);
        output.writeObject(actorRoleList);
        output.writeObject(variableRefList);
        output.writeObject(projectRefList);
        output.writeObject(teamReference);
        output.writeObject(teamVariableName);
        output.writeObject(instructions);
        output.writeBoolean(signingRequired);
        output.writeObject(teamTemplateReference);
        output.writeObject(teamRefList);
    }

    /**
     * Lets a subclass write the superclass state without this class's marker and fields.
     */
    protected void super_writeExternal_WfAssignedActivityTemplate(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    /**
     * Reads the marker first, then readVersion chooses the reader; superDone false tells that
     * reader to read the superclass state itself.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion((WfAssignedActivityTemplate) this, input, version, false, false);
    }

    protected void super_readExternal_WfAssignedActivityTemplate(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * Saves the list wrappers by toString, with null saved as null. The two references go through
     * writeObject together with their class, and the remaining fields are plain strings or
     * booleans.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(PRINCIPAL_REF_LIST, principalRefList == null ? null : principalRefList.toString());
        output.setString(ROLE_LIST, roleList == null ? null : roleList.toString());
        output.setString(TASK_NAME, taskName);
        output.setBoolean(SEND_NOTIFICATION, sendNotification);
        output.setString(ACTOR_ROLE_LIST, actorRoleList == null ? null : actorRoleList.toString());
        output.setString(VARIABLE_REF_LIST, variableRefList == null ? null : variableRefList.toString());
        output.setString(PROJECT_REF_LIST, projectRefList == null ? null : projectRefList.toString());
        output.writeObject(TEAM_REFERENCE, teamReference, TeamReference.class, true);
        output.setString(TEAM_VARIABLE_NAME, teamVariableName);
        output.setString(INSTRUCTIONS, instructions);
        output.setBoolean(SIGNING_REQUIRED, signingRequired);
        output.writeObject(TEAM_TEMPLATE_REFERENCE, teamTemplateReference, TeamTemplateReference.class, true);
        output.setString(TEAM_REF_LIST, teamRefList == null ? null : teamRefList.toString());
    }

    /**
     * Rebuilds each list from its stored string through the wrapper's String constructor; a null
     * string leaves the field null instead of building a wrapper.
     */
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        String _principalRefList = input.getString(PRINCIPAL_REF_LIST);
        principalRefList = (_principalRefList == null) ? null : new PrincipalRefVector(_principalRefList);
        String _roleList = input.getString(ROLE_LIST);
        roleList = (_roleList == null) ? null : new RoleVector(_roleList);
        taskName = input.getString(TASK_NAME);
        sendNotification = input.getBoolean(SEND_NOTIFICATION);
        String _actorRoleList = input.getString(ACTOR_ROLE_LIST);
        actorRoleList = (_actorRoleList == null) ? null : new RoleVector(_actorRoleList);
        String _variableRefList = input.getString(VARIABLE_REF_LIST);
        variableRefList = (_variableRefList == null) ? null : new VariableRefVector(_variableRefList);
        String _projectRefList = input.getString(PROJECT_REF_LIST);
        projectRefList = (_projectRefList == null) ? null : new ProjectRefVector(_projectRefList);
        teamReference = (TeamReference) input.readObject(TEAM_REFERENCE, teamReference, TeamReference.class, true);
        teamVariableName = input.getString(TEAM_VARIABLE_NAME);
        instructions = input.getString(INSTRUCTIONS);
        signingRequired = input.getBoolean(SIGNING_REQUIRED);
        teamTemplateReference = (TeamTemplateReference) input.readObject(TEAM_TEMPLATE_REFERENCE, teamTemplateReference, TeamTemplateReference.class, true);
        String _teamRefList = input.getString(TEAM_REF_LIST);
        teamRefList = (_teamRefList == null) ? null : new TeamRefVector(_teamRefList);
    }

    /**
     * Reader for the layout of the current marker. When superDone is true the caller has already
     * read the superclass part, so only this class's fields are read. It returns true once all
     * thirteen fields are read.
     */
    boolean readVersion3643218434025406576L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone) {
            super.readExternal(input);
        }
        principalRefList = (PrincipalRefVector) input.readObject();
        roleList = (RoleVector) input.readObject();
        taskName = (String) input.readObject();
        sendNotification = input.readBoolean();
        actorRoleList = (RoleVector) input.readObject();
        variableRefList = (VariableRefVector) input.readObject();
        projectRefList = (ProjectRefVector) input.readObject();
        teamReference = (TeamReference) input.readObject();
        teamVariableName = (String) input.readObject();
        instructions = (String) input.readObject();
        signingRequired = input.readBoolean();
        teamTemplateReference = (TeamTemplateReference) input.readObject();
        teamRefList = (TeamRefVector) input.readObject();
        return true;
    }

    /**
     * Accepts only the current marker; any other value ends in an InvalidClassException that names
     * both markers.
     */
    protected boolean readVersion(WfAssignedActivityTemplate thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID) {
            return ((WfAssignedActivityTemplate) this).readVersion3643218434025406576L(input, version, superDone);
        }
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
            + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Gives subclasses the superclass's readVersion, bypassing this class's dispatch.
     */
    protected boolean super_readVersion_WfAssignedActivityTemplate(_WfAssignedActivityTemplate thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        return super.readVersion(thisObject, input, version, superDone, inPlace);
    }
}
