package wt.xml.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import wt.fc.LobLocator;
import wt.fc.ObjectMappable;
import wt.fc.Persistable;
import wt.pds.PersistentStoreIfc;
import wt.util.xml.XMLMechanismConstants;
import wt.util.xml.XMLMechanismUtilities;
import wt.util.xml.io.ByteHexEncoder;
import wt.util.xml.io.Char3in4Encoder;
import wt.util.xml.io.CharacterEncoder;
import wt.util.xml.io.XMLIOException;
import wt.xml.DOMComponents;

public class DOMTreeEncoder implements PersistentStoreIfc, XMLMechanismConstants {

    private static final boolean DEBUG = false;

    private Node tree = null;
    private Node ActiveNode = null;
    private Document ActiveDoc = null;
    private String PersistableTypeName = null;
    private Persistable TopLevelPersistableObject = null;
    private NodeList ChildNodeList = null;
    private Vector ChildNodesFilled = null;
    private int iNrChildren;
    private java.util.Stack Nodes = null;
    private java.util.Stack ChildNodes = null;
    private java.util.Stack ChildNodesUseStack = null;
    private DOMComponents dom = null;
    private DOMTreeEncoderCallback callback = null;
    /** Nesting level of writeObject calls; 1 is the top level object */
    private int writeObjectDepth = 0;
    private boolean callbackFinished = false;

    private boolean MODE_createDOM;

    private DOMTreeEncoder() {
        super();

    }

    /**
    *Instantiates a DOMTreeEncoder given a valid W3C DOM Document and a Persistable
    *object; this encoder is in the on-the-fly output mode in which a DOM tree is
    *not specified by the caller, and this DOMTreeEncoder does the work to construct
    *the tree from methods invoked upon it to set data.
    *@param doc a reference to a valid W3C DOM Document where this encoder will
    *put element and other DOM data as it processes methods upon the encoder instance.
    *@param thePersistableObject the top level Persistable object to be encoded.
    */
    public DOMTreeEncoder(Document doc, Persistable thePersistableObject)
        throws XMLIOException {

        if (doc == null) {
            throw new XMLIOException("DOMTreeEncoder(Document, Persistable) got a null arg."
                + "  The first argument should be the DOM Document object to which the "
                + "tree to be encoded will belong, so that it may be appended to that "
                + "Document.");
        }

        if (thePersistableObject == null) {
            throw new XMLIOException("DOMTreeEncoder(Document, Persistable) got a null arg."
                + "  The second argument should be the top level Persistable object to "
                + "be encoded in the DOM tree.");
        }

        initEncoder(true, doc, null);

        this.PersistableTypeName = thePersistableObject.getClass().getName();
        this.TopLevelPersistableObject = thePersistableObject;

    } //DOMTreeEncoder(Document, Persistable (theObject))

    /**
    *Instantiates a DOMTreeEncoder given a valid W3C DOM Document and a Persistable
    *object; this encoder is in the on-the-fly output mode in which a DOM tree is
    *not specified by the caller, and this DOMTreeEncoder does the work to construct
    *the tree from methods invoked upon it to set data.  A DOMTreeEncoderCallback is
    *also given; after the top level object has been written, it is initialized with
    *the top level Persistable object and the elements it returns are appended to the tree.
    *@param doc a reference to a valid W3C DOM Document where this encoder will
    *put element and other DOM data as it processes methods upon the encoder instance.
    *@param thePersistableObject the top level Persistable object to be encoded.
    *@param inCallback a DOMTreeEncoderCallback supplying additional elements.
    */
    public DOMTreeEncoder(Document doc, Persistable thePersistableObject, DOMTreeEncoderCallback inCallback)
        throws XMLIOException {


        if (doc == null) {
            throw new XMLIOException("DOMTreeEncoder(Document, Persistable, DOMTreeEncoderCallback) got a "
                + "null arg.  The first argument should be the DOM Document object to which "
                + "the tree to be encoded will belong, so that it may be appended to that "
                + "Document.");
        }

        if (thePersistableObject == null) {
            throw new XMLIOException("DOMTreeEncoder(Document, Persistable, DOMTreeEncoderCallback) "
                + "got a null arg.  The second argument should be the top level Persistable "
                + "object to be encoded in the DOM tree.");
        }

        callback = inCallback;

        initEncoder(true, doc, null);

        this.PersistableTypeName = thePersistableObject.getClass().getName();
        this.TopLevelPersistableObject = thePersistableObject;

    }

    /**
    *Instantiates a DOMTreeEncoder given a Skeletal W3C DOM tree and a Persistable
    *object; this encoder is in skeletal Document output mode in which the caller
    *specifies a skeletal version of how the tree should be constructed to hold the
    *data once the data of the Persistable object passed is provided in calls to this
    *DOMTreeEncoder, then this DOMTreeEncoder replaces the data at the appropriate
    *leaves.
    *@param skeletalTree the root Element of the skeletal tree; its owner Document is
    *used for all new nodes.
    *@param thePersistableObject the top level Persistable object to be encoded.
    */
    public DOMTreeEncoder(Element skeletalTree, Persistable thePersistableObject)
        throws XMLIOException {

        if (skeletalTree == null) {
            throw new XMLIOException("DOMTreeEncoder(Element, Persistable) got a null arg."
                + "  The first argument should be the skeletal tree whose base or root "
                + "element is the element representing the top level Persistable type "
                + "being externalized.");
        }

        if (thePersistableObject == null) {
            throw new XMLIOException("DOMTreeEncoder(Element, Persistable) got a null arg."
                + "  The second argument should be the top level Persistable object to "
                + "be encoded in the DOM tree.");
        }

        initEncoder(false, skeletalTree.getOwnerDocument(), skeletalTree);

        this.PersistableTypeName = thePersistableObject.getClass().getName();
        this.TopLevelPersistableObject = thePersistableObject;

        setNodeStructures(skeletalTree);

    } //DOMTreeEncoder(Element skeletalTree, Persistable thePersistableObject)

