/*
 * Represents a project or program as a persistent, team-managed container, with its scope, dates,
 * status enums, budget and sharing settings. newProject2 builds an instance and runs initialize,
 * which fills the sponsor and auto-update user from the current session and attaches a fresh
 * container info. The name and identification object are held through that container info.
 * getProjectPlan looks up the object's plan once and keeps it in a transient cache that
 * setTransientCachedPlan can also fill. The readVersion and readR62 methods rebuild field values
 * from older externalized layouts, read field by field in a fixed stream order.
 */
package wt.projmgmt.admin;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.sql.Timestamp;

import wt.access.AclEntrySet;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.IdentificationObject;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.WTStringSet;
import wt.identity.IdentityFactory;
import wt.index.Indexable;
import wt.index.IndexerSet;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerInfo;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerTemplate;
import wt.inf.container.WTContainerTemplateRef;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamManagedInfo;
import wt.method.RemoteMethodServer;
import wt.notify.Notifiable;
import wt.org.DirectoryContextProvider;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.StatementSpec;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.resource.Currency;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.type.TypeDefinitionInfo;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * The Project object defines the attributes that all Windchill Project Management
 * projects share.
 *
 */
@GenAsPersistable(superClass = WTObject.class,
        interfaces = {ContainerTeamManaged.class, Typed.class, WTContainer.class, Indexable.class, Notifiable.class, Project2TypeInterface.class},
        versions = {-3148324875856336917L,
                             1039014763644938233L}
, properties = {
                                         @GeneratedProperty(name = "scope", type = String.class, supportedAPI = SupportedAPI.PUBLIC, javaDoc = "description of the project scope",
                                                            constraints = @PropertyConstraints(upperLimit = 4000)),

                                         @GeneratedProperty(name = "sponsor", type = WTPrincipalReference.class, javaDoc = "the owner or sponsor of the project"),

                                         @GeneratedProperty(name = "estimatedEndDate", type = Timestamp.class, javaDoc = "the estimated end date of the project"),

                                         @GeneratedProperty(name = "phase", type = ProjectPhase.class, initialValue = "ProjectPhase.getProjectPhaseDefault()", supportedAPI = SupportedAPI.PUBLIC,
                                                            javaDoc = "the phase of the project object.  " + "Examples include:  " +
                                                                      "Kickoff, Scoping, Planning, Assignment, Development, Wrapup, Completed, Postmortem, Cancelled."),

                                         @GeneratedProperty(name = "completionStatus", type = int.class, javaDoc = "a status value representing the percent complete for the project"),

                                         @GeneratedProperty(name = "statusDescription", type = String.class, javaDoc = "the status description of the project",
                                                            constraints = @PropertyConstraints(upperLimit = 4000)),

                                         @GeneratedProperty(name = "riskValue", type = ProjectRiskValue.class, initialValue = "ProjectRiskValue.MEDIUM",
                                                            javaDoc = "the risk value of the project.  " + "Examples include:  " +
                                                                      "Very High, High, Medium, Low, Very Low."),

                                         @GeneratedProperty(name = "healthStatus", type = ProjectHealthStatus.class, initialValue = "ProjectHealthStatus.GREEN", supportedAPI = SupportedAPI.PUBLIC,
                                                            javaDoc = "the project health status.  " + "Example include Green, Yellow, Red.  " +
                                                                      "Green means that the project is under control and is proceeding as planned on the schedule.  " +
                                                                      "Yellow means that a project is somewhat behind schedule or somewhat at risk.  " +
                                                                      "Red means the project is in trouble (over budget or behind schedule)."),

                                         @GeneratedProperty(name = "riskDescription", type = String.class, javaDoc = "the risk description of the project.",
                                                            constraints = @PropertyConstraints(upperLimit = 4000)),

                                         @GeneratedProperty(name = "category", type = ProjectCategory.class, initialValue = "ProjectCategory.getProjectCategoryDefault()", supportedAPI = SupportedAPI.PUBLIC,
                                                            javaDoc = "the type or category of the project. " + "This category is the same category that is " + "defined in the ProjectTemplate."),

                                         @GeneratedProperty(name = "projectNumber", type = String.class, supportedAPI = SupportedAPI.PUBLIC,
                                                            javaDoc = "Identification of the project that is menaingful within the scope of an organization.",
                                                            accessors = @PropertyAccessors(setExceptions = {})),

                                         @GeneratedProperty(name = "businessUnit", type = String.class, supportedAPI = SupportedAPI.PUBLIC,
                                                            javaDoc = "Organizational entity the project is associated with.  Each organization has a list of its units.",
                                                            accessors = @PropertyAccessors(setExceptions = {})),

                                         @GeneratedProperty(name = "businessLocation", type = String.class, supportedAPI = SupportedAPI.PUBLIC,
                                                            javaDoc = "Possible sites the project may be associated with.  Each organization should have a list of possible business locations.",
                                                            accessors = @PropertyAccessors(setExceptions = {})),

                                         @GeneratedProperty(name = "budget", type = wt.projmgmt.resource.Currency.class, supportedAPI = SupportedAPI.PUBLIC, javaDoc = "Total amount alloted for the execution of the project.",
                                                            accessors = @PropertyAccessors(setExceptions = {})),

                                         @GeneratedProperty(name = "sharedDocumentsAndFoldersAllowed", type = boolean.class, initialValue = "false"),

                                         @GeneratedProperty(name = "pseudoType", type = int.class, initialValue = "wt.projmgmt.admin.Project2.TYPE_PROJECT"),

                                         @GeneratedProperty(name = "showOutOfDateShareIndicator", type = boolean.class, initialValue = "false",
                                                            constraints = @PropertyConstraints(required = true), columnProperties = @ColumnProperties(defaultValue = "0")),

                                         @GeneratedProperty(name = "autoUpdateProject", type = ProjectUpdateOption.class, initialValue = "ProjectUpdateOption.getProjectUpdateOptionDefault()",
                                                            supportedAPI = SupportedAPI.PUBLIC, javaDoc = "Indication if the project as configured for synchronize sharing"),

                                         @GeneratedProperty(name = "autoUpdateUser", type = WTPrincipalReference.class, javaDoc = "Identification of the user configured to perform synchronize sharing"),

                                         @GeneratedProperty(name = "lastAutoUpdateCompleteDate", type = Timestamp.class, supportedAPI = SupportedAPI.PUBLIC,
                                                            javaDoc = "The time of the project's last synchronized sharing, this stamp is not updated by the manual Project Update."),

                                         @GeneratedProperty(name = "navigationCriteriaRef", type = ObjectReference.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setExceptions = {}),
                                                            javaDoc = "The navigation criteria of the project. This is used by "
                                                                      + " the UpdateProject action as the default navigation criteria to collect related objects. This value is null by default.")
                                 }
        , tableProperties = @TableProperties(compositeUnique1 = "+ thePersistInfo.markForDelete")
        , iconProperties = @IconProperties(standardIcon = "wtcore/images/proj.gif", openIcon = "wtcore/images/proj.gif")
)
public class Project2 extends _Project2 {

