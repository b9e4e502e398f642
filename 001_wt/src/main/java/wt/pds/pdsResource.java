package wt.pds;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the persistent data service (wt.pds).
 */
@RBUUID("wt.pds.pdsResource")
public class pdsResource extends WTListResourceBundle {

    /**
     * {0} is the name of the class.
     */
    @RBEntry("\"{0}\" is not a concrete persistable class.")
    public static final String NOT_CONCRETE_PERSISTABLE = "2";

    /**
     * {0} is the object.
     */
    @RBEntry("\"{0}\" was changed by someone else; refresh it and try again.")
    public static final String OBJECT_IS_STALE = "5";

    /**
     * {0} is the column alias, {1} is the name of the class.
     */
    @RBEntry("No column \"{0}\" is found for class \"{1}\".")
    public static final String COLUMN_NOT_FOUND = "14";

    /**
     * {0} is the class asked for, {1} is the class the statement is built for.
     */
    @RBEntry("\"{0}\" cannot be queried by references of \"{1}\".")
    public static final String REFERENCE_CLASS_MISMATCH = "15";

    /**
     * {0} is the object.
     */
    @RBEntry("\"{0}\" was not updated because it was changed by someone else.")
    public static final String OBJECT_NOT_UPDATED = "16";

    /**
     * Messages are looked up by the string values of these constants, so a key in use must keep
     * its value. Gaps in the numbering are allowed.
     */
    @RBEntry("The component statements of a compound statement are not valid.")
    public static final String INVALID_COMPONENTS = "17";

    /**
     * This message takes no arguments, since its text has no placeholders.
     */
    @RBEntry("The statement has no statement builder, result builder or result cursor.")
    public static final String INCOMPLETE_STATEMENT = "18";

    @RBEntry("A sub-select must be a single statement.")
    public static final String INVALID_SUBSELECT = "19";

    /**
     * {0} is the position in the from clause.
     */
    @RBEntry("No class is found at position {0} of the from clause.")
    public static final String NO_TABLE_CLASS = "20";

    /**
     * {0} is the name of the class.
     */
    @RBEntry("\"{0}\" is not a link class.")
    public static final String NOT_A_LINK = "21";

    /**
     * {0} is the query limit.
     */
    @RBEntry("The query returned more than the limit of {0} results.")
    public static final String QUERY_LIMIT = "22";

    /**
     * The three messages here have no placeholders. This one is about storing a value, while
     * ENCODED_VALUE_TOO_LONG is about the length of its encoded string.
     */
    @RBEntry("The value is too large to be stored.")
    public static final String VALUE_TOO_LARGE = "24";

    @RBEntry("The large object was not written.")
    public static final String LOB_NOT_WRITTEN = "25";

    @RBEntry("The encoded value is longer than the longest string the datastore stores.")
    public static final String ENCODED_VALUE_TOO_LONG = "26";

    @RBEntry("The database operation was interrupted.")
    public static final String OPERATION_INTERRUPTED = "29";

    /**
     * {0} is the name of the link class, {1} is the name of the role.
     */
    @RBEntry("\"{1}\" is not a role of \"{0}\".")
    public static final String NOT_A_ROLE = "30";

    /**
     * {0} is the object identifier.
     */
    @RBEntry("The large object of \"{0}\" is not found.")
    public static final String LOB_NOT_FOUND = "31";

    /**
     * {0} is the object.
     */
    @RBEntry("\"{0}\" cannot be locked because another user holds a lock on it.")
    public static final String CANT_LOCK_ANOTHER = "33";

    /**
     * {0} is the name of the class.
     */
    @RBEntry("An object of \"{0}\" cannot be locked.")
    public static final String CANT_LOCK_OBJECT = "35";

    /**
     * {0} is the statement.
     */
    @RBEntry("A statement selected for update cannot be run here: {0}")
    public static final String FOR_UPDATE_NOT_ALLOWED = "37";

    /**
     * {0} is the argument.
     */
    @RBEntry("\"{0}\" is not a valid function argument.")
    public static final String INVALID_ARGUMENT = "38";

    /**
     * {0} is the object.
     */
    @RBEntry("\"{0}\" cannot be stored: its identity and time stamps must be set.")
    public static final String INVALID_INSERT = "41";

    /**
     * {0} is the name of the column, {1} is the stored value.
     */
    @RBEntry("The value of column \"{0}\" cannot be read: {1}")
    public static final String CANNOT_DECODE = "42";

    /**
     * {0} is the number of values, {1} is the number inserted.
     */
    @RBEntry("{0} values were to be inserted into the temporary table, but {1} were.")
    public static final String TEMP_TABLE_COUNT = "50";

    /**
     * {0} is the list of failed inserts.
     */
    @RBEntry("Inserts into the temporary table failed: {0}")
    public static final String TEMP_TABLE_FAILED = "51";

    /**
     * {0} is the name of the role.
     */
    @RBEntry("\"{0}\" is not a role of the association.")
    public static final String UNKNOWN_ROLE = "60";

    /**
     * This is key 61. The next key jumps to 100, and the messages about function arguments start
     * at 200.
     */
    @RBEntry("Advanced queries are not enabled for this statement.")
    public static final String ADVANCED_QUERY_NOT_ENABLED = "61";

    /**
     * {0} is the name of the class.
     */
    @RBEntry("Objects of \"{0}\" cannot be locked.")
    public static final String CANT_LOCK_MULTIPLE = "100";

    /**
     * {0} is the name of the function, {1} is the number of arguments.
     */
    @RBEntry("Function \"{0}\" needs at least 2 arguments, but has {1}.")
    public static final String TOO_FEW_FUNCTION_ARGUMENTS = "200";

    /**
     * {0} is the name of the function, {1} is the least number, {2} is the number given.
     */
    @RBEntry("Function \"{0}\" needs at least {1} arguments, but has {2}.")
    public static final String BELOW_MIN_ARGUMENTS = "201";

    /**
     * {0} is the name of the function, {1} is the greatest number, {2} is the number given.
     */
    @RBEntry("Function \"{0}\" takes at most {1} arguments, but has {2}.")
    public static final String ABOVE_MAX_ARGUMENTS = "202";

    /**
     * Key 203 continues the 200 range. STRUCT_NOT_SUPPORTED and ARRAY_NOT_SUPPORTED below are the
     * messages StandardStatementParameterFactory vetoes with, passing the parameter name as {0}.
     */
    @RBEntry("A deadlock was detected.")
    public static final String DEADLOCK_DETECTED = "203";

    /**
     * {0} is the name of the structured type.
     */
    @RBEntry("The datastore has no structured type \"{0}\" to bind.")
    public static final String STRUCT_NOT_SUPPORTED = "204";

    /**
     * {0} is the name of the array class.
     */
    @RBEntry("The datastore array \"{0}\" has no element type.")
    public static final String NO_ELEMENT_TYPE = "205";

    /**
     * {0} is the name of the array type.
     */
    @RBEntry("The datastore has no array type \"{0}\" to bind; arrays are bound through temporary tables.")
    public static final String ARRAY_NOT_SUPPORTED = "206";
}
