/*
 * Static helpers for reading and editing a QML query document held as a W3C DOM tree. Most lookups
 * join the private XPath fragments below with a value escaped by quoteForXpath, then pass the
 * string to getNodeList or getNode. Those two compile it with the shared factory made in the
 * static initializer and collect matches through ResultsXPathCallback or SingleNodeCallback. Other
 * helpers walk the DOM directly to step between element siblings past text nodes, reorder
 * children, and rename or remove elements by alias or heading. A null context node gives the
 * shared empty list or null instead of an error.
 */
package wt.query.qml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.NodeIterator;

import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.xml.io.DOMDocumentWriter;
import wt.util.xml.xpath.AbstractXPathCallback;
import wt.util.xml.xpath.XPath;
import wt.util.xml.xpath.XPathFactory;
import wt.util.xml.xpath.XPathNICallback;

/**
 * Holds only static members apart from displayDocument, so callers never need an instance.
 */
public class Util {
    //For use as constants in XPATH expresssion - DON'T TAKE THESE AWAY !!
    private final static String SLASH = "/";
    /**
     * An expression starting with "//" or "/" is resolved from the root of the document that owns
     * the context node, so such lookups ignore where the context node sits.
     */
    private final static String DOUBLE_SLASH = "//";
    private final static String ANY = "*";
    private final static String CHILD = "child::";
    private final static String CHILD_ANY = "child::*";
    private final static String DESCENDANT = "descendant::";
    private final static String DESCENDANT_OR_SELF = "descendant-or-self::";
    private final static String ANCESTOR = "ancestor::";
    private final static String ANCESTOR_OR_SELF = "ancestor-or-self::";
    private final static String PARENT = "parent::";
    private final static String SELF = "self::";
    private final static String PARENT_ANY = "parent::*";
    /**
     * Opens a predicate and leaves it unclosed; callers add "name=", a quoted value and "]", as in
     * "descendant::parameterTarget[attribute::name=\"p1\"]".
     */
    private final static String ATTRIBUTE = "[attribute::";
    private final static String OR = " or ";
    /**
     * On a reverse axis such as ancestor-or-self, position 1 is the node nearest the context node,
     * so this picks the innermost match; on descendant-or-self it picks the first in document
     * order.
     */
    private final static String FIRST = "[position()=1]";
    private final static String OPERAND_CHILD_IN_LIKE_CONDITION_EXPRESSION = "ancestor::operand/parent::condition/child::operator[attribute::type='like' or attribute::type='notLike']";
    /**
     * This and the other fragments ending in "[attribute::alias" or "[attribute::heading" are
     * completed by appending EQUAL, a quoted value and "]".
     */
    private final static String DESCENDANT_TABLE_ALIAS_EXPRESSION = "descendant::table[attribute::alias";
    private final static String DESCENDANT_SELECT_COLUMN_HEADING_EXPRESSION = "descendant-or-self::*[self::select or self::subQuery]/*[attribute::heading";
    /**
     * The leading slash makes this an absolute path, so the whole document is searched and not
     * just the part below the context node.
     */
    private final static String SELECT_OBJECT_FROM_ALIAS_EXPRESSION = "/descendant::select/child::object[attribute::alias";
    private final static String ALL_ALIAS_EXPRESSION ="descendant::*[attribute::alias";
    private final static String ALL_COLUMN_TARGET_HEADING_EXPRESSION = "descendant::columnTarget[attribute::heading";   
    private final static String ALL_COLUMN_HEADING_EXPRESSION = "descendant::column[attribute::heading";    
    private final static String PARAMETER_LIST_EXPRESSION = "/qml/parameter";
    private final static String ALL_PARAMETER_TARGETS_EXPRESSION = "//parameterTarget";
    private final static String ANCESTOR_QUERY_EXPRESSION = "ancestor-or-self::*[self::query or self::subQuery]";
    private final static String DESCENDANT_QUERY_EXPRESSION = "descendant-or-self::*[self::query or self::subQuery]";
    private final static String FROM_ANY_EXPRESSION = "from/*";
    private final static String CHILD_FROM_TABLE_EXPRESSION = "child::from/child::table";
    private final static String CHILD_JOIN_FROM_EXPRESSION = "child::from/child::*[self::table or self::reportView]";
    private final static String  SELECT_LIST_EXPRESSION = "descendant::select/child::*";
    private final static String  SELECT_NONDERIVED_LIST_EXPRESSION = "descendant::select/child::*[not(self::object) and (@derived='false' or not(@derived))]";
    private final static String ORDER_BY_LIST_EXPRESSION = "descendant::orderByItem";
    private final static String ALL_ELEMENTS_EXPRESSION = "descendant::";
    private final static String OUTER_JOIN_ALIAS_EXPRESSION = "descendant::table[attribute::outerJoinAlias";
    /**
     * Matches constants outside any select or subQuerySelect ancestor, plus every parameterTarget,
     * in the context node's subtree.
     */
    private final static String BIND_PARAMETER_EXPRESSION = "descendant::*[(self::constant and not(ancestor::select) and not(ancestor:: subQuerySelect)) or (self::parameterTarget)]";
    private final static String  ANCESTOR_CONDITION_EXPRESSION = "ancestor::condition";
    private final static String QML_EXPRESSION = "/qml";
    private final static String JOIN_LIST_BY_ALIAS_TARGET_EXPRESSION = "/descendant::join/child::aliasTarget[attribute::alias";
    private final static String WHERE_ELEMENT_EXPRESSION = "child::statement/child::query/child::where"; 
    private final static String PARAMETER_TARGET_EXPRESSION = "descendant::parameterTarget[attribute::name";
    private final static String PARAMETER_TARGET_LIST_EXPRESSION = "descendant::parameterTarget";
    private final static String PARAMETER_EXPRESSION = "/qml/parameter[attribute::name";
    private final static String AUX_PARAMETER_EXPRESSION = "/qml/auxParameter[attribute::name";
    private final static String AUX_PARAMETER_LIST_EXPRESSION = "/qml/auxParameter";
    private final static String COLUMN_LIST_EXPRESSION = "descendant::column";
    private final static String TABLE_LIST_EXPRESSION = "descendant::table";
    private final static String CONDITIONS_WITH_CONSTANTS_EXPRESSION = "descendant::condition[descendant::constant]";
    private final static String CONDITIONS_WITH_PARAMETERS_EXPRESSION = "descendant::condition[descendant::parameterTarget]";
    private final static String CONDITIONS_WITH_NULL_EXPRESSION = "descendant::condition[descendant::nullOperator]";
    /**
     * Absolute, and "[1]" applies per compound element, so one first statement may come back for
     * each compound element in the document.
     */
    private final static String FIRST_STATEMENT_IN_COMPOUND_STATEMENT = "//statement/compound/statement[1]";