    // Values for pseudoType; the annotation's initial value makes each new object a project (1),
    // and isProgram tests only for 2, so any other stored number reads as not a program.
    public static final int TYPE_PROJECT = 1;
    public static final int TYPE_PROGRAM = 2;

    static final long serialVersionUID = 1;
    private static final long R62_EXTERNALIZATION_VERSION_UID = -7063342518554895681L;

    private static final long R60_EXTERNALIZATION_VERSION_UID = -4064601857412357682L;
    // Plan cache filled by getProjectPlan or setTransientCachedPlan; as a transient field it is
    // skipped by default Java serialization, and none of the read methods below set it, so it
    // starts empty on a freshly read object.
    transient ProjectPlan pplan;

    // Captured once when the class loads; getProjectPlan uses it to choose the server-side query
    // API over the client find call.
    private static final boolean SERVER = RemoteMethodServer.ServerFlag;

    /**
     * The name of the team which contain the multi-project synchronization users.
     */
    public static final String PROJECT_SYNCHRONIZATION_USERS = "Project Synchronization Users";

    /**
     * Returns a new instance of a Project2 object.
     *
     * @return a new Project2 instance
     * @throws WTException on error constructing the object
     */
    public static Project2 newProject2() throws WTException {
        Project2 project2 = new Project2();
        // initialize must run before the object is used: it sets the sponsor, the auto-update user
        // and the container info that setName and getIdentificationObject delegate to.
        project2.initialize();
        return project2;
    }