     /**
    *Instantiates a DOMTreeEncoder given a Skeletal W3C DOM tree and a top-level Persistable
    *object; this encoder is in skeletal Document output mode in which the caller
    *specifies a skeletal version of how the tree should be constructed to hold the
    *data once the data of the Persistable object passed is provided in calls to this
    *DOMTreeEncoder, then this DOMTreeEncoder replaces the data at the appropriate
    *leaves.  A DOMTreeEncoderCallback is also given; after the top level object has
    *been written, it is initialized with the top level Persistable object and the
    *elements it returns are appended to the tree.
    *@param skeletalTree the root Element of the skeletal tree; its owner Document is
    *used for all new nodes.
    *@param thePersistableObject the top level Persistable object to be encoded.
    *@param inCallback a DOMTreeEncoderCallback supplying additional elements.
    */
    public DOMTreeEncoder(Element skeletalTree, Persistable thePersistableObject, DOMTreeEncoderCallback inCallback)
        throws XMLIOException {

        if (skeletalTree == null) {
            throw new XMLIOException("DOMTreeEncoder(Element, Persistable, DOMTreeEncoderCallback)"
                + " got a null arg.  The first argument should be the skeletal tree whose "
                + "base or root element is the element representing the top level Persistable "
                + "type being externalized.");
        }

        if (thePersistableObject == null) {
            throw new XMLIOException("DOMTreeEncoder(Element, Persistable, DOMTreeEncoderCallback)"
                + " got a null arg.  The second argument should be the top level Persistable "
                + "object to be encoded in the DOM tree.");
        }

        callback = inCallback;

        initEncoder(false, skeletalTree.getOwnerDocument(), skeletalTree);

        this.PersistableTypeName = thePersistableObject.getClass().getName();
        this.TopLevelPersistableObject = thePersistableObject;

        setNodeStructures(skeletalTree);

    } //DOMTreeEncoder(Element, Persistable, DOMTreeEncoderCallback)

    /**
    *Re-initializes a DOMTreeEncoder object to a state as if it were first setup with a
    *call to DOMTreeEncoder#DOMTreeEncoder(Element, Persistable).  If the tree is null,
    *reset(Persistable) is used instead.  The tree must belong to the DOM Document this
    *encoder was created with.
    */
    public void reset(Element skeletalTree, Persistable thePersistableObject)
        throws XMLIOException {

        if (thePersistableObject == null) {
            throw new XMLIOException("reset(Element, Persistable) got a null arg."
                + "  The second argument should be the top level Persistable object to "
                + "be encoded in the DOM tree.");
        }

        if (skeletalTree == null) {
            reset(thePersistableObject);
        }
        else {
            // The tree is compared by reference with the Document this encoder was built with,
            // because every new node is created from ActiveDoc.
            if (skeletalTree.getOwnerDocument() != this.ActiveDoc) {
                throw new XMLIOException("reset(Element tree, Persistable thePersistableObject)"
                    + " was invoked with a tree differing from the original DOM Document "
                    + "set for this DOMTreeEncoder.  This Document is set in either set of "
                    + "constructors, either via the Document argument, or by getting the "
                    + "parent Document from the Element argument.  To switch Document "
                    + "objects, you will need to get a new instance of the DOMTreeEncoder.");
            }

            // Both branches call initEncoder with false, so this reset always switches to skeletal
            // mode.
            if(MODE_createDOM)
                initEncoder(false,ActiveDoc,skeletalTree);
            else
                initEncoder(this.MODE_createDOM,ActiveDoc,skeletalTree);

            this.PersistableTypeName = thePersistableObject.getClass().getName();
            this.TopLevelPersistableObject = thePersistableObject;

            setNodeStructures(skeletalTree);
        }

    } //reset(Element, Persistable) in skeletal Document mode

    /**
    *Re-initializes a DOMTreeEncoder object to a state as if it were first setup with a
    *call to DOMTreeEncoder#DOMTreeEncoder(Document, Persistable), in the on-the-fly
    *Document-creating mode, keeping the current DOM Document.
    */
    public void reset(Persistable thePersistableObject) throws XMLIOException {

        if (thePersistableObject == null) {
            throw new XMLIOException("reset(Persistable) got a null arg."
                + "  The argument should be the top level Persistable object to "
                + "be encoded in the DOM tree.");
        }

        this.PersistableTypeName = thePersistableObject.getClass().getName();
        this.TopLevelPersistableObject = thePersistableObject;

        // Both branches call initEncoder with true, so this reset always switches to on-the-fly
        // mode with no tree. The next writeObject call then builds a new root.
        if(MODE_createDOM)
            initEncoder(MODE_createDOM,ActiveDoc,null);
        else
            initEncoder(true, ActiveDoc, null);

    } //reset(Persistable) in on-the-fly Document creation mode

    /**
    *Generic initialization method that sets the appropriate fields and call the
    *pieces of code that set up the base configuration of the DOM Tree.
    *@param doCreateDOM A mode flag that is set to true if a new DOM Tree is to be
    *created "on the fly", as it were; set by method argument.
    *@param doc The DOM Document with which all newly created Nodes or tree elements
    *in the DOM Tree are associated.
    *@param skeletalTree The base DOM Element that has the basic or rough skeletal
    *form in which the DOMTreeEncoder will do its work.
    */
    protected void initEncoder(boolean doCreateDOM, Document doc, Node skeletalTree) {

        // Reinitializing drops all saved stack state and resets the depth and the callback flag,
        // so the callback can run again after a reset.
        MODE_createDOM = doCreateDOM;

        ActiveDoc = doc;
        // In on-the-fly mode this is null until the first writeObject call creates the root
        // element.
        tree = skeletalTree;
        ActiveNode = skeletalTree;

        writeObjectDepth = 0;
        callbackFinished = false;

        Nodes = new Stack();
        ChildNodes = new Stack();
        ChildNodesUseStack = new Stack();

    } //initEncoder()