    public static final String EQUAL ="=";
    public static final String NOT_EQUAL ="<>";
    public static final String LESS_THAN ="<";
    /**
     * Holds ">", the greater-than comparison.
     */
    public static final String GREATER_THAN = ">";

    /**
     * Set once by the static initializer and shared by every lookup; each call still compiles a
     * new XPath from it.
     */
    private static XPathFactory FACTORY;
    /**
     * Shared, immutable result returned for a null context node or when nothing matches, so
     * getNodeList never hands back null.
     */
    static EmptyNodeList EMPTY_LIST = new EmptyNodeList();

    private static final Logger LOGGER =
        LogR.getLogger("wt.query.qml");
    static {
        // If the factory cannot be created, the ExceptionInInitializerError leaves the class
        // unusable, and later uses of Util fail rather than running without an XPath factory.
        try {
            FACTORY = XPathFactory.createNewFactoryInstance();
        } catch ( Throwable e ) {
            e.printStackTrace();
            throw new ExceptionInInitializerError( e );
        }
    }

    /**
     * Returns null rather than an empty list when the list is null or has no items; each item is
     * cast to Element, so a non-element node throws ClassCastException.
     */
    public static List getAttributes(NodeList list, String attribute) {
        ArrayList al = null;
        int nodeListLength = list == null ? 0 : list.getLength();
        if ( nodeListLength > 0 ) {
            al = new ArrayList();
            for ( int i = 0; i < nodeListLength; i++ ) {

                // DOM getAttribute yields an empty string for a missing attribute, so absent
                // attributes show up as "" entries, not nulls.
                String value = ((Element) list.item(i)).getAttribute(attribute).trim();
                al.add(value);
            }
        }
        return al;
    }

    /**
     * Counts the node itself and every ancestor whose tag matches. For example, a column inside a
     * subQuery that is itself inside another subQuery gives 2 for "subQuery".
     */
    public static int getElementDepth(Node node, String tag) {
        int count=0;
        while( node != null ){
            if( node instanceof Element && ((Element)node).getTagName().equals(tag) ) {
                count++;
            }
            node = node.getParentNode();
        }
        return count;
    }

    public static Element getFirstChildElement(Node n) {
        // Text, comment and other non-element children are skipped; the result is null when n is
        // null or has no element child.
        Node first = n == null ? null : n.getFirstChild();

        if(first != null && !(first instanceof Element)){
            first = getNextSiblingElement(first);
        }
        return (Element)first;
    }

    public static Element getNextSiblingElement(Node n) {
        n = n == null ? null : n.getNextSibling();

        while(n != null && !(n instanceof Element) ){
            n = n.getNextSibling();
        }
        return (Element)n;
    }

    public static Element getPreviousSiblingElement(Node n) {
        n = n == null ? null : n.getPreviousSibling();

        while(n != null && !(n instanceof Element) ){
            n = n.getPreviousSibling();
        }
        return (Element)n;
    }

    /**
     * Negative positions are clamped to 0, and a position at or past the element-child count gives
     * null. For example, with children a, b, c, position 1 gives b and position 5 gives null.
     */
    public static Element getChildElementAt(Node parent, int position) {

        int requiredPosition = Math.max(position,0);
        int currentPosition = 0;

        Element child = getFirstChildElement(parent);
        while( child != null && currentPosition  < requiredPosition ){
            child = getNextSiblingElement(child);
            ++currentPosition;
        }
        return child;
    }

    /**
     * Counts the element siblings before e, skipping text nodes. The third element child gives 2,
     * and a null e gives -1.
     */
    public static int getSiblingElementIndex(Element e) {

        int index = -1;
        while (e != null){
            e = getPreviousSiblingElement(e);
            ++index;
        }
        return index;
    }

    public static Element findAncestorQueryElement(Node node) throws WTException {
        // getReverseNode takes the last match of ancestor-or-self; with results in document order,
        // that is the innermost query or subQuery around node, or node itself.
        return (Element)getReverseNode(node, ANCESTOR_QUERY_EXPRESSION);
    }

