/*
 * Abstract base holding the stored fields of a persisted rule: an XML specification, a numeric
 * enabled flag, a container reference, a name, a rule type, a default-rule flag and a description.
 * Each setter runs its own validate method before assigning, so a vetoed value leaves the field
 * unchanged. The name, rule type and description validators load a length limit once through
 * introspection and reject values too long to store. Two serialization paths exist: a versioned
 * Externalizable stream whose write order must match the reader, and a named-column path through
 * the pds store and retrieve interfaces.
 */
package wt.rule;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;

public abstract class _PersistentRule extends wt.fc.Item implements wt.inf.container.WTContained,
        wt.rule.Rule, Externalizable
{
    /**
     * Checked by Java serialization only; the externalized stream carries its own version,
     * EXTERNALIZATION_VERSION_UID, checked in readVersion.
     */
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.rule.ruleResource";

    /**
     * Uses the concrete PersistentRule class name, so introspection lookups and veto messages
     * refer to that class, not to this abstract one.
     */
    static final String CLASSNAME = PersistentRule.class.getName();

    public static final String SPECIFICATION = "specification";

    wt.xml.XMLLob specification;

    public static final String ENABLED_FLAG = "enabledFlag";

    public _PersistentRule()
    {
    }

    public wt.xml.XMLLob getSpecification()
    {
        return specification;
    }

    public void setSpecification(wt.xml.XMLLob specification) throws wt.util.WTPropertyVetoException
    {
        specificationValidate(specification);
        this.specification = specification;
    }

    /**
     * Has no checks, so setSpecification accepts any value, null included.
     */
    void specificationValidate(wt.xml.XMLLob specification) throws wt.util.WTPropertyVetoException
    {
    }

    /**
     * Defaults to 0; setEnabledFlag has no validator, so any long value is accepted.
     */
    long enabledFlag = 0;

    /**
     * Gets the value of the enabled flag.
     * 
     * @return value of the flag.
     */
    public long getEnabledFlag()
    {
        return enabledFlag;
    }

    /**
     * Sets the value of the enabled flag.
     * 
     * @param v
     *            flag value.
     */
    public void setEnabledFlag(long v)
    {
        enabledFlag = v;
    }

    wt.inf.container.WTContainerRef containerReference;

    /**
     * Gets the name of the <code>WTContainer</code> in which this instance of
     * <code>PersistentRule</code> is held, or null if there is no container reference.
     * <BR>
     * 
     * @return the name of the <code>WTContainer</code>.
     */
    public String getContainerName()
    {
        try
        {
            // With no reference, getContainerReference() returns null and the getName() call
            // throws NullPointerException, which the catch below turns into a null result.
            return getContainerReference().getName();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    public wt.inf.container.WTContainer getContainer()
    {
        // Resolves the referenced object and casts it; yields null rather than throwing when no
        // reference is set.
        return containerReference != null ? (wt.inf.container.WTContainer) containerReference.getObject() : null;
    }

    public wt.inf.container.WTContainerRef getContainerReference()
    {
        return containerReference;
    }

    /**
     * Sets the <code>WTContainer</code> in which this instance of <code>PersistentRule</code> is
     * held.<BR>
     * 
     * @param container
     *            is the container which holds this instance of <code>PersistentRule</code>
     */
    public void setContainer(wt.inf.container.WTContainer container) throws wt.util.WTPropertyVetoException,
            wt.util.WTException
    {
        // A null container passes null on, and containerReferenceValidate rejects null, so
        // setContainer(null) always ends in WTPropertyVetoException.
        setContainerReference(container == null ? null : wt.inf.container.WTContainerRef
                .newWTContainerRef(container));
    }

    public void setContainerReference(wt.inf.container.WTContainerRef v) throws wt.util.WTPropertyVetoException
    {
        containerReferenceValidate(v);
        containerReference = v;
    }

    void containerReferenceValidate(wt.inf.container.WTContainerRef containerReference)
            throws wt.util.WTPropertyVetoException
    {
        // The reference is mandatory: a null reference, or one whose referenced class is null, is
        // vetoed. The change event carries the current value as both old and new value.
        if (containerReference == null || containerReference.getReferencedClass() == null)
        {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "22",
                    new Object[]
                        { new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference") },
                    new java.beans.PropertyChangeEvent(this, "containerReference", this.containerReference,
                            this.containerReference));
        }
        if (containerReference != null && containerReference.getReferencedClass() != null)
        {
            // The referenced class must be WTContainer or a subtype; a reference to any other
            // class is vetoed even though it is non-null.
            if (!(wt.inf.container.WTContainer.class.isAssignableFrom(containerReference.getReferencedClass())))
            {
                throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "35",
                        new Object[]
                            { new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference"),
                                    "WTContainerRef" }, new java.beans.PropertyChangeEvent(this,
                                "containerReference", this.containerReference, this.containerReference));
            }
        }
    }

    /**
     * Static cache shared by all instances; -1 means not yet loaded, and the first call to
     * nameValidate fills it.
     */
    static int NAME_UPPER_LIMIT = -1;

    String name;

    /**
     * This method will return the name associated with the <code>PersistentRule</code>.<BR>
     * 
     * @return name
     */
    public String getName()
    {
        return name;
    }

    /**
     * This method will set the name associated with the <code>PersistentRule</code>. Name is
     * mandatory field. <BR>
     * 
     * @param v
     *            is String type.
     */
    public void setName(String v) throws wt.util.WTPropertyVetoException
    {
        nameValidate(v);
        name = v;
    }

    void nameValidate(String name) throws wt.util.WTPropertyVetoException
    {
        {
            // Name is required: null, "" or whitespace only such as "   " is vetoed, because
            // trim() reduces it to length 0.
            if (name == null || name.trim().length() == 0)
            {
                throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]
                    { new wt.introspection.PropertyDisplayName(CLASSNAME, "name") },
                        new java.beans.PropertyChangeEvent(this, "name", this.name, name));
            }
        }
        if (NAME_UPPER_LIMIT < 1)
        {
            try
            {
                // Reads the UpperLimit value from the introspection descriptor of "name"; when
                // introspection throws WTIntrospectionException the limit becomes 200 instead.
                NAME_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME)
                        .getPropertyDescriptor("name").getValue("UpperLimit")).intValue();
            }
            catch (wt.introspection.WTIntrospectionException introspectionException)
            {
                NAME_UPPER_LIMIT = 200;
            }
        }
        if (name != null)
        {
            // The length is checked against the cached limit. The message reports the smaller of
            // that limit and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR; for instance, with a
            // limit of 200 and a quotient of 1000 it would report 200.
            if (!wt.fc.PersistenceHelper.checkStoredLength(name.toString(), NAME_UPPER_LIMIT, true))
            {
                throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                        new Object[]
                            {
                                new wt.introspection.PropertyDisplayName(CLASSNAME, "name"),
                                String
                                        .valueOf(Math.min(
                                                NAME_UPPER_LIMIT,
                                                wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                                                        / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                        new java.beans.PropertyChangeEvent(this, "name", this.name, name));
            }
        }
    }

    static int RULE_TYPE_UPPER_LIMIT = -1;

    wt.rule.RuleType ruleType;

    /**
     * This method will return the ruleType of the <code>PersistentRule</code>.
     * 
     * @return RuleType
     */
    public wt.rule.RuleType getRuleType()
    {
        return ruleType;
    }

    /**
     * This method will set the ruleType of the <code>PersistentRule</code>.
     * 
     * @param v
     *            is RuleType type.
     */
    public void setRuleType(wt.rule.RuleType v) throws wt.util.WTPropertyVetoException
    {
        ruleTypeValidate(v);
        ruleType = v;
    }

    void ruleTypeValidate(wt.rule.RuleType ruleType) throws wt.util.WTPropertyVetoException
    {
        // Same lazy, static load as for the name limit, here with a fallback of 20.
        if (RULE_TYPE_UPPER_LIMIT < 1)
        {
            try
            {
                RULE_TYPE_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME)
                        .getPropertyDescriptor("ruleType").getValue("UpperLimit")).intValue();
            }
            catch (wt.introspection.WTIntrospectionException introspectionException)
            {
                RULE_TYPE_UPPER_LIMIT = 20;
            }
        }
        // Unlike the name, the rule type may be null; only a non-null value is length-checked,
        // through its toString() form.
        if (ruleType != null)
        {
            if (!wt.fc.PersistenceHelper.checkStoredLength(ruleType.toString(), RULE_TYPE_UPPER_LIMIT, true))
            {
                throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                        new Object[]
                            {
                                new wt.introspection.PropertyDisplayName(CLASSNAME, "ruleType"),
                                String
                                        .valueOf(Math.min(
                                                RULE_TYPE_UPPER_LIMIT,
                                                wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                                                        / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                        new java.beans.PropertyChangeEvent(this, "ruleType", this.ruleType, ruleType));
            }
        }
    }

    /**
     * Defaults to false; defaultRuleValidate has no checks, so both values are always accepted.
     */
    boolean defaultRule = false;

    /**
     * Returns whether this is the default rule.
     * 
     * @return boolean
     */
    public boolean isDefaultRule()
    {
        return defaultRule;
    }

    /**
     * Sets the default rule flag.
     * 
     * @param v
     *            default rule flag.
     */
    public void setDefaultRule(boolean v) throws wt.util.WTPropertyVetoException
    {
        defaultRuleValidate(v);
        defaultRule = v;
    }

    void defaultRuleValidate(boolean defaultRuleFlag) throws wt.util.WTPropertyVetoException
    {
    }

    /**
     * Description is optional; its limit is loaded lazily like the others, with a fallback of
     * 4000.
     */
    static int DESCRIPTION_UPPER_LIMIT = -1;

    String description;

    /**
     * Written first by writeExternal(ObjectOutput) and compared by readVersion; a stream carrying
     * any other value cannot be read by this class.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -2036384536310173622L;

    /**
     * This method will return the description associated with the
     * <code>PersistentRule</code>.<BR>
     * 
     * @return String is description.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * This method will set the description associated with the <code>PersistentRule</code>.
     * <BR>
     * 
     * @param v
     *            is String type.
     */
    public void setDescription(String v) throws wt.util.WTPropertyVetoException
    {
        descriptionValidate(v);
        description = v;
    }

    void descriptionValidate(String description) throws wt.util.WTPropertyVetoException
    {
        if (DESCRIPTION_UPPER_LIMIT < 1)
        {
            try
            {
                DESCRIPTION_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME)
                        .getPropertyDescriptor("description").getValue("UpperLimit")).intValue();
            }
            catch (wt.introspection.WTIntrospectionException introspectionException)
            {
                DESCRIPTION_UPPER_LIMIT = 4000;
            }
        }
        if (description != null)
        {
            if (!wt.fc.PersistenceHelper.checkStoredLength(description.toString(), DESCRIPTION_UPPER_LIMIT, true))
            {
                throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                        new Object[]
                            {
                                new wt.introspection.PropertyDisplayName(CLASSNAME, "description"),
                                String
                                        .valueOf(Math.min(
                                                DESCRIPTION_UPPER_LIMIT,
                                                wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                                                        / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                        new java.beans.PropertyChangeEvent(this, "description", this.description, description));
            }
        }
    }

    /**
     * Gets the fully qualified name of the conceptual class represented by this instance.
     * 
     * @return conceptual classname string
     * @see WTIntrospector#getClassInfo
     * @see ClassInfo#getDisplayName
     * @see #getClassInfo
     * @see #getType
     */
    public String getConceptualClassname()
    {
        // Returns the PersistentRule name even when the runtime object is a subclass, unless a
        // subclass overrides this method.
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Gets the name of a persistent class, omitting any containing class and package name. Returns
     * getClassInfo().getDisplayName() if there is no exception, else return
     * WTStringUtilities#tail(getConceptualClassname(),'.');
     * 
     * @return human-readable classname string
     * @see wt.util.WTStringUtilities#tail
     * @see WTIntrospector#getClassInfo
     * @see ClassInfo#getDisplayName
     * @see #getConceptualClassname
     * @see #getClassInfo
     */
    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException e)
        {
            // When introspection fails, keeps the part after the last '.', so
            // "wt.rule.PersistentRule" becomes "PersistentRule".
            return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    public void writeExternal(ObjectOutput output) throws IOException
    {
        // Order is version, superclass data, then the fields; readVersion_2036384536310173622L
        // reads in exactly this order, so adding or reordering writes here without changing the
        // reader breaks every stream. The rule type is written as its getStringValue() string, not
        // as an object.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(containerReference);
        output.writeBoolean(defaultRule);
        output.writeObject(description);
        output.writeLong(enabledFlag);
        output.writeObject(name);
        output.writeObject(ruleType == null ? null : ruleType.getStringValue());
        output.writeObject(specification);
    }

    /**
     * Lets code reach Item's writeExternal directly, skipping the field writes of this class.
     */
    protected void super_writeExternal_PersistentRule(ObjectOutput output) throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        // The version is read before anything else; localSuperDone is false, so the superclass
        // data is read inside readVersion.
        long version = input.readLong();
        readVersion((PersistentRule) this, input, version, false, false);
    }

    protected void super_readExternal_PersistentRule(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    /**
     * Writes PersistentRule to an object storer.
     * 
     * @param pds
     *            A storer to which the PersistentRule is written
     */
    public void writeExternal(wt.pds.PersistentStoreIfc pds) throws java.sql.SQLException, wt.pom.DatastoreException
    {
        // The named-column path writes no version; values are matched by column name, so their
        // order does not matter. The rule type is stored here through toString(), whereas the
        // stream path uses getStringValue().
        super.writeExternal(pds);
        pds.writeObject("containerReference", containerReference, wt.inf.container.WTContainerRef.class, true);
        pds.setBoolean("defaultRule", defaultRule);
        pds.setString("description", description);
        pds.setLong("enabledFlag", enabledFlag);
        pds.setString("name", name);
        pds.setString("ruleType", ruleType == null ? null : ruleType.toString());
        pds.writeObject("specification", specification, wt.xml.XMLLob.class, false);
    }

    /**
     * Reads PersistentRule from an object storer.
     * 
     * @param pds
     *            A storer from which the PersistentRule is loaded
     */
    public void readExternal(wt.pds.PersistentRetrieveIfc pds) throws java.sql.SQLException, wt.pom.DatastoreException
    {
        super.readExternal(pds);
        containerReference = (wt.inf.container.WTContainerRef) pds.readObject("containerReference", containerReference,
                wt.inf.container.WTContainerRef.class, true);
        defaultRule = pds.getBoolean("defaultRule");
        description = pds.getString("description");
        enabledFlag = pds.getLong("enabledFlag");
        name = pds.getString("name");
        {
            String ruleType_String_value = pds.getString("ruleType");
            // A null column leaves ruleType at its current value rather than clearing it.
            if (ruleType_String_value != null)
            {
                // Resolves the string first as a constrained enum for this runtime class; only
                // when that yields null does it fall back to RuleType.toRuleType.
                ruleType = (wt.rule.RuleType) wt.introspection.ClassInfo.getConstrainedEnum(this.getClass(),
                        "ruleType", ruleType_String_value);
                if (ruleType == null)
                {
                    ruleType = RuleType.toRuleType(ruleType_String_value);
                }
            }
        }
        specification = (wt.xml.XMLLob) pds.readObject("specification", specification, wt.xml.XMLLob.class, false);
    }

    boolean readVersion_2036384536310173622L(ObjectInput input, long version, boolean localSuperDone)
            throws IOException, ClassNotFoundException
    {
        // A caller that has already read the superclass data passes true to avoid reading it twice
        // and shifting the stream.
        if (!localSuperDone)
            super.readExternal(input);
        // Each read here mirrors one write in writeExternal(ObjectOutput), same order and same
        // type (object, boolean, object, long, object, string, object).
        containerReference = (wt.inf.container.WTContainerRef) input.readObject();
        defaultRule = input.readBoolean();
        description = (java.lang.String) input.readObject();
        enabledFlag = input.readLong();
        name = (java.lang.String) input.readObject();
        {
            java.lang.String ruleType_String_value = (java.lang.String) input.readObject();
            try
            {
                // The stored value is the getStringValue() form; if EnumeratedTypeUtil rejects it
                // with WTInvalidParameterException, the lookup falls back to the RuleType value
                // set.
                ruleType = (wt.rule.RuleType) wt.fc.EnumeratedTypeUtil.toEnumeratedType(ruleType_String_value);
            }
            catch (wt.util.WTInvalidParameterException _invl)
            {
                ruleType = RuleType.toRuleType(ruleType_String_value);
            }
        }
        specification = (wt.xml.XMLLob) input.readObject();
        return true;
    }

    protected boolean readVersion(PersistentRule localRef, ObjectInput input, long version, boolean readCachedFlag,
            boolean localSuperDone) throws IOException, ClassNotFoundException
    {
        // Only the current version is read by the current layout.
        if (version == EXTERNALIZATION_VERSION_UID)
        {
            return readVersion_2036384536310173622L(input, version, localSuperDone);
        }
        else if (version == EXTERNALIZATION_VERSION_UID)
        {
            return ((PersistentRule) this).readVersion_2036384536310173622L(input, version, localSuperDone);
        }
        else
        {
            // Any other version goes to readOldVersion. The rewrite request for PDSObjectInput is
            // reached only when readOldVersion returns instead of throwing, as an override of it
            // might.
            boolean result = readOldVersion(input, version, readCachedFlag, localSuperDone);
            if (input instanceof wt.pds.PDSObjectInput)
            {
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return result;
        }
    }

    protected boolean super_readVersion_PersistentRule(_PersistentRule localRef, ObjectInput input, long version,
            boolean readCachedFlag, boolean localSuperDone) throws IOException, ClassNotFoundException
    {
        // Gives access to the superclass readVersion, bypassing the version dispatch of this
        // class.
        return super.readVersion(localRef, input, version, readCachedFlag, localSuperDone);
    }

    boolean readOldVersion(ObjectInput input, long version, boolean readCachedFlag, boolean localSuperDone)
            throws IOException, ClassNotFoundException
    {
        // Any unrecognized version fails with InvalidClassException, and the message includes both
        // the stream's version and the local one.
        throw new InvalidClassException(this.CLASSNAME,
                new StringBuilder("Local class not compatible: stream classdesc externalizationVersionUID=").append(
                        version).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID)
                        .toString());
    }

}
