/*
 * DTDConstants holds the QML tag and attribute names and translates QML operator, keyword and
 * set-operator names to and from their SQL or query-library forms. A static initializer fills
 * QML_MAP with QML operator names mapped to SQL operator text. reverseMap then copies each pair
 * backwards into SEARCH_CONDITION_MAP, so the lookup methods can translate in either direction.
 * Null, not-null and exists operators are not in those maps; separate if/else methods translate
 * them. Keyword and set-operator names are likewise matched in if/else chains, and those chains
 * return null when nothing matches.
 */
package wt.query.qml;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.query.KeywordExpression;
import wt.query.SetOperator;

/**
 * DTDConstants serves as a central repository for information that depends on
 * the current DTD. <BR>wt.query.qml.DTDConstants
 */

public final class DTDConstants {
  private static final String RESOURCE = "wt.query.qml.qmlResource";
  private static final String CLASSNAME = DTDConstants.class.getName();

  /* QML Element Tags ----------------------------------------------- */

  public static final String SELECT_TAG = "select";
  public static final String FROM_TAG = "from";
  public static final String ALIAS_ATTRIBUTE = "alias";
  public static final String TABLE_TAG = "table";
  public static final String WHERE_TAG = "where";
  public static final String PARAMETER_TAG = "parameter";
  public static final String TYPE_ATTRIBUTE = "type";
  public static final String QML_TAG = "qml";
  public static final String STATEMENT_TAG = "statement";

  public static final String QUERY_TAG = "query";
  public static final String FUNCTION_TAG = "function";
  public static final String OBJECT_TAG = "object";
  public static final String PROPERTY_TAG = "property";
  public static final String COLUMN_TAG = "column";
  public static final String NAME_ATTRIBUTE = "name";
  public static final String COLUMN_ALIAS_ATTRIBUTE = "columnAlias";
  public static final String HEADING_ATTRIBUTE = "heading";
  public static final String INDEX_ATTRIBUTE = "index";

  public static final String COMPOSITE_CONDITION_TAG = "compositeCondition";
  public static final String CONDITION_TAG = "condition";
  public static final String NEGATED_CONDITION_TAG = "negatedCondition";
  public static final String EXISTS_TAG = "exists";

  public static final String OPERAND_TAG = "operand";

  public static final String OPERATOR_TAG = "operator";
  public static final String IN_OPERATOR_TAG = "inOperator";
  public static final String NULL_OPERATOR_TAG = "nullOperator";

  public static final String PARAMETER_DEFAULT_TAG = "parameterDefault";
  public static final String IS_MACRO_ATTRIBUTE = "isMacro";

  public static final String PARAMETER_TARGET_TAG = "parameterTarget";

  public static final String CONSTANT_TAG = "constant";

  public static final String DISTINCT_ATTRIBUTE = "distinct";

  public static final String ORDER_BY_TAG = "orderBy";
  public static final String COLUMN_TARGET_TAG = "columnTarget";
  public static final String ORDER_BY_ITEM_TAG = "orderByItem";

  public static final String IN_OPERAND_TAG = "inOperand";
  public static final String DELIMITED_LIST_TAG = "delimitedList";
  public static final String LINK_JOIN_TAG = "linkJoin";
  public static final String REFERENCE_JOIN_TAG = "referenceJoin";
  public static final String JOIN_TAG = "join";
  public static final String ALIAS_TARGET_TAG = "aliasTarget";

  public static final String DELIMITER_ATTRIBUTE = "delimiter";

  public static final String GROUP_BY_TAG = "groupBy";
  public static final String GROUP_ATTRIBUTE = "group";

  public static final String OUTER_JOIN_ALIAS_ATTRIBUTE = "outerJoinAlias";

  public static final String BYPASS_ACCESS_CONTROL_ATTRIBUTE = "bypassAccessControl";

  public static final String PROPERTY_NAME_ATTRIBUTE = "propertyName";
  public static final String BIND_INDEX_ATTRIBUTE = "bindIndex";
  public static final String IS_EXTERNAL_ATTRIBUTE = "isExternal";
  public static final String SUB_QUERY_TAG = "subQuery";
  public static final String SUB_QUERY_SELECT_TAG = "subQuerySelect";
  public static final String ALIAS_PREFIX_ATTRIBUTE = "aliasPrefix";
  public static final String EXISTS_CONDITION_TAG = "existsCondition";
  public static final String ROOT_TYPE_INSTANCE_ALIAS_ATTRIBUTE = "rootTypeInstanceAlias";
  public static final String FROM_SUB_SELECT_TAG = "fromSubSelect";
  public static final String COMPOUND_TAG = "compound";
  public static final String KEYWORD_TAG = "keyword";
  public static final String AUX_PARAMETER_TAG = "auxParameter";
  public static final String OUTER_JOIN_COLUMN_TAG = "outerJoinColumn";
  public static final String SCRIPT_TAG = "script";