    /**
     * Depth selects subQuery elements by how many subQuery ancestors they have. Depth 0 builds
     * "descendant::subQuery[count(ancestor::subQuery)=0]" for the outermost ones, and depth 1
     * gives those nested one level deeper.
     */
    public static NodeList findDescendantSubQueryElements(Node node, int depth) throws WTException {

        StringBuffer xpath = new StringBuffer();
        xpath.append(DESCENDANT).append("subQuery");
        xpath.append("[count(").append(ANCESTOR).append("subQuery").append(")=").append(depth);
        xpath.append("]");
        return getNodeList(node, xpath.toString());
    }

    public static NodeList findChildren(Node node) throws WTException {
        return getNodeList(node, CHILD_ANY);
    }

    public static Element findChildElement(Node node, String name) throws WTException {
        return (Element)getNode(node, CHILD + name);
    }

    /**
     * Only element children are counted; text and comment nodes between them are not.
     */
    public static int getChildElementCount(Node parent) {
        int count = 0;

        Element child = getFirstChildElement(parent);

        while (child != null){
            child = getNextSiblingElement(child);
            ++count;
        }
        return count;
    }

    public static Element findFirstElement(Node node, String name) throws WTException {
        // descendant-or-self means node itself is returned when its own tag is name.
        return (Element)getNode(node, DESCENDANT_OR_SELF + name);
    }


    /**
     * Compares only direct element children. Because missing attributes read as "", a value of ""
     * also matches children without the attribute, and a null value throws NullPointerException.
     */
    public static Element findChildElement(Element node, String attribute, String value) {
        Element child = getFirstChildElement(node);
        while( child != null && !value.equals(child.getAttribute(attribute))){
            child = getNextSiblingElement(child);
        }
        return child;
    }

    public static Element findParentElement(Element element, String name) throws WTException {
        return (Element)getNode(element, ANCESTOR + name);
    }

    /**
     * Whitespace-only values count as absent, because the value is trimmed before its length is
     * tested.
     */
    public static boolean getAttributeExists(Element e, String attribute) {

        boolean returnVal = false;

        if( e != null ) {
            returnVal = e.getAttribute(attribute).trim().length() > 0;
        }
        return returnVal;
    }

    public static boolean getAttributeAsBoolean(Element e, String attribute) {

        boolean returnVal = false;

        if( e != null ) {
            String val = e.getAttribute(attribute);
            // Boolean parses only "true", in any letter case, as true; a missing attribute or any
            // other text gives false.
            returnVal = new Boolean(val).booleanValue();
        }
        return returnVal;
    }

    /**
     * Looks only at the first two element children of the join. It returns the alias of the one
     * that does not carry the given alias, or null when there are fewer than two children or
     * neither matches. With children carrying "A" and "B", passing "B" gives "A".
     */
    public static String getOtherJoinAlias(Element joinElement, String alias) {

        String otherJoinAlias = null;

        Element aliasElement1 = getFirstChildElement(joinElement);
        Element aliasElement2 = getNextSiblingElement(aliasElement1);

        if( aliasElement1 != null && aliasElement2 != null ){
            String alias1 = aliasElement1.getAttribute("alias");
            String alias2 = aliasElement2.getAttribute("alias");

            if( alias1.equals(alias)) {
                otherJoinAlias = alias2;
            }
            else if ( alias2.equals(alias)) {
                otherJoinAlias = alias1;
            }
        }
        return otherJoinAlias;
    }

    /**
     * Walks order while keeping reference at the first not yet placed child. Each name's first
     * element at or after reference is moved in front of it by insertBefore, which relocates an
     * existing child. Trace with children where, from, select and order {select, from, where}:
     * select moves before where (select, where, from), then from moves before where (select, from,
     * where), then where equals reference and reference advances. Names that are not found leave
     * the tree unchanged. Unlisted elements end up after the placed ones.
     */
    public static void arrangeChildren(Node node, String[] order) throws WTException {

        Element reference = getFirstChildElement(node);

        for( int i=0; i < order.length && reference != null; i++){
            Element other = findSiblingElement(reference, order[i]);
            if( other == reference) {
                reference = getNextSiblingElement(reference);
            }
            else if( other != null ) {
                node.insertBefore(other, reference);
            }
        }
    }

    /**
     * The search includes reference itself and then moves only forward, so elements before it are
     * never returned.
     */
    public static Element findSiblingElement(Element reference, String name) throws WTException {

        while( reference != null && !reference.getTagName().equals(name) ){
            reference = getNextSiblingElement(reference);
        }
        return reference;
    }

    public static NodeList getElements(Node node, String name) throws WTException {
        // Despite the context node, "//name" finds matching elements anywhere in its owning
        // document.
        return getNodeList(node, DOUBLE_SLASH + name);
    }

    public static NodeList getElementsWithAttribute(Node node, String name, String attr, String value) throws WTException {
        StringBuffer sb = new StringBuffer();
        // For example, name "table", attr "alias" and value A0 build
        // //table[attribute::alias="A0"].
        sb.append(DOUBLE_SLASH).append(name).append(ATTRIBUTE).append(attr);
        sb.append("=").append(quoteForXpath(value)).append("]");
        return getNodeList(node, sb.toString());
    }

    public static Element getQmlElement(Node node)  throws WTException {

        // The absolute /qml path returns the document element when it is named qml, whichever node
        // of the document is passed.
        Element qmlElement = (Element)getNode(node, QML_EXPRESSION);
        return qmlElement;
    }

    public static Element getAliasedFromElement(Node node, String alias) throws WTException {

        StringBuffer xpath =  new StringBuffer(256);
        // When the node is an Element inside a query, the search starts from that query so that
        // aliases in sibling parts of the query are found.
        Element query = (node instanceof Element) ? findParentElement((Element)node, "query") : null;

        if( query != null ) {
            node = query;
        }

        xpath.append(DESCENDANT_TABLE_ALIAS_EXPRESSION).append(EQUAL);
        xpath.append(quoteForXpath(alias)).append("]");

        // Tries descendant::table[attribute::alias="..."] relative to the chosen node first, then
        // falls back to the whole document.
        return getAbsoluteRelativeInclusiveFragmentElement(node, xpath);

    }

