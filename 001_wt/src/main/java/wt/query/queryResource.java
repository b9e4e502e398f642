package wt.query;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the query package.
 */
@RBUUID("wt.query.queryResource")
public class queryResource extends WTListResourceBundle {

    /**
     * {0} is the attribute name.
     */
    @RBEntry("\"{0}\" is not a valid attribute name.")
    public static final String INVALID_ATTRIBUTE_NAME = "2";

    /**
     * {0} is the attribute, {1} its Java type and {2} the type searched with.
     */
    @RBEntry("Attribute \"{0}\" of type {1} cannot be searched with a value of type {2}.")
    public static final String SEARCH_TYPE_MISMATCH = "4";

    /**
     * Takes no arguments. Keys are looked up only within this bundle, so the same key in another
     * bundle does not clash.
     */
    @RBEntry("The object identifier to search for is missing.")
    public static final String NULL_OBJECT_IDENTIFIER = "5";

    /**
     * An empty value list is reported apart from an empty array, which has its own key below.
     */
    @RBEntry("The list of values to search for is empty.")
    public static final String EMPTY_VALUE_LIST = "9";

    /**
     * {0} is the class and attribute.
     */
    @RBEntry("The attribute \"{0}\" could not be found.")
    public static final String ATTRIBUTE_NOT_FOUND = "26";

    /**
     * {0} is the class searched, {1} the valid classes of the table.
     */
    @RBEntry("Class {0} is not valid for this table. Valid classes: {1}")
    public static final String CLASS_NOT_VALID_FOR_TABLE = "38";

    /**
     * Per the text, a range with only one end is valid; only a range with neither end gets this
     * message.
     */
    @RBEntry("A range needs a start or an end value.")
    public static final String EMPTY_RANGE = "39";

    /**
     * Takes no arguments; the attribute is not named in the text.
     */
    @RBEntry("The attribute refers to a table that is not in the FROM clause.")
    public static final String NO_TABLE_FOR_ATTRIBUTE = "41";

    /**
     * Paging messages take no arguments, so callers cannot add detail to the text.
     */
    @RBEntry("The next page of results could not be retrieved.")
    public static final String NEXT_PAGE_FAILED = "67";

    @RBEntry("The paging session could not be opened.")
    public static final String OPEN_PAGING_FAILED = "68";

    /**
     * Reported when a search is run without a query.
     */
    @RBEntry("The search has no query to run.")
    public static final String NO_QUERY = "69";

    /**
     * {0} is the class.
     */
    @RBEntry("The class information of {0} could not be read.")
    public static final String CLASS_INFO_FAILED = "70";

    /**
     * A general failure; causes that have a more specific message use their own key.
     */
    @RBEntry("The search condition could not be added.")
    public static final String CONDITION_FAILED = "71";

    /**
     * Without a class name; CLASS_INFO_FAILED is the form that names the class.
     */
    @RBEntry("The class information could not be read.")
    public static final String INTROSPECTION_FAILED = "72";

    /**
     * {0} is the class name.
     */
    @RBEntry("The class \"{0}\" could not be found.")
    public static final String CLASS_NOT_FOUND = "73";

    /**
     * Reported when no class was given to search, as distinct from a class name that cannot be
     * found.
     */
    @RBEntry("No class was given to search.")
    public static final String NO_SEARCH_CLASS = "85";

    /**
     * {0} is the class.
     */
    @RBEntry("The query for {0} could not be built.")
    public static final String QUERY_BUILD_FAILED = "86";

    /**
     * One ORDER BY item may not mix columns from different tables.
     */
    @RBEntry("All the columns of an ORDER BY item must come from the same table.")
    public static final String ORDER_BY_TABLES = "91";

    /**
     * A pageable query must not be DISTINCT.
     */
    @RBEntry("A pageable query cannot select distinct rows.")
    public static final String PAGEABLE_DISTINCT = "94";

    @RBEntry("This kind of statement cannot be used as a pageable query.")
    public static final String PAGEABLE_TYPE = "95";