    public Node getTree () {
        return this.tree;
    }

    /**
     * This makes thisNode the current parent and builds one false "filled" flag per child node,
     * counting every child including text nodes. For example, three children give flags [false,
     * false, false]. A node with no children leaves the list and flags null, and a later skeletal
     * findNode then throws.
     */
    private void setNodeStructures(Node thisNode) throws XMLIOException {

        if (thisNode == null) {
            throw new XMLIOException("DOMTreeEncoder#setNodeStructures(Node thisNode) had null for argument.");
        }

        ActiveNode = thisNode;

        if (ActiveNode.hasChildNodes()) {

            ChildNodeList = ActiveNode.getChildNodes();

            iNrChildren = ChildNodeList.getLength();

            // The flags are indexed in step with ChildNodeList, so their positions must match
            // item(i).
            ChildNodesFilled = new Vector(iNrChildren);

            for (int i  = 0; i < iNrChildren; i++) {
                ChildNodesFilled.addElement(new Boolean(false));
            }
        }
        else {
            ChildNodeList = null;
            iNrChildren = 0;
            ChildNodesFilled = null;
        }

    } //setNodeStructures()

    /**
     * This saves the current navigation state before descending into a child element. In skeletal
     * mode it needs ActiveNode, ChildNodeList and ChildNodesFilled all set; in on-the-fly mode it
     * needs only ActiveNode.
     */
    private boolean pushEm() throws XMLIOException {

        boolean bSuccess = true;
        int nrMissing = 0;
        int iActiveNodeMissing = 0;
        int iChildNodeListMissing = 0;
        int iChildNodesFilledMissing = 0;

        if (this.ActiveNode == null) {
            nrMissing++;
            iActiveNodeMissing = 1;
        }

        if (this.ChildNodeList == null) {
            iChildNodeListMissing = 1;
            nrMissing++;
        }

        if (this.ChildNodesFilled == null) {
            iChildNodesFilledMissing = 1;
            nrMissing++;
        }

        // In on-the-fly mode a missing child list or filled-flag vector does not count as an
        // error. The missing count is recomputed from ActiveNode alone.
        if(MODE_createDOM) {
            iChildNodeListMissing = 0;
            iChildNodesFilledMissing = 0;
            nrMissing = iActiveNodeMissing + iChildNodeListMissing + iChildNodesFilledMissing;
        }

        if (nrMissing > 0) {

            String missingNodeNames = null;

            if (nrMissing >= 3) {
                missingNodeNames = "ActiveNode, ChildNodeList, and ChildNodesFilled were";
            }
            else if (nrMissing == 2) {
                if (iActiveNodeMissing == 0) {
                    missingNodeNames = "ChildNodeList and ChildNodesFilled were";
                }
                else if (iChildNodeListMissing == 0) {
                    missingNodeNames = "ActiveNode and ChildNodesFilled were";
                }
                else if (iChildNodesFilledMissing == 0) {
                    missingNodeNames = "ActiveNode and ChildNodeList were";
                }
            }
            else if (nrMissing == 1) {
                if (iActiveNodeMissing == 1) {
                    missingNodeNames = "ActiveNode was";
                }
                else if (iChildNodeListMissing == 1) {
                    missingNodeNames = "ChildNodeList was";
                }
                else if (iChildNodesFilledMissing == 1) {
                    missingNodeNames = "ChildNodesFilled was";
                }
            }

            throw new XMLIOException(missingNodeNames + " null."
                + "  Make sure to use the constructor DOMTreeEncoder(Element tree, "
                + "Persistable thePersistableObject) or the constructor DOMTreeEncoder"
                + "(Document doc, Persistable thePersistableObject) to give the DOM "
                + "tree or DOM Document to the encoder.");

        }

        nrMissing = 0;

        Nodes.push(ActiveNode);

        // The child-list stacks are used only in skeletal mode, and popEm mirrors this condition.
        // If the mode changed between a push and its pop, the stacks would be out of step.
        if(!MODE_createDOM){
            // Stack.push returns its argument, so these tests fail only when the pushed value is
            // null. The earlier null checks already rule that out.
            bSuccess = bSuccess && ChildNodes.push(ChildNodeList) != null;
            bSuccess = bSuccess && ChildNodesUseStack.push(ChildNodesFilled) != null;
        }

        return bSuccess;

    } //this.pushEm()

    /**
     * This restores the state saved by the matching pushEm call. An unmatched pop throws
     * EmptyStackException, which this method does not catch.
     */
    private boolean popEm() {

        boolean bSuccess = true;

        ActiveNode = (Node) Nodes.pop();
        iNrChildren = 0;

        if(!MODE_createDOM){
            ChildNodeList = (NodeList) ChildNodes.pop();
            ChildNodesFilled = (Vector) ChildNodesUseStack.pop();
            // iNrChildren is recomputed from the restored list so that findNode scans the parent's
            // children again.
            iNrChildren = ChildNodeList.getLength();
        }

        return bSuccess;

    } //this.popEm()

    /**
     * The single-argument form carries no class name. In on-the-fly mode it writes
     * className="null", which is the form used for null objects in setObject and the related
     * setters.
     */
    private Node findNode(String theNodeName) throws XMLIOException {

        if (!MODE_createDOM && (ChildNodeList == null || ChildNodesFilled == null)) {
            throw new XMLIOException("DOMTreeEncoder#findNode(String tagName) was called with "
                + "ChildNodeList or ChildNodesFilled as null.  Be sure to use the constructor "
                + "DOMTreeEncoder(Document doc, Persistable thePersistableObject) or DOMTreeEncoder"
                + "(Element tree, Persistable thePersistableObject) or call the method "
                + "DOMTreeEncoder#reset(Element tree, Persistable thePersistableObject) to give "
                + "the DOM tree to the encoder.");
        }

        return findNode(theNodeName, null);

    }