    public static Element getAliasedColumnElement(Node contextNode, String alias) throws WTException {

        StringBuffer xpath =  new StringBuffer(256);
        // Looks at the direct children of the select or subQuery at or below contextNode whose
        // heading attribute equals alias, and falls back to a document-wide search like
        // getAliasedFromElement.
        xpath.append(DESCENDANT_SELECT_COLUMN_HEADING_EXPRESSION).append(EQUAL);
        xpath.append(quoteForXpath(alias)).append("]");
        return getAbsoluteRelativeInclusiveFragmentElement(contextNode, xpath);

    }

    public static NodeList getFromAliasedObjectElements(Node node, String alias) throws WTException {

        // quoteForXpath is given alias directly, so a null alias throws NullPointerException here.
        String XPATH = SELECT_OBJECT_FROM_ALIAS_EXPRESSION + EQUAL + quoteForXpath(alias) +"]";
        return getNodeList(node, XPATH);

    }

    public static NodeList getParameterTargetElements(Node node) throws WTException {
        // Absolute "//parameterTarget", so every parameterTarget in the document is returned, not
        // only those below node.
        return getNodeList(node, ALL_PARAMETER_TARGETS_EXPRESSION);
    }

    public static NodeList getBindParameterElements(Node node) throws WTException{
        return getNodeList(node, BIND_PARAMETER_EXPRESSION );
    }

    public static NodeList getParameterElements(Node node) throws WTException {
        // Absolute path: parameter children of the qml root, regardless of node.
        return getNodeList(node, PARAMETER_LIST_EXPRESSION);
    }

    public static NodeList getParameterTargetDescendants(Node node) throws WTException{
        return getNodeList(node, PARAMETER_TARGET_LIST_EXPRESSION);
    }

    public static NodeList getParameterTargetDescendantsForName(Node parent, String name) throws WTException{
        // String.valueOf turns a null name into the text "null", so a null name searches for that
        // literal instead of failing.
        String xpath = PARAMETER_TARGET_LIST_EXPRESSION + ATTRIBUTE + "name=" + quoteForXpath(String.valueOf(name)) + "]";
        return getNodeList(parent, xpath );
    }

    public static Node getParameterTargetElement(Node node, String name) throws WTException{
        String xpath = PARAMETER_TARGET_LIST_EXPRESSION + ATTRIBUTE + "name=" + quoteForXpath(String.valueOf(name)) + "]";
        // The declared return type is Node, but the result is always an Element or null because of
        // the cast.
        return (Element)getNode(node, xpath );
    }

    public static Element getParameterElement(Node node, String name) throws WTException{

        String xpath = PARAMETER_LIST_EXPRESSION + ATTRIBUTE + "name=" + quoteForXpath(String.valueOf(name)) + "]";
        return (Element)getNode(node, xpath );
    }

    public static Element getAuxilliaryParameterElement(Node node, String name) throws WTException{

        // Like getParameterElement but for auxParameter children of the qml root; a null name
        // searches for "null".
        String xpath = AUX_PARAMETER_LIST_EXPRESSION + ATTRIBUTE + "name=" + quoteForXpath(String.valueOf(name)) + "]";
        return (Element)getNode(node, xpath );
    }

    public static NodeList getAuxilliaryParameterElements(Node node) throws WTException{

        return getNodeList(node, AUX_PARAMETER_LIST_EXPRESSION);
    }

    public static NodeList getOperatorDescendant(Node node) throws WTException{
        return getNodeList(node, "descendant::operator");
    }

    public static NodeList getColumnElements(Node node) throws WTException{

        return getNodeList(node, COLUMN_LIST_EXPRESSION);
    }


    public static NodeList getColumnElementsForName(Node node, String name) throws WTException{

        // Matches column descendants by their heading attribute, not by a name attribute.
        String xpath = COLUMN_LIST_EXPRESSION + ATTRIBUTE + "heading=" + quoteForXpath(String.valueOf(name)) + "]";
        return getNodeList(node, xpath );
    }

    /**
     * With all false, only the first query or subQuery in descendant-or-self order (node itself if
     * it is one) contributes. An example expression is descendant-or-self::*[self::query or
     * self::subQuery][position()=1]/child::from/child::table.
     */
    public static NodeList findDescendantFromElements(Node node, boolean all) throws WTException {

        StringBuffer sb = new StringBuffer();
        sb.append(DESCENDANT_QUERY_EXPRESSION);

        if( !all ) {
            sb.append(FIRST);
        }
        sb.append(SLASH).append(CHILD_FROM_TABLE_EXPRESSION);

        return getNodeList(node, sb.toString());
    }

    /**
     * With all false, position 1 on this reverse axis keeps only the innermost enclosing query or
     * subQuery, or node itself, so only its own from tables are returned.
     */
    public static NodeList findAncestorFromElements(Node node, boolean all) throws WTException {

        StringBuffer sb = new StringBuffer();
        sb.append(ANCESTOR_QUERY_EXPRESSION);
        if( !all ) {
            sb.append(FIRST);
        }
        sb.append(SLASH).append(CHILD_FROM_TABLE_EXPRESSION);
        return getNodeList(node, sb.toString());
    }

