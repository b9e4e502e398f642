/*
 * Reads the field values of persistable objects back out of a DOM element tree, serving as the
 * retrieval interface that an object's readExternal pulls its fields through. Each getter claims
 * the next unclaimed child element with the field's tag under the current node, gets its text
 * through getData and converts it. Binary and serialized values are first decoded by the decoder
 * that the element's encodingType attribute names. readObject descends into a nested object by
 * saving the cursor (current node, its child list and claimed flags) on three parallel stacks,
 * pointing the cursor at the object's element, letting the object read itself, then restoring the
 * cursor. When the outermost readObject finishes, elements tagged ancillaryObject directly under
 * the root are handed once to the optional callback.
 */
package wt.xml.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import wt.fc.LobLocator;
import wt.fc.ObjectMappable;
import wt.pds.PersistentRetrieveIfc;
import wt.util.xml.XMLMechanismConstants;
import wt.util.xml.XMLMechanismException;
import wt.util.xml.io.ByteHexDecoder;
import wt.util.xml.io.Char3in4Decoder;
import wt.util.xml.io.CharacterDecoder;
import wt.util.xml.io.XMLIOException;

public class DOMTreeDecoder implements PersistentRetrieveIfc,
                                       XMLMechanismConstants {

    private static final boolean DEBUG = false;

    /**
     * The classes that DOMTreeEncoder writes as serialized field values: the project's own (such
     * as entry sets, config specs and delivery items), the values of java.lang, java.util,
     * java.math and java.sql (strings, arrays, tables of them), and the failure that an alert
     * carries, whatever its class. Any other class is refused before it is made.
     */
    private static final ObjectInputFilter FIELD_VALUE_FILTER = info -> {
        // Some filter checks carry no class, such as reference, depth or array-length checks. For
        // those it returns UNDECIDED, so this filter sets no limit on them.
        Class<?> c = info.serialClass();
        if (c == null) {
            return ObjectInputFilter.Status.UNDECIDED;
        }
        // The test goes by exact package name, apart from the wt. prefix, so subpackages are not
        // covered: java.util.HashMap passes while a class in java.util.concurrent or java.io is
        // rejected. Arrays of any type and every Throwable subclass pass whatever their package.
        String pkg = c.getPackageName();
        return c.isArray() || Throwable.class.isAssignableFrom(c) || pkg.startsWith("wt.")
            || pkg.equals("java.lang") || pkg.equals("java.util") || pkg.equals("java.math")
            || pkg.equals("java.sql")
            ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
    };

    private DOMTreeDecoder() {
    }

    /**
     * Points the cursor at the given root and builds its claimed flags, so getters and readObject
     * can run at once. No callback is set here, so ancillaryObject elements are not handed
     * anywhere.
     */
    public DOMTreeDecoder(Element tree) throws XMLIOException {

        if (tree == null) {
            throw new XMLIOException
                ("The constructor DOMTreeDecoder(Element tree) got null " +
                 "for an argument.  Use a non-null DOM tree " +
                 "(org.w3c.dom.Element) as an argument, where the Element " +
                 "represents the XML tag with the fully qualified " +
                 "persistable type name for object(s) being decoded.  " +
                 "This would be the direct children of the documentElement.");
        }
        this.tree = tree;
        ActiveNode = this.tree;
        Nodes = new Stack();
        ChildNodes = new Stack();
        ChildNodesUseStack = new Stack();
        setNodeStructures(ActiveNode);
    }

    /**
     * Same setup as the one-argument constructor, plus a callback that readObject uses after the
     * outermost object is read. It receives each ancillaryObject element found directly under the
     * root. A null callback skips that step.
     */
    public DOMTreeDecoder(Element tree, DOMTreeDecoderCallback callback) throws XMLIOException {

        if (tree == null) {
            throw new XMLIOException
                ("The constructor DOMTreeDecoder(Element tree, " +
                 "DOMTreeDecoderCallback callback) got null " +
                 "for an argument.  Use a non-null DOM tree " +
                 "(org.w3c.dom.Element) as an argument, where the Element " +
                 "represents the XML tag with the fully qualified " +
                 "persistable type name for object(s) being decoded.  " +
                 "This would be the direct children of the documentElement.");
        }
        this.tree = tree;
        ActiveNode = this.tree;
        this.callback = callback;
        Nodes = new Stack();
        ChildNodes = new Stack();
        ChildNodesUseStack = new Stack();
        setNodeStructures(ActiveNode);
    }

    /**
     * Returns the root given to the constructor or to reset, not the node the cursor is on.
     * readObject walks this root's children for ancillaryObject elements.
     */
    public Node getTree() throws XMLIOException {
        
        if (tree == null) {
            throw new XMLIOException
                ("DOMTreeDecoder#getTree() found tree was null.  " +
                 "Use the constructor DOMTreeDecoder(Element tree) " +
                 "to set the tree first, or the method reset(Element tree) " +
                 "to set a new tree.");
        }
        return tree;
    }

    /**
     * Lets one decoder start on a new tree. initDecoder clears the stacks, the nesting depth and
     * the callback-finished flag, so the callback kept from construction can fire again for the
     * new tree. setNodeStructures then readies the root's children.
     */
    public void reset(Element tree) throws XMLIOException {

        if (tree == null) {
            throw new XMLIOException
                ("DOMTreeDecoder#reset(Element tree) had null for argument.");
        }
        initDecoder(tree);
        setNodeStructures(ActiveNode);
    }

    /**
     * Resets all navigation state but builds no claimed flags, so it must be followed by
     * setNodeStructures on the new node, as reset does. The callback field is left as it was.
     */
    protected void initDecoder(Node tree) {
        this.tree = tree;
        ActiveNode = tree;
        readObjectDepth = 0;
        callbackFinished = false;
        Nodes = new Stack();
        ChildNodes = new Stack();
        ChildNodesUseStack = new Stack();
    }

    /**
     * Points the cursor at a node and gives each of its children, text and comment nodes included,
     * a false claimed flag at the same index. That keeps flag i matched to ChildNodeList.item(i).
     * A node with no children leaves list and flags null, which findNode and pushEm reject with an
     * exception.
     */
    private void setNodeStructures(Node thisNode) throws XMLIOException {

        if (thisNode == null) {
            throw new XMLIOException
                ("DOMTreeDecoder#setNodeStructures(Node thisNode) " +
                 "had null for argument.");
        }
        ActiveNode = thisNode;
        if (ActiveNode.hasChildNodes()) {
            ChildNodeList = ActiveNode.getChildNodes();
            iNrChildren = ChildNodeList.getLength();
            ChildNodesFilled = new Vector(iNrChildren);
            for (int i =0; i < iNrChildren; i++) {
                ChildNodesFilled.addElement(new Boolean(false));
            }
        }
        else {
            ChildNodeList = null;
            iNrChildren = 0;
            ChildNodesFilled = null;
        }
    }

    /**
     * Saves the cursor before readObject moves it into a nested element. The three stacks grow
     * together, so popEm restores a node with its own list and flags. Throws if the cursor is
     * unset or on a childless node; otherwise it returns true.
     */
    private boolean pushEm() throws XMLIOException {

        if (ActiveNode == null ||
            ChildNodeList == null ||
            ChildNodesFilled == null) {
            throw new XMLIOException
                ("ActiveNode, ChildNodeList, or ChildNodesFilled was null.  " +
                 "Make sure to use the constructor DOMTreeDecoder(Element " +
                 "tree) to give the DOM tree to the decoder.");

        }
        int i = 0;

        Nodes.push(ActiveNode);
        ChildNodes.push(ChildNodeList);
        ChildNodesUseStack.push(ChildNodesFilled);
        return(true);
    }

    /**
     * Restores the cursor saved by the matching pushEm, flags included, so fields of the enclosing
     * object that were already claimed stay claimed. iNrChildren is not stacked, so it is
     * recomputed from the restored list.
     */
    private boolean popEm() {

        int i = 0;

        ActiveNode = (Node) Nodes.pop();
        ChildNodeList = (NodeList) ChildNodes.pop();
        ChildNodesFilled = (Vector) ChildNodesUseStack.pop();
        iNrChildren = ChildNodeList.getLength();
        return(true);
    }    

    /**
     * Looks up a child by tag alone; the serialized-object getters use this form, matching their
     * elements only by field name.
     */
    private Node findNode(String tagName) throws XMLIOException {

        if (ChildNodeList == null || ChildNodesFilled == null) {
            throw new XMLIOException
                ("DOMTreeDecoder#findNode(String tagName) was called with " +
                 "ChildNodeList or ChildNodesFilled as null.  Be sure to " +
                 "use the constructor DOMTreeDecoder(Element tree) or " +
                 "call the method DOMTreeDecoder#reset(Element tree) to " +
                 "give the DOM tree to the decoder.");
        }
        return(this.findNode(tagName, null));
    }

    /**
     * Claims the first unclaimed element child of the current node whose tag equals tagName. With
     * children <a>, whitespace text, <a>, the first call for a returns index 0 and the second
     * returns index 2. When none is left it throws rather than returning null.
     */
    private Node findNode(String tagName, String tagAttributeValue)
        throws XMLIOException {
        
        if (ChildNodeList == null || ChildNodesFilled == null) {
            throw new XMLIOException
                ("DOMTreeDecoder#findNode(String tagName, String " +
                 "tagAttributeValue) was called with ChildNodeList or " +
                 "ChildNodesFilled as null.  Be sure to " +
                 "use the constructor DOMTreeDecoder(Element tree) or " +
                 "call the method DOMTreeDecoder#reset(Element tree) to " +
                 "give the DOM tree to the decoder.");
        }

        Node returnValue = null;
        
        if (returnValue == null) {
            // first unfilled element child with the given tag name
            for (int i = 0; i < iNrChildren; i++) {
                if (! ((Boolean) ChildNodesFilled.elementAt(i)).booleanValue() &&
                    ChildNodeList.item(i).getNodeName().equals(tagName) &&
                    ChildNodeList.item(i).getNodeType() == Node.
                    ELEMENT_NODE) {
                    // Marking the child before returning it is what makes the next lookup of the
                    // same tag move on to a later sibling.
                    ChildNodesFilled.setElementAt(Boolean.TRUE, i);
                    return ChildNodeList.item(i);
                }
            }
            throw new XMLIOException
                ("The method \"findNode(tagName : String, " +
                 "tagAttributeValue : String) : Node\" could not find Node \"" +
                 tagName + "\" in the DOM Tree as a child of Node \"" +
                 ActiveNode.getNodeName() + "\".");
        }
        return returnValue;
    }            

    /**
     * Extracts the text value of a field element. Returns null for no children, for the <null>
     * marker element, and for text that is only whitespace. Throws when real content is mixed with
     * <null> or with other elements.
     */
    private String getData(Node theNode) throws XMLIOException {

        if (theNode == null) {
            throw new XMLIOException
                ("The method getData was given a null Node argument.");
        }

        String retString = "";
        String message = "";

        NodeList children = theNode.getChildNodes();
        int nrOfChildren = children.getLength();
        Node node = null;
        String data = null;

        // An empty element such as <count/> stands for no value, which the getters turn into zero,
        // null or an empty string depending on their type.
        if (nrOfChildren == 0) {
            retString = null;
            return retString;
        }            
        else if (nrOfChildren > 1) {
            boolean textFound = false;
            boolean cdataFound = false;
            boolean nullFound = false;
            boolean elementFound = false;
            // The scan ends at the first <null> child, so only text seen before it counts toward
            // the null-and-text error below.
            for (int i = 0; i < nrOfChildren && nullFound == false; i++) {
                node = children.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    elementFound = true;
                    if (node.getNodeName().equals("null")) {
                        nullFound = true;
                    }
                }
                else if (node.getNodeType() == Node.TEXT_NODE &&
                         ! ((String)((CharacterData)node).getData()).trim().
                         equals("")) {
                    textFound = true;
                }
                else if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
                    textFound = true;
                    cdataFound = true;
                }
            }
            // These strings only build error messages. The className attribute is added when
            // present; getAttribute gives an empty string when it is absent.
            String nullFlagPrologue = "<null>";
            String classNameValue =
                ((Element) theNode).getAttribute("className");
            String parentTagStringPrologue =
                "<" + theNode.getNodeName();
            if (classNameValue != null && ! classNameValue.equals("")) {
                parentTagStringPrologue = parentTagStringPrologue +
                    " " + "className" + "=\"" + classNameValue + "\"";
            }
            parentTagStringPrologue = parentTagStringPrologue + ">";

            // Outcomes in order: <null> plus real text is rejected; <null> with anything else
            // means null; any other element child is rejected; no real text means null; otherwise
            // the text nodes are joined below.
            if (nullFound && textFound) {
                throw new XMLIOException
                    ("Found an Element " + nullFlagPrologue +
                     " as one of multiple children of the Element " +
                     parentTagStringPrologue + ".  " +
                     "The object represented by the Element " +
                     parentTagStringPrologue + " may not both be " +
                     "null and have child " +
                     "attributes.  If the object represented by the" +
                     " Element " + parentTagStringPrologue +
                     " is to be null, it must " +
                     "have only one child Element: the Element " +
                     nullFlagPrologue + ".");
            }
            else if (nullFound) {
                retString = null;
                return retString;
            }
            else if (elementFound) {
                throw new XMLIOException
                    ("Found an Element which wasn't the Element " +
                     nullFlagPrologue + " as one of multiple children " +
                     "of the Element " + parentTagStringPrologue + ".  " +
                     "The Element " + parentTagStringPrologue +
                     " must either have valid character data or " +
                     "the Element " + nullFlagPrologue + " as children, " +
                     "but not both.");
            }
            else if (! textFound) {
                retString = null;
                return retString;
            }
            else {
                // Comments are character data too, so this loop may stop at one. The loop below
                // still appends only CDATA and text nodes.
                node = children.item(0);
                while (! (node instanceof CharacterData) && node != null) {
                    node = node.getNextSibling();
                }
                if (node == null) {
                    retString = null;
                    return retString;
                }
                while (node != null) {
                    if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
                        retString = retString + (String)((CharacterData)node).
                            getData();
                    }
                    else if (node.getNodeType() == Node.TEXT_NODE) {
                        data = (String)((CharacterData)node).getData();
                        // With CDATA present, blank text nodes are treated as layout and dropped,
                        // so newline, CDATA " a ", newline gives " a ". Without CDATA every text
                        // node is kept whole, so text "12", a comment, then text "3" gives "123".
                        if (cdataFound) {
                            if (! data.trim().equals("")) {
                                retString = retString + data;
                            }
                        }
                        else {
                            retString = retString + data;
                        }
                    }
                    node = node.getNextSibling();
                }
            }
        }
        else { //nrOfChildren must be 1
            // A single child: <null> or any other non-text node means null. A CDATA section is
            // returned untouched even if blank. A text node is returned untrimmed unless it is
            // blank, which gives null.
            node = children.item(0);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().
                equals("null")) {
                retString = null;
                return retString;
            }
            if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
                retString = (String)((CharacterData)node).getData();
            }
            else if (node.getNodeType() == Node.TEXT_NODE) {
                data = (String)((CharacterData)node).getData();
                if (data.trim().equals("")) {
                    retString = null;
                    return retString;
                }
                else {
                    retString = retString + data;
                }
            }
            else {
                retString = null;
                return retString;
            }
        }
        return retString;
    }

    /**
     * Turns an encoded field element into bytes. No children, no data or blank data gives null,
     * not an empty array. Otherwise the trimmed text goes to the decoder picked by encodingType.
     */
    private byte[] getByteData(Node theNode) throws XMLIOException {

        if (theNode == null) {
            throw new XMLIOException
                ("The method getByteData was given a null Node argument.");
        }

        if (theNode.getFirstChild() == null) {
            return null;
        }
        
        String data = getData(theNode);

        if (data == null || data.trim().equals("")) {
            return null;
        }

        String encodedString = data.trim();
        String encodingType = null;
        String className = null;
        CharacterDecoder decoder = null;

        // Under DOM an absent attribute reads as an empty string, so an element with data but no
        // encodingType fails below with an empty name in the message. The value must name one of
        // the two encoder classes exactly.
        encodingType = (((Element)theNode).
                        getAttribute("encodingType"));
        if (encodingType.equals("wt.util.xml.io.Char3in4Encoder")) {
            decoder = new Char3in4Decoder();
        }
        else if (encodingType.equals("wt.util.xml.io.ByteHexEncoder")) {
            decoder = new ByteHexDecoder();
        }
        else {
            throw new XMLIOException
                ("encodingType not recognized: " +
                 "\"" + encodingType + "\"" + ".");
        }
        try {
            return (byte [])decoder.decode(encodedString);
        }
        catch (XMLMechanismException xme) {
            throw new XMLIOException
                ("An XMLMechanismException was caught in getByteData(Node) " +
                 "while trying to decode the String data into a byte array: " +
                 xme);
        }
    }

    /**
     * Rebuilds a serialized field value with FIELD_VALUE_FILTER installed. Each class named in the
     * stream, nested field values included, is checked before an instance is made. A refused class
     * surfaces as InvalidClassException and is wrapped below.
     */
    private Object deserializeObject(byte[] byteArray) throws XMLIOException {
        try {
            Object object = null;
            try (ByteArrayInputStream baOut = new ByteArrayInputStream(byteArray);
                 ObjectInputStream out = new ObjectInputStream(baOut)) {
                // The filter must be set before the first read; ObjectInputStream does not allow
                // changing it once reading has begun.
                out.setObjectInputFilter(FIELD_VALUE_FILTER);
                object = out.readObject();
            }
            return object;
        }
        catch (ClassNotFoundException cnfe) {
            throw new XMLIOException
                ("ClassNotFoundException caught in " +
                 "deserializeObject(byte[]): " + cnfe);
        }
        catch (InvalidClassException ice) {
            throw new XMLIOException
                ("InvalidClassException caught in deserializeObject(byte[]): " +
                 ice);
        }
        catch (StreamCorruptedException sce) {
            throw new XMLIOException
                ("StreamCorruptedException caught in " +
                 "deserializeObject(byte[]): " + sce);
        }
        catch (OptionalDataException ode) {
            throw new XMLIOException
                ("OptionalDataException caught in " +
                 "deserializeObject(byte[]): " + ode);
        }
        catch (IOException ioe) {
            throw new XMLIOException
                ("IOException caught in " +
                 "deserializeObject(byte[]): " + ioe);
        }
    }

    /**
     * Not supported; always throws.
     *
     * @param  name  The field name.
     */
    public InputStream getAsciiStream (String name)
        throws XMLIOException {
        throw new XMLIOException
            ("The method \"getAsciiStream\" is not supported");
    }

    /**
     * Returns a java.math.BigDecimal value of name with full
     * precision.
     *
     * @param  name  The field name.
     * @return  a java.math.BigDecimal value of name.
     */
    public java.math.BigDecimal getBigDecimal (String name)
        throws XMLIOException {

        // The text is trimmed before parsing, so " 12.50 " yields 12.50 with scale 2 and its
        // trailing zero kept. No value gives null.
        Element theElement = (Element)findNode(name, "java.math.BigDecimal");
        String BigDecimalString = getData(theElement);

        if (BigDecimalString == null) {
            return null;
        }

        BigDecimal retVal = null;

        try {
            retVal = new BigDecimal(BigDecimalString.trim());
            return retVal;
        }
        catch (NumberFormatException nfe) {
            throw new XMLIOException
                ("The method \"getBigDecimal\" caught a " +
                 "NumberFormatException while constructing the " +
                 "BigDecimal " + "\"" + name + "\"" +
                 " from " + "\"" + BigDecimalString.trim() +
                 "\"" + ": " + nfe);
        }
    }

    /**
     * Not supported; always throws.
     *
     * @param  name  The field name.
     */
    public InputStream getBinaryStream (String name)
        throws XMLIOException {
        throw new XMLIOException
            ("The method \"getBinaryStream\" is not supported");
    }

    /**
     * Returns a boolean value of name.
     *
     * @param  name  The field name.
     * @return  a boolean value of name.
     */
    public boolean getBoolean(String name) throws XMLIOException {

        // Any trimmed text other than true, ignoring case, reads as false, so "TRUE" gives true
        // and "yes" gives false.
        Element theElement = (Element)findNode(name, "boolean");
        String booleanString = (getData(theElement)).trim();
        return new Boolean(booleanString).booleanValue();
    }

    /**
     * Returns an instance of java.lang.Boolean of name.
     *
     * @param  name  The field name.
     * @return  a java.lang.Boolean of name.
     */
    public java.lang.Boolean getBooleanObject (String name)
        throws XMLIOException {

        Element theElement = (Element)findNode
            (name, "java.lang.Boolean");
        String BooleanString = getData(theElement);
        // Trimming first lets " TRUE " read as true. No value gives null rather than false.
        if (BooleanString != null) {
            BooleanString = BooleanString.trim();
        }

        if (BooleanString == null) {
            return null;
        }

        Boolean retVal = null;

        retVal = new Boolean(BooleanString);
        return retVal;
    }

    /**
     * Returns a byte value of name.
     *
     * @param  name  The field name.
     * @return  a byte value of name.
     */
    public byte getByte(String name) throws XMLIOException {

        Element theElement = (Element)findNode(name, "byte");
        String ByteString = getData(theElement);

        // No value gives 0, since a primitive cannot carry null.
        if (ByteString == null) {
            return 0;
        }

        byte retVal;
        try {
            // Byte.decode accepts a sign and the 0x, # and leading-zero octal forms, so "0x1F"
            // gives 31 and "010" gives 8. Values outside -128 to 127 raise NumberFormatException.
            retVal = Byte.decode(ByteString.trim()).byteValue();
            return retVal;
        }
        catch (NumberFormatException nfe) {
            throw new XMLIOException
                ("The method \"getByte\" caught a " +
                 "NumberFormatException while constructing the " +
                 "byte " + "\"" + name + "\"" +
                 " from " + "\"" + ByteString.trim() +
                 "\"" + ": " + nfe);
        }
    }

    /**
     * Returns an instance of java.lang.Byte of name.
     *
     * @param  name  The field name.
     * @return  a java.lang.Byte of name.
     */
    public java.lang.Byte getByteObject (String name)
        throws XMLIOException {

        Element theElement = (Element)findNode
            (name, "java.lang.Byte");
        String ByteString = getData(theElement);

        if (ByteString == null) {
            return null;
        }
        
        Byte retVal = null;

        try {
            // Unlike getByte, this parses plain decimal only, so "010" gives 10 and "0x1F" raises
            // NumberFormatException.
            retVal = new Byte(ByteString.trim());
            return retVal;
        }
        catch (NumberFormatException nfe) {
            throw new XMLIOException
                ("The method \"getByteObject\" caught a " +
                 "NumberFormatException while constructing the " +
                 "Byte " + "\"" + name + "\"" +
                 " from " + "\"" + ByteString.trim() +
                 "\"" + ": " + nfe);
        }
    }

    /**
     * Returns a byte[] of name.
     *
     * @param  name  The field name.
     * @return  a byte[] of name.
     */
    public byte[] getBytes (String name) throws XMLIOException {

        // Found by the field tag, then decoded as getByteData does. An element without data gives
        // null rather than an empty array.
        Element theElement = (Element)findNode(name, "byte[]");
        return getByteData(theElement);
    }

    /**
     * Returns a char value of name.
     *
     * @param  name  The field name.
     * @return  a char value of name.
     */
    public char getChar(String name) throws XMLIOException {

        Element theElement = (Element)findNode(name, "char");
        String charString = null;
        char retVal;

        // Without encodingType the text is read directly. Blank plain text gives 0 because getData
        // returns null for it. Other text is trimmed only when something is left, so "  x  " gives
        // 'x', while a CDATA section holding one space keeps it and gives ' '.
        if (theElement.getAttribute("encodingType") == null ||
            theElement.getAttribute("encodingType").equals("")) {
            charString = getData(theElement);
            if (charString == null || charString.equals("")) {
                return 0;
            }
            else if (! charString.trim().equals("")) {
                charString = (charString.trim());
            }
        }
        else {
            // With encodingType the decoded bytes become text in the platform default charset, and
            // its first char is taken. No bytes gives 0.
            byte[] tmpCharByteArray = getByteData(theElement);
            if (tmpCharByteArray == null || tmpCharByteArray.length == 0) {
                return 0;
            }
            charString = new String(tmpCharByteArray);
        }
        retVal = charString.charAt(0);
        return retVal;
    }

    /**
     * Returns an instance of java.lang.Character of name.
     *
     * @param  name  The field name.
     * @return  a java.lang.Character of name.
     */
    public java.lang.Character getCharObject (String name)
        throws XMLIOException {

        Element theElement = (Element)findNode
            (name, "java.lang.Character");
        String charString = null;

        // Same rules as getChar, except that no value gives null instead of 0.
        if (theElement.getAttribute("encodingType") == null ||
            theElement.getAttribute("encodingType").equals("")) {
            charString = getData(theElement);
            if (charString == null || charString.equals("")) {
                return null;
            }
            if (! charString.trim().equals("")) {
                charString = (charString.trim());
            }
        }
        else {
            byte[] tmpCharByteArray = getByteData(theElement);
            if (tmpCharByteArray == null || tmpCharByteArray.length == 0) {
                return null;
            }
            charString = new String(tmpCharByteArray);
        }

        Character retVal = null;
        retVal = new Character(charString.charAt(0));
        return retVal;
    }

    /**
     * Returns a java.sql.Date value of name.
     *
     * @param  name  The field name.
     * @return  a java.sql.Date value of name.
     */
    public java.sql.Date getDate (String name) throws XMLIOException {

        Element theElement = (Element)findNode(name, "java.sql.Date");
        String DateString = getData(theElement);

        if (DateString == null) {
            return null;
        }

        Date retVal = null;

        try {
            // Date.valueOf expects the JDBC date escape form, year-month-day, after trimming. No
            // value gives null.
            retVal = Date.valueOf(DateString.trim());
            return retVal;
        }
        catch (NumberFormatException nfe) {
            throw new XMLIOException
                ("The method \"getDate\" caught a " +
                 "NumberFormatException while constructing the " +
                 "Date " + "\"" + name + "\"" +
                 " from " + "\"" + DateString.trim() +
                 "\"" + ": " + nfe);
        }
    }

    /**
     * Returns a double value of name.
     *
     * @param  name  The field name.
     * @return  a double value of name.
     */
    public double getDouble(String name) throws XMLIOException {

        Element theElement = (Element)findNode(name, "double");
        String DoubleString = getData(theElement);

        if (DoubleString == null) {
            return 0.0;
        }

        double retVal;

        try {
            // Double parsing accepts forms such as "1e3", which gives 1000.0, and "NaN" or
            // "-Infinity". No value gives 0.0.
            retVal = new Double(DoubleString.trim()).doubleValue();
            return retVal;
        }
        catch (NumberFormatException nfe) {
            throw new XMLIOException
                ("The method \"getDouble\" caught a " +
                 "NumberFormatException while constructing the " +
                 "double " + "\"" + name + "\"" +
                 " from " + "\"" + DoubleString.trim() +
                 "\"" + ": " + nfe);
        }
    }
    /**
     * Returns an instance of java.lang.Double of name.
     *
     * @param  name  The field name.
     * @return  a java.lang.Double of name.
     */
    public java.lang.Double getDoubleObject (String name)
        throws XMLIOException {

        Element theElement = (Element)findNode
            (name, "java.lang.Double");
        String DoubleString = getData(theElement);

        if (DoubleString == null) {
            return null;
        }
        
        Double retVal;

        try {
            // Same parsing as getDouble, but no value gives null instead of 0.0.
            retVal = new Double(DoubleString.trim());
            return retVal;
        }
        catch (NumberFormatException nfe) {
            throw new XMLIOException
                ("The method \"getDoubleObject\" caught a " +
                 "NumberFormatException while constructing the " +
                 "Double " + "\"" + name + "\"" +
                 " from " + "\"" + DoubleString.trim() +
                 "\"" + ": " + nfe);
        }
    }

    /**
     * Returns a float value of name.
     *
     * @param  name  The field name.
     * @return  a float value of name.
     */
    public float getFloat(String name) throws XMLIOException {

        Element theElement = (Element)findNode(name, "float");
        String FloatString = getData(theElement);

        if (FloatString == null) {
            return 0.0f;
        }

        float retVal;

        try {
            // Float parsing rounds to float precision, so "0.1" gives the nearest float. No value
            // gives 0.0f.
            retVal = new Float(FloatString.trim()).floatValue();
            return retVal;
        }
        catch (NumberFormatException nfe) {
            throw new XMLIOException
                ("The method \"getFloat\" caught a " +
                 "NumberFormatException while constructing the " +
                 "float " + "\"" + name + "\"" +
                 " from " + "\"" + FloatString.trim() +
                 "\"" + ": " + nfe);
        }
    }

    /**
     * Returns an instance of java.lang.Float of name.
     *
     * @param  name  The field name.
     * @return  a java.lang.Float of name.
     */
    public java.lang.Float getFloatObject (String name)
        throws XMLIOException {

        Element theElement = (Element)findNode
            (name, "java.lang.Float");
        String FloatString = getData(theElement);

        if (FloatString == null) {
            return null;
        }
        
        Float retVal;

        try {
            // Same parsing as getFloat, but no value gives null.
            retVal = new Float(FloatString.trim());
            return retVal;
        }
        catch (NumberFormatException nfe) {
            throw new XMLIOException
                ("The method \"getFloatObject\" caught a " +
                 "NumberFormatException while constructing the " +
                 "Float " + "\"" + name + "\"" +
                 " from " + "\"" + FloatString.trim() +
                 "\"" + ": " + nfe);
        }
    }

    /**
     * Returns an object of name stored in the form of Java
     * serialization.
     *
     * @param  name  The field name.
     * @param className  The classname.
     * @return  an object of name.
     */
    public Object getInlineObject (String name, String className)
        throws XMLIOException {

        // Matched by field tag alone, then decoded per encodingType and deserialized under the
        // field-value filter. An element without data gives null.
        byte[] OIOB = getByteData((Element)findNode(name));

        if (OIOB == null) {
            return null;
        }

        return deserializeObject(OIOB);
    }

    /**
     * Returns an int value of name.
     *
     * @param  name  The field name.
     * @return  an int value of name.
     */
    public int getInt(String name) throws XMLIOException {

        Element theElement = (Element)findNode(name, "int");
        String IntString = getData(theElement);

        if (IntString == null) {
            return 0;
        }        

        int retVal;

        try {
            // Integer parsing is decimal only after trimming, so "+42" gives 42 and "0x2A" raises
            // NumberFormatException. Values beyond the int range also raise it. No value gives 0.
            retVal = new Integer(IntString.trim()).intValue();
            return retVal;
        }
        catch (NumberFormatException nfe) {
            throw new XMLIOException
                ("The method \"getInt\" caught a " +
                 "NumberFormatException while constructing the " +
                 "int " + "\"" + name + "\"" +
                 " from " + "\"" + IntString.trim() +
                 "\"" + ": " + nfe);
        }
    }

    /**
     * Returns an instance of java.lang.Integer of name.
     *
     * @param  name  The field name.
     * @return  a java.lang.Integer of name.
     */
    public java.lang.Integer getIntObject (String name)
        throws XMLIOException {

        Element theElement = (Element)findNode
            (name, "java.lang.Integer");
        String IntString = getData(theElement);

        if (IntString == null) {
            return null;
        }
        
        Integer retVal;

        try {
            // Same parsing as getInt, but no value gives null.
            retVal = new Integer(IntString.trim());
            return retVal;
        }
        catch (NumberFormatException nfe) {
            throw new XMLIOException
                ("The method \"getIntObject\" caught a " +
                 "NumberFormatException while constructing the " +
                 "Integer " + "\"" + name + "\"" +
                 " from " + "\"" + IntString.trim() +
                 "\"" + ": " + nfe);
        }
    }

    /**
     * Returns a long value of name.
     *
     * @param  name  The field name.
     * @return  a long value of name.
     */
    public long getLong(String name) throws XMLIOException {

        Element theElement = (Element)findNode(name, "long");
        String LongString = getData(theElement);

        if (LongString == null) {
            return 0;
        }

        long retVal;

        try {
            // Decimal only after trimming, like getInt, but over the long range. No value gives 0.
            retVal = new Long(LongString.trim()).longValue();
            return retVal;
        }
        catch (NumberFormatException nfe) {
            throw new XMLIOException
                ("The method \"getLong\" caught a " +
                 "NumberFormatException while constructing the " +
                 "long " + "\"" + name + "\"" +
                 " from " + "\"" + LongString.trim() +
                 "\"" + ": " + nfe);
        }
    }

    /**
     * Returns an instance of java.lang.Long of name.
     *
     * @param  name  The field name.
     * @return  a java.lang.Long of name.
     */
    public java.lang.Long getLongObject (String name)
        throws XMLIOException {

        Element theElement = (Element)findNode
            (name, "java.lang.Long");
        String LongString = getData(theElement);

        if (LongString == null) {
            return null;
        }
        
        Long retVal;

        try {
            // Same parsing as getLong, but no value gives null.
            retVal = new Long(LongString.trim());
            return retVal;
        }
        catch (NumberFormatException nfe) {
            throw new XMLIOException
                ("The method \"getLongObject\" caught a " +
                 "NumberFormatException while constructing the " +
                 "Long " + "\"" + name + "\"" +
                 " from " + "\"" + LongString.trim() +
                 "\"" + ": " + nfe);
        }
    }

    /**
     * Returns an object of name.
     *
     * @param  name  The field name.
     * @return  an object of name.
     */
    public Object getObject (String name) throws XMLIOException {

        // Same pipeline as getInlineObject: claim the element by name, decode its bytes, then
        // deserialize under the filter. No data gives null.
        byte[] OIOB = getByteData((Element)findNode(name));
        
        if (OIOB == null) {
            return null;
        }

        return deserializeObject(OIOB);
    }

    /**
     * Returns an object of name stored in the form of Java
     * serialization.
     *
     * @param  name  The instance variable (a.k.a. field name).
     * @return  an object of name.
     */
    public java.lang.Object getSmallObject (String name)
        throws XMLIOException {
        
        // Same pipeline as getObject. The element is found by name only and the stream is read
        // under the same class filter.
        byte[] OIOB = getByteData((Element)findNode(name));
        
        if (OIOB == null) {
            return null;
        }

        return deserializeObject(OIOB);
    }

    /**
     * Returns a short value of name.
     *
     * @param  name  The field name.
     * @return  a short value of name.
     */
    public short getShort(String name) throws XMLIOException {
        
        Element theElement = (Element)findNode(name, "short");
        String ShortString = getData(theElement);

        if (ShortString == null) {
            return 0;
        }

        short retVal;

        try {
            // Decimal only after trimming, over -32768 to 32767. No value gives 0.
            retVal = new Short(ShortString.trim()).shortValue();
            return retVal;
        }
        catch (NumberFormatException nfe) {
            throw new XMLIOException
                ("The method \"getShort\" caught a " +
                 "NumberFormatException while constructing the " +
                 "short " + "\"" + name + "\"" +
                 " from " + "\"" + ShortString.trim() +
                 "\"" + ": " + nfe);
        }
    }

    /**
     * Returns an instance of java.lang.Short of name.
     *
     * @param  name  The field name.
     * @return  a java.lang.Short of name.
     */
    public java.lang.Short getShortObject (String name)
        throws XMLIOException {

        Element theElement = (Element)findNode
            (name, "java.lang.Short");
        String ShortString = getData(theElement);

        if (ShortString == null) {
            return null;
        }
        
        Short retVal;

        try {
            // Same parsing as getShort, but no value gives null.
            retVal = new Short(ShortString.trim());
            return retVal;
        }
        catch (NumberFormatException nfe) {
            throw new XMLIOException
                ("The method \"getShortObject\" caught a " +
                 "NumberFormatException while constructing the " +
                 "Short " + "\"" + name + "\"" +
                 " from " + "\"" + ShortString.trim() +
                 "\"" + ": " + nfe);
        }
    }

    /**
     * Returns a String of name for SQLXML fields; an empty String
     * if there is no data.
     *
     * @param  name  The field name.
     * @return  a String of name.
     */
    public String getSQLXML(String name) throws SQLException {
        // Reads plain text only. Unlike getString, an encodingType attribute is not consulted.
        // Missing or blank data becomes an empty string.
        Element theElement = (Element)findNode(name, "java.lang.String");
        String String1 = getData(theElement);

        if (String1 == null) {
            String1 = "";
        }

        return String1;
    }

    /**
     * Returns a String of name.
     *
     * @param  name  The field name.
     * @return  a String of name.
     */
    public String getString(String name) throws XMLIOException {

        Element theElement = (Element)findNode(name, "java.lang.String");
        String String1 = null;

        // With no encodingType, the raw text is returned untrimmed. With one, the decoded bytes
        // become text in the platform default charset. Either way, no value becomes an empty
        // string, so this getter does not return null.
        if (theElement.getAttribute("encodingType") == null ||
            theElement.getAttribute("encodingType").equals("")) {
            String1 = getData(theElement);
            if (String1 == null) {
                String1 = new String();
            }
        }
        else {
            byte[] tmpCharByteArray = getByteData(theElement);
            if (tmpCharByteArray == null || tmpCharByteArray.length == 0) {
                String1 = new String();
            }
            else {
                String1 = new String(tmpCharByteArray);
            }
        }
        return String1;
    }

    /**
     * Returns a String of name; an empty String if there is no data.
     *
     * @param  name  The field name.
     * @return  a String of name.
     */
    public java.lang.String getStringLargeObject(String name)
        throws SQLException {
        // Plain text only, as in getSQLXML; no value becomes an empty string.
        Element theElement = (Element)findNode(name, "java.lang.String");
        String String1 = getData(theElement);

        if (String1 == null) {
            String1 = "";
        }

        return String1;
    }

    /**
     * Returns a java.sql.Time value of name.
     *
     * @param  name  The field name.
     * @return  a java.sql.Time value of name.
     */
    public java.sql.Time getTime (String name) throws XMLIOException {

        Element theElement = (Element)findNode(name, "java.sql.Time");
        String TimeString = getData(theElement);

        if (TimeString == null) {
            return null;
        }

        Time retVal = null;

        try {
            // Time.valueOf expects the JDBC time escape form, hours:minutes:seconds, after
            // trimming. No value gives null.
            retVal = Time.valueOf(TimeString.trim());
            return retVal;
        }
        catch (NumberFormatException nfe) {
            throw new XMLIOException
                ("The method \"getTime\" caught a " +
                 "NumberFormatException while constructing the " +
                 "Time " + "\"" + name + "\"" +
                 " from " + "\"" + TimeString.trim() +
                 "\"" + ": " + nfe);
        }
    }

    /**
     * Returns a java.sql.Timestamp value of name.
     *
     * @param  name  The field name.
     * @return  a java.sql.Timestamp value of name.
     */
    public java.sql.Timestamp getTimestamp (String name)
        throws XMLIOException {

        Element theElement = (Element)findNode
            (name, "java.sql.Timestamp");
        String TimestampString = getData(theElement);

        if (TimestampString == null) {
            return null;
        }

        Timestamp retVal = null;

        try {
            // Timestamp.valueOf expects the JDBC timestamp escape form, a date then a time with
            // optional fractional seconds, after trimming. No value gives null.
            retVal = Timestamp.valueOf(TimestampString.trim());
            return retVal;
        }
        catch (NumberFormatException nfe) {
            throw new XMLIOException
                ("The method \"getTimestamp\" caught a " +
                 "NumberFormatException while constructing the " +
                 "Timestamp " + "\"" + name +
                 "\"" + " from " +
                 "\"" + TimestampString.trim() +
                 "\"" + ": " + nfe);
        }
    }

    /**
     * Not supported; always throws.
     *
     * @param  name  The field name.
     */
    public InputStream getUnicodeStream (String name)
        throws XMLIOException {
        throw new XMLIOException
            ("The method \"getUnicodeStream\" is not supported");
    }

    /**
     * Like the stream getters, this always throws.
     */
    public LobLocator getLobLocator (String name) throws XMLIOException{
        throw new XMLIOException ("The method \"getLobLocator\" is not supported");
    }

    /**
     * Retrieves an object of type ObjectMappable which reads its own
     * fields from this decoder.
     *
     * @param  nodeName  The tag name of the object's element.
     * @param  object  The object to fill, or null to create a new one.
     * @param  className  The class of the object.
     * @param  deep  Unused.
     * @return  an ObjectMappable, or null if the element represents null.
     */
    public ObjectMappable readObject(String nodeName,
                                     ObjectMappable object,
                                     Class className, boolean deep)
        throws XMLIOException {

        String classNameName = className.getName();
        Element theChildElt = null;
        // Claims the object's element by tag as the field getters do, so two nested objects under
        // the same tag are read in document order.
        theChildElt = (Element)findNode(nodeName, classNameName);
        if (theChildElt == null) {
            throw new XMLIOException
                ("The method \"findNode\" could not find Node \"" +
                 classNameName + "\" and returned Null to " +
                 "\"" + "readObject" + "\"");
        }

        // With no instance supplied, the class is made through its public no-argument constructor.
        // This happens before the null checks below, so the new instance is dropped when the
        // element turns out to stand for null.
        if (object == null) {
            try {
                object = (ObjectMappable)
                    ((Class)className).getConstructor((Class[])null).
                    newInstance((Object[])null);
            }
            catch (NoSuchMethodException nsme) {
                throw new XMLIOException("NoSuchMethodException, message is: " +
                                         nsme.getMessage());
            }
            catch (SecurityException se) {
                throw new XMLIOException("SecurityException, message is: " +
                                         se.getMessage());
            }
            catch (InvocationTargetException ite) {
                throw new XMLIOException("InvocationTargetException, " +
                                         "message is: " + ite.getMessage());
            }
            catch (IllegalAccessException iae) {
                throw new XMLIOException("IllegalAccessException, " +
                                         "message is: " + iae.getMessage());
            }
            catch (InstantiationException ie) {
                throw new XMLIOException("InstantiationException, " +
                                         "message is: " + ie.getMessage());
            }
        }

        NodeList objectChildren = theChildElt.getChildNodes();
        int nrOfObjectChildren = objectChildren.getLength();
        Element tmpElt = null;
        Node tmpNode = null;

        // The null cases mirror getData: no children, a lone <null>, or <null> among blank text. A
        // lone child of any other kind, such as one text node, goes on to readExternal.
        if (nrOfObjectChildren == 0) {
            object = null;
            return object;
        }
        else if (nrOfObjectChildren == 1) {
            tmpNode = objectChildren.item(0);
            if (tmpNode.getNodeType() == Node.ELEMENT_NODE) {
                if (tmpNode.getNodeName().equals("null")) {
                    object = null;
                    return object;
                }
            }
        }
        else {
            // Unlike getData, any element child other than <null> counts as content here, since an
            // object's fields are child elements.
            boolean nullFound = false;
            boolean contentFound = false;
            for (int i = 0; i < nrOfObjectChildren &&
                     nullFound == false;
                 i++) {
                tmpNode = objectChildren.item(i);
                if (tmpNode.getNodeType() == Node.ELEMENT_NODE) {
                    if (tmpNode.getNodeName().equals("null")) {
                        nullFound = true;
                    }
                    else {
                        contentFound = true;
                    }
                }
                else if (tmpNode.getNodeType() == Node.CDATA_SECTION_NODE) {
                    contentFound = true;
                }
                else if (tmpNode.getNodeType() == Node.TEXT_NODE &&
                         ! ((String)((CharacterData)tmpNode).getData()).trim().
                         equals("")) {
                    contentFound = true;
                }
            }
            String nullFlagPrologue = "<null>";
            String parentTagStringPrologue =
                "<" + nodeName + " " + "className" + "=\"" +
                classNameName + "\">";

            if (nullFound && contentFound) {
                throw new XMLIOException
                    ("Found an Element " + nullFlagPrologue +
                     " as one of multiple children of the Element " +
                     parentTagStringPrologue + ".  " +
                     "The object represented by the Element " +
                     parentTagStringPrologue + " may not both be " +
                     "null and have child " +
                     "Elements.  If the object represented by the" +
                     " Element " + parentTagStringPrologue +
                     " is to be null, it must " +
                     "have only one child Element: the Element " +
                     nullFlagPrologue + ".");
            }
            if (nullFound) {
                object = null;
                return object;
            }
        }

        // readObjectDepth counts nested readObject calls, so the callback step below runs only
        // when the outermost call finishes.
        readObjectDepth++;

        if (pushEm()) {
            // The cursor moves into the object's element with fresh claimed flags. The getters
            // called by readExternal then find the object's fields among that element's children.
            setNodeStructures(theChildElt);

            try {
                // readExternal reads fields through this decoder's getters. For nested objects it
                // calls readObject again, which pushes and pops its own level, so the cursor is
                // back here before popEm runs.
                object.readExternal(this);
                if (! popEm())  {
                    throw new XMLIOException("Unable to pop one or " +
                                             "more stacks needed to " +
                                             "navigate the DOM tree.  " +
                                             "ActiveNode is " +
                                             "\"" + ActiveNode.
                                             getNodeName() + "\"" + ".");
                }
            }
            catch (Exception e) {
                // Any failure inside readExternal, a nested XMLIOException included, is printed to
                // the console and replaced by one general XMLIOException. The original message
                // appears only in that printout.
                System.out.println("Exception in DOMTreeDecoder#readObject(" +
                                   "String, ObjectMappable, Class, " +
                                   "boolean):");
                System.out.println(e);
                System.out.println("-----");
                System.out.println("Stack Trace:");
                e.printStackTrace();
                System.out.println("-----");
                System.out.println("Throwing XMLIOException...");
                throw new XMLIOException("The method \"readObject\": " +
                                         "object.readExternal failed.");
            }

            readObjectDepth--;

            // once the outermost object is read, hand ancillary objects to the callback
            if (callback != null && readObjectDepth == 0 &&
                callbackFinished == false) {

                // Only direct children of the root are examined, in document order, and each
                // ancillaryObject element is passed to the callback. An XMLMechanismException
                // raised on the way is wrapped below.
                Element DOMTreeElt = null;
                Node child = null;

                try {
                    DOMTreeElt = (Element)getTree();
                    child = DOMTreeElt.getFirstChild();
                    while (child != null) {
                        if (child instanceof Element &&
                            ((Element)child).getTagName().equals("ancillaryObject")) {
                            callback.setNextElement((Element)child);
                        }
                        child = child.getNextSibling();
                    }
                }
                catch (XMLMechanismException xme) {
                    throw new XMLIOException
                        ("The method \"readObject\" caught an " +
                         "XMLMechanismException trying to import " +
                         "ancillaryObjects via a DOMTreeDecoderCallback: " +
                         xme);
                }
                // Setting the flag stops later top-level readObject calls on the same tree from
                // passing the same elements again. reset clears it.
                callbackFinished = true;
            }

            return object;
        }
        else {
            throw new XMLIOException("Unable to push one or " +
                                     "more stacks needed to " +
                                     "navigate the DOM tree.  " +
                                     "ActiveNode is " +
                                     "\"" + ActiveNode.
                                     getNodeName() + "\"" + ".");
        }
    }

    @Override
    public String getContainer() {
        // Names the container after the root element's tag, whatever node the cursor is on.
        return tree.getNodeName();
    }

    @Override
    public void close() {
        //do nothing
    }

    @Override
    public boolean wasNull() {
        // Always false. Absent values are reported by the getters themselves, as null, zero or an
        // empty string.
        return false;
    }

    @Override
    public boolean next() {
        // Always false: the decoder offers no further rows.
        return false;
    }

    /**
     * Root given to the constructor or to reset. getContainer reports its tag, and readObject
     * scans its direct children for ancillaryObject elements.
     */
    private Node tree = null;
    /**
     * The cursor: the element whose children the getters search. readObject moves it and popEm
     * restores it.
     */
    private Node ActiveNode = null;
    /**
     * Children of ActiveNode, indexed in step with ChildNodesFilled.
     */
    private NodeList ChildNodeList = null;
    /**
     * One Boolean per child of ActiveNode, set once findNode has handed that child out. This is
     * how repeated tags are read in order.
     */
    private Vector ChildNodesFilled = null;
    /**
     * Length of ChildNodeList, cached for findNode's loop and zero for a childless node.
     */
    private int iNrChildren;
    /**
     * Together with the next two, saves ActiveNode, ChildNodeList and ChildNodesFilled for each
     * nesting level. pushEm and popEm push and pop all three together.
     */
    private Stack Nodes = null;
    private Stack ChildNodes = null;
    private Stack ChildNodesUseStack = null;
    /**
     * Receiver for ancillaryObject elements; only the two-argument constructor sets it.
     */
    private DOMTreeDecoderCallback callback = null;
    /**
     * Current nesting of readObject calls; back to zero when the outermost call returns normally.
     */
    private int readObjectDepth = 0;
    /**
     * True once the callback has been given this tree's ancillary elements.
     */
    private boolean callbackFinished = false;

}
