package wt.visitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import wt.fc.Link;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

/**
 * This class is a basic expander.  Objects that implement the Expander interface need to understand how to take
 * Persistable object and return a List of all of the Persistables one level away (or two levels away if following
 * through Link objects).  Nodes would be returned in the List with their associated Link.  If the nodes have no
 * associated link the link in the list would have to be null.  This object needs to store the list for later retrieval.
 *
 * <BR><BR>The Expander interface uses the method expand to do the expansion and then operates like an enumeration to
 * return the nodes one at a time.  <tt>hasMoreElements</tt> tells you if there are more elements in the enumeration, and
 * <tt>nextElement</tt> returns a reference to the next node to use.  <tt>getNode</tt> returns the same value as the call
 * to <tt>nextElement</tt>, except the issuance of <tt>nextElement</tt> increments a marker so that the next call to
 * <tt>nextElement</tt> will not return the same node.
 */
public class BasicExpander implements Expander {

    /**
     * Set only by the four-argument expand. Calling hasMoreElements or nextElement before any
     * expansion throws a NullPointerException.
     */
    private Enumeration enumNodes;
    private Enumeration enumLinks;
    private Vector nodes;
    private Vector links;
    private Link link;
    private Persistable node;
    private ConfigSpec spec;

    /**
     * This method does the expansion based on the parameters and internal data.  This is an empty method to be implemented
     * by the actual object.
     *
     * @param node the node to expand
     * @param role the role to expand on
     * @param config a configuration specification to apply to the expansion
     * @throws WTException
     */
    public void expand(Persistable node, String role, Object config) throws WTException {
    }

    /**
     * This method gets the current Link in the Expander.  The current Link is the link by which the current node
     * associated.  When the Expander is reset, the current link is null.
     *
     * @return the link (a Link)
     */
    public Link  getLink() {
        return link;
    }

    /**
     * This method gets the current node of the Expander.  The current node is the node that was last returned by <tt>
     * nextElement</tt>.
     *
     * @return the current node (a Persistable)
     */
    public Persistable  getNode() {
        return node;
    }

    /**
     * This determines if the enumeration contains more elements.  This forwards the request to the hasMoreElements method
     * of the enumeration.
     *
     * @return the value of <tt>hasMoreElements</tt> (a boolean)
     */
    public boolean  hasMoreElements() {
        return enumNodes.hasMoreElements();
    }

    /**
     * This method gets the next node and causes this object to re-point to that node/link, so that <tt>getNode</tt> will
     * return that same node [Note: <tt>nextElement</tt> has side causes].  Calling this method invokes <tt>nextElement</tt>
     * in the enumeration that is internal to this object.
     *
     * @return the current node (a Persistable)
     */
    public Object  nextElement() {
        // nodes and links are filled in step, so advancing both enumerations together keeps
        // getLink paired with getNode.
        this.node = (Persistable) enumNodes.nextElement();
        link = (Link) enumLinks.nextElement();
        return node;
    }

    /**
     * Constructs an empty expander.
     */
    public BasicExpander() {
        nodes = new Vector();
        links = new Vector();
        link = null;
        node = null;
    }

    /**
     * This method constructs the expander with the provided ConfigSpec.
     *
     * @param spec the ConfigSpec
     */
    public BasicExpander(ConfigSpec spec) {
        this();
        this.spec = spec;
    }

    /**
     * This method causes a basic expansion to occur for the provided node and role.  Other than the parameters, no
     * other information is needed to do expansion.  After calling this method, this object can act as an enumeration
     * returning its nodes.  <tt>getNode</tt> will return the current node,
     *
     * @param node the node to expand
     * @param role the role to expand on
     * @param config the link class to navigate
     * @throws WTException
     */
    public void expand(Persistable node, String role, Class config) throws WTException {
        this.expand(node, role, config, null);
    }

    /**
     * This method causes a basic expansion to occur for the provided node and role.  Other than the parameters, no
     * other information is needed to do expansion.  After calling this method, this object can act as an enumeration
     * returning its nodes.  <tt>getNode</tt> will return the current node,
     *
     * @param node the node to expand
     * @param role the role to expand on
     * @param config the link class to navigate
     * @param roleExpandInfos a List of RoleExpandInfo
     * @throws WTException
     */
    public void expand(Persistable node, String role, Class config, Vector roleExpandInfos) throws WTException {

        // Fresh vectors on every call, so a second expansion does not append to the first one's
        // results.
        links = new Vector();
        nodes = new Vector();
        this.link = null;
        this.node = null;

        try {

            // -- Get Navigation Results --//
            QueryResult qrBelow = PersistenceHelper.manager.navigate(node, role, config, false);

            // -- Loop Through All the Nodes --//
            while (qrBelow.hasMoreElements()) {

                Persistable localLink = (Persistable) qrBelow.nextElement();
                // Each navigate result is a link object; the node stored is the object at the
                // given role of that link.
                this.node = ((ObjectToObjectLink) localLink).getObject(role);
                nodes.addElement(this.node);
                links.addElement(localLink);
            }

            // -- Now we will navigate the reference role infos --//
            for (int j = 0; roleExpandInfos != null && j < roleExpandInfos.size(); j++) {

				// -- Local Variables --//
                String methName;

                try {

                    // -- Get Role Name --//
                    StringBuffer sb = new StringBuffer(((RoleExpandInfo) roleExpandInfos.elementAt(j)).getRole());

                    // -- Capitalize First Character --//
                    sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));

                    // -- Get it in the right format to call a method --//
                    methName = "get" + sb.toString();

                    // -- Get the node that has the object reference --//
                    Persistable refingNode = node;

                    // -- Get the method for that node --//
                    Method meth = refingNode.getClass().getMethod(methName, null);

                    // -- Get the node it links to and use that node as the node to navigate from --//
                    Object obj = meth.invoke(refingNode, null);

                    // -- Get the node out of the reference --//
                    if (obj != null) {

                        // The getter's result is cast to ObjectReference. A getter returning any
                        // other type throws ClassCastException, which nothing here catches.
                        this.node = ((ObjectReference) obj).getObject();

                        if (this.node != null) {
                            // Reference-derived nodes have no link object, so a null keeps links
                            // and nodes the same length.
                            links.addElement(null);
                            nodes.addElement(this.node);
                        }
                    } else {
                        System.out.println("node was null");
                    }

                }
                // -- End no such method, invocation, access & security exception --//
                catch (NoSuchMethodException ne1) {
                    System.out.println("No such method " + ne1.getMessage());
                }

                catch (java.lang.SecurityException ex) {}
                catch (InvocationTargetException ie) {

                }

                catch (java.lang.IllegalAccessException ae) {

                }
            }
        }

        // -- End For of Fixed Reference --//
        catch (WTException nwte1) {

            // Only the message survives; the original exception and its stack trace are not
            // attached.
            throw new WTException("BasicExpander.expand() failed.  WTException: \n" + nwte1.getMessage());

        }

        // -- Make this object the enumeration --//
        enumNodes = nodes.elements();
        enumLinks = links.elements();

    }
}