    /**
     * Get the first or all reportView or table elements in the from element of
     * the first or all ancestor query/subQuery elements.
     */
    public static NodeList findAncestorJoinFromElements(Node node, boolean all) throws WTException {

        // Same axis choice as findAncestorFromElements, but accepts reportView children of from as
        // well as table.
        StringBuffer sb = new StringBuffer();
        sb.append(ANCESTOR_QUERY_EXPRESSION);
        if( !all ) {
            sb.append(FIRST);
        }
        sb.append(SLASH).append(CHILD_JOIN_FROM_EXPRESSION);
        return getNodeList(node, sb.toString());
    }

    /**
     * This method returns all elements of the child from elements.
     */
    public static NodeList findAnyFromElements(Node node) throws WTException {
        // Relative path: only from elements that are direct children of node are searched, so node
        // is usually a query or subQuery.
        return getNodeList(node, FROM_ANY_EXPRESSION);
    }

    public static NodeList getSelectElements(Node node, boolean all) throws WTException {

        // The non-derived form drops object items and any item whose derived attribute is present
        // with a value other than 'false'.
        return getNodeList(node, all ? SELECT_LIST_EXPRESSION : SELECT_NONDERIVED_LIST_EXPRESSION);
    }

    public static NodeList getSelectElementsExceptSubjectsOfJavaMethods(Node node) throws WTException {

        StringBuffer sb = new StringBuffer();

        sb.append(DESCENDANT).append("select");
        sb.append(SLASH).append(CHILD_ANY);
        sb.append("[not(self::").append("object");
        sb.append(" or self::script)");
        sb.append(" and (@derived='false' or not(@derived))");
        sb.append("]");

        return getNodeList(node, sb.toString());
    }

    public static Node getStatementWhereElement(Node node) throws WTException {

        // The path starts at child::statement, so node has to be the statement's parent, such as
        // the qml root; from any other node the result is null.
        return getNode(node, WHERE_ELEMENT_EXPRESSION);
    }

    public static NodeList getOrderByElements(Node node) throws WTException {

        return getNodeList(node, ORDER_BY_LIST_EXPRESSION);
    }

    /**
     * Absolute: tag "where" builds /descendant::where/child::join, which lists join children of
     * every where element in the document.
     */
    public static NodeList getJoinElements(Node node, String tag) throws WTException {

        StringBuffer sb = new StringBuffer(1024);
        sb.append(SLASH).append(ALL_ELEMENTS_EXPRESSION);
        sb.append(tag).append("/").append("child::");
        sb.append("join");
        return getNodeList(node, sb.toString());
    }

    public static Node getOperandChildLikeCondition(Node node) throws WTException {
        // From a node below an operand, walks up to the operand's condition and returns its
        // operator only when the type is like or notLike; otherwise null.
        String xpath = OPERAND_CHILD_IN_LIKE_CONDITION_EXPRESSION;
        return getNode(node, xpath );
    }

    /**
     * With alias A0, this builds
     * /descendant::join/child::aliasTarget[attribute::alias="A0"]/parent::*, so the joins owning a
     * matching aliasTarget are returned from anywhere in the document.
     */
    public static NodeList getAliasedJoinElements(Node node, String alias) throws WTException {

        StringBuffer sb = new StringBuffer(1024);
        sb.append(JOIN_LIST_BY_ALIAS_TARGET_EXPRESSION);
        appendValue( alias, sb );
        sb.append(SLASH).append(PARENT_ANY);
        return getNodeList(node, sb.toString());
    }

    public static Node getAncestorConditionElement(Node node) throws WTException {
        // Takes the last ancestor condition in the result list, the innermost one when results are
        // in document order.
        return getReverseNode(node, ANCESTOR_CONDITION_EXPRESSION);
    }

    public static Node getAncestorElementForTag(Node node, String tag) throws WTException {
        return  getReverseNode(node, ANCESTOR + tag);
    }

    /**
     * Every columnTarget below node with heading equal to the old heading gets the new value; none
     * found leaves the tree unchanged.
     */
    public static void refreshColumnTargetHeading(Node node, String heading, String value) throws WTException{

        NodeList nl = getColumnTargetElements(node, heading);
        int size = nl == null ? 0 : nl.getLength();

        for( int i=0; i < size; i++){
            Element e = (Element)nl.item(i);
            e.setAttribute("heading", value);
        }
        return;
    }

    public static void deleteColumnTarget(Node node, String heading) throws WTException{

        // Remove the matching column targets
        NodeList nl = getColumnTargetElements(node, heading);
        int size = nl == null ? 0 : nl.getLength();

        for( int i=0; i < size; i++){
            Node e = nl.item(i);
            e.getParentNode().removeChild(e);
        }
        return;
    }

    /**
     * Elements whose parent is a from element are left out by getAliasedElements, so only the
     * references to the alias are renamed here, followed by any outerJoinAlias attributes on
     * tables.
     */
    public static void refreshAlias(Node node, String oldAlias, String newAlias) throws WTException{

        Vector aliases = getAliasedElements(node, oldAlias);
        int size = aliases == null ? 0 : aliases.size();

        // Rename alias
        for( int i=0; i < size; i++){
            Element e = (Element)aliases.elementAt(i);
            e.setAttribute("alias", newAlias);
        }

        NodeList nl = getOuterJoinAliasedElements(node, oldAlias);
        size = nl == null ? 0 : nl.getLength();

        // Rename outerJoin alias
        for( int i=0; i < size; i++){
            Element e = (Element)nl.item(i);
            e.setAttribute("outerJoinAlias", newAlias);
        }
        return;
    }