  public static final String REPORTVIEW_TAG = "reportView";

  public static final String CLASS_ATTRIBUTE = "class";

  public static final String LANGUAGE_ATTRIBUTE = "language";
  public static final String LANGUAGE_JAVA = "java";
  public static final String LANGUAGE_JAVASCRIPT = "javascript";

  public static final String CONTAINER_ATTRIBUTE = "container";

  public static final String REPORTVIEW_ATTRIBUTE = "reportViewAttribute";
  public static final String REPORTVIEWHEADING_ATTRIBUTE = "reportViewHeading";
  public static final String SELECT_ONLY_ATTRIBUTE = "selectOnly";
  public static final String LEGACY_MODE_ATTRIBUTE = "legacyMode";
  public static final String DERIVED_ATTRIBUTE = "derived";

  public static final String REPORT_ATTRIBUTE_TAG = "reportAttribute";
  public static final String PARAMETER_VALUE_TAG = "parameterValue";
  public static final String REPORT_ATTRIBUTE_REFERENCE_TAG =
      "reportAttributeReference";
  public static final String LAYOUT_SECTION_HEADER_TAG = "layoutSectionHeader";
  public static final String LAYOUT_DIVIDER_TAG = "layoutDivider";

  public static final String LAYOUT_PAGE_TEXT_TAG = "layoutPageText";

  public static final String SELECT_OR_CONSTRAIN_TAG = "selectOrConstrain";
  public static final String STANDARD_CONDITION_TAG = "standardCondition";
  public static final String IN_CONDITION_TAG = "inCondition";
  public static final String NULL_CONDITION_TAG = "nullCondition";
  public static final String REPORT_ATTRIBUTE_ID_ATTRIBUTE = "reportAttributeId";
  public static final String USER_CAN_CONSTRAIN_ATTRIBUTE = "userCanConstrain";
  public static final String USER_CAN_SELECT_ATTRIBUTE = "userCanSelect";
  public static final String ALWAYS_SELECT_ATTRIBUTE = "alwaysSelect";
  public static final String DEFAULT_VALUE_ATTRIBUTE = "defaultValue";
  public static final String DEFAULT_VALUE_ATTRIBUTE2 = "defaultValue2";
  public static final String DEFAULT_VALUE_ATTRIBUTE3 = "defaultValue3";
  public static final String DEFAULT_VALUE_ATTRIBUTE4 = "defaultValue4";
  public static final String IS_MACRO_ATTRIBUTE2 = "isMacro2";
  public static final String USED_IN_FUNCTION_ATTRIBUTE = "usedInFunction";

  public static final String DEFAULT_OPERAND_VALUE_ATTRIBUTE = "defaultOperandValue";

  public static final String CONSTANT_VALUE_ATTRIBUTE = "constantValue";
  public static final String CONSTANT_VALUE_ATTRIBUTE2 = "constantValue2";
  public static final String CONSTANT_VALUE_ATTRIBUTE3 = "constantValue3";
  public static final String CONSTANT_VALUE_ATTRIBUTE4 = "constantValue4";

  public static final String ID_ATTRIBUTE = "id";
  public static final String TEXT_ATTRIBUTE = "text";
  public static final String LAYOUT_SECTION_ID = "layoutSectionId";
  public static final String ADD_INFO_PAGE_ICON = "addInfoPageIcon";
  public static final String SHOW_SUBTYPE_DROPDOWN = "showSubtypeDropdown";
  public static final String LEGACY_PARAMETER_NAME = "legacyParameterName";
  public static final String ALIAS_TARGET_FROM_TAG = "fromAliasTarget";
  public static final String ALIAS_TARGET_TO_TAG = "toAliasTarget";
  public static final String CLASS_NAME_ATTRIBUTE = "className";


  public static final String CABINET_ATTRIBUTE = "cabinet";


  /**
   * Lists the tags of a query's child elements in a fixed sequence; each literal matches a tag
   * constant above, such as ORDER_BY_TAG for "orderBy".
   */
  public static final String [] QUERY_ORDER = { "select", "from", "where", "orderBy", "groupBy", "linkJoin", "referenceJoin"};
  /**
   * Same idea for sub-queries: "subQuerySelect" takes the place of "select", and "orderBy" and
   * "groupBy" are absent.
   */
  public static final String [] SUB_QUERY_ORDER = { "subQuerySelect", "from", "where", "linkJoin", "referenceJoin"};

