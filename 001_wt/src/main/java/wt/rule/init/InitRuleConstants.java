package wt.rule.init;

import wt.rule.RuleConstants;
import wt.util.WTProperties;

/**
 * This class provides common String constants used for the
 * XML implementation of InitRules and how
 * they are loaded.
 * 
 * @see InitRuleContentHandler
 */
final class InitRuleConstants {
    /**
     * XML element name for a AttributeValues.
     * 
     * @see AttributeValues
     */
    public static final String XML_ATTRIBUTE_VALUES = "AttributeValues";

    /**
     * XML element name for a AttrValue.
     * 
     * @see AttrValue
     */
    public static final String XML_ATTR_VALUE = "AttrValue";

    /**
     * XML element name for a AttrConstraint.
     * 
     * @see AttrConstraint
     */
    public static final String XML_ATTR_CONSTRAINT = "AttrConstraint";

    /**
     * XML element name for a Arg.
     */
    public static final String XML_ARG = "Arg";

    /**
     * XML element name for a Attr.
     * 
     * @see Attr
     */
    public static final String XML_ATTR = "Attr";

    /**
     * XML element name for a Value.
     * 
     * @see Value
     */
    public static final String XML_VALUE = "Value";

    /**
     * XML attribute name used to store the AttributeValues.
     * objType. <br>
     * 
     * @see AttributeValues#getObjType()
     */
    public static final String XML_ATTR_OBJ_TYPE = "objType";

    /**
     * XML attribute name used to store the id for AttrValue and
     * AttrConstraint elements.
     * 
     * @see AttrValue#getId()
     * @see AttrConstraint#getId()
     */
    public static final String XML_ATTR_ID = "id";

    /**
     * XML attribute name used to store the algorithm for AttrValue and
     * AttrConstraint elements.
     */
    public static final String XML_ATTR_ALGORITHM = "algorithm";

    /**
     * XML attribute name used to store the ignore flag for AttrValue and
     * AttrConstraint elements.
     * 
     * @see AttrValue#isIgnore()
     * @see AttrConstraint#isIgnore()
     */
    public static final String XML_ATTR_IGNORE = "ignore";

    /**
     * XML attribute name used to store the force flag for AttrValue and
     * AttrConstraint elements.
     * 
     * @see AttrValue#isForce()
     * @see AttrConstraint#isForce()
     */
    public static final String XML_ATTR_FORCE = "force";

    /**
     * XML attribute name used to store the final flag for AttrValue and
     * AttrConstraint elements.
     * 
     * @see AttrValue
     * @see AttrConstraint
     */
    public static final String XML_ATTR_FINAL = "final";
    
    /**
     * XML element name for a VarDef element.
     * 
     * @see VarDef
     */
    public static final String XML_VAR_DEF = "VarDef";
    
    public static final String XML_VAR_REF = "VarRef";

    /**
     * The XML Name Space for all attributes.
     */
    public static final String XML_NAMESPACE = "";

    /**
     * The property key used to set the verbose flag.
     */
    public static final String VERBOSE_PROPERTY_NAME =
        "wt.rule.init.verbose";

    /**
     * The property key used to set the verbose flag for parsing.
     */
    public static final String VERBOSE_HANDLER_PROPERTY_NAME =
        "wt.rule.init.handler.verbose";

    /**
     * The property key used to set the use cache flag.
     */
    public static final String USE_CACHE_PROPERTY_NAME =
        "wt.rule.init.useCache";

    /**
     * Wether or not to turn on DEBUG statements.
     */
    public static final boolean VERBOSE;

    /**
     * Wether or not to turn on verbose parsing statements.
     */
    public static final boolean VERBOSE_HANDLER;

    /**
     * Wether or not to use cache.
     */
    public static final boolean USE_CACHE;

    /* flags read from the local properties */
    static {
        // Properties are read once when the class loads, so changes only take effect after a
        // restart.
        try {
            final WTProperties prop = WTProperties.getLocalProperties();

            // Defaults to false when the property is not set.
            VERBOSE
                = prop.getProperty(VERBOSE_PROPERTY_NAME, false);

            // When not set, this falls back to the general rule XML verbosity flag.
            VERBOSE_HANDLER
                = prop.getProperty(VERBOSE_HANDLER_PROPERTY_NAME, RuleConstants.VERBOSE_XML);

            // Caching is on unless explicitly disabled.
            USE_CACHE
                = prop.getProperty(USE_CACHE_PROPERTY_NAME, true);
        } catch (final Throwable t) {
            // The trace is printed here because the error raised below makes the class unusable,
            // and every later access then fails with NoClassDefFoundError.
            t.printStackTrace(System.err);

            throw new ExceptionInInitializerError(t);
        }
    }
}