    /**
     * Removes every referencing element (not direct from children) carrying the alias, then strips
     * the outerJoinAlias attribute from tables that pointed at it.
     */
    public static void deleteAlias(Node node, String alias) throws WTException{

        Vector aliases = getAliasedElements(node, alias);
        int size = aliases == null ? 0 : aliases.size();

        // Remove alias
        for( int i=0; i < size; i++){
            Element e = (Element)aliases.elementAt(i);
            e.getParentNode().removeChild(e);
        }

        NodeList nl = getOuterJoinAliasedElements(node, alias);
        size = nl == null ? 0 : nl.getLength();

        // Remove outerJoin alias
        for( int i=0; i < size; i++){
            Element e = (Element)nl.item(i);
            e.removeAttribute("outerJoinAlias");
        }
        return;
    }

    public static Class getFromClass(Element from) throws WTException {

        Class fromClass = null;
        // The first child of from is cast to Text, so a from whose first child is an element
        // throws ClassCastException; a null from or one with no children gives a null class name.
        Text fromText = from == null ? null : (Text)from.getFirstChild();
        String className = fromText == null ? null : fromText.getData().trim();
        // When SoftQueryUtil finds no full name, the trimmed text is used as given and must be a
        // fully qualified class name for Class.forName.
        String fullClassName = SoftQueryUtil.getClassName(className);

        // fall back to the name as given when no class name is found for it
        if (fullClassName == null) {
            fullClassName = className;
        }

        if(fullClassName != null ) {
            try {
                fromClass = Class.forName(fullClassName);
            } catch ( ClassNotFoundException e ) {
                // A class that cannot be loaded is reported as a WTException wrapping the
                // ClassNotFoundException; a null name returns null without any lookup.
                throw new WTException(e) ;
            }
        }
        return fromClass;
    }

    public static NodeList getElementsWithNoAttribute(Node node, String tag, String attribute) throws WTException {

        // For example, tag "table" and attribute "outerJoinAlias" build
        // descendant::table[not(@outerJoinAlias)].
        return  getNodeList(node, DESCENDANT + tag + "[not(@" +attribute+")]");
    }


    /**
     * The operator is pasted in as given, so it must be a valid XPath comparison. Example: count 2
     * with "&gt;" gives tag[count(*)&gt;2].
     */
    public static NodeList getElementsWithChildCount(Node node, String tag, int count, String operator) throws WTException {

        return  getNodeList(node, DESCENDANT + tag + "[count(*)" +operator+count+"]");
    }


    /**
     * Detaches each node from its parent and returns the list length, including nodes that had no
     * parent.
     */
    public static int remove(NodeList nl) {

        int size = nl == null ? 0 : nl.getLength();

        for( int i=0; i < size; i++){

            remove(nl.item(i));
        }
        return size;
    }

    /**
     * A node with no parent is left as is.
     */
    public static void remove(Node node) {

        Node parent = node.getParentNode();
        if(parent != null) {
            parent.removeChild(node);
        }
        return;
    }

    /**
     * Acts only when the parent is an Element with the given tag. If node is its only element
     * child, the parent itself is removed from its own parent and node stays inside the detached
     * parent. With any other parent, nothing happens.
     */
    public static void remove(Node node, String tag) {

        Node parent = node.getParentNode();
        if(parent != null){
            if( parent instanceof Element && ((Element)parent).getTagName().equals(tag) )  {
                if( getChildElementCount(parent ) == 1) {
                    // if only child of parent, remove parent
                    remove(parent);
                }
                else {
                    parent.removeChild(node);
                }
            }
        }
        return;
    }

    private static void appendValue(String value, StringBuffer sb) throws WTException {

        // Closes a predicate left open by a fragment, for example adding ="A0"] to the join alias
        // path; a null value becomes the text "null".
        sb.append("=").append(quoteForXpath(String.valueOf(value))).append("]");
    }

    public static NodeList getColumnTargetElements(Node node, String heading) throws WTException {

        // For example, heading "Name" builds descendant::columnTarget[attribute::heading="Name"].
        return  getNodeList(node,    ALL_COLUMN_TARGET_HEADING_EXPRESSION + EQUAL + quoteForXpath(heading) + "]");
    }

    public static boolean hasAliasedElement(Node node, String alias) throws WTException {

        // descendant-or-self means node itself counts when it carries the alias.
        NodeList nl = getNodeList(node, DESCENDANT_OR_SELF + "*" + ATTRIBUTE + "alias="+ quoteForXpath(alias) + "]");
        return nl != null && nl.getLength() > 0;
    }

    /**
     * Returns null rather than an empty Vector when no element qualifies, which is why callers
     * test for null before reading its size. Each match's parent is cast to Element.
     */
    private static Vector getAliasedElements(Node node, String alias) throws WTException {

        NodeList nl = getNodeList(node, ALL_ALIAS_EXPRESSION + EQUAL + quoteForXpath(alias)+"]");
        int nodeListLength = nl == null ? 0 : nl.getLength();

        Vector aliasedElements = new Vector();
        for (int i=0; i < nodeListLength; i++ ) {
            Element aliasedElement = (Element)nl.item(i);
            Element parent = (Element)aliasedElement.getParentNode();
            if( !parent.getTagName().equals("from"))  {
                aliasedElements.addElement(aliasedElement);
            }
        }
        return aliasedElements.size() == 0 ? null : aliasedElements;
    }

    private static NodeList getOuterJoinAliasedElements(Node node, String alias) throws WTException {

        return  getNodeList(node, OUTER_JOIN_ALIAS_EXPRESSION + EQUAL + quoteForXpath(alias)+"]");
    }