    // Returns the cached plan if present; otherwise it queries for ProjectPlan rows not marked for
    // delete whose project reference or container reference key equals this object's identifier,
    // and caches the first row. When nothing matches it returns null and leaves the cache empty,
    // so the next call queries again. The query sets no order, so with several matches the one
    // kept is whichever the result yields first.
    public ProjectPlan getProjectPlan() throws WTException {

        if (pplan == null) {

            QueryResult qr;

            // construct the queryspec
            QuerySpec qs = new QuerySpec(ProjectPlan.class);

            // this will only get those who are not marked for delete
            qs.appendWhere(
                    new SearchCondition(ProjectPlan.class, "thePersistInfo.markForDelete", SearchCondition.EQUAL, 0L), new int[]{0});

            qs.appendAnd();
            // The parentheses make the condition read as markForDelete = 0 AND (project match OR
            // container match); without them the OR would bind last and let deleted plans that
            // match on container through.
            qs.appendOpenParen();

            qs.appendWhere(
                    new SearchCondition(ProjectPlan.class, "projectReference.key", SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(this)), new int[]{0});
            qs.appendOr();
            qs.appendWhere(
                    new SearchCondition(ProjectPlan.class, "containerReference.key", SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(this)), new int[]{0});
            qs.appendCloseParen();

            // On the method server the query goes straight to the server persistence manager;
            // elsewhere it goes through PersistenceHelper, which takes the query as a
            // StatementSpec.
            if (Project2.SERVER) {
                qr = PersistenceServerHelper.manager.query(qs);
            } else {
                qr = PersistenceHelper.manager.find((StatementSpec) qs);
            }

            // Only the first result is read; any further matches stay in the result unread.
            if (qr.hasMoreElements()) {
                pplan = (ProjectPlan) qr.nextElement();
            }
        }
        return pplan;
    }

    /**
     * Performs additional object initialization.
     */
    @Override
    protected void initialize() throws WTException {
        // The superclass setup runs first so the values set below are not overwritten by it.
        super.initialize();
        try {
            // The principal of the current session becomes both sponsor and auto-update user, so a
            // project created in a given session starts owned by that session's user.
            WTPrincipalReference whoAmI = SessionHelper.manager.getPrincipalReference();
            setSponsor(whoAmI);
            setAutoUpdateUser(whoAmI);
            // Without a container info here, setName and getIdentificationObject, which both go
            // through getContainerInfo, would have nothing to delegate to.
            setContainerInfo(WTContainerInfo.newWTContainerInfo());
        }

        catch (WTPropertyVetoException wtpve) {
            // The setters can veto with a checked WTPropertyVetoException; wrapping it keeps
            // initialize's declared failure type to WTException alone.
            throw new WTException(wtpve);
        }
    }

    /**
     * Checks a WTReference object to see if it refers to a program by extracting the Project2 object
     * from it, and returns <code> true </code> if it is a program and false otherwise.
     * @param       wtref  the reference of the object that may or may not be a program.
     * @exception wt.util.WTException
     */
    public static boolean isProgram(WTReference wtref) throws WTException {
        // The class is checked on the reference before the object is fetched, so references to
        // other classes return false without loading anything; a null reference is not handled
        // here.
        if (Project2.class.isAssignableFrom(wtref.getReferencedClass())) {
            Project2 p = (Project2) wtref.getObject();
            return p.isProgram();
        }
        return false;
    }

    /**
     * Checks the object to see if it is a program, and returns <code> true </code>
     * if it is a program and false otherwise.
     * @exception wt.util.WTException
     */
    public boolean isProgram() throws WTException {
        // Only pseudoType 2 counts as a program; the default 1 and any other value give false.
        if (getPseudoType() == Project2.TYPE_PROGRAM) {
            return true;
        }

        return false;
    }

