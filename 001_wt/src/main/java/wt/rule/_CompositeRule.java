package wt.rule;

import wt.fc.NetFactor;
import wt.fc.ObjectIdentifier;

/**
 * Implements Rule and NetFactor directly rather than extending a persistent base, so the stream
 * holds no superclass state.
 */
public abstract class _CompositeRule implements Rule, NetFactor, java.io.Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.rule.ruleResource";
    static final String CLASSNAME = wt.rule.CompositeRule.class.getName();

    //-------------------------------------------------------------------------
    // properties
    //-------------------------------------------------------------------------

    //-------------------------------------------------------------------------
    // property: Name
    //-------------------------------------------------------------------------

    /**
     * Name
     */
    public static final String NAME = "name";
    /**
     * The setters for name, description, contents and encoding assign directly without validation,
     * so no length limit is checked when they are set.
     */
    static int NAME_UPPER_LIMIT = -1;

    /**
     * @see #setName
     */
    String name;

    /**
     * @return value of name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @param value value to which to set name.
     * @see #getName
     */
    public void setName(String value) {
        this.name = value;
    }

    //-------------------------------------------------------------------------
    // property: RuleType
    //-------------------------------------------------------------------------

    /**
     * Rule type
     */
    public static final String RULE_TYPE = "ruleType";

    /**
     * @see #setRuleType
     */
    RuleType ruleType;

    /**
     * @return value of ruleType
     */
    public RuleType getRuleType() {
        return this.ruleType;
    }

    /**
     * @param value value to which to set ruleType.
     * @see #getRuleType
     */
    public void setRuleType(RuleType value) {
        this.ruleType = value;
    }

    //-------------------------------------------------------------------------
    // property: DefaultRule
    //-------------------------------------------------------------------------

    /**
     * Default Rule
     */
    public static final String DEFAULT_RULE = "defaultRule";

    /**
     * @see #setDefaultRule
     */
    boolean defaultRule = false;

    /**
     * @return value of defaultRule
     */
    public boolean isDefaultRule() {
        return this.defaultRule;
    }

    /**
     * @param value value to which to set defaultRule.
     * @see #isDefaultRule
     */
    public void setDefaultRule(boolean value) {
        this.defaultRule = value;
    }

    //-------------------------------------------------------------------------
    // property: Description
    //-------------------------------------------------------------------------

    /**
     * Description
     */
    public static final String DESCRIPTION = "description";
    static int DESCRIPTION_UPPER_LIMIT = -1;

    /**
     * @see #setDescription
     */
    String description;

    /**
     * @return value of description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * @param value value to which to set description.
     * @see #getDescription
     */
    public void setDescription(String value) {
        this.description = value;
    }

    //-------------------------------------------------------------------------
    // property: Contents
    //-------------------------------------------------------------------------

    /**
     * Contents
     */
    public static final String CONTENTS = "contents";
    static int CONTENTS_UPPER_LIMIT = -1;

    /**
     * @see #setContents
     */
    String contents;

    /**
     * @return value of contents
     */
    public String getContents() {
        return this.contents;
    }

    /**
     * @param value value to which to set contents.
     * @see #getContents
     */
    public void setContents(String value) {
        this.contents = value;
    }

    //-------------------------------------------------------------------------
    // property: Encoding
    //-------------------------------------------------------------------------

    /**
     * Encoding
     */
    public static final String ENCODING = "encoding";
    static int ENCODING_UPPER_LIMIT = -1;

    /**
     * @see #setEncoding
     */
    String encoding = "UTF-8";

    /**
     * @return value of encoding
     */
    public String getEncoding() {
        return this.encoding;
    }

    /**
     * @param value value to which to set encoding.
     * @see #getEncoding
     */
    public void setEncoding(String value) {
        this.encoding = value;
    }

    //-------------------------------------------------------------------------
    // property: MergedRules
    //-------------------------------------------------------------------------

    public static final String MERGED_RULES = "mergedRules";

    /**
     * @see #setMergedRules
     */
    ObjectIdentifier mergedRules[];

    /**
     * @return value of mergedRules
     */
    public ObjectIdentifier[] getMergedRules() {
        return this.mergedRules;
    }

    /**
     * @param value value to which to set mergedRules.
     * @exception java.beans.PropertyVetoException
     *   validation failed
     *
     * @see #getMergedRules
     */
    public void setMergedRules(ObjectIdentifier[] value)
        throws wt.util.WTPropertyVetoException
    {
        mergedRulesValidate(value);
        this.mergedRules = value;
    }

    /**
     * Validation for property mergedRules.
     * @param _value value of property to validate in the context of this object.
     * @throws java.beans.PropertyVetoException if value is not valid and no other value should be set.
     */
    void mergedRulesValidate(ObjectIdentifier[] _value)
        throws wt.util.WTPropertyVetoException
    {
    }

    //-------------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------------

    /**
     * @return the conceptual class name
     */
    @Override
	public String toString() {
        // Returns the class name, not the rule name, so logging a rule shows only its type.
        return this.getConceptualClassname();
    }

    /**
     * @return the conceptual class name
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo()
        throws wt.introspection.WTIntrospectionException
    {
        return wt.introspection.WTIntrospector.getClassInfo(this.getConceptualClassname());
    }

    //-------------------------------------------------------------------------
    // Externalization
    //-------------------------------------------------------------------------

    public static final long EXTERNALIZATION_VERSION_UID = -6652798766619523406L;

    /**
     * Writes the externalization version followed by the attributes of this class.
     *
    **/
    @Override
	public void writeExternal(java.io.ObjectOutput output)
        throws java.io.IOException
    {
        // The UID goes first, then the fields in name order, with defaultRule as a primitive
        // boolean. readVersion_6652798766619523406L must read them in exactly this order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(this.contents);
        output.writeBoolean(this.defaultRule);
        output.writeObject(this.description);
        output.writeObject(this.encoding);
        output.writeObject(this.mergedRules);
        output.writeObject(this.name);
        // The rule type is written as its string value, and null stays null.
        output.writeObject(this.ruleType == null ? null : this.ruleType.getStringValue());
    }

    /**
     * Reads the externalization version and delegates the deserialization to readVersion().
     *
    **/
    @Override
	public void readExternal(java.io.ObjectInput input)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        long vuid = input.readLong();
        // The cast assumes every instance is a CompositeRule.
        this.readVersion((CompositeRule) this, input, vuid, false, false);
    }

    boolean readVersion_6652798766619523406L(java.io.ObjectInput input, long readVersionUID, boolean skipTopClass)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        this.contents = (String) input.readObject();
        this.defaultRule = input.readBoolean();
        this.description = (String) input.readObject();
        this.encoding = (String) input.readObject();
        this.mergedRules = (ObjectIdentifier[]) input.readObject();
        this.name = (String) input.readObject();
        {
        // The string is converted through EnumeratedTypeUtil, with toRuleType as the fallback on
        // WTInvalidParameterException. The cast throws ClassCastException if another enumerated
        // type is returned.
        String ruleType_ext_string = (String) input.readObject();
        try {
            this.ruleType = (RuleType) wt.fc.EnumeratedTypeUtil.toEnumeratedType(ruleType_ext_string);
        } catch (wt.util.WTInvalidParameterException e) {
            this.ruleType = RuleType.toRuleType(ruleType_ext_string);
        }
        }

        return true;
    }

    protected boolean readVersion(CompositeRule _obj, java.io.ObjectInput input, long readVersionUID, boolean skipTopClass, boolean skipNewClass)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // The current version is read directly. Any other UID goes to readOldVersion.
        if (readVersionUID == EXTERNALIZATION_VERSION_UID)
        {
            // There is no superclass state, so the skip flag has no effect in the callee.
            return this.readVersion_6652798766619523406L(input, readVersionUID, skipNewClass);
        }
        else if (readVersionUID == -6652798766619523406L)
        {
		 	return ((CompositeRule) this).readVersion_6652798766619523406L(input, readVersionUID, skipNewClass);
        }
        // readOldVersion in this class always throws, so the rewrite request below is reached only
        // if a subclass overrides it.
        boolean status = readOldVersion(input, readVersionUID, skipTopClass, skipNewClass);
        if (input instanceof wt.pds.PDSObjectInput)
        {
            wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return status;
    }

    /**
     * Always throws. The message shows both the stream UID and the local UID.
     */
    boolean readOldVersion(java.io.ObjectInput input, long readVersionUID, boolean skipTopClass, boolean skipNewClass)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // In case readVersion() can't decode a very old version of object, we throw InvalidClassException...
        throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
