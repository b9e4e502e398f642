/*
 * Holds the state of a project container: project attributes such as scope, sponsor, phase, risk,
 * health and budget, plus container, team, domain, organization, typing and indexing data. Plain
 * properties sit in fields behind setters that call a validator before assigning, and a veto
 * leaves the old value in place. Container and team properties are delegated to a WTContainerInfo
 * and a ContainerTeamManagedInfo object, whose getters answer null or false while that object is
 * missing. State is written and read through two paired routes: an object stream led by a version
 * id, and a column-keyed PersistentStoreIfc store.
 */
package wt.projmgmt.admin;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.access.AclEntrySet;
import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.IdentityHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.fc.WTStringSet;
import wt.fc.adminlock.AdministrativeLock;
import wt.folder.Cabinet;
import wt.folder.CabinetReference;
import wt.iba.value.AttributeContainer;
import wt.index.Indexable;
import wt.index.IndexerSet;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerInfo;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerTemplate;
import wt.inf.container.WTContainerTemplateRef;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamManagedInfo;
import wt.inf.team.ContainerTeamManagedState;
import wt.inf.team.ContainerTeamReference;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.notify.Notifiable;
import wt.org.OrganizationOwned;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.projmgmt.resource.Currency;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Abstract base whose class name, introspection lookups and stream readers all refer to Project2.
 * CLASSNAME, getConceptualClassname and the casts in readExternal and readVersion assume that this
 * instance is a Project2, so a subclass outside that hierarchy would fail at those casts.
 */
