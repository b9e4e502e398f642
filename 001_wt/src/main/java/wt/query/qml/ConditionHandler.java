/*
 * Builds a where condition from a QML condition element whose children are a left operand, an
 * operator and an optional right operand, each operand wrapping its actual value element.
 * validateQMLSwap may first rearrange the DOM for some IN conditions. buildSearchCondition then
 * builds both sides through OperandElementFactory, picks the SQL operator, sets the outer join
 * mode and merges the from indices. buildWhereExpression can widen negative conditions with an OR
 * IS NULL term. Two flags are read from the local properties once, when the class loads.
 */
package wt.query.qml;

import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import wt.log4j.LogR;
import wt.query.ArrayExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.RelationalExpression;
import wt.query.SearchCondition;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * basically extracts the operand elements of the given condition and builds
 * the where expression from them.
 *
 * the qml condition element has a left operand element, a search operator
 * element and an optional right operand element.
 *
 * **/
public class ConditionHandler implements WhereElementHandler {

    private static final Logger LOGGER = LogR.getLogger("wt.query.qml");
    private static final OperandElementFactory ELEMENT_HANDLER = new OperandElementFactory();
    /**
     * Chooses which outer-join rule buildSearchCondition applies; it is false unless the property
     * is set.
     */
    private static boolean PROCESS_FROM_OUTER_JOIN_FOR_CRITERIA;

    static {
        try {
            WTProperties wtprops = WTProperties.getLocalProperties();
            PROCESS_FROM_OUTER_JOIN_FOR_CRITERIA = wtprops.getProperty("wt.query.template.processFromOuterJoinForCriteria", false);
            // The field is declared further down without an initializer, so the value set here
            // during class loading is kept.
            NEGATE_NULL_PROCESSING = wtprops.getProperty("wt.query.template.negateNullProcessing", false);
        } catch (Throwable t) {
            // A failure here makes the class unusable rather than falling back to default values.
            throw new ExceptionInInitializerError(t);
        }
    }

    public WhereExpression buildWhereExpression(QuerySpec query, Element condOrGroup, Hashtable extra) throws QMLException {

        WhereExpression we = null;

        Element leftOperand = Util.getFirstChildElement(condOrGroup);
        Element operator = Util.getNextSiblingElement(leftOperand);
        Element rightOperand = Util.getNextSiblingElement(operator);

        // The swap must run before stepping into the operands' first children, because it replaces
        // those very children.
        validateQMLSwap(leftOperand, operator, rightOperand);

        leftOperand = Util.getFirstChildElement(leftOperand);
        rightOperand = Util.getFirstChildElement(rightOperand);

        try {
            boolean negateNullProcessing = isNegateNullProcessing(extra);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("buildWhereExpression(): negateNullProcessing=" + negateNullProcessing);
            }
            SearchCondition sc = buildSearchCondition(query, leftOperand, operator, rightOperand, extra);
            // Only <>, NOT LIKE and NOT IN are widened. For example, with the flag on, X <> 5
            // becomes X <> 5 OR X IS NULL, and both parts use the original condition's from
            // indices.
            if (negateNullProcessing) {
                String type = operator.getAttribute("type");
                String sqlOperator = DTDConstants.getSearchConditionOperator(type);
                if (sqlOperator != null &&
                        (
                                sqlOperator.equals("<>")
                                        || sqlOperator.equals("NOT LIKE")
                                        || sqlOperator.equals("NOT IN"))) {
                    SearchCondition nullSC = new SearchCondition(sc.getLeftHandSide(), "IS NULL");
                    CompositeWhereExpression cwe = new CompositeWhereExpression(LogicalOperator.OR);
                    cwe.append(sc, sc.getFromIndicies());
                    cwe.append(nullSC, sc.getFromIndicies());
                    we = cwe;
                }
            }
            // With any other operator, or with the flag off, the plain condition is kept.
            if (we == null) {
                we = sc;
            }
        } catch (QMLException qmle) {
            // QMLException passes through unchanged; other WTException and property veto failures
            // are wrapped in a QMLException.
            throw qmle;
        } catch (WTException wte) {
            throw new QMLException(wte);
        } catch (WTPropertyVetoException wtpve) {
            throw new QMLException(wtpve);
        }

