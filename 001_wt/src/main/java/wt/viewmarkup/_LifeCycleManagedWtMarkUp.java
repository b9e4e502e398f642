package wt.viewmarkup;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.sql.Timestamp;

import wt.enterprise.Master;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleState;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.org.WTPrincipal;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Abstract base for a markup that is life-cycle managed. writeExternal(ObjectOutput) writes the
 * fields in a fixed order, and readVersion6576565929291734558L must read them back in exactly that
 * order.
 */
public abstract class _LifeCycleManagedWtMarkUp extends WTMarkUp implements LifeCycleManaged, Externalizable
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";
    /**
     * This is the name of the concrete subclass, not of this abstract class. Introspection
     * lookups, veto messages and getConceptualClassname all use it.
     */
    static final String CLASSNAME = LifeCycleManagedWtMarkUp.class.getName();
    //  <P>The attribute name for the userSeverity property.</P>
    public static final String USER_SEVERITY = "userSeverity";
    /** 
     *  <P>The level of severity assigned to this MarkUp.</P>
     */
    Integer userSeverity = 0;

    /**
     * The value of the simple userSeverity attribute.
     **/
    public Integer getUserSeverity()
    {
        return userSeverity;
    }

    /**
     * Validation runs before assignment, so a vetoed value leaves the previous value in place. The
     * field starts at 0, and null is rejected.
     */
    public void setUserSeverity(Integer value)
        throws wt.util.WTPropertyVetoException
    {
        this.userSeverityValidate(value);
        this.userSeverity = value;
    }
    /**
     * A property change veto check for userSeverity. This method tests the
     * value for non-null value prior to setting it in the member field.
     **/
    void userSeverityValidate(Integer newUserSeverity)
        throws wt.util.WTPropertyVetoException
    {
        // Null is refused with a veto. The veto carries the property display name and a change
        // event holding both the old value and the rejected value.
        if (newUserSeverity == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", 
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME,
                                LifeCycleManagedWtMarkUp.USER_SEVERITY)
                    },
                    new PropertyChangeEvent( this, LifeCycleManagedWtMarkUp.USER_SEVERITY,
                    this.userSeverity, newUserSeverity) );
        }
    }
    //  <P>The attribute name for the additionalProperties property.</P>
    public static final String ADDITIONAL_PROPERTIES = "additionalProperties";
    /** 
     *  <P>A String holding additional properties specific to the type of this MarkUp.</P>
     */
    String additionalProperties = null;

    /**
     * The value of the simple additionalProperties attribute.
     **/
    public String getAdditionalProperties()
    {
        return additionalProperties;
    }

    public void setAdditionalProperties(String value)
        throws wt.util.WTPropertyVetoException
    {
        this.additionalPropertiesValidate(value);
        this.additionalProperties = value;
    }

     /**
      * The value -1 means the limit has not been loaded yet. The field is static, so one loaded
      * value serves every instance. Any value below 1 counts as not loaded, so the lookup in
      * additionalPropertiesValidate runs again on each call until a value of 1 or more is stored.
      */
     static int ADDITIONAL_PROPERTIES_UPPER_LIMIT = -1;

    /**
     * A property change veto check for additionalProperties. This method tests
     * the value for a valid length prior to setting it in the member field.
     **/
    void additionalPropertiesValidate(String newAdditionalProperties)
        throws wt.util.WTPropertyVetoException
    {
        if (_LifeCycleManagedWtMarkUp.ADDITIONAL_PROPERTIES_UPPER_LIMIT < 1) {
            try {
              // The limit comes from the "UpperLimit" value on the introspected property
              // descriptor. The value is cast to Integer.
              Object _upper = WTIntrospector.getClassInfo(_LifeCycleManagedWtMarkUp.CLASSNAME).getPropertyDescriptor("additionalProperties").getValue("UpperLimit");
              _LifeCycleManagedWtMarkUp.ADDITIONAL_PROPERTIES_UPPER_LIMIT = ((Integer)_upper).intValue();
          }
          catch (WTIntrospectionException introspectionException) {
              // If introspection fails, the limit falls back to 2000 characters. The fallback is
              // stored, so later calls skip the lookup.
              _LifeCycleManagedWtMarkUp.ADDITIONAL_PROPERTIES_UPPER_LIMIT = 2000;
          }
        }
        // Null is always accepted. Only a non-null string is measured against the limit.
        if ((newAdditionalProperties != null) && (!PersistenceHelper.checkStoredLength(newAdditionalProperties.toString(), _LifeCycleManagedWtMarkUp.ADDITIONAL_PROPERTIES_UPPER_LIMIT, true))) 
        {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", 
                "20", 
                new Object[] {
                    new PropertyDisplayName(CLASSNAME,
                            LifeCycleManagedWtMarkUp.ADDITIONAL_PROPERTIES), 
                    String.valueOf(Math.min(_LifeCycleManagedWtMarkUp.ADDITIONAL_PROPERTIES_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                new PropertyChangeEvent( this, LifeCycleManagedWtMarkUp.ADDITIONAL_PROPERTIES,
                this.additionalProperties, newAdditionalProperties) );
        }
    }

    /**
     *  <P>A property indicating if this MarkUp is still being detected.</P>
     */
    boolean currentlyDetected = true;

    /**
     * The value of the simple currentlyDetected attribute.
     **/
    public boolean isCurrentlyDetected()
    {
        return currentlyDetected;
    }

    public void setCurrentlyDetected(boolean value)
        throws wt.util.WTPropertyVetoException
    {
        this.currentlyDetectedValidate(value);
        this.currentlyDetected = value;
    }

    /**
     * A property change veto check for currentlyDetected. There are no
     * restrictions on legal values for it.
     **/
    void currentlyDetectedValidate(boolean newCurrentlyDetected)
        throws wt.util.WTPropertyVetoException
    {
    }

    //  <P>The attribute name for the lastDetected property.</P>
    public static final String LAST_DETECTED = "lastDetected";
    /** 
     *  <P>
     *      A property indicating the last time that this MarkUp was reported as being detected.
     *  </P>
     */
    java.sql.Timestamp lastDetected;

    /**
     * The value of the simple lastDetected attribute.
     **/
    public java.sql.Timestamp getLastDetected()
    {
        return lastDetected;
    }

    public void setLastDetected(java.sql.Timestamp value)
        throws wt.util.WTPropertyVetoException
    {
        this.lastDetectedValidate(value);
        this.lastDetected = value;
    }

    /**
     * A property change veto check for lastDetected. There are no
     * restrictions on legal values for lastDetected.
     **/
    void lastDetectedValidate(java.sql.Timestamp newLastDetected)
        throws wt.util.WTPropertyVetoException
    {
    }

    //  <P>The attribute name for the assignedTo property.</P>
    public static final String ASSIGNED_TO = "assignedTo";
    //  <P>The attribute name for the assignedToReference property.</P>
    public static final String ASSIGNED_TO_REFERENCE = "assignedToReference";
    /** 
     *  <P>
     *       A property referencing the WTPrincipal assigned to this MarkUp.
     *  </P>
     */
    ObjectReference assignedToReference;

    /**
     * The value of the reference assignedTo.
     **/
    public WTPrincipal getAssignedTo()
    {
        // The principal is resolved through the reference. A null reference yields null rather
        // than an exception.
        return (assignedToReference != null) ? (WTPrincipal)assignedToReference.getObject() : null;
    }
    /**
     * Object reference to the value of the assignedTo.
     **/
    public ObjectReference getAssignedToReference()
    {
        return assignedToReference;
    }

    /**
     * Sets the reference assignedToReference.
     **/
    public void setAssignedTo(WTPrincipal referent)
        throws wt.util.WTPropertyVetoException, wt.util.WTException
    {
        // A null referent clears the reference rather than wrapping null. A non-null referent is
        // wrapped in a new ObjectReference and goes through the same type check as
        // setAssignedToReference.
        setAssignedToReference( (referent == null) ? (ObjectReference)null: ObjectReference.newObjectReference(referent));
    }

    /**
     * Sets the object reference assignedToReference. Checks the allowed
     * referenced type prior to setting it in the member field. 
     **/
    public void setAssignedToReference(ObjectReference newAssignedToReference)
        throws wt.util.WTPropertyVetoException
    {
        this.assignedToReferenceValidate(newAssignedToReference);
        this.assignedToReference = newAssignedToReference;
    }

    /**
     * A property change veto check for assignedToReference. This method is a
     * content integrity check for the object reference.
     **/
    void assignedToReferenceValidate(ObjectReference newAssignedToReference)
        throws wt.util.WTPropertyVetoException
    {
        // A null reference passes. So does a reference whose referenced class is null. The veto
        // fires only when a known referenced class is not a WTPrincipal.
        if ((newAssignedToReference != null) && (newAssignedToReference.getReferencedClass() != null) && (!WTPrincipal.class.isAssignableFrom(newAssignedToReference.getReferencedClass()))) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", 
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME,
                               LifeCycleManagedWtMarkUp.ASSIGNED_TO_REFERENCE), 
                        "ObjectReference" },
                    new PropertyChangeEvent( this, 
                    LifeCycleManagedWtMarkUp.ASSIGNED_TO_REFERENCE,
                    this.assignedToReference, newAssignedToReference) );
        }
    }

    //  <P>The attribute name for the masterRoleA property.</P>
    public static final String MASTER_ROLE_A = "masterRoleA";
    //  <P>The attribute name for the masterRoleAReference property.</P>
    public static final String MASTER_ROLE_AREFERENCE = "masterRoleAReference";
    /** 
     *  <P>
     *       A property referencing a Master of this MarkUp.
     *  </P>
     */
    ObjectReference masterRoleAReference;

    /**
     * The value of the reference masterRoleA.
     **/
    public Master getMasterRoleA()
    {
        return (masterRoleAReference != null) ? (Master)masterRoleAReference.getObject() : null;
    }
    /**
     * Object reference to the value of the masterRoleA.
     **/
    public ObjectReference getMasterRoleAReference()
    {
        return masterRoleAReference;
    }

    /**
     * Sets the reference masterRoleAReference.
     **/
    public void setMasterRoleA(Master referent)
        throws wt.util.WTPropertyVetoException, wt.util.WTException
    {
        setMasterRoleAReference( (referent == null) ? (ObjectReference)null: ObjectReference.newObjectReference(referent));
    }

    /**
     * Sets the object reference masterRoleAReference. Checks the allowed
     * referenced type prior to setting it in the member field. 
     **/
    public void setMasterRoleAReference(ObjectReference newMasterRoleAReference)
        throws wt.util.WTPropertyVetoException
    {
        this.masterRoleAReferenceValidate(newMasterRoleAReference);
        this.masterRoleAReference = newMasterRoleAReference;
    }

    /**
     * A property change veto check for masterRoleAReference. This method is a
     * content integrity check for the object reference.
     **/
    void masterRoleAReferenceValidate(ObjectReference newMasterRoleAReference)
        throws wt.util.WTPropertyVetoException
    {
        // Same rule as for assignedTo: a null reference or an unknown class passes, and only a
        // known class that is not a Master is vetoed.
        if ((newMasterRoleAReference != null) && (newMasterRoleAReference.getReferencedClass() != null) && (!Master.class.isAssignableFrom(newMasterRoleAReference.getReferencedClass()))) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", 
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME,
                               LifeCycleManagedWtMarkUp.MASTER_ROLE_AREFERENCE), 
                        "ObjectReference" },
                    new PropertyChangeEvent( this, 
                    LifeCycleManagedWtMarkUp.MASTER_ROLE_AREFERENCE,
                    this.masterRoleAReference, newMasterRoleAReference) );
        }
    }

    //  <P>The attribute name for the masterRoleB property.</P>
    public static final String MASTER_ROLE_B = "masterRoleB";
    //  <P>The attribute name for the masterRoleBReference property.</P>
    public static final String MASTER_ROLE_BREFERENCE = "masterRoleBReference";
    /** 
     *  <P>
     *       A property referencing a Master of this MarkUp.
     *  </P>
     */
    ObjectReference masterRoleBReference;

    /**
     * The value of the reference masterRoleB.
     **/
    public Master getMasterRoleB()
    {
        return (masterRoleBReference != null) ? (Master)masterRoleBReference.getObject() : null;
    }
    /**
     * Object reference to the value of the masterRoleB.
     **/
    public ObjectReference getMasterRoleBReference()
    {
        return masterRoleBReference;
    }

    /**
     * Sets the reference masterRoleBReference.
     **/
    public void setMasterRoleB(Master referent)
        throws wt.util.WTPropertyVetoException, wt.util.WTException
    {
        setMasterRoleBReference( (referent == null) ? (ObjectReference)null: ObjectReference.newObjectReference(referent));
    }

    /**
     * Sets the object reference masterRoleBReference. Checks the allowed
     * referenced type prior to setting it in the member field. 
     **/
    public void setMasterRoleBReference(ObjectReference newMasterRoleBReference)
        throws wt.util.WTPropertyVetoException
    {
        this.masterRoleBReferenceValidate(newMasterRoleBReference);
        this.masterRoleBReference = newMasterRoleBReference;
    }

    /**
     * A property change veto check for masterRoleBReference. This method is a
     * content integrity check for the object reference.
     **/
    void masterRoleBReferenceValidate(ObjectReference newMasterRoleBReference)
        throws wt.util.WTPropertyVetoException
    {
        // Same rule as for masterRoleA: a null reference or an unknown class passes, and only a
        // known class that is not a Master is vetoed.
        if ((newMasterRoleBReference != null) && (newMasterRoleBReference.getReferencedClass() != null) && (!Master.class.isAssignableFrom(newMasterRoleBReference.getReferencedClass()))) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", 
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME,
                               LifeCycleManagedWtMarkUp.MASTER_ROLE_BREFERENCE), 
                        "ObjectReference" },
                    new PropertyChangeEvent( this, 
                    LifeCycleManagedWtMarkUp.MASTER_ROLE_BREFERENCE,
                    this.masterRoleBReference, newMasterRoleBReference) );
        }
    }

    //  <P>The attribute name for the masterCommonParent property.</P>
    public static final String MASTER_COMMON_PARENT = "masterCommonParent";
    //  <P>The attribute name for the masterCommonParentReference property.</P>
    public static final String MASTER_COMMON_PARENT_REFERENCE = "masterCommonParentReference";
    /** 
     *  <P>
     *       This property links MarkUp to a common parent Master.
     *  </P>
     */
    ObjectReference masterCommonParentReference;

    /**
     * The value of the reference masterCommonParent.
     **/
    public Master getMasterCommonParent()
    {
        return (masterCommonParentReference != null) ? (Master)masterCommonParentReference.getObject() : null;
    }
    /**
     * Object reference to the value of the masterCommonParent.
     **/
    public ObjectReference getMasterCommonParentReference()
    {
        return masterCommonParentReference;
    }

    /**
     * Sets the reference masterCommonParentReference.
     **/
    public void setMasterCommonParent(Master referent)
        throws wt.util.WTPropertyVetoException, wt.util.WTException
    {
        setMasterCommonParentReference( (referent == null) ? (ObjectReference)null: ObjectReference.newObjectReference(referent));
    }

    /**
     * Sets the object reference masterCommonParentReference. Checks the
     * allowed referenced type prior to setting it in the member field.
     **/
    public void setMasterCommonParentReference(ObjectReference newMasterCommonParentReference)
        throws wt.util.WTPropertyVetoException
    {
        this.masterCommonParentReferenceValidate(newMasterCommonParentReference);
        this.masterCommonParentReference = newMasterCommonParentReference;
    }

    /**
     * A property change veto check for masterCommonParentReference. This
     * method is a content integrity check for the object reference.
     **/
    void masterCommonParentReferenceValidate(ObjectReference newMasterCommonParentReference)
        throws wt.util.WTPropertyVetoException
    {
        // Same rule as for the other Master references: a null reference or an unknown class
        // passes, and only a known class that is not a Master is vetoed.
        if ((newMasterCommonParentReference != null) && (newMasterCommonParentReference.getReferencedClass() != null) && (!Master.class.isAssignableFrom(newMasterCommonParentReference.getReferencedClass()))) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", 
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME,
                               LifeCycleManagedWtMarkUp.MASTER_COMMON_PARENT_REFERENCE), 
                        "ObjectReference" },
                    new PropertyChangeEvent( this, 
                    LifeCycleManagedWtMarkUp.MASTER_COMMON_PARENT_REFERENCE,
                    this.masterCommonParentReference, newMasterCommonParentReference) );
        }
    }

    /**
     * The setter never accepts null. The field itself is still null until it is set or read back
     * from storage, so the helpers below must tolerate a missing state.
     */
    LifeCycleState state;

    public LifeCycleState getState()
    {
        return state;
    }

    public void setState(LifeCycleState value)
        throws wt.util.WTPropertyVetoException
    {
        this.stateValidate(value);
        this.state = value;
    }

    /**
     * A property change veto check for the state field. This method tests the
     * value for non-null value prior to setting it in the member field.
     **/
    void stateValidate(LifeCycleState newState)
        throws wt.util.WTPropertyVetoException
    {
        if (newState == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", 
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME,
                                "state")
                    },
                    new PropertyChangeEvent( this, "state",
                    this.state, newState) );
        }
    }

    /**
     * Returns the name of the life cycle template, or null if there is none.
     **/
    public String getLifeCycleName()
    {
        // Any NullPointerException in the chain returns null, whether from a missing state or a
        // missing template reference.
        try {
            return getState().getLifeCycleId().getName();
        }
        catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Returns the life cycle state, or null if there is none.
     **/
    public wt.lifecycle.State getLifeCycleState()
    {
        try {
            return getState().getState();
        }
        catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Indicates whether or not the life cycle managed object is at a gate
     * state.
     **/
    public boolean isLifeCycleAtGate()
    {
        // With no state or template, the object is reported as not at a gate.
        try {
            return getState().isAtGate();
        }
        catch (NullPointerException npe) {
            return false;
        }
    }

    /**
     * Returns the life cycle template reference, or null if there is none.
     **/
    public LifeCycleTemplateReference getLifeCycleTemplate()
    {
        try {
            return getState().getLifeCycleId();
        }
        catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Indicates whether or not the life cycle is 'Basic'.
     **/
    public boolean isLifeCycleBasic()
    {
        // With no state or template, the life cycle is reported as not basic.
        try {
            return getState().getLifeCycleId().isBasic();
        }
        catch (NullPointerException npe) {
            return false;
        }
    }

    /**
     * There are no restrictions here, null included. Callers should use the name and identity
     * helpers, which return null when this is unset.
     */
    TeamTemplateReference teamTemplateId;

    public TeamTemplateReference getTeamTemplateId()
    {
        return teamTemplateId;
    }

    public void setTeamTemplateId(TeamTemplateReference value)
        throws wt.util.WTPropertyVetoException
    {
        this.teamTemplateIdValidate(value);
        this.teamTemplateId = value;
    }

    /**
     * A property change veto check for the teamTemplateId field. There are no
     * restrictions on legal values for it.
     **/
    void teamTemplateIdValidate(TeamTemplateReference newTeamTemplateId)
        throws wt.util.WTPropertyVetoException
    {
    }

    /**
     * There are no restrictions here, null included. getTeamName and getTeamIdentity return null
     * while this is unset.
     */
    TeamReference teamId;

    public TeamReference getTeamId()
    {
        return teamId;
    }

    public void setTeamId(TeamReference value)
        throws wt.util.WTPropertyVetoException
    {
        this.teamIdValidate(value);
        this.teamId = value;
    }

    /**
     * A property change veto check for the teamId field. There are no
     * restrictions on legal values for it.
     **/
    void teamIdValidate(TeamReference newTeamId)
        throws wt.util.WTPropertyVetoException
    {
    }
    /**
     * Return the name of the team, or null if there is none.
     **/
    public String getTeamName()
    {
        // A missing team reference yields null instead of an exception.
        try {
            return getTeamId().getName();
        }
        catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Return an identity String for the team, or null if there is none.
     **/
    public String getTeamIdentity()
    {
        try {
            return getTeamId().getIdentity();
        }
        catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Return the name of the team template, or null if there is none.
     **/
    public String getTeamTemplateName()
    {
        try {
            return getTeamTemplateId().getName();
        }
        catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Return an identity String for the team template, or null if there is
     * none.
     **/
    public String getTeamTemplateIdentity()
    {
        try {
            return getTeamTemplateId().getIdentity();
        }
        catch (NullPointerException npe) {
            return null;
        }
    }
    /**
     * The conceptual classname of this object.
     **/
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    /**
     * Retrieves the class info for this object and returns it.
     **/
    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Retrieves the display name of the object as specified by introspection,
     * if available. Otherwise the simple unqualified name of the object is
     * returned.
     **/
    public String getType()
    {
        try {
            return getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException wite) {
            // If introspection fails, the text after the last '.' is used. For example,
            // "wt.viewmarkup.LifeCycleManagedWtMarkUp" becomes "LifeCycleManagedWtMarkUp".
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }
    /**
     * Writes the contents of this class to the specified output stream.
     **/
    public void writeExternal(java.io.ObjectOutput output)
        throws java.io.IOException
    {
        // The version is written before anything else, including superclass data, because
        // readExternal reads it first to choose how to decode the rest. Adding, removing or
        // reordering the writes below breaks existing streams unless
        // readVersion6576565929291734558L changes to match.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(this.additionalProperties);
        output.writeObject(this.assignedToReference);
        output.writeBoolean(this.currentlyDetected);
        output.writeObject(this.lastDetected);
        output.writeObject(this.masterCommonParentReference);
        output.writeObject(this.masterRoleAReference);
        output.writeObject(this.masterRoleBReference);
        output.writeObject(this.state);
        output.writeObject(this.teamId);
        output.writeObject(this.teamTemplateId);
        output.writeObject(this.userSeverity);
    }

    /**
     * This lets a subclass write the superclass data without this class's own fields.
     */
    protected void super_writeExternal_LifeCycleManagedWtMarkUp(java.io.ObjectOutput output)
        throws java.io.IOException
    {
        super.writeExternal(output);
    }

    /**
     * Reads the contents of this class from the specified input stream.
     **/
    public void readExternal(java.io.ObjectInput input)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        long version = input.readLong();
        // Both pass-through flags are false, so the superclass data is read from the stream here.
        this.readVersion((LifeCycleManagedWtMarkUp)this, input, version, false, false);
    }

    protected void super_readExternal_LifeCycleManagedWtMarkUp(java.io.ObjectInput input)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc store)
        throws java.sql.SQLException, DatastoreException
    {
        // Fields are stored by column name. The last argument to each writeObject call must match
        // the one used for the same field in readExternal(PersistentRetrieveIfc).
        super.writeExternal(store);
        store.setString(ADDITIONAL_PROPERTIES, this.additionalProperties);
        store.writeObject(ASSIGNED_TO_REFERENCE, this.assignedToReference, ObjectReference.class, true);
        store.setBoolean("currentlyDetected", this.currentlyDetected);
        store.setTimestamp("lastDetected", this.lastDetected);
        store.writeObject(MASTER_COMMON_PARENT_REFERENCE, this.masterCommonParentReference, ObjectReference.class, true);
        store.writeObject(MASTER_ROLE_AREFERENCE, this.masterRoleAReference, ObjectReference.class, true);
        store.writeObject(MASTER_ROLE_BREFERENCE, this.masterRoleBReference, ObjectReference.class, true);
        store.writeObject("state", this.state, LifeCycleState.class, true);
        store.writeObject("teamId", this.teamId, TeamReference.class, false);
        store.writeObject("teamTemplateId", this.teamTemplateId, TeamTemplateReference.class, false);
        store.setIntObject(USER_SEVERITY, this.userSeverity);
    }

    public void readExternal(PersistentRetrieveIfc retrieve)
        throws java.sql.SQLException, DatastoreException
    {
        // Superclass columns are read first, matching the order in
        // writeExternal(PersistentStoreIfc).
        super.readExternal(retrieve);
        this.additionalProperties = retrieve.getString(ADDITIONAL_PROPERTIES);
        this.assignedToReference = (ObjectReference)retrieve.readObject(ASSIGNED_TO_REFERENCE, this.assignedToReference, ObjectReference.class, true);
        this.currentlyDetected = retrieve.getBoolean("currentlyDetected");
        this.lastDetected = retrieve.getTimestamp("lastDetected");
        this.masterCommonParentReference = (ObjectReference)retrieve.readObject(MASTER_COMMON_PARENT_REFERENCE, this.masterCommonParentReference, ObjectReference.class, true);
        this.masterRoleAReference = (ObjectReference)retrieve.readObject(MASTER_ROLE_AREFERENCE, this.masterRoleAReference, ObjectReference.class, true);
        this.masterRoleBReference = (ObjectReference)retrieve.readObject(MASTER_ROLE_BREFERENCE, this.masterRoleBReference, ObjectReference.class, true);
        this.state = (LifeCycleState)retrieve.readObject("state", this.state, LifeCycleState.class, true);
        this.teamId = (TeamReference)retrieve.readObject("teamId", this.teamId, TeamReference.class, false);
        this.teamTemplateId = (TeamTemplateReference)retrieve.readObject("teamTemplateId", this.teamTemplateId, TeamTemplateReference.class, false);
        this.userSeverity = retrieve.getIntObject(USER_SEVERITY);
    }

    /**
     * This value appears both in the version comparison and in the reader's method name. A stream
     * carrying any other value goes through readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 6576565929291734558L;

    boolean readVersion6576565929291734558L(java.io.ObjectInput input, long ver, boolean passThrough)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // When passThrough is true, the caller has already consumed the superclass data, so only
        // this class's fields are read.
        if (!passThrough)
            super.readExternal(input);
        additionalProperties = (String)input.readObject();
        assignedToReference = (ObjectReference)input.readObject();
        currentlyDetected = input.readBoolean();
        lastDetected = (Timestamp)input.readObject();
        masterCommonParentReference = (ObjectReference)input.readObject();
        masterRoleAReference = (ObjectReference)input.readObject();
        masterRoleBReference = (ObjectReference)input.readObject();
        state = (LifeCycleState)input.readObject();
        teamId = (TeamReference)input.readObject();
        teamTemplateId = (TeamTemplateReference)input.readObject();
        userSeverity = (Integer)input.readObject();
        return true;
    }
    /**
     * Reads the current version directly; any other version goes through
     * readOldVersion and requests a rewrite of the evolved blobbed object.
     **/
    protected boolean readVersion(LifeCycleManagedWtMarkUp thisObj, java.io.ObjectInput input, long version, boolean passThrough, boolean passThroughSuper)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        int i = 1;
        // On a version match, passThroughSuper is what is passed on as the reader's passThrough
        // flag.
        if (version == 6576565929291734558L)
            return this.readVersion6576565929291734558L(input, version, passThroughSuper);
        else {
            // readOldVersion always throws InvalidClassException in this class. The rewrite
            // request below is reached only if it is overridden to return.
            boolean result = this.readOldVersion(input, version, passThrough, passThroughSuper);
            // A rewrite is requested only for input from the persistence layer, so the stored blob
            // is written again in the current layout.
            if (input instanceof PDSObjectInput)
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

            return result;
        }
    }

    /**
     * This gives subclasses access to the superclass version reader, bypassing this class's
     * override.
     */
    protected boolean super_readVersion_LifeCycleManagedWtMarkUp(_LifeCycleManagedWtMarkUp thisObj, java.io.ObjectInput input, long version, boolean passThrough, boolean passThroughSuper)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        return super.readVersion(thisObj, input, version, passThrough, passThroughSuper);
    }

    boolean readOldVersion(java.io.ObjectInput input, long version, boolean passThrough, boolean passThroughSuper)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // The message reports both the stream's version and the local version.
        throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version +
" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID); 
    }
}