public abstract class _Project2
    extends WTObject
    implements ContainerTeamManaged, Typed, WTContainer, Indexable, Notifiable,
               Project2TypeInterface, Externalizable
{

    /**
     * Used by Java serialization for the class descriptor only. The field layout written by
     * writeExternal is tagged separately by EXTERNALIZATION_VERSION_UID, and readVersion checks
     * that value rather than this one.
     */
    static final long serialVersionUID = 1L;

    static     final String RESOURCE = "wt.projmgmt.admin.adminResource";
    /**
     * Names Project2, not this class. It is the key for every WTIntrospector lookup in the length
     * validators, and it is the class named in each PropertyDisplayName and in the
     * InvalidClassException raised by readOldVersion.
     */
    static     final String CLASSNAME = Project2.class.getName();


    /**
     * The property-name constants label the property in PropertyChangeEvent and
     * PropertyDisplayName, and scopeValidate looks up the property descriptor under SCOPE. Both
     * store methods use the same text as literal column keys, so renaming a constant's value also
     * means renaming the matching column literal.
     */
    public static final String SCOPE = "scope";
    /**
     * The upper-limit statics start at -1, which means not resolved yet. The matching validator
     * fills one in on first use, from introspection, or with 4000 when introspection throws.
     * Because the field is static, one resolved value serves every instance.
     */
    static int SCOPE_UPPER_LIMIT = -1;
    String scope;

    public static final String SPONSOR = "sponsor";
    WTPrincipalReference sponsor;

    public static final String ESTIMATED_END_DATE = "estimatedEndDate";
    Timestamp estimatedEndDate;

    public static final String PHASE = "phase";
    /**
     * New instances start with these enumerated defaults. The PDS reader keeps a field's current
     * value when its column is null, so on a freshly built object a null phase, risk, health,
     * category or update-option column leaves these defaults in place.
     */
    ProjectPhase phase = ProjectPhase.getProjectPhaseDefault();

    public static final String COMPLETION_STATUS = "completionStatus";
    /**
     * Any int is stored, zero and negative values included. completionStatusValidate adds no range
     * check, and both writers carry the value as a plain int.
     */
    int completionStatus;

    public static final String STATUS_DESCRIPTION = "statusDescription";
    static int STATUS_DESCRIPTION_UPPER_LIMIT = -1;
    String statusDescription;

    public static final String RISK_VALUE = "riskValue";
    ProjectRiskValue riskValue = ProjectRiskValue.MEDIUM;

    public static final String HEALTH_STATUS = "healthStatus";
    ProjectHealthStatus healthStatus = ProjectHealthStatus.GREEN;

    public static final String RISK_DESCRIPTION = "riskDescription";
    static int RISK_DESCRIPTION_UPPER_LIMIT = -1;
    String riskDescription;

    public static final String CATEGORY = "category";
    ProjectCategory category = ProjectCategory.getProjectCategoryDefault();

    public static final String PROJECT_NUMBER = "projectNumber";
    static int PROJECT_NUMBER_UPPER_LIMIT = -1;
    String projectNumber;

    public static final String BUSINESS_UNIT = "businessUnit";
    static int BUSINESS_UNIT_UPPER_LIMIT = -1;
    String businessUnit;

    public static final String BUSINESS_LOCATION = "businessLocation";
    static int BUSINESS_LOCATION_UPPER_LIMIT = -1;
    String businessLocation;

    public static final String BUDGET = "budget";
    /**
     * In the PDS store budget is a double column. A null budget is written as 0, and every load
     * builds a new Currency from the stored double. After a store round trip budget is therefore
     * never null, and a null budget comes back as a Currency of 0.
     */
    Currency budget;

    public static final String SHARED_DOCUMENTS_AND_FOLDERS_ALLOWED = "sharedDocumentsAndFoldersAllowed";
    boolean sharedDocumentsAndFoldersAllowed = false;

    public static final String PSEUDO_TYPE = "pseudoType";
    /**
     * Starts at 1 and travels as a plain int through both writers. pseudoTypeValidate adds no
     * bounds, so any int is accepted.
     */
    int pseudoType = 1;

    public static final String SHOW_OUT_OF_DATE_SHARE_INDICATOR = "showOutOfDateShareIndicator";
    boolean showOutOfDateShareIndicator = false;

    public static final String AUTO_UPDATE_PROJECT = "autoUpdateProject";
    ProjectUpdateOption autoUpdateProject = ProjectUpdateOption.getProjectUpdateOptionDefault();

    public static final String AUTO_UPDATE_USER = "autoUpdateUser";
    WTPrincipalReference autoUpdateUser;

    public static final String LAST_AUTO_UPDATE_COMPLETE_DATE = "lastAutoUpdateCompleteDate";
    Timestamp lastAutoUpdateCompleteDate;

    public static final String NAVIGATION_CRITERIA_REF = "navigationCriteriaRef";
    ObjectReference navigationCriteriaRef;

    /**
     * Backing object for the team-state accessors below. Those getters answer null or false while
     * it is null. The setter refuses null, but the readers assign it directly, so it is missing
     * only on an instance never given one or one loaded with a null value.
     */
    ContainerTeamManagedInfo containerTeamManagedInfo;

    /**
     * Backing object for name, owner, creator, description, cabinet and domain. setContainerInfo
     * refuses null and refuses any change once the object is persistent, so it has to be supplied
     * before the first save.
     */
    WTContainerInfo containerInfo;

    /**
     * Held only as a reference. getContainerTemplate dereferences it on every call, and
     * setContainerTemplate wraps a template into a new reference before validation runs.
     */
    WTContainerTemplateRef containerTemplateReference;

    AclEntrySet entrySet;

    AdministrativeLock administrativeLock;

    boolean inheritedDomain;

    AdminDomainRef domainRef;

    /**
     * Travels only in plain object streams. writeExternal(PersistentStoreIfc) never stores it, and
     * readExternal(PersistentRetrieveIfc) never sets it.
     */
    FederatableInfo federatableInfo;

    WTContainerRef containerReference;

    WTPrincipalReference organizationReference;

    static int EVENT_SET_UPPER_LIMIT = -1;
    /**
     * In the store this is kept as its toString form in one column. Each load rebuilds it through
     * the WTStringSet String constructor, so that string form and that constructor must agree.
     */
    WTStringSet eventSet;

    SecurityLabels securityLabels;

    TypeDefinitionReference typeDefinitionReference;

    /**
     * Like federatableInfo, this is written and read only in plain object streams, never through
     * the column store.
     */
    AttributeContainer theAttributeContainer;

    static int INDEXER_SET_UPPER_LIMIT = -1;
    IndexerSet indexerSet;

    /**
     * Each instance gets its own Project2TypeInfo. Both writers include it, and both readers
     * replace it with the loaded object.
     */
    Project2TypeInfo typeInfoProject2 = new Project2TypeInfo();


    /**
     * Leaves every field at its initializer. containerInfo, containerTeamManagedInfo,
     * federatableInfo, organizationReference and typeDefinitionReference stay null until they are
     * set or loaded, and until then the delegating getters answer null or false.
     */
    public _Project2()
    {
    }


    /**
     * Gets the value of scope.
     * @return String
     **/
    public String getScope( )
    {
        return scope;
    }

    /**
     * Sets the value of scope.
     * @param scope The scope to set.
     **/
    public void setScope( String scope )
        throws WTPropertyVetoException
    {
        // The validation runs before the assignment, so a vetoed value never reaches the field.
        // The veto's PropertyChangeEvent carries both the current scope and the refused one.
        scopeValidate(scope);
        this.scope = scope;
}

    /**
     * Resolves the length limit lazily, then rejects a non-null scope whose stored length exceeds
     * it. A null scope skips the length test and is accepted.
     */
    void scopeValidate(String scope)
        throws WTPropertyVetoException
    {

        // A limit below 1 counts as unresolved. If introspection itself returns such a value, the
        // lookup runs again on every call.
        if(SCOPE_UPPER_LIMIT < 1)
         {
            try {
                // Reads the UpperLimit value from the scope property descriptor of Project2's
                // class info. Only a WTIntrospectionException falls back to 4000; a lookup that
                // succeeds is cached as returned.
                SCOPE_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(
                    CLASSNAME).getPropertyDescriptor(SCOPE).getValue(
                    "UpperLimit")).intValue();
            }
            catch(WTIntrospectionException wix) {
                SCOPE_UPPER_LIMIT = 4000;
            }
         }
        // PersistenceHelper.checkStoredLength decides whether the text fits. On failure, the
        // maximum shown in the message is the smaller of the limit and DB_MAX_SQL_STRING_SIZE
        // divided by DB_MAX_BYTES_PER_CHAR. For example, if that quotient were 1333, a limit of
        // 4000 would be reported as 1333.
        if(scope != null && !PersistenceHelper.checkStoredLength(
            scope.toString(), SCOPE_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {
                new PropertyDisplayName(CLASSNAME, SCOPE),
                String.valueOf(java.lang.Math.min(SCOPE_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, 
                new PropertyChangeEvent(this, SCOPE, this.scope, scope));
    }

    /**
     * Gets the value of sponsor.
     * @return WTPrincipalReference
     **/
    public WTPrincipalReference getSponsor( )
    {
        return sponsor;
    }

    /**
     * Sets the value of sponsor.
     * @param sponsor The sponsor to set.
     **/
    public void setSponsor( WTPrincipalReference sponsor )
        throws WTPropertyVetoException
    {
        // sponsorValidate adds no check, so any reference, null included, is stored. The same
        // holds for the other setters whose validators are empty, such as those for the estimated
        // end date, phase, risk value and health status.
        sponsorValidate(sponsor);
        this.sponsor = sponsor;
}

    void sponsorValidate(WTPrincipalReference sponsor)
        throws WTPropertyVetoException
    {

    }

    /**
     * Gets the value of estimatedEndDate.
     * @return Timestamp
     **/
    public Timestamp getEstimatedEndDate( )
    {
        return estimatedEndDate;
    }

    /**
     * Sets the value of estimatedEndDate.
     * @param estimatedEndDate The estimatedEndDate to set.
     **/
    public void setEstimatedEndDate( Timestamp estimatedEndDate )
        throws WTPropertyVetoException
    {
        estimatedEndDateValidate(estimatedEndDate);
        this.estimatedEndDate = estimatedEndDate;
}

    void estimatedEndDateValidate(Timestamp estimatedEndDate)
        throws WTPropertyVetoException
    {

    }

    /**
     * Gets the value of phase.
     * @return ProjectPhase
     **/
    public ProjectPhase getPhase( )
    {
        return phase;
    }

    /**
     * Sets the value of phase.
     * @param phase The phase to set.
     **/
    public void setPhase( ProjectPhase phase )
        throws WTPropertyVetoException
    {
        phaseValidate(phase);
        this.phase = phase;
}

    void phaseValidate(ProjectPhase phase)
        throws WTPropertyVetoException
    {

    }

    /**
     * Gets the value of completionStatus.
     * @return int
     **/
    public int getCompletionStatus( )
    {
        return  completionStatus;
    }

    /**
     * Sets the value of completionStatus.
     * @param completionStatus The completionStatus to set.
     **/
    public void setCompletionStatus( int completionStatus )
        throws WTPropertyVetoException
    {
        // Goes through completionStatusValidate, which vetoes nothing, so the value is stored as
        // given.
        completionStatusValidate(completionStatus);
        this.completionStatus = completionStatus;
}

    void completionStatusValidate(int completionStatus)
        throws WTPropertyVetoException
    {

    }

    /**
     * Gets the value of statusDescription.
     * @return String
     **/
    public String getStatusDescription( )
    {
        return statusDescription;
    }

    /**
     * Sets the value of statusDescription.
     * @param statusDescription The statusDescription to set.
     **/
    public void setStatusDescription( String statusDescription )
        throws WTPropertyVetoException
    {
        statusDescriptionValidate(statusDescription);
        this.statusDescription = statusDescription;
}

    /**
     * Uses the same lazy-limit scheme as scopeValidate, but keeps its own static limit. Each
     * string property therefore resolves its limit independently; a failed lookup here does not
     * affect scope.
     */
    void statusDescriptionValidate(String statusDescription)
        throws WTPropertyVetoException
    {

        if(STATUS_DESCRIPTION_UPPER_LIMIT < 1)
         {
            try {
                STATUS_DESCRIPTION_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(
                    CLASSNAME).getPropertyDescriptor(STATUS_DESCRIPTION).getValue(
                    "UpperLimit")).intValue();
            }
            catch(WTIntrospectionException wix) {
                STATUS_DESCRIPTION_UPPER_LIMIT = 4000;
            }
         }
        // Only non-null text is length-checked; a null description is accepted and stored.
        if(statusDescription != null && !PersistenceHelper.checkStoredLength(
            statusDescription.toString(), STATUS_DESCRIPTION_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {
                new PropertyDisplayName(CLASSNAME, STATUS_DESCRIPTION),
                String.valueOf(java.lang.Math.min(STATUS_DESCRIPTION_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, 
                new PropertyChangeEvent(this, STATUS_DESCRIPTION, this.statusDescription, statusDescription));
    }

    /**
     * Gets the value of riskValue.
     * @return ProjectRiskValue
     **/
    public ProjectRiskValue getRiskValue( )
    {
        return riskValue;
    }

    /**
     * Sets the value of riskValue.
     * @param riskValue The riskValue to set.
     **/
    public void setRiskValue( ProjectRiskValue riskValue )
        throws WTPropertyVetoException
    {
        riskValueValidate(riskValue);
        this.riskValue = riskValue;
}

    void riskValueValidate(ProjectRiskValue riskValue)
        throws WTPropertyVetoException
    {

    }

    /**
     * Gets the value of healthStatus.
     * @return ProjectHealthStatus
     **/
    public ProjectHealthStatus getHealthStatus( )
    {
        return healthStatus;
    }

    /**
     * Sets the value of healthStatus.
     * @param healthStatus The healthStatus to set.
     **/
    public void setHealthStatus( ProjectHealthStatus healthStatus )
        throws WTPropertyVetoException
    {
        healthStatusValidate(healthStatus);
        this.healthStatus = healthStatus;
}

    void healthStatusValidate(ProjectHealthStatus healthStatus)
        throws WTPropertyVetoException
    {

    }

    /**
     * Gets the value of riskDescription.
     * @return String
     **/
    public String getRiskDescription( )
    {
        return riskDescription;
    }

    /**
     * Sets the value of riskDescription.
     * @param riskDescription The riskDescription to set.
     **/
    public void setRiskDescription( String riskDescription )
        throws WTPropertyVetoException
    {
        riskDescriptionValidate(riskDescription);
        this.riskDescription = riskDescription;
}

    /**
     * This is the third copy of the lazy limit check. A change to the limit rules has to be made
     * in scopeValidate, statusDescriptionValidate and here to stay consistent.
     */
    void riskDescriptionValidate(String riskDescription)
        throws WTPropertyVetoException
    {

        if(RISK_DESCRIPTION_UPPER_LIMIT < 1)
         {
            try {
                RISK_DESCRIPTION_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(
                    CLASSNAME).getPropertyDescriptor(RISK_DESCRIPTION).getValue(
                    "UpperLimit")).intValue();
            }
            catch(WTIntrospectionException wix) {
                RISK_DESCRIPTION_UPPER_LIMIT = 4000;
            }
         }
        // When a value fails the check, the veto's event holds the current riskDescription as the
        // old value and the refused text as the new value, so a listener can see what was turned
        // down.
        if(riskDescription != null && !PersistenceHelper.checkStoredLength(
            riskDescription.toString(), RISK_DESCRIPTION_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {
                new PropertyDisplayName(CLASSNAME, RISK_DESCRIPTION),
                String.valueOf(java.lang.Math.min(RISK_DESCRIPTION_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, 
                new PropertyChangeEvent(this, RISK_DESCRIPTION, this.riskDescription, riskDescription));
    }

    /**
     * Gets the value of category.
     * @return ProjectCategory
     **/
    public ProjectCategory getCategory( )
    {
        return category;
    }

    /**
     * Sets the value of category.
     * @param category The category to set.
     **/
    public void setCategory( ProjectCategory category )
        throws WTPropertyVetoException
    {
        categoryValidate(category);
        this.category = category;
}

    void categoryValidate(ProjectCategory category)
        throws WTPropertyVetoException
    {

    }

    /**
     * Gets the value of projectNumber.
     * @return String
     **/
    public String getProjectNumber( )
    {
        return projectNumber;
    }

    /**
     * Sets the value of projectNumber.
     * @param projectNumber The projectNumber to set.
     **/
    public void setProjectNumber( String projectNumber )
    {
        // Assigns with no validator and no length check, unlike scope. It cannot throw
        // WTPropertyVetoException, and the value goes straight to the projectNumber column on
        // store.
        this.projectNumber = projectNumber;
    }

    /**
     * Gets the value of businessUnit.
     * @return String
     **/
    public String getBusinessUnit( )
    {
        return businessUnit;
    }

    /**
     * Sets the value of businessUnit.
     * @param businessUnit The businessUnit to set.
     **/
    public void setBusinessUnit( String businessUnit )
    {
        // Like projectNumber, businessUnit and businessLocation are assigned unchecked and cannot
        // veto.
        this.businessUnit = businessUnit;
    }

    /**
     * Gets the value of businessLocation.
     * @return String
     **/
    public String getBusinessLocation( )
    {
        return businessLocation;
    }

    /**
     * Sets the value of businessLocation.
     * @param businessLocation The businessLocation to set.
     **/
    public void setBusinessLocation( String businessLocation )
    {
        this.businessLocation = businessLocation;
    }

    /**
     * Gets the value of budget.
     * @return Currency
     **/
    public Currency getBudget( )
    {
        return budget;
    }

    /**
     * Sets the value of budget.
     * @param budget The budget to set.
     **/
    public void setBudget( Currency budget )
    {
        // Unchecked. A null budget is allowed here, but it is stored as 0 and reloaded as a
        // Currency of 0.
        this.budget = budget;
    }

    /**
     * Gets the value of sharedDocumentsAndFoldersAllowed.
     * @return boolean
     **/
    public boolean isSharedDocumentsAndFoldersAllowed( )
    {
        return  sharedDocumentsAndFoldersAllowed;
    }

    /**
     * Sets the value of sharedDocumentsAndFoldersAllowed.
     * @param sharedDocumentsAndFoldersAllowed The sharedDocumentsAndFoldersAllowed to set.
     **/
    public void setSharedDocumentsAndFoldersAllowed( boolean sharedDocumentsAndFoldersAllowed )
        throws WTPropertyVetoException
    {
        sharedDocumentsAndFoldersAllowedValidate(sharedDocumentsAndFoldersAllowed);
        this.sharedDocumentsAndFoldersAllowed = sharedDocumentsAndFoldersAllowed;
}

    void sharedDocumentsAndFoldersAllowedValidate(boolean sharedDocumentsAndFoldersAllowed)
        throws WTPropertyVetoException
    {

    }

    /**
     * Gets the value of pseudoType.
     * @return int
     **/
    public int getPseudoType( )
    {
        return  pseudoType;
    }

    /**
     * Sets the value of pseudoType.
     * @param pseudoType The pseudoType to set.
     **/
    public void setPseudoType( int pseudoType )
        throws WTPropertyVetoException
    {
        pseudoTypeValidate(pseudoType);
        this.pseudoType = pseudoType;
}

    void pseudoTypeValidate(int pseudoType)
        throws WTPropertyVetoException
    {

    }

    /**
     * Gets the value of showOutOfDateShareIndicator.
     * @return boolean
     **/
    public boolean isShowOutOfDateShareIndicator( )
    {
        return  showOutOfDateShareIndicator;
    }

    /**
     * Sets the value of showOutOfDateShareIndicator.
     * @param showOutOfDateShareIndicator The showOutOfDateShareIndicator to set.
     **/
    public void setShowOutOfDateShareIndicator( boolean showOutOfDateShareIndicator )
        throws WTPropertyVetoException
    {
        showOutOfDateShareIndicatorValidate(showOutOfDateShareIndicator);
        this.showOutOfDateShareIndicator = showOutOfDateShareIndicator;
}

    void showOutOfDateShareIndicatorValidate(boolean showOutOfDateShareIndicator)
        throws WTPropertyVetoException
    {

    }

    /**
     * Gets the value of autoUpdateProject.
     * @return ProjectUpdateOption
     **/
    public ProjectUpdateOption getAutoUpdateProject( )
    {
        return autoUpdateProject;
    }

    /**
     * Sets the value of autoUpdateProject.
     * @param autoUpdateProject The autoUpdateProject to set.
     **/
    public void setAutoUpdateProject( ProjectUpdateOption autoUpdateProject )
        throws WTPropertyVetoException
    {
        autoUpdateProjectValidate(autoUpdateProject);
        this.autoUpdateProject = autoUpdateProject;
}

    void autoUpdateProjectValidate(ProjectUpdateOption autoUpdateProject)
        throws WTPropertyVetoException
    {

    }

    /**
     * Gets the value of autoUpdateUser.
     * @return WTPrincipalReference
     **/
    public WTPrincipalReference getAutoUpdateUser( )
    {
        return autoUpdateUser;
    }

    /**
     * Sets the value of autoUpdateUser.
     * @param autoUpdateUser The autoUpdateUser to set.
     **/
    public void setAutoUpdateUser( WTPrincipalReference autoUpdateUser )
        throws WTPropertyVetoException
    {
        autoUpdateUserValidate(autoUpdateUser);
        this.autoUpdateUser = autoUpdateUser;
}

    void autoUpdateUserValidate(WTPrincipalReference autoUpdateUser)
        throws WTPropertyVetoException
    {

    }

    /**
     * Gets the value of lastAutoUpdateCompleteDate.
     * @return Timestamp
     **/
    public Timestamp getLastAutoUpdateCompleteDate( )
    {
        return lastAutoUpdateCompleteDate;
    }

    /**
     * Sets the value of lastAutoUpdateCompleteDate.
     * @param lastAutoUpdateCompleteDate The lastAutoUpdateCompleteDate to set.
     **/
    public void setLastAutoUpdateCompleteDate( Timestamp lastAutoUpdateCompleteDate )
        throws WTPropertyVetoException
    {
        lastAutoUpdateCompleteDateValidate(lastAutoUpdateCompleteDate);
        this.lastAutoUpdateCompleteDate = lastAutoUpdateCompleteDate;
}

    void lastAutoUpdateCompleteDateValidate(Timestamp lastAutoUpdateCompleteDate)
        throws WTPropertyVetoException
    {

    }

    /**
     * Gets the value of navigationCriteriaRef.
     * @return ObjectReference
     **/
    public ObjectReference getNavigationCriteriaRef( )
    {
        return navigationCriteriaRef;
    }

    /**
     * Sets the value of navigationCriteriaRef.
     * @param navigationCriteriaRef The navigationCriteriaRef to set.
     **/
    public void setNavigationCriteriaRef( ObjectReference navigationCriteriaRef )
    {
        // Unchecked, with no veto. Whatever reference is given is written as is by both writers.
        this.navigationCriteriaRef = navigationCriteriaRef;
    }

    
    /**
      * Gets the value of containerTeamManagedInfo.
      * @return ContainerTeamManagedInfo
      **/
    public ContainerTeamManagedInfo getContainerTeamManagedInfo( )
    {
        return containerTeamManagedInfo;                    
    }

    /**
      * Sets the value of containerTeamManagedInfo.
      * @param containerTeamManagedInfo The containerTeamManagedInfo to set.
      **/
    public void setContainerTeamManagedInfo(ContainerTeamManagedInfo containerTeamManagedInfo)
        throws WTPropertyVetoException
    {
        // Refuses null before assigning, so once an info object is set through here, the
        // delegating team getters below always have an object to call.
        containerTeamManagedInfoValidate(containerTeamManagedInfo);
        this.containerTeamManagedInfo = containerTeamManagedInfo;
    }

    void containerTeamManagedInfoValidate(ContainerTeamManagedInfo containerTeamManagedInfo)
        throws WTPropertyVetoException
    {
        if (containerTeamManagedInfo == null)
            throw new WTPropertyVetoException("wt.fc.fcResource",
                  "22", new Object[] {new PropertyDisplayName(CLASSNAME,"containerTeamManagedInfo")},
                  new PropertyChangeEvent(this, "containerTeamManagedInfo", this.containerTeamManagedInfo, containerTeamManagedInfo)); 
    }                 

    /**
     * Delegates to the team info. Any NullPointerException raised during the call, not only one
     * caused by a missing info, is turned into null.
     */
    public ContainerTeamManagedState getCtmState()
    {
        try
        {
            return getContainerTeamManagedInfo().getState();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no team managed info
        }
        return null;
    }

    /**
     * A return of false covers both a missing team info and a real false answer from it; callers
     * cannot tell the two apart.
     */
    public boolean isSendInvitations()
    {
        try
        {
            return getContainerTeamManagedInfo().isSendInvitations();
        }
        catch (NullPointerException npe)
        {
            // just return false if there is no team managed info
        }
        return false;
    }

    public boolean isAllowUserToConfigureAccess()
    {
        try
        {
            return getContainerTeamManagedInfo().isAllowUserToConfigureAccess();
        }
        catch (NullPointerException npe)
        {
            // just return false if there is no team managed info
        }
        return false;
    }

    public String getInvitationMsg()
    {
        try
        {
            return getContainerTeamManagedInfo().getInvitationMsg();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no team managed info
        }
        return null;
    }

    /**
     * Unlike the getters, this has no guard. With no team info it throws NullPointerException, so
     * the info must be set first.
     */
    public void setInvitationMsg(String invitationMsg) throws WTPropertyVetoException
    {
        getContainerTeamManagedInfo().setInvitationMsg(invitationMsg);
    }

    public boolean isActiveFlag()
    {
        try
        {
            return getContainerTeamManagedInfo().isActiveFlag();
        }
        catch (NullPointerException npe)
        {
            // just return false if there is no team managed info
        }
        return false;
    }

    public Timestamp getActualStart()
    {
        try
        {
            return getContainerTeamManagedInfo().getActualStart();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no team managed info
        }
        return null;
    }

    public Timestamp getActualEnd()
    {
        try
        {
            return getContainerTeamManagedInfo().getActualEnd();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no team managed info
        }
        return null;
    }

    /**
     * Maps to the info's getContainerTeamId. A missing info gives null rather than an exception.
     */
    public ContainerTeamReference getContainerTeamReference()
    {
        try
        {
            return getContainerTeamManagedInfo().getContainerTeamId();
        }
        catch (NullPointerException npe)
        {
            // just return null if getting containerTeamId fails
        }
        return null;
    }

    /**
     * Maps to the info's getSharedTeamId, with the same null result when no team info exists.
     */
    public ContainerTeamReference getSharedTeamReference()
    {
        try
        {
            return getContainerTeamManagedInfo().getSharedTeamId();
        }
        catch (NullPointerException npe)
        {
            // just return null if getting sharedTeamId fails
        }
        return null;
    }

    public boolean isExtendable()
    {
        try
        {
            return getContainerTeamManagedInfo().isExtendable();
        }
        catch (NullPointerException npe)
        {
            // just return false if there is no team managed info
        }
        return false;
    }

    /**
      * Gets the value of containerInfo.
      * @return WTContainerInfo
      **/
    public WTContainerInfo getContainerInfo( )
    {
        return containerInfo;                    
    }

    /**
      * Sets the value of containerInfo.
      * @param containerInfo The containerInfo to set.
      **/
    protected void setContainerInfo(WTContainerInfo containerInfo)
        throws WTPropertyVetoException
    {
        // Protected, so only subclasses and this package can replace the container info.
        // Validation runs first and leaves the old info in place on a veto.
        containerInfoValidate(containerInfo);
        this.containerInfo = containerInfo;
    }

    void containerInfoValidate(WTContainerInfo containerInfo)
        throws WTPropertyVetoException
    {
        // Persistence is checked before null. On a saved object, even a null argument therefore
        // gets the "36" veto rather than the "22" one.
        if (PersistenceHelper.isPersistent(this))
            throw new WTPropertyVetoException("wt.fc.fcResource",
                  "36", new Object[] {new PropertyDisplayName(CLASSNAME,"containerInfo")},
                  new PropertyChangeEvent(this, "containerInfo", this.containerInfo, containerInfo)); 
        if (containerInfo == null)
            throw new WTPropertyVetoException("wt.fc.fcResource",
                  "22", new Object[] {new PropertyDisplayName(CLASSNAME,"containerInfo")},
                  new PropertyChangeEvent(this, "containerInfo", this.containerInfo, containerInfo)); 
    }                 

    /**
     * The container-info getters follow the same pattern as the team getters: a missing
     * containerInfo gives null or false instead of an exception.
     */
    public WTGroup getAdministrators()
    {
        try
        {
            return getContainerInfo().getAdministrators();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no container info
        }
        return null;
    }

    /**
     * The container-info setters have no guard and throw NullPointerException while containerInfo
     * is null. They write into that shared info object rather than into a field of this class.
     */
    public void setAdministrators(WTGroup administrators) throws WTPropertyVetoException, WTException
    {
        getContainerInfo().setAdministrators(administrators);
    }

    public WTPrincipalReference getAdministratorsReference()
    {
        try
        {
            return getContainerInfo().getAdministratorsRef();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no container info
        }
        return null;
    }

    public void setAdministratorsReference(WTPrincipalReference administratorsReference) throws WTPropertyVetoException
    {
        getContainerInfo().setAdministratorsRef(administratorsReference);
    }

    public boolean isBusinessNamespace()
    {
        try
        {
            return getContainerInfo().isBusinessNamespace();
        }
        catch (NullPointerException npe)
        {
            // just return false if there is no container info
        }
        return false;
    }

    /**
     * Protected, unlike most delegating setters, so outside code can read the business-namespace
     * flag but cannot change it through this class.
     */
    protected void setBusinessNamespace(boolean isBusinessNamespace) throws WTPropertyVetoException
    {
        getContainerInfo().setBusinessNamespace(isBusinessNamespace);
    }

    public WTPrincipal getCreator()
    {
        try
        {
            return getContainerInfo().getCreator();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no container info
        }
        return null;
    }

    public void setCreator(WTPrincipal creator) throws WTPropertyVetoException, WTException
    {
        getContainerInfo().setCreator(creator);
    }

    public WTPrincipalReference getCreatorReference()
    {
        try
        {
            return getContainerInfo().getCreatorRef();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no container info
        }
        return null;
    }

    public void setCreatorReference(WTPrincipalReference creatorReference) throws WTPropertyVetoException
    {
        getContainerInfo().setCreatorRef(creatorReference);
    }

    public Cabinet getDefaultCabinet()
    {
        try
        {
            return getContainerInfo().getDefaultCabinet();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no container info
        }
        return null;
    }

    public void setDefaultCabinet(Cabinet defaultCabinet) throws WTPropertyVetoException, WTException
    {
        getContainerInfo().setDefaultCabinet(defaultCabinet);
    }

    public CabinetReference getDefaultCabinetReference()
    {
        try
        {
            return getContainerInfo().getDefaultCabinetRef();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no container info
        }
        return null;
    }

    public void setDefaultCabinetReference(CabinetReference defaultCabinetReference) throws WTPropertyVetoException
    {
        getContainerInfo().setDefaultCabinetRef(defaultCabinetReference);
    }

    public AdministrativeDomain getDefaultDomain()
    {
        try
        {
            return getContainerInfo().getDefaultDomain();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no container info
        }
        return null;
    }

    public void setDefaultDomain(AdministrativeDomain defaultDomain) throws WTPropertyVetoException, WTException
    {
        getContainerInfo().setDefaultDomain(defaultDomain);
    }

    public AdminDomainRef getDefaultDomainReference()
    {
        try
        {
            return getContainerInfo().getDefaultDomainRef();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no container info
        }
        return null;
    }

    public void setDefaultDomainReference(AdminDomainRef defaultDomainReference) throws WTPropertyVetoException
    {
        getContainerInfo().setDefaultDomainRef(defaultDomainReference);
    }

    public String getDescription()
    {
        try
        {
            return getContainerInfo().getDescription();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no container info
        }
        return null;
    }

    public void setDescription(String description) throws WTPropertyVetoException
    {
        getContainerInfo().setDescription(description);
    }

    /**
     * Not stored here. Each call asks WTContainerHelper.service, passing this object as the
     * container, and the call can throw WTException.
     */
    public String getInternetDomain() throws WTException {
        return WTContainerHelper.service.getInternetDomain((WTContainer) this);
    }

    public String getName()
    {
        try
        {
            return getContainerInfo().getName();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no container info
        }
        return null;
    }

    /**
     * Passes this object along with the name, unlike the other delegating setters. It throws
     * NullPointerException while containerInfo is null.
     */
    public void setName(String name) throws WTPropertyVetoException
    {
        getContainerInfo().setName((WTContainer) this, name);
    }

    public WTPrincipal getOwner()
    {
        try
        {
            return getContainerInfo().getOwner();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no container info
        }
        return null;
    }

    public void setOwner(WTPrincipal owner) throws WTPropertyVetoException, WTException
    {
        getContainerInfo().setOwner(owner);
    }

    public WTPrincipalReference getOwnerReference()
    {
        try
        {
            return getContainerInfo().getOwnerRef();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no container info
        }
        return null;
    }

    public void setOwnerReference(WTPrincipalReference ownerReference) throws WTPropertyVetoException
    {
        getContainerInfo().setOwnerRef(ownerReference);
    }

    /**
     * No setter is provided here for private access or for the public parent domain; both are read
     * through containerInfo only.
     */
    public boolean isPrivateAccess()
    {
        try
        {
            return getContainerInfo().isPrivateAccess();
        }
        catch (NullPointerException npe)
        {
            // just return false if there is no container info
        }
        return false;
    }

    public AdministrativeDomain getPublicParentDomain()
    {
        try
        {
            return getContainerInfo().getPublicParentDomain();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no container info
        }
        return null;
    }

    public AdminDomainRef getPublicParentDomainReference()
    {
        try
        {
            return getContainerInfo().getPublicParentDomainRef();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no container info
        }
        return null;
    }

    public boolean isSharingEnabled()
    {
        try
        {
            return getContainerInfo().isSharingEnabled();
        }
        catch (NullPointerException npe)
        {
            // just return false if there is no container info
        }
        return false;
    }

    public void setSharingEnabled(boolean sharingEnabled) throws WTPropertyVetoException
    {
        getContainerInfo().setSharingEnabled(sharingEnabled);
    }

    public Cabinet getSystemCabinet()
    {
        try
        {
            return getContainerInfo().getSystemCabinet();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no container info
        }
        return null;
    }

    public void setSystemCabinet(Cabinet systemCabinet) throws WTPropertyVetoException, WTException
    {
        getContainerInfo().setSystemCabinet(systemCabinet);
    }

    public CabinetReference getSystemCabinetReference()
    {
        try
        {
            return getContainerInfo().getSystemCabinetRef();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no container info
        }
        return null;
    }

    public void setSystemCabinetReference(CabinetReference systemCabinetReference) throws WTPropertyVetoException
    {
        getContainerInfo().setSystemCabinetRef(systemCabinetReference);
    }

    public AdministrativeDomain getSystemDomain()
    {
        try
        {
            return getContainerInfo().getSystemDomain();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no container info
        }
        return null;
    }

    public void setSystemDomain(AdministrativeDomain systemDomain) throws WTPropertyVetoException, WTException
    {
        getContainerInfo().setSystemDomain(systemDomain);
    }

    public AdminDomainRef getSystemDomainReference()
    {
        try
        {
            return getContainerInfo().getSystemDomainRef();
        }
        catch (NullPointerException npe)
        {
            // just return null if there is no container info
        }
        return null;
    }

    public void setSystemDomainReference(AdminDomainRef systemDomainReference) throws WTPropertyVetoException
    {
        getContainerInfo().setSystemDomainRef(systemDomainReference);
    }

    /**
     * Dereferences the template reference on each call and casts the result. A null reference
     * gives null.
     */
    public WTContainerTemplate getContainerTemplate()
    {
        return (containerTemplateReference != null) ? (WTContainerTemplate) containerTemplateReference.getObject() : null;                    
    }
    
    public WTContainerTemplateRef getContainerTemplateReference()
    {
        return containerTemplateReference;                    
    }

    /**
     * A null template becomes a null reference, which containerTemplateReferenceValidate always
     * vetoes. On a persistent object the "36" veto comes first, so setContainerTemplate(null)
     * never clears the field.
     */
    public void setContainerTemplate(WTContainerTemplate containerTemplate)
        throws WTPropertyVetoException, WTException
    {
        setContainerTemplateReference (((containerTemplate == null) ? null : WTContainerTemplateRef.newWTContainerTemplateRef(containerTemplate)));
    }                 

    public void setContainerTemplateReference(WTContainerTemplateRef containerTemplateReference)
        throws WTPropertyVetoException
    {
        containerTemplateReferenceValidate(containerTemplateReference);
        this.containerTemplateReference = containerTemplateReference;
    }

    /**
     * Allows a template reference only while the object is not persistent. The reference must also
     * have a known referenced class that is assignable to WTContainerTemplate.
     */
    void containerTemplateReferenceValidate(WTContainerTemplateRef containerTemplateReference)
        throws WTPropertyVetoException
    {
        if (PersistenceHelper.isPersistent(this))
            throw new WTPropertyVetoException("wt.fc.fcResource",
                  "36", new Object[] {new PropertyDisplayName(CLASSNAME,"containerTemplateReference")},
                  new PropertyChangeEvent(this, "containerTemplateReference", this.containerTemplateReference, this.containerTemplateReference)); 
        // A null reference, or one whose referenced class is null, goes to the else branch and
        // gets the "22" veto.
        if ((containerTemplateReference != null) && (containerTemplateReference.getReferencedClass() != null))
        {
            // The outer test is repeated, so only the assignability clause decides here. A
            // reference to WTContainerTemplate or a subclass passes; any other class gets the "35"
            // veto.
            if ((containerTemplateReference != null) && (containerTemplateReference.getReferencedClass() != null) && (!WTContainerTemplate.class.isAssignableFrom(containerTemplateReference.getReferencedClass())))
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { 
                    new PropertyDisplayName(CLASSNAME, "containerTemplateReference"), "WTContainerTemplateRef" }, 
                    new PropertyChangeEvent(this, "containerTemplateReference", this.containerTemplateReference, this.containerTemplateReference));
        }
        else
        {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { 
                new PropertyDisplayName(CLASSNAME, "containerTemplateReference") }, 
                new PropertyChangeEvent(this, "containerTemplateReference", this.containerTemplateReference, this.containerTemplateReference));
        }
    }                 

    /**
     * Gets the value of entrySet.
     * @return AclEntrySet
     **/
    public AclEntrySet getEntrySet( )
    {
        return entrySet;
    }

    /**
     * Sets the value of entrySet.
     * @param entrySet The entrySet to set.
     **/
    public void setEntrySet( AclEntrySet entrySet )
    {
        this.entrySet = entrySet;
    }

    /**
     * Gets the value of administrativeLock.
     * @return AdministrativeLock
     **/
    public AdministrativeLock getAdministrativeLock( )
    {
        return administrativeLock;
    }

    /**
     * Sets the value of administrativeLock.
     * @param administrativeLock The administrativeLock to set.
     **/
    public void setAdministrativeLock( AdministrativeLock administrativeLock )
        throws WTPropertyVetoException
    {
        administrativeLockValidate(administrativeLock);
        this.administrativeLock = administrativeLock;
}

    void administrativeLockValidate(AdministrativeLock administrativeLock)
        throws WTPropertyVetoException
    {

    }

    /**
     * No check applies to this flag: inheritedDomainValidate is empty, and both writers carry it
     * as a boolean.
     */
    public boolean isInheritedDomain()
    {
        return inheritedDomain;
    }

    public void setInheritedDomain(boolean inheritedDomain)
        throws WTPropertyVetoException
    {
        inheritedDomainValidate(inheritedDomain);
        this.inheritedDomain = inheritedDomain;
    }

    void inheritedDomainValidate(boolean inheritedDomain)
        throws WTPropertyVetoException
    {
           
    }                 

    /**
     * Gets the value of domainRef.
     * @return AdminDomainRef
     **/
    public AdminDomainRef getDomainRef( )
    {
        return domainRef;
    }

    /**
     * Sets the value of domainRef.
     * @param domainRef The domainRef to set.
     **/
    public void setDomainRef( AdminDomainRef domainRef )
    {
        this.domainRef = domainRef;
    }

    /**
     * Gets the value of federatableInfo.
     * @return FederatableInfo
     **/
    public FederatableInfo getFederatableInfo( )
    {
        return federatableInfo;
    }

    /**
     * Sets the value of federatableInfo.
     * @param federatableInfo The federatableInfo to set.
     **/
    public void setFederatableInfo( FederatableInfo federatableInfo )
        throws WTPropertyVetoException
    {
        federatableInfoValidate(federatableInfo);
        this.federatableInfo = federatableInfo;
}

    void federatableInfoValidate(FederatableInfo federatableInfo)
        throws WTPropertyVetoException
    {
        // Null is refused. Since the PDS readers never set this field, a non-null value comes only
        // from this setter or from a plain object stream.
        if (federatableInfo == null) 
            throw new WTPropertyVetoException("wt.fc.fcResource",
                  "22", new Object[] {new PropertyDisplayName(CLASSNAME,"federatableInfo")},
                  new PropertyChangeEvent(this, "federatableInfo", this.federatableInfo, federatableInfo)); 
    }                 

    /**
     * Dereferences the container reference on each call and casts the result to WTContainer. A
     * null reference gives null.
     */
    public WTContainer getContainer()
    {
        return (containerReference != null) ? (WTContainer) containerReference.getObject() : null;                    
    }
    
    public WTContainerRef getContainerReference()
    {
        return containerReference;                    
    }

    /**
     * As with the template, a null container becomes a null reference, which
     * containerReferenceValidate vetoes. The container cannot be cleared through this method.
     */
    public void setContainer(WTContainer container)
        throws WTPropertyVetoException, WTException
    {
        setContainerReference (((container == null) ? null : WTContainerRef.newWTContainerRef(container)));
    }                 

        public void setContainerReference(WTContainerRef containerReference)
                throws WTPropertyVetoException {
        	containerReferenceValidate(containerReference);
            this.containerReference = containerReference;
        }

        void containerReferenceValidate(WTContainerRef containerReference)
                throws WTPropertyVetoException {
        	// Gated by IdentityHelper.isChangeable rather than by persistence, unlike
        	// containerInfo and the template reference. When that gate passes, the same null and
        	// class rules apply, with WTContainer as the required type.
        	if (!(IdentityHelper.isChangeable(this)))
            	throw new WTPropertyVetoException("wt.fc.fcResource",
            			"36", new Object[] {new PropertyDisplayName(CLASSNAME,"containerReference")},
            			new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference)); 
                if ((containerReference != null && containerReference.getReferencedClass() != null)) {
                    if ((containerReference != null && containerReference.getReferencedClass() != null) && (! WTContainer.class.isAssignableFrom(containerReference.getReferencedClass())))
                        throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] {
                                        new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef" },
                                        new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
                }
                else {
                	throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] {
                			new PropertyDisplayName(CLASSNAME, "containerReference") },
                			new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
                }
            }                 

    /**
     * Reads the name from the container reference. A null reference gives null instead of an
     * exception.
     */
    public String getContainerName()
    {
        try
        {
            return getContainerReference().getName();
        }
        catch (NullPointerException npe)
        {
            // just return null if getting name fails
        }
        return null;
    }

    public WTPrincipalReference getOrganizationReference()
    {
        return organizationReference;                    
    }

    public void setOrganizationReference(WTPrincipalReference organizationReference)
        throws WTPropertyVetoException
    {
        organizationReferenceValidate(organizationReference);
        this.organizationReference = organizationReference;
    }

    void organizationReferenceValidate(WTPrincipalReference organizationReference)
        throws WTPropertyVetoException
    {
        // As with the container reference, a change is allowed only while
        // IdentityHelper.isChangeable holds. That test runs before the null test, so an
        // unchangeable object gets the "36" veto even for null.
        if (!(IdentityHelper.isChangeable(this)))
            throw new WTPropertyVetoException("wt.fc.fcResource",
                  "36", new Object[] {new PropertyDisplayName(CLASSNAME,"organizationReference")},
                  new PropertyChangeEvent(this, "organizationReference", this.organizationReference, organizationReference)); 
        if (organizationReference == null) 
            throw new WTPropertyVetoException("wt.fc.fcResource",
                  "22", new Object[] {new PropertyDisplayName(CLASSNAME,"organizationReference")},
                  new PropertyChangeEvent(this, "organizationReference", this.organizationReference, organizationReference)); 
    }                 

    /**
     * Casts this object to OrganizationOwned, then follows organization, organization identifier
     * and unique identifier. A null anywhere along that chain gives null, but only
     * NullPointerException is caught.
     */
    public String getOrganizationUniqueIdentifier()
    {
        try
        {
            return ((OrganizationOwned)this).getOrganization().getOrganizationIdentifier().getUniqueIdentifier();
        }
        catch (NullPointerException npe)
        {
            // just return null if getting identifier fails
        }
        return null;
    }

    /**
     * Follows the same chain as getOrganizationUniqueIdentifier but ends at the coding system. It
     * also returns null on any null link.
     */
    public String getOrganizationCodingSystem()
    {
        try
        {
            return ((OrganizationOwned)this).getOrganization().getOrganizationIdentifier().getCodingSystem();
        }
        catch (NullPointerException npe)
        {
            // just return null if getting identifier fails
        }
        return null;
    }

    /**
     * Reads the name straight from organizationReference and gives null while that reference is
     * null.
     */
    public String getOrganizationName()
    {
        try
        {
            return getOrganizationReference().getName();
        }
        catch (NullPointerException npe)
        {
            // just return null if getting name fails
        }
        return null;
    }


    /**
     * Gets the value of eventSet.
     * @return WTStringSet
     **/
    public WTStringSet getEventSet( )
    {
        return eventSet;
    }

    /**
     * Sets the value of eventSet.
     * @param eventSet The eventSet to set.
     **/
    public void setEventSet( WTStringSet eventSet )
    {
        // Unchecked. The set is stored by its toString form, so only what that form carries
        // survives a store round trip.
        this.eventSet = eventSet;
    }

    /**
     * Gets the value of securityLabels.
     * @return SecurityLabels
     **/
    public SecurityLabels getSecurityLabels( )
    {
        return securityLabels;
    }

    /**
     * Sets the value of securityLabels.
     * @param securityLabels The securityLabels to set.
     **/
    public void setSecurityLabels( SecurityLabels securityLabels )
    {
        this.securityLabels = securityLabels;
    }

    public TypeDefinitionReference getTypeDefinitionReference()
    {
        return typeDefinitionReference;                    
    }

    public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference)
        throws WTPropertyVetoException
    {
        typeDefinitionReferenceValidate(typeDefinitionReference);
        this.typeDefinitionReference = typeDefinitionReference;
    }

    void typeDefinitionReferenceValidate(TypeDefinitionReference typeDefinitionReference)
        throws WTPropertyVetoException
    {
        // Null is refused, but there is no persistence or changeability gate, so a non-null type
        // reference can be replaced at any time.
        if (typeDefinitionReference == null) 
            throw new WTPropertyVetoException("wt.fc.fcResource",
                  "22", new Object[] {new PropertyDisplayName(CLASSNAME,"typeDefinitionReference")},
                  new PropertyChangeEvent(this, "typeDefinitionReference", this.typeDefinitionReference, typeDefinitionReference)); 
    }                 

    public AttributeContainer getAttributeContainer()
    {
        return theAttributeContainer;                    
    }

    /**
     * Unchecked. The container travels only in plain object streams, never in the column store.
     */
    public void setAttributeContainer(AttributeContainer theAttributeContainer)
    {
        this.theAttributeContainer = theAttributeContainer;
    }




    /**
     * Gets the value of indexerSet.
     * @return IndexerSet
     **/
    public IndexerSet getIndexerSet( )
    {
        return indexerSet;
    }

    /**
     * Sets the value of indexerSet.
     * @param indexerSet The indexerSet to set.
     **/
    public void setIndexerSet( IndexerSet indexerSet )
    {
        this.indexerSet = indexerSet;
    }

    /**
     * Gets the value of typeInfoProject2.
     * @return Project2TypeInfo
     **/
    public Project2TypeInfo getTypeInfoProject2( )
    {
        return typeInfoProject2;
    }

    /**
     * Sets the value of typeInfoProject2.
     * @param typeInfoProject2 The typeInfoProject2 to set.
     **/
    public void setTypeInfoProject2( Project2TypeInfo typeInfoProject2 )
    {
        this.typeInfoProject2 = typeInfoProject2;
    }

    /**
     * Always answers Project2's name, even when the runtime class is a subclass. Introspection
     * through getClassInfo therefore always uses Project2's metadata.
     */
    public String getConceptualClassname()
    {
        return Project2.class.getName();
    }

    /**
     * Asks WTIntrospector on every call; nothing is cached here.
     */
    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Prefers the introspected display name. If introspection throws, it falls back to
     * WTStringUtilities.tail of the conceptual class name split on '.'.
     */
    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch(WTIntrospectionException ie)
        {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * Written as the first long of every object stream and compared first in readVersion. Any
     * change to the set or order of fields in writeExternal must come with a new value here and a
     * reader that matches it; otherwise streams already written would be misread.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 8678533486222297886L;

    public void writeExternal(ObjectOutput output) throws IOException
    {
       // The id goes before the superclass data, so readExternal can read it and pick a reader
       // before anything else is consumed.
       output.writeLong(EXTERNALIZATION_VERSION_UID);
       // Fields follow the superclass data in alphabetical order by field name, and
       // readVersion8678533486222297886L reads them back in exactly this order.
       super.writeExternal(output);
       output.writeObject(administrativeLock);
       // Enumerated values are written as their string values, with null kept as null. The reader
       // converts the string back to the enumerated type.
       output.writeObject(autoUpdateProject == null ? null : autoUpdateProject.getStringValue());
       output.writeObject(autoUpdateUser);
       output.writeObject(budget);
       output.writeObject(businessLocation);
       output.writeObject(businessUnit);
       output.writeObject(category == null ? null : category.getStringValue());
       output.writeInt(completionStatus);
       output.writeObject(containerInfo);
       output.writeObject(containerReference);
       output.writeObject(containerTeamManagedInfo);
       output.writeObject(containerTemplateReference);
       output.writeObject(domainRef);
       output.writeObject(entrySet);
       output.writeObject(estimatedEndDate);
       output.writeObject(eventSet);
       output.writeObject(healthStatus == null ? null : healthStatus.getStringValue());
       output.writeObject(indexerSet);
       output.writeBoolean(inheritedDomain);
       output.writeObject(lastAutoUpdateCompleteDate);
       output.writeObject(navigationCriteriaRef);
       output.writeObject(organizationReference);
       output.writeObject(phase == null ? null : phase.getStringValue());
       output.writeObject(projectNumber);
       output.writeInt(pseudoType);
       output.writeObject(riskDescription);
       output.writeObject(riskValue == null ? null : riskValue.getStringValue());
       output.writeObject(scope);
       output.writeObject(securityLabels);
       output.writeBoolean(sharedDocumentsAndFoldersAllowed);
       output.writeBoolean(showOutOfDateShareIndicator);
       output.writeObject(sponsor);
       output.writeObject(statusDescription);
       output.writeObject(typeDefinitionReference);
       output.writeObject(typeInfoProject2);
       // Only plain object streams carry these two fields; PDS streams omit them. The reader tests
       // the same instanceof condition, so both sides stay in step.
       if (!(output instanceof PDSObjectOutput)) {
           // write non-PDS form attributes
            output.writeObject(federatableInfo);
            output.writeObject(theAttributeContainer);
        }
    }

    /**
     * Writes only the superclass part and none of this class's fields, for subclasses that need
     * the inherited writer without this class's layout.
     */
    protected void super_writeExternal_Project2(ObjectOutput output) throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
       // The id is read before anything else, because readVersion uses it to decide which reader
       // consumes the rest of the stream.
       long readEVUID = input.readLong();
       // Passing false as skipSuper makes the chosen reader also read the superclass part,
       // matching writeExternal, which writes that part right after the id.
       readVersion((Project2) this, input, readEVUID, false, false);
    }

    /**
     * Reads only the superclass part, the counterpart of super_writeExternal_Project2.
     */
    protected void super_readExternal_Project2(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    /**
     * PDS store method, see PersistentStoreIfc
     **/
    public void writeExternal( PersistentStoreIfc store ) throws SQLException, DatastoreException
    {
        // The superclass columns go first, then each field under a column key equal to its field
        // name. federatableInfo and theAttributeContainer are not written.
        super.writeExternal( store );
        store.writeObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
        // Enumerated values go out through toString. readExternal(PersistentRetrieveIfc) brings
        // them back through ClassInfo.getConstrainedEnum, falling back to the type's own
        // converter, so the text form must be accepted by one of the two.
        store.setString("autoUpdateProject", autoUpdateProject==null?null:autoUpdateProject.toString());
        store.writeObject("autoUpdateUser", autoUpdateUser, WTPrincipalReference.class, false);
        // A null budget becomes 0 here, and the loader always wraps the column in a new Currency.
        // A null budget and a zero budget therefore load the same way.
        store.setDouble("budget", budget==null?0:budget.doubleValue());
        store.setString("businessLocation", businessLocation);
        store.setString("businessUnit", businessUnit);
        store.setString("category", category==null?null:category.toString());
        store.setInt("completionStatus", completionStatus);
        store.writeObject("containerInfo", containerInfo, WTContainerInfo.class, true);
        store.writeObject("containerReference", containerReference, WTContainerRef.class, true);
        store.writeObject("containerTeamManagedInfo", containerTeamManagedInfo, ContainerTeamManagedInfo.class, true);
        store.writeObject("containerTemplateReference", containerTemplateReference, WTContainerTemplateRef.class, true);
        store.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
        // The ACL entry set is stored inline, under both the entrySet key and the blob$entrySet
        // key. getInlineObject in the reader must be called with the same pair.
        store.setInlineObject("entrySet", "blob$entrySet", entrySet);
        store.setTimestamp("estimatedEndDate", estimatedEndDate);
        // The string sets are stored by toString. The reader rebuilds them with the WTStringSet
        // and IndexerSet String constructors.
        store.setString("eventSet", eventSet==null?null:eventSet.toString());
        store.setString("healthStatus", healthStatus==null?null:healthStatus.toString());
        store.setString("indexerSet", indexerSet==null?null:indexerSet.toString());
        store.setBoolean("inheritedDomain", inheritedDomain);
        store.setTimestamp("lastAutoUpdateCompleteDate", lastAutoUpdateCompleteDate);
        store.writeObject("navigationCriteriaRef", navigationCriteriaRef, ObjectReference.class, true);
        store.writeObject("organizationReference", organizationReference, WTPrincipalReference.class, true);
        store.setString("phase", phase==null?null:phase.toString());
        store.setString("projectNumber", projectNumber);
        store.setInt("pseudoType", pseudoType);
        store.setString("riskDescription", riskDescription);
        store.setString("riskValue", riskValue==null?null:riskValue.toString());
        store.setString("scope", scope);
        store.writeObject("securityLabels", securityLabels, SecurityLabels.class, true);
        store.setBoolean("sharedDocumentsAndFoldersAllowed", sharedDocumentsAndFoldersAllowed);
        store.setBoolean("showOutOfDateShareIndicator", showOutOfDateShareIndicator);
        store.writeObject("sponsor", sponsor, WTPrincipalReference.class, false);
        store.setString("statusDescription", statusDescription);
        store.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
        store.writeObject("typeInfoProject2", typeInfoProject2, Project2TypeInfo.class, true);
    }

    /**
     * PDS retrieve method, see PersistentRetrieveIfc
     **/
    public void readExternal( PersistentRetrieveIfc retrieve ) throws SQLException, DatastoreException
    {
        // The superclass is read first, as in the writer. After that the columns are read by name,
        // so their order here does not have to match the writer.
        super.readExternal( retrieve );
        administrativeLock = (AdministrativeLock)retrieve.readObject("administrativeLock",administrativeLock,AdministrativeLock.class,false);
        String tempStr = retrieve.getString("autoUpdateProject");
        // A null column skips the conversion and keeps the current value; on a new object that is
        // the default from getProjectUpdateOptionDefault.
        if (tempStr != null) {
            // getConstrainedEnum is tried first. When it returns null, toProjectUpdateOption
            // converts the string instead. Category, health status, phase and risk value below
            // follow the same two-step rule.
            autoUpdateProject = (ProjectUpdateOption) (ClassInfo.getConstrainedEnum(this.getClass(), "autoUpdateProject", tempStr));
            if (autoUpdateProject == null) {
                autoUpdateProject = ProjectUpdateOption.toProjectUpdateOption(tempStr);
            }
        }
        autoUpdateUser = (WTPrincipalReference) retrieve.readObject("autoUpdateUser", autoUpdateUser, WTPrincipalReference.class, false);
        // A new Currency is built on every load, even when the stored double is 0. budget is never
        // null after a store load.
        budget = new Currency(retrieve.getDouble("budget"));
        businessLocation = retrieve.getString("businessLocation");
        businessUnit = retrieve.getString("businessUnit");
        tempStr = retrieve.getString("category");
        if (tempStr != null) {
            category = (ProjectCategory) (ClassInfo.getConstrainedEnum(this.getClass(), "category", tempStr));
            if (category == null) {
                category = ProjectCategory.toProjectCategory(tempStr);
            }
        }
        completionStatus = retrieve.getInt("completionStatus");
        containerInfo = (WTContainerInfo)retrieve.readObject("containerInfo",containerInfo,WTContainerInfo.class,true);
        containerReference = (WTContainerRef)retrieve.readObject("containerReference",containerReference,WTContainerRef.class,true);
        containerTeamManagedInfo = (ContainerTeamManagedInfo)retrieve.readObject("containerTeamManagedInfo",containerTeamManagedInfo,ContainerTeamManagedInfo.class,true);
        containerTemplateReference = (WTContainerTemplateRef)retrieve.readObject("containerTemplateReference",containerTemplateReference,WTContainerTemplateRef.class,true);
        domainRef = (AdminDomainRef)retrieve.readObject("domainRef",domainRef,AdminDomainRef.class,true);
        entrySet = (AclEntrySet)retrieve.getInlineObject("entrySet", "blob$entrySet");
        estimatedEndDate = retrieve.getTimestamp("estimatedEndDate");
        // A new set is built on every load from the stored string, so the previous eventSet object
        // is always replaced. indexerSet below is handled the same way.
        eventSet = new WTStringSet(retrieve.getString("eventSet"));
        tempStr = retrieve.getString("healthStatus");
        if (tempStr != null) {
            healthStatus = (ProjectHealthStatus) (ClassInfo.getConstrainedEnum(this.getClass(), "healthStatus", tempStr));
            if (healthStatus == null) {
                healthStatus = ProjectHealthStatus.toProjectHealthStatus(tempStr);
            }
        }
        indexerSet = new IndexerSet(retrieve.getString("indexerSet"));
        inheritedDomain = retrieve.getBoolean("inheritedDomain");
        lastAutoUpdateCompleteDate = retrieve.getTimestamp("lastAutoUpdateCompleteDate");
        navigationCriteriaRef = (ObjectReference)retrieve.readObject("navigationCriteriaRef",navigationCriteriaRef,ObjectReference.class,true);
        organizationReference = (WTPrincipalReference)retrieve.readObject("organizationReference",organizationReference,WTPrincipalReference.class,true);
        tempStr = retrieve.getString("phase");
        if (tempStr != null) {
            phase = (ProjectPhase) (ClassInfo.getConstrainedEnum(this.getClass(), "phase", tempStr));
            if (phase == null) {
                phase = ProjectPhase.toProjectPhase(tempStr);
            }
        }
        projectNumber = retrieve.getString("projectNumber");
        pseudoType = retrieve.getInt("pseudoType");
        riskDescription = retrieve.getString("riskDescription");
        tempStr = retrieve.getString("riskValue");
        if (tempStr != null) {
            riskValue = (ProjectRiskValue) (ClassInfo.getConstrainedEnum(this.getClass(), "riskValue", tempStr));
            if (riskValue == null) {
                riskValue = ProjectRiskValue.toProjectRiskValue(tempStr);
            }
        }
        scope = retrieve.getString("scope");
        securityLabels = (SecurityLabels)retrieve.readObject("securityLabels",securityLabels,SecurityLabels.class,true);
        sharedDocumentsAndFoldersAllowed = retrieve.getBoolean("sharedDocumentsAndFoldersAllowed");
        showOutOfDateShareIndicator = retrieve.getBoolean("showOutOfDateShareIndicator");
        sponsor = (WTPrincipalReference) retrieve.readObject("sponsor", sponsor, WTPrincipalReference.class, false);
        statusDescription = retrieve.getString("statusDescription");
        typeDefinitionReference = (TypeDefinitionReference)retrieve.readObject("typeDefinitionReference",typeDefinitionReference,TypeDefinitionReference.class,true);
        typeInfoProject2 = (Project2TypeInfo)retrieve.readObject("typeInfoProject2",typeInfoProject2,Project2TypeInfo.class,true);
    }

    /**
     * Reads exactly the layout that writeExternal(ObjectOutput) writes, field by field. When the
     * third argument is true, the superclass part is not read, and the stream must then start
     * directly at administrativeLock.
     */
    boolean readVersion8678533486222297886L(ObjectInput input, long readSUID, boolean readSuperOnly)
        throws IOException, ClassNotFoundException
    {
       if (!(readSuperOnly)) {
            super.readExternal(input);
       }
       administrativeLock = (AdministrativeLock)input.readObject();
       String tempStr = (String)input.readObject();
       // Each enumerated value is first tried through EnumeratedTypeUtil.toEnumeratedType. Only
       // when that throws WTInvalidParameterException is the type's own converter used; any other
       // failure propagates.
       try {
           autoUpdateProject = (ProjectUpdateOption) EnumeratedTypeUtil.toEnumeratedType(tempStr);
       } catch(WTInvalidParameterException e) {
           autoUpdateProject = ProjectUpdateOption.toProjectUpdateOption(tempStr);
       }
       autoUpdateUser = (WTPrincipalReference)input.readObject();
       budget = (Currency)input.readObject();
       businessLocation = (String)input.readObject();
       businessUnit = (String)input.readObject();
       tempStr = (String)input.readObject();
       try {
           category = (ProjectCategory) EnumeratedTypeUtil.toEnumeratedType(tempStr);
       } catch(WTInvalidParameterException e) {
           category = ProjectCategory.toProjectCategory(tempStr);
       }
       // Primitive fields are read with the matching readInt or readBoolean call. Using readObject
       // here would shift every later field.
       completionStatus = input.readInt();
       containerInfo = (WTContainerInfo)input.readObject();
       containerReference = (WTContainerRef)input.readObject();
       containerTeamManagedInfo = (ContainerTeamManagedInfo)input.readObject();
       containerTemplateReference = (WTContainerTemplateRef)input.readObject();
       domainRef = (AdminDomainRef)input.readObject();
       entrySet = (AclEntrySet)input.readObject();
       estimatedEndDate = (Timestamp)input.readObject();
       eventSet = (WTStringSet)input.readObject();
       tempStr = (String)input.readObject();
       try {
           healthStatus = (ProjectHealthStatus) EnumeratedTypeUtil.toEnumeratedType(tempStr);
       } catch(WTInvalidParameterException e) {
           healthStatus = ProjectHealthStatus.toProjectHealthStatus(tempStr);
       }
       indexerSet = (IndexerSet)input.readObject();
       inheritedDomain = input.readBoolean();
       lastAutoUpdateCompleteDate = (Timestamp)input.readObject();
       navigationCriteriaRef = (ObjectReference)input.readObject();
       organizationReference = (WTPrincipalReference)input.readObject();
       tempStr = (String)input.readObject();
       try {
           phase = (ProjectPhase) EnumeratedTypeUtil.toEnumeratedType(tempStr);
       } catch(WTInvalidParameterException e) {
           phase = ProjectPhase.toProjectPhase(tempStr);
       }
       projectNumber = (String)input.readObject();
       pseudoType = input.readInt();
       riskDescription = (String)input.readObject();
       tempStr = (String)input.readObject();
       try {
           riskValue = (ProjectRiskValue) EnumeratedTypeUtil.toEnumeratedType(tempStr);
       } catch(WTInvalidParameterException e) {
           riskValue = ProjectRiskValue.toProjectRiskValue(tempStr);
       }
       scope = (String)input.readObject();
       securityLabels = (SecurityLabels)input.readObject();
       sharedDocumentsAndFoldersAllowed = input.readBoolean();
       showOutOfDateShareIndicator = input.readBoolean();
       sponsor = (WTPrincipalReference)input.readObject();
       statusDescription = (String)input.readObject();
       typeDefinitionReference = (TypeDefinitionReference)input.readObject();
       typeInfoProject2 = (Project2TypeInfo)input.readObject();
       // Mirrors the writer's instanceof test: only a plain object stream has these two trailing
       // objects to read.
       if(!(input instanceof PDSObjectInput))
       {
            // Read in non-PDS form Attributes
            federatableInfo = (FederatableInfo)input.readObject();
            theAttributeContainer = (AttributeContainer)input.readObject();
            // Returns true whichever branch runs, and readVersion passes that result straight back
            // to its caller.
            return true;
       }

       return true;
    }

    /**
     * Chooses a reader from the id read off the stream. This class's own
     * EXTERNALIZATION_VERSION_UID goes to readVersion8678533486222297886L, two other ids go to
     * readers defined on Project2, and any other id goes to readOldVersion.
     */
    protected boolean readVersion(Project2 instance, ObjectInput input, long readSUID, boolean readSuperOnly, boolean skipSuper)
        throws IOException, ClassNotFoundException
    {
       int classVersionID = 1;
       // Each reader receives skipSuper, not readSuperOnly, as its third argument, so that flag
       // alone decides whether the superclass part is read.
       if(readSUID == EXTERNALIZATION_VERSION_UID)
            return readVersion8678533486222297886L(input, readSUID, skipSuper);
       else if(readSUID == -3148324875856336917L)
            return ((Project2) this).readVersion_3148324875856336917L(input, readSUID, skipSuper);
       else if(readSUID == 1039014763644938233L)
            return ((Project2) this).readVersion1039014763644938233L(input, readSUID, skipSuper);
       else
       {
            // In this class readOldVersion always throws InvalidClassException, so the next lines
            // run only if an override of readOldVersion returns. Then, for PDS input, a rewrite of
            // the blob is requested and the reader's result is returned.
            boolean wasPDS = readOldVersion(input, readSUID, readSuperOnly, skipSuper);
            if(input instanceof PDSObjectInput)
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            return wasPDS;
       }
    }

    /**
     * Gives subclasses direct access to the superclass's readVersion, bypassing the dispatch on
     * this class's own ids.
     */
    protected boolean super_readVersion_Project2(_Project2 instance, ObjectInput input, long readSUID, boolean readSuperOnly, boolean skipSuper) throws IOException, ClassNotFoundException
    {
        return super.readVersion(instance, input, readSUID, readSuperOnly, skipSuper);
    }

    boolean readOldVersion(ObjectInput input, long readSUID, boolean readSuperOnly, boolean skipSuper)
        throws IOException, ClassNotFoundException
    {
        // The message names both ids. For example, a stream id of 42 would produce "stream
        // classdesc externalizationVersionUID=42 local class
        // externalizationVersionUID=8678533486222297886".
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