        return we;
    }

    /**
     * Returns null when the left expression or the operator type is null. The outer join mode and
     * the from indices are set here, so callers receive a complete condition.
     */
    private SearchCondition buildSearchCondition(QuerySpec query, Element le, Element o, Element re, Hashtable extra) throws
            WTException, WTPropertyVetoException {

        SearchCondition sc = null;
        IndexedRelationalExpression leftIre = ELEMENT_HANDLER.buildRelationalExpression(query, le, extra);
        int[] leftfroms = leftIre == null ? null : leftIre.getIndicies();

        String type = o.getAttribute("type");

        RelationalExpression leftOp = leftIre.getExpression();
        RelationalExpression rightOp = null;
        String operator = null;

        int[] rightfroms = null;

        IndexedRelationalExpression rightIre = null;

        if (leftIre != null && type != null) {

            if (re != null) {
                rightIre = ELEMENT_HANDLER.buildRelationalExpression(query, re, extra);
                rightfroms = rightIre.getIndicies();
                rightOp = rightIre.getExpression();
            }

            if (rightIre == null) {

                // Without a right operand, the type maps to a unary null operator and the right
                // side stays null.
                operator = DTDConstants.getNullOperator(type);
                sc = new SearchCondition(leftOp, operator, null);

            } else {

                operator = DTDConstants.getSearchConditionOperator(type);

                // A list on the right turns = into IN and <> into NOT IN, while other operators
                // stay as mapped; for LIKE and NOT LIKE against a constant, the constant is set to
                // use an escape.
                if ((rightOp instanceof ArrayExpression)) {
                    if (operator.equals("=")) {
                        operator = "IN";
                    } else if (operator.equals("<>")) {
                        operator = "NOT IN";
                    }

                } else if ((rightOp instanceof ConstantExpression) && (operator.equals("LIKE") || operator.equals("NOT LIKE"))) {
                    ((ConstantExpression)rightOp).setUseEscape(true);
                }
                sc = new SearchCondition(leftOp, operator, rightOp);
            }

            // ********* now, process FROM information
            String lename = le.getTagName();
            String ren = re == null ? null : re.getTagName();

            boolean leftColumn = lename.equals("column");
            boolean rightColumn = ren == null ? false : ren.equals("column");

            // outer join type: 0 = none, 1 = left side's from element, 2 = right side's from element
            if (PROCESS_FROM_OUTER_JOIN_FOR_CRITERIA) {
                int outerJoinType = 0;

                if (leftColumn) {
                    String alias = le.getAttribute("alias");
                    Element fromElem = Util.getAliasedFromElement(le, alias);
                    String fromElemAlias = fromElem.getAttribute("outerJoinAlias");
                    if (fromElemAlias == null || fromElemAlias.length() > 0) {
                        // le's from element has an outer join alias
                        outerJoinType = 1;
                    }
                }

                if (outerJoinType == 0 && rightColumn) {
                    String alias = re.getAttribute("alias");
                    Element fromElem = Util.getAliasedFromElement(re, alias);
                    String fromElemAlias = fromElem.getAttribute("outerJoinAlias");
                    if (fromElemAlias == null || fromElemAlias.length() > 0) {
                        // re's from element has an outer join alias
                        outerJoinType = 2;
                    }
                }
                sc.setOuterJoin(outerJoinType);
            } else {
                // Default mode applies only when both operands are columns: 1 when the left from
                // element's outerJoinAlias equals the right column's alias, 2 for the reverse,
                // else 0. For example, left alias A whose from element has outerJoinAlias B,
                // against right alias B, gives 1. If the two sides are not both columns, no outer
                // join is set.
                if (leftColumn && rightColumn) {
                    int outerJoinType = 0;

                    String leftAlias = le.getAttribute("alias");
                    String leftJoinType = Util.getAliasedFromElement(le, leftAlias).getAttribute("outerJoinAlias");

                    String rightAlias = re.getAttribute("alias");
                    String rightJoinType = Util.getAliasedFromElement(re, rightAlias).getAttribute("outerJoinAlias");

                    if (leftJoinType != null && leftJoinType.equals(rightAlias)) {

                        // fromElem is on left and le's outer join alias designates re's alias
                        outerJoinType = 1;

                    } else if (rightJoinType != null && rightJoinType.equals(leftAlias)) {

                        // fromElem is on right and re's outer join alias designates le's alias
                        outerJoinType = 2;
                    }
                    sc.setOuterJoin(outerJoinType);
                }
            }

            // Left indices come first, then right ones; for example, left {0} and right {2} give
            // {0, 2}. With none on either side, no from indices are set.
            int leftlen = (leftfroms == null) ? 0 : leftfroms.length;
            int rightlen = (rightfroms == null) ? 0 : rightfroms.length;
            int fromlen = leftlen + rightlen;

            if (fromlen > 0) {

                int[] fromidx = new int[fromlen];

                if (leftlen > 0) {
                    System.arraycopy(leftfroms, 0, fromidx, 0, leftlen);
                }

                if (rightlen > 0) {
                    System.arraycopy(rightfroms, 0, fromidx, leftlen, rightlen);
                }
                sc.setFromIndicies(fromidx, 0);
            }
        }
        return sc;
    }

    /**
     * Acts only on an inOperator whose right operand starts with a delimitedList that begins with
     * a column, and rewrites the DOM so that column becomes the left operand. A left subQuery
     * replaces the whole delimitedList. A left value other than column or function takes the
     * column's place in the list, so 'x' IN (colA, colB) becomes colA IN ('x', colB). For a left
     * column or function, nothing is moved into the list.
     */
    private void validateQMLSwap(Element leftOperand, Element operator, Element rightOperand) throws QMLException {

        if (rightOperand != null && operator != null && leftOperand != null) {
            String opName = operator.getTagName();
            if (opName != null && opName.equals("inOperator")) {
                Element lefrighEle = Util.getFirstChildElement(rightOperand);
                Element rightTopLeftEle = Util.getFirstChildElement(leftOperand);
                String rightTopLeftName = (rightTopLeftEle == null) ? null : rightTopLeftEle.getTagName();
                if (rightTopLeftEle != null && rightTopLeftName != null) {
                    String lefrighEleName = (lefrighEle == null) ? null : lefrighEle.getTagName();
                    if (lefrighEle != null && lefrighEleName != null && lefrighEleName.equals("delimitedList")) {
                        Element firstOperandEle = Util.getFirstChildElement(lefrighEle);
                        String firstOperandName = (firstOperandEle == null) ? null : firstOperandEle.getTagName();
                        if (firstOperandName != null && firstOperandName.equals("column")) {
                            if (rightTopLeftName.equals("subQuery")) {
                                Element inElement = (Element)lefrighEle.getParentNode();
                                swapChildren(inElement, rightTopLeftEle);
                            } else if (rightTopLeftName.equals("column") || rightTopLeftName.equals("function")) {
                                // Do nothing
                            } else {
                                swapChildren(lefrighEle, rightTopLeftEle);
                            }
                            swapChildren(leftOperand, firstOperandEle);
                        }

                    }
                }
            }
        }
    }

    /**
     * Puts newchild in place of the parent's first child element, or appends it when there is
     * none. DOM replaceChild and appendChild first detach newchild from its current parent, which
     * is why the calls above move elements rather than copy them.
     */
    private void swapChildren(Element parent, Element newchild) {
        Element oldchild = Util.getFirstChildElement(parent);
        if (oldchild == null) {
            parent.appendChild(newchild);
        } else if (oldchild != newchild) {
            parent.replaceChild(newchild, oldchild);
        }
    }

    // ***************
    // NEGATE_NULL_PROCESSING
    //
    // this causes the template xml processing to create compensating
    // IS NULL conditions whenever the operator is NOT EQUAL (<>), NOT
    // IN, or NOT LIKE in order to include nulls in the returned query
    // results.
    // this feature is disabled by default, but you can use it by setting
    // a property to true and/or setting a hashtable entry to true, i.e.:
    //		1. via property, just set
    //			wt.query.template.negateNullProcessing=true
    //		2. via the extra hashtable, put a true value under
    //			ConditionHandler.NEGATE_NULL_PROCESSING_KEY
    //
    // a hashtable entry takes precedence over the property value

    // **** FOR DELIBERATE EXPOSURE VIA ABOVE INDICATED ROUTES
    public static Object NEGATE_NULL_PROCESSING_KEY = "WT_NEGATE_NULL_PROCESSING";

    // **** FOR CLASS INTERNAL USE TO CACHE PROPERTY VALUE RESOLVED
    private static boolean NEGATE_NULL_PROCESSING;

    /**
     * An entry in extra overrides the cached property, even when it is false. Its toString is
     * parsed by Boolean.parseBoolean, so Boolean.TRUE or "TRUE" enables the feature and any other
     * value, such as "yes", disables it.
     */
    public static boolean isNegateNullProcessing(Hashtable extra) {

        Object tblval = (extra == null) ? null : extra.get(NEGATE_NULL_PROCESSING_KEY);
        boolean propertyValue = (tblval == null)
                ? NEGATE_NULL_PROCESSING
                : Boolean.parseBoolean(tblval.toString());
        return propertyValue;
    }
}