    /**
     * First evaluates the expression relative to node. If nothing matches, a slash is prepended in
     * place to make it absolute, as in /descendant::table[...], and it is evaluated again from the
     * owner document. The second debug line therefore shows the form that was used. For a Document
     * node, getOwnerDocument is null and the fallback yields null.
     */
    private static Element getAbsoluteRelativeInclusiveFragmentElement(Node node, StringBuffer xpath) throws WTException {

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("XPath evaluation: expression=\"" + xpath + "\" node=" + node );
        }
        Element from = (Element)getNode(node, xpath.toString() );

        if(from == null){
            xpath.insert(0, SLASH);
            from = (Element)getNode(node.getOwnerDocument(), xpath.toString() );
        }

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("XPath evaluation: expression=\"" + xpath + "\" count=" + ((from == null)? 0 : 1));
        }
        return from;

    }

    /**
     * Never returns null: a null node gives EMPTY_LIST, and a query with no match leaves the
     * callback's results null, which getResults also maps to EMPTY_LIST.
     */
    public static NodeList getNodeList(Node node, String xpath) throws WTException{

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("XPath evaluation: expression=\"" + xpath + "\" node=" + node);
        }

        NodeList nl = null;

        if ( node == null ) {
            nl = EMPTY_LIST;
        }
        else {
            XPath path = FACTORY.newXPath(xpath);
            ResultsXPathCallback callback = new ResultsXPathCallback();
            path.evaluate(node, callback);
            nl = callback.getResults();
        }
        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("XPath evaluation: expression=\"" + xpath + "\" count=" + nl.getLength());
        }
        return nl;
    }

    /**
     * Returns only the first node the iterator yields; the callback's field stays null unless the
     * engine calls process, so no match gives null.
     */
    private static Node getNode(Node contextNode, String xpath) throws WTException{

        if ( contextNode == null ) {
            return null;
        }
        XPath path = FACTORY.newXPath(xpath);
        SingleNodeCallback callback = new SingleNodeCallback();
        path.evaluate(contextNode, callback);
        return callback.getNode();
    }

    /**
     * Returns the last match, or null when the list is empty, including for a null node.
     */
    private static Node getReverseNode(Node node, String xpath) throws WTException{

        NodeList nl = getNodeList(node, xpath);
        int size = nl.getLength();
        return  size== 0 ? null  : nl.item(size-1) ;
    }

    /**
     * Serializes the whole owning document with a reference to the qml DTD and prints it to
     * standard output; write errors are only printed.
     */
    private void displayDocument(Element e ) {
        try{
            StringWriter sw = new StringWriter();
            DOMDocumentWriter dw = new DOMDocumentWriter(sw);
            dw.write(e.getOwnerDocument(), "/wt/query/qml/qml.dtd");
            dw.close();
            System.out.println( sw.toString() );
        }
        catch ( IOException ioe ) {
            ioe.printStackTrace();
        }
    }

    /**
     * Presents two lists as one: indices below the first list's length go to it, and the rest are
     * shifted into the second. With lengths 3 and 2, item(4) is appended.item(1). Lengths are read
     * on each call, and both lists must be non-null.
     */
    public static class AppendedNodeList implements NodeList {

        NodeList original = null;
        NodeList appended = null;

        public AppendedNodeList(NodeList org, NodeList app) {

            original = org;
            appended = app;
        }
        public Node item(int i) {
            int size = original.getLength();
            return i < size ? original.item(i) : appended.item(i - size);
        }
        public int getLength() {
            return original.getLength() + appended.getLength();
        }
    }

    // Classes to hold result of xpath call back
    static class ResultsXPathCallback extends AbstractXPathCallback {

        /**
         * Null until process receives a list, and reset to null by processNotFound.
         */
        private NodeList results = null;

        public NodeList getResults() {
            return results == null ? EMPTY_LIST : results;
        }

        /**
         * First match or null, without going through EMPTY_LIST.
         */
        public Node getResult() {
            return results == null ? null : results.item(0);
        }

        public void process(NodeList nl) {
            results = nl;
        }

        public void processNotFound() {
            results = null;
        }
    }

     /**
      * Fixed zero-length list: every index gives null.
      */
     static class EmptyNodeList  implements NodeList {
        public Node item(int index) {
            return null;
        }

        public int getLength() {
            return 0;
        }
    }

    /**
     * Keeps only the first node of the iterator the engine passes; later nodes are never read.
     */
    static final class SingleNodeCallback extends AbstractXPathCallback implements XPathNICallback {

        private Node node;

        public SingleNodeCallback() {
        }
        public void process(NodeIterator nodes){
            node =  nodes.nextNode();
        }

        public Node getNode() {
            return node;
        }
    }

    public  static final String XML_SPACE_ATTRIBUTE = "xml:space";
    public  static final String XML_SPACE_PRESERVE = "preserve";
    public  static final String XML_SPACE_DEFAULT = "default";

    /**
     * True only for the exact value "preserve"; "default", other text or a missing attribute give
     * false.
     */
    public static final boolean isPreserveXMLSpace( Element e ) {
        return ((e.getAttribute(XML_SPACE_ATTRIBUTE) != null) &&
				e.getAttribute(XML_SPACE_ATTRIBUTE).equals(XML_SPACE_PRESERVE));
    }

		/**
		 * Returns an XPath string literal or expression equal to the input. Text without quotes or
		 * with only single quotes is wrapped in double quotes, and text with only double quotes in
		 * single quotes. Text with both kinds becomes a concat() of alternately quoted pieces. A
		 * null input throws NullPointerException, and "" becomes "\"\"".
		 */
		public static String quoteForXpath( String stringToQuote ) {
			if(LOGGER.isTraceEnabled()) LOGGER.trace("quoteForXpath(): value=" + stringToQuote);
			// True only when the text holds a double quote; text holding only single quotes drops
			// to the double-quoted wrap at the end.
			if((stringToQuote.contains("\"") || stringToQuote.contains("'")) &&
			  !(stringToQuote.contains("'") && !stringToQuote.contains("\""))) { // still need some actual work
				if(stringToQuote.contains("\"") && !stringToQuote.contains("'")) {
					stringToQuote = "'" + stringToQuote + "'";
					if(LOGGER.isTraceEnabled()) LOGGER.trace(" to " + stringToQuote);
					return stringToQuote;
				} else { // must come up with contrivance meant for Xslt to deal with multiple quotes
					boolean inSingleQuotes = false;
					boolean inDoubleQuotes = false;
					StringBuffer returnStringBuf = new StringBuffer();
					returnStringBuf.append("concat(");
					// inSingleQuotes and inDoubleQuotes record which kind of piece is open; at
					// most one is true at a time, and neither is true before the first character.
					for(int i = 0; i < stringToQuote.length(); ++i) {
						char nextChar = stringToQuote.charAt(i);
						// A single quote can only sit inside a double-quoted piece, so any open
						// single-quoted piece is closed first.
						if(nextChar == '\'') {
							if(inDoubleQuotes)
								returnStringBuf.append(nextChar);
							else {
								// Closes the open single-quoted piece and adds the comma
								// separating concat arguments.
								if(inSingleQuotes)
									returnStringBuf.append("', ");
								returnStringBuf.append("\"'");
								inSingleQuotes = false;
								inDoubleQuotes = true;
							}
						} else if(nextChar == '"') {
							// The mirror rule: a double quote is copied only inside a
							// single-quoted piece, or else a new single-quoted piece is started
							// for it.
							if(inSingleQuotes)
								returnStringBuf.append(nextChar);
							else {
								if(inDoubleQuotes)
									returnStringBuf.append("\", ");
								returnStringBuf.append("'\"");
								inSingleQuotes = true;
								inDoubleQuotes = false;
							}
						} else { // non-quote character
							// Ordinary characters join whatever piece is open; only the very first
							// character, when no piece is open yet, starts a single-quoted piece.
							if(inSingleQuotes || inDoubleQuotes)
								returnStringBuf.append(nextChar);
							else {
								returnStringBuf.append("'");
								inSingleQuotes = true;
								inDoubleQuotes = false;
								returnStringBuf.append(nextChar);
							}
						}
					}
					// Closes the last piece with its matching quote before the concat call is
					// closed.
					if(inSingleQuotes)
						returnStringBuf.append("'");
					else if(inDoubleQuotes)
						returnStringBuf.append("\"");
					returnStringBuf.append(")");
					if(LOGGER.isTraceEnabled()) LOGGER.trace(" to " + returnStringBuf);
					return new String(returnStringBuf);
				}
			} // still need some actual work
			// Reached for text without quotes or with only single quotes; double quotes around it
			// are safe because it holds none.
			String returnString = "\"" + stringToQuote + "\"";
			if(LOGGER.isTraceEnabled()) LOGGER.trace(" to " + returnString);
			return returnString;
		} // quoteForXpath

		/**
		 * Return the condition elements with constant element descendants.
		 *
		 * @param   node - One of its ancestors that can have condition descendant.
		 * @return NodeList
		 */
		public static NodeList getConditionsWithConstants( Node node ) throws WTException {

			// The predicate tests any depth below each condition, so a constant nested in a
			// subquery also makes the outer condition match.
			return  getNodeList(node, CONDITIONS_WITH_CONSTANTS_EXPRESSION);
		}

		/** Get all condition elements with parameter descendants **/
		public static NodeList getConditionsWithParameters( Node node ) throws WTException {

			return getNodeList(node, CONDITIONS_WITH_PARAMETERS_EXPRESSION);
		}

		/** Get all condition elements with null descendants **/
		public static NodeList getConditionsWithNullOperator( Node node ) throws WTException {

			return getNodeList(node, CONDITIONS_WITH_NULL_EXPRESSION);
		}

		/** Get all table descendants **/
		public static NodeList getTableElements( Node node ) throws WTException {
			// Relative descendant axis, unlike getElements, so tables outside node are not
			// included.
			return getNodeList(node, TABLE_LIST_EXPRESSION);
		}

		/**
		 * Get the select descendants of the first statement in the first compound
		 * statement of the document, or of the specified node when there is none.
		 *
		 * @param   node - containing select descendant.
		 */
		public static NodeList getAllSelectElements( Node node ) throws WTException {
			// Absolute path, so the first statements are sought in node's whole document;
			// nl.item(0) is the first of them in the result list.
			NodeList nl = getNodeList(node, FIRST_STATEMENT_IN_COMPOUND_STATEMENT);
			// With no compound statement in the document, the select items are read from the
			// subtree of node itself.
			Node result = nl == null || nl.getLength()==0 ? node : nl.item(0);
			return getNodeList(result, SELECT_LIST_EXPRESSION);
		}


		/**
		 * Get  all qualified descendant elements from specified Node.
		 */
		public static NodeList getElementsWithTag(Node node, String tag) throws WTException {
			// For example, tag "*" returns every descendant element of node, and "table" matches
			// the tag name alone with no predicate.
			return getNodeList(node, ALL_ELEMENTS_EXPRESSION + tag);
		}


}