    /**
     * In on-the-fly mode this always creates and appends a new element named after the field, so
     * calling a setter twice for the same name gives two elements. A null class name is stored as
     * the literal text "null".
     */
    private Node findNode(String theNodeName, String theClassAttribute) throws XMLIOException {

        if (MODE_createDOM) {
            Element newElement = ActiveDoc.createElement(theNodeName);
            if (theClassAttribute != null) {
                newElement.setAttribute("className", theClassAttribute);
            }
            else {
                newElement.setAttribute("className", "null");
            }
            ActiveNode.appendChild(newElement);
            return newElement;
        }

        if (ChildNodeList == null || ChildNodesFilled == null) {
            throw new XMLIOException("DOMTreeEncoder#findNode(String tagName, String tagAttributeValue) "
                + "was called with ChildNodeList or ChildNodesFilled as null.  Be sure to use the constructor "
                + "DOMTreeEncoder(Document doc, Persistable thePersistableObject) or DOMTreeEncoder"
                + "(Element tree, Persistable thePersistableObject) or call the method "
                + "DOMTreeEncoder#reset(Element tree, Persistable thePersistableObject) to give "
                + "the DOM tree to the encoder.");
        }

        // In skeletal mode the first element child with a matching name and a false flag in
        // ChildNodesFilled is returned. Its flag is then set to true, so a repeated name resolves
        // to the next unfilled match. The className argument is not compared at all.
        Node theFinalNode = null;

        if (theFinalNode == null) {
            for (int i = 0; i < iNrChildren; i++) {
                if (!((Boolean) ChildNodesFilled.elementAt(i)).booleanValue()) {
                    if (ChildNodeList.item(i).getNodeName().equals(theNodeName) &&
                        ChildNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        theFinalNode = (Node) ChildNodeList.item(i);
                        ChildNodesFilled.setElementAt(Boolean.TRUE, i);
                        return theFinalNode;
                    }
                }
            }
            // In skeletal mode this method never returns null; it throws instead. The null checks
            // that callers make after calling it can therefore only matter in theory.
            throw new XMLIOException("The method \"findNode(tagName: String, tagAttributeValue : String) : Node\" "
                + "could not find Node \"" + theNodeName + "\" in the DOM Tree as a child of Node \""
                + ActiveNode.getNodeName() + "\".");
        }

        return theFinalNode;

    } //findNode()

    private void setCDataSectionLeaf(Node theNode, String theValue) throws XMLIOException {

        if (theNode == null) {
            throw new XMLIOException("The method DOMTreeEncoder#setCDataSectionLeaf(Node theNode, String value)"
                + " got null for theNode.");
        }

        // Any existing children of the target, including placeholders from a skeletal tree, are
        // removed first, so the element holds only the new value.
        CDATASection cd = ActiveDoc.createCDATASection(theValue);

        Node n;

        //Clean out the originally existing Children, if there are any
        while (null != (n = theNode.getFirstChild())) {
            theNode.removeChild(n);
        }

        theNode.appendChild(cd);

    } //setCDataSectionLeaf()

    private void setTextLeaf(Node theNode, String theValue) throws XMLIOException {

        if (theNode == null) {
            throw new XMLIOException("The method DOMTreeEncoder#setTextLeaf(Node theNode, String value)"
                + " got null for theNode.");
        }

        // The text is escaped by the DOM when it is serialized. Values are written as plain Java
        // toString() output.
        Text txt = ActiveDoc.createTextNode(theValue);

        Node n;

        //Clean out the originally existing Children, if there are any
        while (null != (n = theNode.getFirstChild())) {
            theNode.removeChild(n);
        }

        theNode.appendChild(txt);

    } //setTextLeaf

    private void setNullLeaf(Node theNode) throws XMLIOException {

        if (theNode == null) {
            throw new XMLIOException("The method DOMTreeEncoder#setNullLeaf(Node theNode, String value)"
                + " got null for theNode.");
        }

        // A null value is represented as a child element named "null", not as an empty element.
        // This keeps it distinct from an empty string.
        Element el = ActiveDoc.createElement("null");

        Node n;

        //Clean out the originally existing Children, if there are any
        while (null != (n = theNode.getFirstChild())) {
            theNode.removeChild(n);
        }

        theNode.appendChild(el);

    } //setNullLeaf()

    /**
     * This uses Java serialization of the whole object graph while holding the object's monitor,
     * so that other threads synchronizing on it cannot change it during the write. Every I/O
     * failure is rethrown as an XMLIOException with only its text kept.
     */
    private byte[] serializeObject(Object obj)
            throws XMLIOException {

        try (ByteArrayOutputStream bream = new ByteArrayOutputStream()) {
            try (ObjectOutputStream os = new ObjectOutputStream(bream)) {
                synchronized (obj) {
                    os.writeObject(obj);
                }
                os.flush();
            }
            // The ObjectOutputStream is closed by this point, so all buffered bytes are already in
            // bream.
            return bream.toByteArray();
        }
        catch (InvalidClassException ice) {
            throw new XMLIOException("InvalidClassException caught in serializeObject(Object): " + ice);
        }
        catch (NotSerializableException nse) {
            throw new XMLIOException("NotSerializableException caught in serializeObject(Object): " + nse);
        }
        catch (IOException ioe) {
            throw new XMLIOException("IOException caught in serializeObject(Object): " + ioe);
        }
    }

    /**
     * DEVELOPERS - WE DO NOT SUPPORT THIS METHOD
     */
    @Override
    public void setAsciiStream(String fieldName, InputStream x, int length)
        throws XMLIOException {
            throw new XMLIOException("The method \"setAsciiStream\" is not supported");
    }