    @Override
    public DirectoryContextProvider getContextProvider() throws WTException {
        // The context provider comes from the container service for this object.
        return WTContainerHelper.service.getContextProvider(this);
    }

    /**
     * Returns boolean indicating whether or not objects of this class
     * are defined and maintained in the Windchill namespace.
     *
     * @return <code>false</code>
     */
    public boolean isMetaDataNamespace() {
        // Always false, regardless of object state.
        return false;
    }

    /**
     * Sets the name of this object.
     * @param name - the new name
     * @exception wt.util.WTPropertyVetoException
     */
    @Override
    public void setName(String name) throws WTPropertyVetoException {
        // The name is kept in the container info rather than on this object, so the container info
        // must already be set, as initialize and readR62Version do.
        getContainerInfo().setName(this, name);
    }

    /**
     * Returns this object's <code>IdentificationObject</code>.
     *
     * @return      IdentificationObject associated with this object.
     * @exception wt.util.WTException
     */
    @Override
    public IdentificationObject getIdentificationObject() throws WTException {
        // Also delegated to the container info, so the identification object follows its naming
        // rules.
        return getContainerInfo().getIdentificationObject(this);
    }

    /**
     * Returns the target of this Assignee also known as the organization reference.
     *
     * @return    the target.
     */
    @Override
    public WTOrganization getOrganization() {
        // A null organizationReference field gives null; otherwise the referenced object is
        // fetched through the reference getter and cast to WTOrganization.
        return (organizationReference == null) ? null
                                               : (WTOrganization) getOrganizationReference().getObject();
    }

    /**
     * Sets the target of this Assignee also known as the organization reference.
     * @param       organization the target.
     * @exception wt.util.WTPropertyVetoException
     */
    @Override
    public void setOrganization(WTOrganization organization) throws WTPropertyVetoException {
        try {
            // Building the principal reference can fail with WTException, which setters may not
            // throw; it is rethrown below as a veto.
            setOrganizationReference(WTPrincipalReference.newWTPrincipalReference(organization));
        }

        catch (WTException wte) {
            // The veto carries a PropertyChangeEvent with the current organization as old value
            // and the requested one as new value, so listeners see which change was refused.
            throw new WTPropertyVetoException(wte, "Could not construct reference to organization",
                                              new PropertyChangeEvent(this, "organization", getOrganization(), organization));
        }
    }

