package wt.templateutil.navigationbar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import wt.util.WTRuntimeException;

/**
 * Builds the navigation trees of an XML file. Each element below the document element is a
 * tree, named by its "Name"; each element nested in a tree is a node of it, nested as in the
 * file. The values of a tree or node (Name, Action, Method, Tree_Action_Delegate,
 * In_Minimum_List, Resource_Bundle, Resource_Key: see NavigationTreeNode) are its attributes or
 * its child elements of those names that hold only text.
 */
public class NavigationBarTreeBuilder {

    public List buildNavigationTrees(String fileName) {
        List trees = new ArrayList();
        try {
            // The document element only wraps the trees; its own values are not read.
            Element top = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
            for (Element tree : nodeElements(top)) {
                NavigationTreeNode root = new NavigationTreeNode(true);
                addChildren(root, tree);
                // The tree's name is its Name value; a tree without one gets a null name.
                trees.add(new NavigationTreeModel(values(tree).get(NavigationTreeNode.NAME), root));
            }
        } catch (Exception e) {
            // Any failure to parse or build ends the whole read with the file named, so no partial
            // list is returned.
            throw new WTRuntimeException(e, "Navigation trees of " + fileName + " cannot be read");
        }
        return trees;
    }

    private void addChildren(NavigationTreeNode parent, Element element) {
        for (Element child : nodeElements(element)) {
            NavigationTreeNode node = new NavigationTreeNode(values(child));
            // The parent is linked both ways before the recursion, so deeper nodes hang off a node
            // already in the tree.
            node.setParent(parent);
            parent.addChild(node);
            addChildren(node, child);
        }
    }

    /** The values of the element: its attributes and its text-only child elements. */
    private static HashMap<String, String> values(Element element) {
        HashMap<String, String> values = new HashMap<String, String>();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            values.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // A child holding only text, such as <Action>x</Action>, is a value and not a node.
            // Children are read after attributes, so a child replaces an attribute of the same
            // name, and of repeated children the last wins.
            if (children.item(i) instanceof Element && isTextOnly((Element) children.item(i))) {
                values.put(children.item(i).getNodeName(), children.item(i).getTextContent().trim());
            }
        }
        return values;
    }

    /** The child elements that are trees or nodes: those with child elements or attributes. */
    private static List<Element> nodeElements(Element element) {
        List<Element> result = new ArrayList<Element>();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // An empty element without attributes, such as <X/>, counts as a value and is not made
            // a node.
            if (child instanceof Element && (!isTextOnly((Element) child) || child.getAttributes().getLength() > 0)) {
                result.add((Element) child);
            }
        }
        return result;
    }

    private static boolean isTextOnly(Element element) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                return false;
            }
        }
        // Attributes make an element a node even without child elements: <Node Name="a"/> is a
        // node, <Name>a</Name> a value.
        return element.getAttributes().getLength() == 0;
    }
}