    /**
    *Creates the parent BigDecimal element in the DOM Document with the classname or
    *object type of java.math.BigDecimal along with the child Text node of value x.
    */
    @Override
    public void setBigDecimal(String fieldName, BigDecimal x)
        throws XMLIOException {

        Element elementParent = (Element) findNode(fieldName, "java.math.BigDecimal");
        if (x != null) {
            setTextLeaf(elementParent, x.toString());
        }
        else {
            setNullLeaf(elementParent);
        }

    }

    /**
     * DEVELOPERS - WE DO NOT SUPPORT THIS METHOD
     */
    @Override
    public void setBinaryStream(String fieldName, InputStream x, int length)
        throws XMLIOException {
            throw new XMLIOException("The method \"setBinaryStream\" is not supported");
    }

    /**
    *Creates a parent Element designated by the "boolean" classname (boolean primitive)
    *along with a text node child with the Boolean object form of the boolean value.
    */
    @Override
    public void setBoolean(String fieldName, boolean x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "boolean");

        // Boolean text is "true" or "false".
        setTextLeaf(element, new Boolean(x).toString());

    }

    /**
    *Creates a parent Element designated by the "java.lang.Boolean" or Boolean object
    *type name along with a text node child.  If the object is null, a null node is
    *inserted rather.
    */
    @Override
    public void setBooleanObject(String fieldName, Boolean x) throws XMLIOException {

        Element elementParent = (Element) findNode(fieldName, "java.lang.Boolean");
        if (x != null) {
            setTextLeaf(elementParent, x.toString());
        }
        else {
            setNullLeaf(elementParent);
        }

    }

    /**
    *Creates a parent Element designated by the "byte" classname (byte primitive)
    *along with a text node child with the Byte object form of the byte value.
    */
    @Override
    public void setByte(String fieldName, byte x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "byte");

        setTextLeaf(element, new Byte(x).toString());

    }

    /**
    *Creates a parent Element designated by the "java.lang.Byte" or Byte object
    *type name along with a text node child.  If the object is null, a null node is
    *inserted rather.
    */
    @Override
    public void setByteObject(String fieldName, Byte x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "java.lang.Byte");

        if (x != null) {
            setTextLeaf(element, x.toString());
        }
        else {
            setNullLeaf(element);
        }

    }

    /**
    *Creates a parent element named after the field name with the attribute of
    *class type (object or primitive) and a child node with the bytes, encoded
    *by wt.util.xml.io.ByteHexEncoder (using hexadecimal), as the textual
    *representation for the byte array (with an attribute recording that name).
    */
    @Override
    public void setBytes(String fieldName, byte[] x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "byte[]");

        element.setAttribute("encodingType", "wt.util.xml.io.ByteHexEncoder");

        CharacterEncoder encoder = new ByteHexEncoder();

        if (x != null) {
            setTextLeaf(element, encoder.encode(x) );
        }
        else {
            setNullLeaf(element);
        }

    }

    /**
    *Creates a parent element named after the field name with the attribute of
    *class type char and a child node in a CDATASection node with the bytes of
    *the Character object form of the char encoded by wt.util.xml.io.ByteHexEncoder
    *in hex form (an attribute recording the encoding algorithm).
    */
    @Override
    public void setChar(String fieldName, char x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "char" );

        element.setAttribute("encodingType", "wt.util.xml.io.ByteHexEncoder");

        CharacterEncoder encoder = new ByteHexEncoder();

        // The char is converted to bytes with the platform default charset, then hex-encoded. A
        // reader must use the same charset to get the char back.
        setCDataSectionLeaf(element, encoder.encode((new Character(x)).toString().getBytes() ));

    }

    /**
    *Creates a parent element named after the field name with the attribute of
    *class type "java.lang.Character" and, when the Character object is not null, a
    *CDATASection child with its bytes encoded by wt.util.xml.io.ByteHexEncoder and an
    *attribute recording that encoding.  If the object is null, a null node is inserted.
    */
    @Override
    public void setCharObject(String fieldName, Character x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "java.lang.Character");

        CharacterEncoder encoder = new ByteHexEncoder();

        if (x != null) {
            // The encodingType attribute is set only for a non-null value. A null Character
            // element has a className attribute but no encoding.
            element.setAttribute("encodingType", "wt.util.xml.io.ByteHexEncoder");
            setCDataSectionLeaf(element, encoder.encode(x.toString().getBytes()));
        }
        else {
            setNullLeaf(element);
        }

    }

    /**
    *Creates a parent Element designated by the "java.sql.Date" classname
    *along with a child text node containing the String representation of the
    *Date object in the ISO format (yyyy-mm-dd).  If the Date object is null,
    *a null node is inserted rather.
    */
    @Override
    public void setDate(String fieldName, Date x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "java.sql.Date");
        if (x != null) {
            setTextLeaf(element, x.toString());
        }
        else {
            setNullLeaf(element);
        }

    }

    /**
    *Creates a parent Element designated by the "double" classname (double primitive)
    *along with a text node child with the Double object form of the double value.
    */
    @Override
    public void setDouble(String fieldName, double x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "double");

        setTextLeaf(element, new Double(x).toString());

    }

    /**
    *Creates a parent Element designated by the "java.lang.Double" or Double object
    *type name along with a text node child.  If the object is null, a null node is
    *inserted rather.
    */
    @Override
    public void setDoubleObject(String fieldName, Double x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "java.lang.Double");
        if (x != null) {
            setTextLeaf(element, x.toString());
        }
        else {
            setNullLeaf(element);
        }

    }

    /**
    *Creates a parent Element designated by the "float" classname (float primitive)
    *along with a text node child with the Float object form of the float value.
    */
    @Override
    public void setFloat(String fieldName, float x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "float");

        setTextLeaf(element, new Float(x).toString());

    }

    /**
    *Creates a parent Element designated by the "java.lang.Float" classname
    *or Float object type name along with a text node child.  If the object is
    *null, a null tag is inserted rather.
    */
    @Override
    public void setFloatObject(String fieldName, Float x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "java.lang.Float");
        if (x != null) {
            setTextLeaf(element, x.toString());
        }
        else {
            setNullLeaf(element);
        }

    }

    /**
    See 'setObject' API.
    */
    @Override
    public void setInlineObject(String fieldName, String className, Serializable x)
        throws XMLIOException {
        Element elementParent;
        if (x != null) {
            // The class name is written through parseClassGetName, not taken raw from
            // getClass().getName().
            String binaryClassName = XMLMechanismUtilities.parseClassGetName(x.getClass().getName());
            elementParent = (Element) findNode(fieldName, binaryClassName);
            if (elementParent == null) {
                throw new XMLIOException("The method \"findNode\" could not find Node \""
                    + fieldName + "\" with classname \"" + binaryClassName + "\" and returned null to "
                    + "\"setObject\"");
            }
            byte[] outBuff = serializeObject(x);
            // The serialized bytes go through Char3in4Encoder, and the encodingType attribute
            // names that encoder so a reader can pick the matching decoder.
            String charsOut = (new wt.util.xml.io.Char3in4Encoder()).encode(outBuff);
            elementParent.setAttribute("encodingType",
                "wt.util.xml.io.Char3in4Encoder");
            setTextLeaf(elementParent, charsOut);
        }
        else {
            elementParent = (Element) findNode(fieldName);
            if (elementParent == null) {
                throw new XMLIOException("The method \"findNode\" could not find Node \""
                        + fieldName + "\" and returned null to \"setObject\"");
            }
            setNullLeaf(elementParent);
        }

    }

    /**
    *Creates a parent Element designated by the "int" classname (integer primitive)
    *along with a text node child with the Integer object form of the int value.
    */
    @Override
    public void setInt(String fieldName, int x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "int");
        setTextLeaf(element, new Integer(x).toString());

    }

    /**
    *Creates a parent Element designated by the "java.lang.Integer" classname
    *or Integer object type name that wraps an int with a text node child.
    *If the Integer object is null, an element called "null" is inserted
    *rather.
    */
    @Override
    public void setIntObject(String fieldName, Integer x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "java.lang.Integer");

        if (x != null) {
            setTextLeaf(element, x.toString());
        }
        else {
            setNullLeaf(element);
        }

    }

    /**
    *Creates a parent Element designated by the "long" classname (long integer
    *primitive) along with a text node child with the Long object form of the
    *long integer value.
    */
    @Override
    public void setLong(String fieldName, long x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "long");

        setTextLeaf(element, new Long(x).toString());

    }

    /**
    *Creates a parent Element designated by the "java.lang.Long" classname
    *or Long object type name that wraps a long integer with a text node child.
    *If the Long object is null, an element called "null" is inserted rather.
    */
    @Override
    public void setLongObject(String fieldName, Long x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "java.lang.Long");
        if (x != null) {
            setTextLeaf(element, x.toString());
        }
        else {
            setNullLeaf(element);
        }

    }

    /**
    * DEVELOPERS - WE DO NOT SUPPORT THIS METHOD
    */
    @Override
    public void setNull(String fieldName, int sqlType) throws XMLIOException {
            throw new XMLIOException("The method \"setNull\" is not supported");
    }

    /**
     * DEVELOPERS - PLEASE DO NOT USE THIS METHOD FOR SERIALIZING LARGE OBJECTS.
     */
    @Override
    public void setObject(String fieldName, Object x) throws XMLIOException {

        Element elementParent;
        if (x != null) {
            String binaryClassName = XMLMechanismUtilities.parseClassGetName(x.getClass().getName());
            elementParent = (Element) findNode(fieldName, binaryClassName);
            if (elementParent == null) {
                throw new XMLIOException("The method \"findNode\" could not find Node \""
                    + fieldName + "\" with classname \"" + binaryClassName + "\" and returned null to "
                    + "\"setObject\"");
            }
            byte[] outBuff = serializeObject(x);

            String charsOut = (new wt.util.xml.io.Char3in4Encoder()).encode(outBuff);
            elementParent.setAttribute("encodingType",
                "wt.util.xml.io.Char3in4Encoder");
            setTextLeaf(elementParent, charsOut);
        }
        else {
            elementParent = (Element) findNode(fieldName);
            if (elementParent == null) {
                throw new XMLIOException("The method \"findNode\" could not find Node \""
                        + fieldName + "\" and returned null to \"setObject\"");
            }
            setNullLeaf(elementParent);
        }

    }

    /**
    *Writes the object with Java serialization, encoded as text by
    *wt.util.xml.io.Char3in4Encoder, under an element carrying its class name.
    *If the object is null, a null node is inserted rather.
    */
    @Override
    public void setSmallObject(String fieldName, Serializable x) throws XMLIOException {

        Element elementParent;
        if (x != null) {
            String binaryClassName = XMLMechanismUtilities.parseClassGetName(x.getClass().getName());
            elementParent = (Element) findNode(fieldName, binaryClassName);
            if (elementParent == null) {
                throw new XMLIOException("The method \"findNode\" could not find Node \""
                    + fieldName + "\" with classname \"" + binaryClassName + "\" and returned null to "
                    + "\"setSmallObject\"");
            }
            byte[] outBuff = serializeObject(x);
            String charsOut = (new wt.util.xml.io.Char3in4Encoder()).encode(outBuff);
            elementParent.setAttribute("encodingType",
                "wt.util.xml.io.Char3in4Encoder");
            setTextLeaf(elementParent, charsOut);
        }
        else {
            elementParent = (Element) findNode(fieldName);
            if (elementParent == null) {
                throw new XMLIOException("The method \"findNode\" could not find Node \""
                        + fieldName + "\" and returned null to \"setSmallObject\"");
            }
            setNullLeaf(elementParent);
        }

    }

    /**
    *Creates a parent Element designated by the "short" classname (short integer primitive)
    *along with a text node child with the Short object form of the short integer value.
    */
    @Override
    public void setShort(String fieldName, short x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "short");

        setTextLeaf(element, new Short(x).toString());

    }

    /**
    *Creates a parent Element designated by the "java.lang.Short" classname
    *or Short object type name that wraps a short integer with a text node child.
    *If the Short object is null, an element called "null" is inserted rather.
    */
    @Override
    public void setShortObject(String fieldName, Short x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "java.lang.Short");
        if (x != null) {
            setTextLeaf(element, x.toString());
        }
        else {
            setNullLeaf(element);
        }

    }

    /**
    *Writes the XML text the same way as setString(String, String).
    */
    @Override
    public void setSQLXML(String fieldName, String x) throws SQLException {

        // setSQLXML, setString and setStringLargeObject all write identical output under the class
        // name java.lang.String.
        Element element = (Element) findNode(fieldName, "java.lang.String");
        CharacterEncoder encoder = new Char3in4Encoder();

        if (x != null) {
            element.setAttribute("encodingType", "wt.util.xml.io.Char3in4Encoder");
            // The string's bytes use the platform default charset before encoding. The encoded
            // text is then placed in a CDATA section.
            setCDataSectionLeaf(element, encoder.encode(x.getBytes()));
        }
        else {
            setNullLeaf(element);
        }

    }


    /**
     * DEVELOPERS - PLEASE DO NOT USE THIS METHOD FOR SERIALIZING LARGE OBJECTS.
    *Creates a parent element named after the field name and a child node in a
    *CDATASection node with the bytes of the String, encoded by
    *wt.util.xml.io.Char3in4Encoder.  If the String is null, a null node is inserted rather.
    */

    @Override
    public void setString(String fieldName, String x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "java.lang.String");
        CharacterEncoder encoder = new Char3in4Encoder();

        if (x != null) {
            element.setAttribute("encodingType", "wt.util.xml.io.Char3in4Encoder");
            setCDataSectionLeaf(element, encoder.encode(x.getBytes()));
        }
        else {
            setNullLeaf(element);
        }

    }

    /**
     * DEVELOPERS - PLEASE DO NOT USE THIS METHOD FOR SERIALIZING LARGE OBJECTS.
     */
    @Override
    public void setStringLargeObject(String fieldName, String x) throws SQLException {

        Element element = (Element) findNode(fieldName, "java.lang.String");
        CharacterEncoder encoder = new Char3in4Encoder();

        if (x != null) {
            element.setAttribute("encodingType", "wt.util.xml.io.Char3in4Encoder");
            setCDataSectionLeaf(element, encoder.encode(x.getBytes()));
        }
        else {
            setNullLeaf(element);
        }

    }

    /**
    *Creates a parent Element designated by the "java.sql.Time" classname
    *along with a child text node containing the String representation of the
    *Time object (hh:mm:ss).
    *If the Time object is null, a null node is inserted rather.
    */

    @Override
    public void setTime(String fieldName, Time x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "java.sql.Time");
        if (x != null) {
            setTextLeaf(element, x.toString());
        }
        else {
            setNullLeaf(element);
        }

    }

    /**
    *Creates a parent Element designated by the "java.sql.Timestamp" classname
    *along with a child text node containing the String representation of the
    *Timestamp object.
    *If the Timestamp object is null, a null node is inserted rather.
    */
    @Override
    public void setTimestamp(String fieldName, Timestamp x) throws XMLIOException {

        Element element = (Element) findNode(fieldName, "java.sql.Timestamp");
        if (x != null) {
            setTextLeaf(element, x.toString());
        }
        else {
            setNullLeaf(element);
        }

    }

    /**
    * DEVELOPERS - WE DO NOT SUPPORT THIS METHOD
    */
    @Override
    public void setUnicodeStream(String fieldName, InputStream x, int length)
        throws XMLIOException {
            throw new XMLIOException("The method \"setUnicodeStream\" is not supported");
    }


    /**
     * DEVELOPERS - WE DO NOT SUPPORT THIS METHOD
     */
    @Override
    public void setLobLocator(String fieldName, LobLocator locator)
    throws XMLIOException {
        throw new XMLIOException("The method \"setLobLocator\" is not supported");
    }

    /**
    *Creates a parent Element named elementName with a className attribute from cls
    *and lets the object write its fields beneath it.  If the object is null, a null
    *element is appended instead.  After the top level object is written, elements
    *from the callback, if any, are appended beside it.
    */
    @Override
    public void writeObject(String elementName, ObjectMappable obj, Class cls, boolean nullable) throws XMLIOException {

        writeObjectDepth++;
        String className = cls.getName();
        Element theElement = null;

        // The top level object must already have persist info with an object identifier. The oid
        // written here is always the top level object's, even when this call is encoding a nested
        // object.
        long oid = TopLevelPersistableObject.getPersistInfo().getObjectIdentifier().getId();

        // Two modes share this method: on-the-fly mode builds the elements here, while skeletal
        // mode only fills elements that already exist in the caller's tree. The depth counter is
        // raised before either branch, and it is lowered only after a normal return, so an
        // exception leaves writeObjectDepth above its entry value.
        if (MODE_createDOM) {
            try {

                // In on-the-fly mode the root element is created lazily on the first writeObject
                // call. It is named after PersistableTypeName and carries the top level oid.
                if (tree == null) {
                    if (PersistableTypeName != null) {
                        Element anotherElement = ActiveDoc.createElement(PersistableTypeName);
                        // The oid is stored as its decimal string.
                        anotherElement.setAttribute("oid", String.valueOf(oid));
                        tree = anotherElement;
                        // The new root is never appended to ActiveDoc, so the caller reaches it
                        // through getTree(). setNodeStructures also makes the root the ActiveNode,
                        // which is why the first element below lands under it.
                        setNodeStructures(tree);
                    }
                    else {
                        throw new XMLIOException("writeObject() failed because the type name of the persistable "
                            + "object being encoded was not set.  Use the DOMTreeEncoder(Document doc, Persistable "
                            + "thePersistableObject) constructor or the reset(Persistable thePersistableObject)"
                            + " method to set the persistable object before writeObject() is called in "
                            + "on-the-fly encoding mode for the first time."
                        );
                    }

                }

                theElement = ActiveDoc.createElement(elementName);

                theElement.setAttribute("className", className);

                // The element is attached to the current parent before the stacks are pushed.
                // pushEm therefore saves the parent, and popEm restores it once the nested fields
                // are written.
                ActiveNode.appendChild(theElement);

                // In on-the-fly mode pushEm only requires ActiveNode to be non-null, since the
                // child list and filled flags are not used in this mode.
                if (!pushEm()) {
                    throw new XMLIOException("Unable to push one or more stacks needed to navigate the DOM tree.  "
                        + "ActiveNode is \"" + ActiveNode.getNodeName() + "\".");
                }

                // From here on, every set* call made by writeExternal appends its elements under
                // theElement.
                setNodeStructures(theElement);

                if (obj != null) {
                    obj.writeExternal(this);
                    // The callback runs only once, after the outermost object finishes writing.
                    // Nested writeObject calls see a depth above 1 and skip it, and
                    // callbackFinished stops it from running again until initEncoder clears the
                    // flag.
                    if (writeObjectDepth == 1 && callback != null && !callbackFinished) {

                        callback.initialize(TopLevelPersistableObject);

                        // ActiveNode is still theElement at this point, so its parent is the node
                        // the element was appended to. Callback elements therefore become siblings
                        // of the top level element, not children of it.
                        Node nd = ActiveNode.getParentNode();
                        Element theReturnedElement = null;

                        while ((theReturnedElement = callback.getNextElement()) != null) {
                            nd.appendChild(theReturnedElement);
                        }

                        callbackFinished = true;
                    }
                }
                else {
                    // Because ActiveNode is theElement here, the "null" child goes inside the
                    // element that was just created.
                    setNullLeaf(ActiveNode);
                }

                // Pushes and pops must pair up exactly. Any set* call that throws in between
                // leaves the stacks unbalanced for the rest of this encoder's life unless reset is
                // called.
                if (!popEm()) {
                    throw new XMLIOException("Unable to pop one or more stacks needed to navigate the DOM tree.  "
                        + "ActiveNode is \"" + ActiveNode.getNodeName() + "\".");
                }

            }
            catch(Exception e)
            {
                // Every failure in on-the-fly mode is rewrapped as an XMLIOException, including
                // XMLIOExceptions thrown by the nested writes. The original is kept only as text
                // in the message.
                throw new XMLIOException("The method \"writeObject\" caught an exception with MODE_createDOM "
                    + "(on-the-fly mode) true: " + e);
            }
        }
        else {
            // At the top level in skeletal mode, ActiveNode is the skeletal root. Its oid
            // attribute is filled in only when it holds the literal text "null". A root without an
            // oid attribute returns "" from getAttribute, so it keeps no oid at all.
            if (writeObjectDepth == 1) {
                String oidStr = ((Element)ActiveNode).getAttribute("oid");
                if (oidStr.equals("null")) {
                    ((Element)ActiveNode).setAttribute("oid", String.valueOf(oid));
                }
            }

            // Skeletal mode looks for a matching child element by name. A null object is written
            // into that element directly, without pushing, because no fields follow it.
            theElement = (Element) findNode(elementName, className);

            if (theElement == null) {
                throw new XMLIOException("The method \"findNode\" could not find Node \""
                    + elementName + "\" (" + className + ") and returned null to \"writeObject\"");
            }

            if (obj == null) {
                setNullLeaf(theElement);
            }
            else {
                if (!pushEm()) {
                    throw new XMLIOException("Unable to push one or more stacks needed to navigate the DOM tree.  "
                        + "ActiveNode is \"" + ActiveNode.getNodeName() + "\".");
                }
                // The nested fields of obj are searched for among the children of theElement, not
                // among the children of the skeletal root.
                setNodeStructures(theElement);
                try {
                    obj.writeExternal(this);
                    // This is the same one-time callback step as in on-the-fly mode. Its elements
                    // are appended to the parent of theElement.
                    if (writeObjectDepth == 1 && callback != null && !callbackFinished) {

                        callback.initialize(TopLevelPersistableObject);

                        Node nd = ActiveNode.getParentNode();
                        Element theReturnedElement = null;

                        while ((theReturnedElement = callback.getNextElement())!= null) {
                            nd.appendChild(theReturnedElement);
                        }

                        callbackFinished = true;
                    }

                } catch (Exception e) {
                    throw new XMLIOException("The method \"writeObject\" caught an exception trying to call "
                        + "obj.writeExternal(this) with MODE_createDOM false (skeletal Document mode): " + e);
                }
                if (!popEm()) {
                    throw new XMLIOException("Unable to pop one or more stacks needed to navigate the DOM tree.  "
                        + "ActiveNode is \"" + ActiveNode.getNodeName() + "\".");
                }
            }
        }

        // On a normal return the depth goes back to its entry value, so the next top level call is
        // at depth 1 again.
        writeObjectDepth--;

    }

    /**
    *Returns the node name of the current DOM Tree base Element.
    */
    @Override
    public String getContainer() {
        // This throws NullPointerException in on-the-fly mode before the first writeObject call,
        // because tree is still null then.
        return this.tree.getNodeName();
    }

    /**
    *Sets the type name used for the base Element when the tree is created on the fly.
    */
    public void setContainer(String newType) {
        // This takes effect only if called before the first writeObject call in on-the-fly mode,
        // since the root is created just once.
        this.PersistableTypeName = newType;
    }

}