    @Override
    public TypeDefinitionInfo getTypeDefinitionInfo() {
        return null;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public void setValue(String name, String value) {
    }

    @Override
    public String getFlexTypeIdPath() {
        return null;
    }

    // Reads the stream layout tagged by the first entry of the annotation's versions list. Fields
    // are read in the exact order they were written; reading one out of order would shift every
    // later value. This layout stores security labels as an object and includes
    // showOutOfDateShareIndicator; it always returns true once all reads succeed.
    boolean readVersion_3148324875856336917L(ObjectInput p_in, long p_vr, boolean p_isExtension)
            throws IOException, ClassNotFoundException {
        if (!p_isExtension) {
            // When p_isExtension is false the superclass state comes first in the stream and is
            // read here; when true, that part is not read by this method.
            super_readExternal_Project2(p_in);
        }
        budget = (Currency) p_in.readObject();
        businessLocation = (String) p_in.readObject();
        businessUnit = (String) p_in.readObject();
        // Enumerated values are stored as text and converted back after reading.
        java.lang.String _Cat_ = (String) p_in.readObject();

        try {
            // The first attempt uses EnumeratedTypeUtil; if that rejects the text with
            // WTInvalidParameterException, ProjectCategory.toProjectCategory resolves it instead.
            // Health status, phase, update option and risk value below follow the same two-step
            // pattern.
            category = (ProjectCategory) EnumeratedTypeUtil.toEnumeratedType(_Cat_);
        }

        catch (WTInvalidParameterException _InvParamE_) {
            category = ProjectCategory.toProjectCategory(_Cat_);
        }

        completionStatus = p_in.readInt();
        containerInfo = (WTContainerInfo) p_in.readObject();
        containerReference = (WTContainerRef) p_in.readObject();
        containerTeamManagedInfo = (ContainerTeamManagedInfo) p_in.readObject();
        containerTemplateReference = (WTContainerTemplateRef) p_in.readObject();
        domainRef = (wt.admin.AdminDomainRef) p_in.readObject();
        entrySet = (AclEntrySet) p_in.readObject();
        estimatedEndDate = (java.sql.Timestamp) p_in.readObject();
        eventSet = (WTStringSet) p_in.readObject();
        java.lang.String _HealthS_ = (String) p_in.readObject();

        try {
            healthStatus = (ProjectHealthStatus) EnumeratedTypeUtil.toEnumeratedType(_HealthS_);
        }

        catch (WTInvalidParameterException _InvParamE_) {
            healthStatus = ProjectHealthStatus.toProjectHealthStatus(_HealthS_);
        }

        indexerSet = (IndexerSet) p_in.readObject();
        inheritedDomain = p_in.readBoolean();
        organizationReference = (wt.org.WTPrincipalReference) p_in.readObject();
        java.lang.String _PhaseS_ = (String) p_in.readObject();

        try {
            phase = (ProjectPhase) EnumeratedTypeUtil.toEnumeratedType(_PhaseS_);
        }

        catch (WTInvalidParameterException _InvParamE_) {
            phase = ProjectPhase.toProjectPhase(_PhaseS_);
        }

        java.lang.String _AutoUpdateProjectS_ = (String) p_in.readObject();

        try {
            autoUpdateProject = (ProjectUpdateOption) EnumeratedTypeUtil.toEnumeratedType(_AutoUpdateProjectS_);
        }

        catch (WTInvalidParameterException _InvParamE_) {
            autoUpdateProject = ProjectUpdateOption.toProjectUpdateOption(_AutoUpdateProjectS_);
        }

        projectNumber = (String) p_in.readObject();
        pseudoType = p_in.readInt();
        riskDescription = (String) p_in.readObject();
        java.lang.String _RiskValueS_ = (String) p_in.readObject();

        try {
            riskValue = (ProjectRiskValue) EnumeratedTypeUtil.toEnumeratedType(_RiskValueS_);
        }

        catch (WTInvalidParameterException _InvParamE_) {
            riskValue = ProjectRiskValue.toProjectRiskValue(_RiskValueS_);
        }

        scope = (String) p_in.readObject();
        securityLabels = (wt.access.SecurityLabels) p_in.readObject();
        sharedDocumentsAndFoldersAllowed = p_in.readBoolean();
        // This layout carries showOutOfDateShareIndicator; the second layout does not read it and
        // leaves that field as it was before the read.
        showOutOfDateShareIndicator = p_in.readBoolean();
        sponsor = (wt.org.WTPrincipalReference) p_in.readObject();
        autoUpdateUser = (wt.org.WTPrincipalReference) p_in.readObject();
        statusDescription = (String) p_in.readObject();
        typeDefinitionReference = (wt.type.TypeDefinitionReference) p_in.readObject();

        // A PDSObjectInput stream does not contain these trailing fields, so they are read only
        // from other inputs; reading them from a PDS stream would consume bytes that are not
        // there.
        if (!(p_in instanceof PDSObjectInput)) {
            federatableInfo = (wt.ufid.FederatableInfo) p_in.readObject();
            theAttributeContainer = (wt.iba.value.AttributeContainer) p_in.readObject();
        }

        return true;
    }

    // Reads the layout tagged by the second entry of the annotation's versions list. It matches
    // the first layout field for field except that security labels arrive as a string,
    // showOutOfDateShareIndicator is absent, and non-PDS streams carry an extra security-labels
    // object before the attribute container.
    boolean readVersion1039014763644938233L(ObjectInput p_in, long p_vr, boolean p_isExtension)
            throws IOException, ClassNotFoundException {
        if (!p_isExtension) {
            super_readExternal_Project2(p_in);
        }
        budget = (Currency) p_in.readObject();
        businessLocation = (String) p_in.readObject();
        businessUnit = (String) p_in.readObject();
        java.lang.String _Cat_ = (String) p_in.readObject();

        try {
            category = (ProjectCategory) EnumeratedTypeUtil.toEnumeratedType(_Cat_);
        }

        catch (WTInvalidParameterException _InvParamE_) {
            category = ProjectCategory.toProjectCategory(_Cat_);
        }

        completionStatus = p_in.readInt();
        containerInfo = (WTContainerInfo) p_in.readObject();
        containerReference = (WTContainerRef) p_in.readObject();
        containerTeamManagedInfo = (ContainerTeamManagedInfo) p_in.readObject();
        containerTemplateReference = (WTContainerTemplateRef) p_in.readObject();
        domainRef = (wt.admin.AdminDomainRef) p_in.readObject();
        entrySet = (AclEntrySet) p_in.readObject();
        estimatedEndDate = (java.sql.Timestamp) p_in.readObject();
        eventSet = (WTStringSet) p_in.readObject();
        java.lang.String _HealthS_ = (String) p_in.readObject();

        try {
            healthStatus = (ProjectHealthStatus) EnumeratedTypeUtil.toEnumeratedType(_HealthS_);
        }

        catch (WTInvalidParameterException _InvParamE_) {
            healthStatus = ProjectHealthStatus.toProjectHealthStatus(_HealthS_);
        }

        indexerSet = (IndexerSet) p_in.readObject();
        inheritedDomain = p_in.readBoolean();
        organizationReference = (wt.org.WTPrincipalReference) p_in.readObject();
        java.lang.String _PhaseS_ = (String) p_in.readObject();

        try {
            phase = (ProjectPhase) EnumeratedTypeUtil.toEnumeratedType(_PhaseS_);
        }

        catch (WTInvalidParameterException _InvParamE_) {
            phase = ProjectPhase.toProjectPhase(_PhaseS_);
        }

        java.lang.String _AutoUpdateProjectS_ = (String) p_in.readObject();

        try {
            autoUpdateProject = (ProjectUpdateOption) EnumeratedTypeUtil.toEnumeratedType(_AutoUpdateProjectS_);
        }

        catch (WTInvalidParameterException _InvParamE_) {
            autoUpdateProject = ProjectUpdateOption.toProjectUpdateOption(_AutoUpdateProjectS_);
        }

        projectNumber = (String) p_in.readObject();
        pseudoType = p_in.readInt();
        riskDescription = (String) p_in.readObject();
        java.lang.String _RiskValueS_ = (String) p_in.readObject();

        try {
            riskValue = (ProjectRiskValue) EnumeratedTypeUtil.toEnumeratedType(_RiskValueS_);
        }

        catch (WTInvalidParameterException _InvParamE_) {
            riskValue = ProjectRiskValue.toProjectRiskValue(_RiskValueS_);
        }

        scope = (String) p_in.readObject();

        try {
            // The stored string is turned back into a SecurityLabels object by newSecurityLabels.
            securityLabels = wt.access.SecurityLabels.newSecurityLabels((String) p_in.readObject());
        }

        catch (WTException _wt_) {
            // The method may only throw IOException and ClassNotFoundException, so a WTException
            // from the conversion is rethrown unchecked.
            throw new WTRuntimeException(_wt_);
        }

        sharedDocumentsAndFoldersAllowed = p_in.readBoolean();
        sponsor = (wt.org.WTPrincipalReference) p_in.readObject();
        autoUpdateUser = (wt.org.WTPrincipalReference) p_in.readObject();
        statusDescription = (String) p_in.readObject();
        typeDefinitionReference = (wt.type.TypeDefinitionReference) p_in.readObject();

        if (!(p_in instanceof PDSObjectInput)) {
            federatableInfo = (wt.ufid.FederatableInfo) p_in.readObject();
            // Read only to move the stream past this value; the result is not kept, and
            // securityLabels keeps the value built from the string above.
            wt.access.SecurityLabels _sl = (wt.access.SecurityLabels) p_in.readObject();
            theAttributeContainer = (wt.iba.value.AttributeContainer) p_in.readObject();
        }

        return true;
    }

    // Rebuilds current fields from an older layout in which container and team data were stored as
    // separate values. Three leading longs are read and dropped, persist info is held aside and
    // applied last, and container info and team-managed info are built fresh and filled from the
    // individual values. Checked persistence and veto failures come back as WTRuntimeException.
    private void readR62Version(ObjectInput p_in, boolean p_isExtension) throws IOException, ClassNotFoundException {
        try {
            p_in.readLong();
            p_in.readLong();
            p_in.readLong();
            PersistInfo _pi = (PersistInfo) p_in.readObject();
            setDomainRef((wt.admin.AdminDomainRef) p_in.readObject());
            setInheritedDomain(p_in.readBoolean());
            // The container info has to exist before setName below, which stores the name through
            // it.
            containerInfo = wt.inf.container.WTContainerInfo.newWTContainerInfo();
            setDescription((String) p_in.readObject());
            entrySet = (AclEntrySet) p_in.readObject();
            setName((String) p_in.readObject());

            wt.fc.ObjectReference _r = (wt.fc.ObjectReference) p_in.readObject();

            // Only the numeric id of the stored organization reference is kept; for example, a key
            // with id 42 becomes a container reference to OrgContainer id 42.
            long _organizationOid = ((wt.fc.ObjectIdentifier) _r.getKey()).getId();

            setContainerReference(wt.inf.container.WTContainerRef.newWTContainerRef(wt.fc.ObjectIdentifier
                    .newObjectIdentifier(OrgContainer.class, _organizationOid)));

            // Collects active flag, actual end, invitation message, actual start and state as they
            // appear in the stream; it is attached to the object only once all of them have been
            // read.
            wt.inf.team.ContainerTeamManagedInfo _info = wt.inf.team.ContainerTeamManagedInfo.newContainerTeamManagedInfo();
            _info.setActiveFlag(p_in.readBoolean());
            _info.setActualEnd((java.sql.Timestamp) p_in.readObject());
            budget = (Currency) p_in.readObject();
            businessLocation = (String) p_in.readObject();
            businessUnit = (String) p_in.readObject();

            java.lang.String _Cat_ = (String) p_in.readObject();

            try {
                // Same conversion order as the newer layouts: EnumeratedTypeUtil first, then the
                // type's own lookup if the text is rejected.
                category = (wt.projmgmt.admin.ProjectCategory) wt.fc.EnumeratedTypeUtil
                        .toEnumeratedType(_Cat_);
            }

            catch (WTInvalidParameterException ex) {
                category = wt.projmgmt.admin.ProjectCategory
                        .toProjectCategory(_Cat_);
            }

            completionStatus = p_in.readInt();
            setCreatorReference((wt.org.WTPrincipalReference) p_in.readObject());
            estimatedEndDate = (java.sql.Timestamp) p_in.readObject();

            java.lang.String _HealthS_ = (String) p_in.readObject();

            try {
                healthStatus = (wt.projmgmt.admin.ProjectHealthStatus) wt.fc.EnumeratedTypeUtil
                        .toEnumeratedType(_HealthS_);
            }

            catch (WTInvalidParameterException ex) {
                healthStatus = wt.projmgmt.admin.ProjectHealthStatus
                        .toProjectHealthStatus(_HealthS_);
            }

            _info.setInvitationMsg((String) p_in.readObject());
            setOwnerReference((wt.org.WTPrincipalReference) p_in.readObject());
            java.lang.String _PhaseS_ = (String) p_in.readObject();

            try {
                phase = (wt.projmgmt.admin.ProjectPhase) wt.fc.EnumeratedTypeUtil
                        .toEnumeratedType(_PhaseS_);
            }

            catch (WTInvalidParameterException ex) {
                phase = wt.projmgmt.admin.ProjectPhase
                        .toProjectPhase(_PhaseS_);
            }

            projectNumber = (String) p_in.readObject();

            riskDescription = (String) p_in.readObject();

            java.lang.String _RiskValueS_ = (String) p_in.readObject();

            try {
                riskValue = (wt.projmgmt.admin.ProjectRiskValue) wt.fc.EnumeratedTypeUtil
                        .toEnumeratedType(_RiskValueS_);
            }

            catch (WTInvalidParameterException ex) {
                riskValue = wt.projmgmt.admin.ProjectRiskValue
                        .toProjectRiskValue(_RiskValueS_);
            }

            scope = (String) p_in.readObject();
            sponsor = (wt.org.WTPrincipalReference) p_in.readObject();
            _info.setActualStart((java.sql.Timestamp) p_in.readObject());

            // The old layout stores a project state; it is converted to a ProjectState and then
            // mapped to the team-managed state with asCtmState.
            java.lang.String _StateS_ = (String) p_in.readObject();
            wt.projmgmt.admin.ProjectState _state = null;

            try {
                _state = (wt.projmgmt.admin.ProjectState) wt.fc.EnumeratedTypeUtil
                        .toEnumeratedType(_StateS_);
            }

            catch (WTInvalidParameterException ex) {
                _state = wt.projmgmt.admin.ProjectState.toProjectState(_StateS_);
            }

            _info.setState(_state.asCtmState());
            statusDescription = (String) p_in.readObject();

            // Both team references are read only to advance the stream; their values are not
            // stored.
            wt.team.TeamReference _teamReference = (wt.team.TeamReference) p_in.readObject();
            wt.team.TeamTemplateReference _teamTemplateReference = (wt.team.TeamTemplateReference) p_in.readObject();

            setContainerTeamManagedInfo(_info);
            // The persist info read at the start is applied after all setters have run.
            setPersistInfo(_pi);
        }

        catch (WTException ex) {
            // Checked failures from the setters and reference builders are rethrown unchecked, as
            // the method only declares stream exceptions.
            throw new WTRuntimeException(ex);
        }

        catch (WTPropertyVetoException ex) {
            throw new WTRuntimeException(ex);
        }
    }

    // Reads a stored template record and keeps only its id, returning a reference to the
    // WTContainerTemplate with that id. Four longs and the class name are read and dropped, and
    // for non-PDS inputs three more groups of values are read only to reach the end of the record.
    private WTContainerTemplateRef getTemplateReference(ObjectInput p_in)
            throws WTException, IOException, ClassNotFoundException {
        // skip the serialized template info, keeping only the template oid
        p_in.readLong();
        p_in.readLong();
        p_in.readLong();
        p_in.readLong();
        String _className = (String) p_in.readObject();
        // This id is the only value that reaches the result; for example, id 7 yields a reference
        // to WTContainerTemplate id 7.
        long _templateoid = p_in.readLong();
        // The skipped groups exist only in non-PDS streams, so each group is read only when the
        // input is not a PDSObjectInput.
        if (!(p_in instanceof PDSObjectInput)) {
            Persistable _wt_ = (Persistable) p_in.readObject();
        }

        if (!(p_in instanceof PDSObjectInput)) {
            boolean _chkInBoolean = p_in.readBoolean();
            Persistable _fdr_ = (Persistable) p_in.readObject();
            Persistable _bpo_ = (Persistable) p_in.readObject();
        }

        if (!(p_in instanceof PDSObjectInput)) {
            boolean _chkInBoolean = p_in.readBoolean();
            String _binderClassName = (String) p_in.readObject();
            String _binderOid = (String) p_in.readObject();
        }

        return (WTContainerTemplateRef.newWTContainerTemplateRef(ObjectIdentifier.newObjectIdentifier(WTContainerTemplate.class, _templateoid)));
    }

    // Lets a caller fill the plan cache so getProjectPlan returns the given plan without querying;
    // passing null clears it, and the next getProjectPlan call queries again.
    public void setTransientCachedPlan(ProjectPlan plan) {
        pplan = plan;
    }

    /**
     * Gets the identity of this object.  The identity is a <B>computed</B> attribute
     * constructed from, typically, an object's immutable attributes, like object
     * identifier, name, organization, etc.  In this case, this implementation
     * returns the "displayIdentity" of the object.
     *
     * @return  the identity of the object.
     */
    @Override
    public String getIdentity() {
        // The identity string is the display identity that IdentityFactory builds for this object.
        return IdentityFactory.getDisplayIdentity(this).toString();

    }
}