    /**
     * The compound and composite messages are separate keys with near-identical text; keep each
     * key with its own caller.
     */
    @RBEntry("A compound query needs at least two components to be pageable.")
    public static final String PAGEABLE_COMPOUND = "97";

    @RBEntry("A composite query needs at least two components to be pageable.")
    public static final String PAGEABLE_COMPOSITE = "98";

    /**
     * A constant given as null gets this message.
     */
    @RBEntry("The constant value is missing.")
    public static final String NULL_CONSTANT = "100";

    /**
     * {0} is the display name of the attribute.
     */
    @RBEntry("\"{0}\" cannot be searched.")
    public static final String NOT_SEARCHABLE = "101";

    /**
     * An empty array gets its own key, apart from INVALID_ARRAY_LENGTH, which reports the length.
     */
    @RBEntry("The array of values is empty.")
    public static final String EMPTY_ARRAY = "108";

    /**
     * {0} is the class name.
     */
    @RBEntry("Class {0} cannot be queried.")
    public static final String NOT_PERSISTABLE = "109";

    /**
     * {0} is the keyword, {1} its type and {2} the type asked for.
     */
    @RBEntry("Keyword {0} of type {1} cannot be used as type {2}.")
    public static final String KEYWORD_TYPE = "113";

    /**
     * Takes no arguments.
     */
    @RBEntry("Content search is not available.")
    public static final String CONTENT_SEARCH_UNAVAILABLE = "115";

    /**
     * {0} is the hint.
     */
    @RBEntry("The hint \"{0}\" must not contain \"*/\".")
    public static final String INVALID_HINT = "116";

    /**
     * A class view may be searched but cannot be selected as whole objects.
     */
    @RBEntry("A class view cannot be selected as whole objects.")
    public static final String CLASS_VIEW_SELECT = "118";

    /**
     * {0} is the alias.
     */
    @RBEntry("\"{0}\" is not a valid column alias.")
    public static final String INVALID_COLUMN_ALIAS = "119";

    /**
     * {0} is the option.
     */
    @RBEntry("\"{0}\" is not a valid escape option.")
    public static final String INVALID_ESCAPE_OPTION = "121";

    /**
     * One table that is not pageable makes the whole query non-pageable.
     */
    @RBEntry("Every table of a pageable query must be pageable.")
    public static final String TABLE_NOT_PAGEABLE = "122";

    /**
     * {0} is the operator.
     */
    @RBEntry("\"{0}\" is not a valid relational operator.")
    public static final String INVALID_OPERATOR = "127";

    /**
     * {0} is the length of the array.
     */
    @RBEntry("An array of length {0} cannot be used.")
    public static final String INVALID_ARRAY_LENGTH = "129";

    /**
     * {0} is the class reporting the error; the unknown name follows the message.
     */
    @RBEntry("{0}: unknown attribute definition ")
    public static final String UNKNOWN_ATTRIBUTE_DEFINITION = "331";

    /**
     * {0} is the class reporting the error; the type follows the message.
     */
    @RBEntry("{0}: unsupported search type ")
    public static final String UNSUPPORTED_SEARCH_TYPE = "333";

    /**
     * {0} is the function name.
     */
    @RBEntry("The SQL function \"{0}\" is not supported.")
    public static final String UNSUPPORTED_FUNCTION = "400";

    /**
     * {0} is the table name.
     */
    @RBEntry("\"{0}\" is not a valid table name.")
    public static final String INVALID_TABLE_NAME = "500";

    /**
     * An array table needs its column names.
     */
    @RBEntry("The column names of the array table are missing.")
    public static final String NO_ARRAY_COLUMNS = "501";

    /**
     * {0} is the role, {1} the link class.
     */
    @RBEntry("\"{0}\" is not a role of {1}.")
    public static final String INVALID_ROLE = "502";

    /**
     * {0} is the text given as a date.
     */
    @RBEntry("\"{0}\" is not a valid date.")
    public static final String INVALID_DATE = "503";
}