  /**
   * Maps a QML operator name to its SQL text, for example "notEqual" to "<>". It is filled only
   * once, in the static initializer, so the lookup methods only read it afterwards.
   */
  private static final Hashtable QML_MAP = new Hashtable();
  /**
   * The inverse of QML_MAP, keyed by SQL text, for example "<>" to "notEqual". reverseMap builds
   * it, so it only stays correct if every QML_MAP value is distinct.
   */
  private static final Hashtable SEARCH_CONDITION_MAP = new Hashtable();
  private static final Vector ORDER_BY_TYPES = new Vector();

  private static final int DESCEDNING_INDEX = 1;

  public static final String COMPOSITE_CONDITION_TYPE_AND = "and";
  public static final String COMPOSITE_CONDITION_TYPE_OR = "or";

  // operators
  public static final String OPERATOR_TYPE_EQUAL = "equal";
  public static final String OPERATOR_TYPE_NOT_EQUAL = "notEqual";
  /**
   * isNull and notNull are not put into QML_MAP; getNullOperator and getOperator translate them
   * instead.
   */
  public static final String OPERATOR_TYPE_IS_NULL = "isNull";
  public static final String OPERATOR_TYPE_NOT_NULL = "notNull";
  public static final String OPERATOR_TYPE_LIKE = "like";
  public static final String OPERATOR_TYPE_NOT_LIKE = "notLike";
  public static final String OPERATOR_TYPE_LESS_THAN = "lessThan";
  public static final String OPERATOR_TYPE_LESS_THAN_OR_EQUAL = "lessThanOrEqual";
  public static final String OPERATOR_TYPE_GREATER_THAN = "greaterThan";
  public static final String OPERATOR_TYPE_GREATER_THAN_OR_EQUAL = "greaterThanOrEqual";
  public static final String OPERATOR_TYPE_IN = "in";
  public static final String OPERATOR_TYPE_NOT_IN = "notIn";

  // order by
  public static final SortOrderType SORT_ORDER_TYPE = new SortOrderType();

  // exists
  public static final String EXISTS_TYPE_EXISTS = "exists";
  public static final String EXISTS_TYPE_NOT_EXISTS = "notExists";

  // set operator types
  public static final String SET_OPERATOR_TYPE_UNION = "union";
  public static final String SET_OPERATOR_TYPE_UNION_ALL = "unionAll";
  public static final String SET_OPERATOR_TYPE_INTERSECT = "intersect";
  public static final String SET_OPERATOR_TYPE_MINUS = "minus";

  // keyword names
  public static final String KEYWORD_NAME_ROWNUM = "rownum";
  public static final String KEYWORD_NAME_NULL = "null";

  public static final String ATTRIBUTE_VALUE_TRUE = "true";

  static {
    // qml to search condition
    QML_MAP.put(OPERATOR_TYPE_EQUAL, "=");
    QML_MAP.put(OPERATOR_TYPE_NOT_EQUAL, "<>");
    QML_MAP.put(OPERATOR_TYPE_LIKE, "LIKE");
    QML_MAP.put(OPERATOR_TYPE_NOT_LIKE, "NOT LIKE");
    QML_MAP.put(OPERATOR_TYPE_GREATER_THAN, ">");
    QML_MAP.put(OPERATOR_TYPE_GREATER_THAN_OR_EQUAL, ">=");
    QML_MAP.put(OPERATOR_TYPE_LESS_THAN, "<");
    QML_MAP.put(OPERATOR_TYPE_LESS_THAN_OR_EQUAL, "<=");
    QML_MAP.put(OPERATOR_TYPE_IN, "IN");
    // All ten SQL values here are distinct, so the reversal below keeps ten entries, for example
    // "NOT IN" maps back to "notIn". A repeated value would keep only one of its keys in
    // SEARCH_CONDITION_MAP.
    QML_MAP.put(OPERATOR_TYPE_NOT_IN, "NOT IN");

    // search condition to qml
    reverseMap(QML_MAP, SEARCH_CONDITION_MAP);
  }

  /**
   * Looks up SQL operator text in the reverse map, so "<=" returns "lessThanOrEqual". Text not in
   * the map, such as "IS NULL", returns null. A null argument makes Hashtable.get throw
   * NullPointerException.
   */
  public static String getQmlOperator(String operator) {
    return (String)SEARCH_CONDITION_MAP.get(operator);
  }

  /**
   * Looks up a QML operator name directly in QML_MAP, so "like" returns "LIKE". Unknown names
   * return null, and a null argument throws NullPointerException.
   */
  public static String getSearchConditionOperator(String qmlOperator) {
    return (String)QML_MAP.get(qmlOperator);
  }

  /**
   * Enumerates the ten SQL operator strings that getQmlOperator can translate. Hashtable does not
   * define the order of this enumeration.
   */
  public static Enumeration getSearchConditionOperators() {
    return SEARCH_CONDITION_MAP.keys();
  }

  /**
   * Compares the exact string form of the descending sort-order value against the argument. The
   * comparison is case-sensitive, and a null argument returns false rather than throwing.
   */
  public static boolean isOrderByTypeDescending(String type) {
    return SORT_ORDER_TYPE.DESC.toString().equals(type);
  }

  /**
   * Calls equals on the constant, so a null argument is allowed and gives null. Only "rownum" and
   * "null" produce a KeywordExpression, and any other name returns null.
   */
  public static KeywordExpression getKeyword(String type) {
    KeywordExpression foo = null;

    if (KEYWORD_NAME_ROWNUM.equals(type)) {
      foo = KeywordExpression.ROWNUM;
    } else if (KEYWORD_NAME_NULL.equals(type)) {
      foo = KeywordExpression.NULL;
    }

    return foo;
  }

  /**
   * The reverse of getKeyword; KeywordExpression.isEqual decides which of the two keywords
   * matches. Any other expression gives null.
   */
  public static String getQmlKeyword(KeywordExpression kw) {
    String foo = null;

    if (KeywordExpression.isEqual(kw, KeywordExpression.ROWNUM)) {
      foo = KEYWORD_NAME_ROWNUM;
    } else if (KeywordExpression.isEqual(kw, KeywordExpression.NULL)) {
      foo = KEYWORD_NAME_NULL;
    }

    return foo;
  }

  /**
   * Maps the four QML set-operator names to SetOperator constants, for example "unionAll" to
   * UNION_ALL. Any other name, including null, returns null.
   */
  public static SetOperator getSetOperator(String type) {
    SetOperator foo = null;

    if (SET_OPERATOR_TYPE_UNION.equals(type)) {
      foo = SetOperator.UNION;
    } else if (SET_OPERATOR_TYPE_UNION_ALL.equals(type)) {
      foo = SetOperator.UNION_ALL;
    } else if (SET_OPERATOR_TYPE_INTERSECT.equals(type)) {
      foo = SetOperator.INTERSECT;
    } else if (SET_OPERATOR_TYPE_MINUS.equals(type)) {
      foo = SetOperator.MINUS;
    }

    return foo;
  }

  /**
   * This is a two-way choice, not a lookup. Only the exact string "isNull" yields "IS NULL", while
   * "notNull", null or a misspelling all yield "IS NOT NULL".
   */
  public static String getNullOperator(String type) {
    return DTDConstants.OPERATOR_TYPE_IS_NULL.equals(type) ? "IS NULL" : "IS NOT NULL";
  }

  /**
   * Covers both the null and the exists operator names in a single chain, for example "notExists"
   * returns "NOT EXISTS". Comparison names held in QML_MAP, such as "equal", fall through and
   * return null.
   */
  public static String getOperator(String operator) {
    String foo = null;

    if (DTDConstants.OPERATOR_TYPE_IS_NULL.equals(operator)) {
      foo = "IS NULL";
    } else if (DTDConstants.OPERATOR_TYPE_NOT_NULL.equals(operator)) {
      foo = "IS NOT NULL";
    } else if (DTDConstants.EXISTS_TYPE_EXISTS.equals(operator)) {
      foo = "EXISTS";
    } else if (DTDConstants.EXISTS_TYPE_NOT_EXISTS.equals(operator)) {
      foo = "NOT EXISTS";
    }

    return foo;
  }

  /**
   * Mirrors getNullOperator with the same default. Only the exact text "IS NULL" maps to isNull,
   * and any other value, null included, maps to notNull.
   */
  public static String getQmlNullOperator(String operator) {
    return "IS NULL".equals(operator) ? DTDConstants.OPERATOR_TYPE_IS_NULL : DTDConstants.OPERATOR_TYPE_NOT_NULL;
  }

  /**
   * Only the exact text "EXISTS" gives "exists". Everything else, "NOT EXISTS" or null included,
   * gives "notExists".
   */
  public static String getQmlExistsOperator(String operator) {
    return "EXISTS".equals(operator) ? DTDConstants.EXISTS_TYPE_EXISTS : DTDConstants.EXISTS_TYPE_NOT_EXISTS;
  }

  /**
   * Puts every value of the source table into the target as a key, with the source key as its
   * value. The target is not cleared first, and when two keys share a value, whichever key is
   * enumerated last wins.
   */
  private static void reverseMap(Hashtable from, Hashtable to) {
    Enumeration keys = from.keys();

    while (keys.hasMoreElements()) {
      Object key = keys.nextElement();

      // Hashtable cannot hold null values, so every value read from the source can be used as a
      // key here without a null check.
      to.put(from.get(key), key);
    }
  }
}
