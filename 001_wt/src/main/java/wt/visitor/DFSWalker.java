package wt.visitor;

import java.util.Vector;

import org.apache.log4j.Logger;

import wt.configuration.TraceableLink;
import wt.fc.Link;
import wt.fc.Persistable;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * This class extends the Navigator class and implements node expansion technique.
 * This Walker will <tt>traverse</tt> down the graph in a depth first manner where every path is followed
 * down to the end (or loop) before going down another path.  Given enough nodes
 * (graph too deep or wide) or bad data (recursion) this path could take a very long
 * time with consuming memory.

 * @see Navigator
 * @see Expander
 * @see PathNode
 * @see PathVisitor
 */

public class DFSWalker extends Navigator {

    private static final String RESOURCE = "wt.visitor.visitorResource";
    private static final String CLASSNAME = DFSWalker.class.getName();

    private static final Logger log = LogR.getLogger(CLASSNAME);

    /**
     * This method drives the traversal of the nodes linked to this node in a depth first fashion; recurses down that branch.
     * Thus unless a NodeExpander is employed that defines a hierarchy that is truly hierarchical, there is likely to be a
     * great potential to do a great deal of processing; this can cause an out of memory error.  The getVisitor().visit method
     * should return a value.  If this value is true, then expansion below that node is performed.  If a value of false is
     * returned, then expansion for that node will be skipped.
     *
     * @param root the root or beginning node
     * @throws WTException
     * @see wt.visitor.PathVisitor
     */

    public void traverse(Persistable root) throws WTException {

        clearVisitedNodes();

        Vector fromNodes, links, toNodes;

        fromNodes = new Vector();
        links = new Vector();
        toNodes = new Vector();

        // Prepare the rootNode for use by the listener's visitor.
        fromNodes.addElement(null);
        links.addElement(null);
        toNodes.addElement(root);

        // Allow the root node to be visited before expanding its links.
        if (getVisitor().visitLevel(fromNodes, links, toNodes, 0)) {

            traverse(null, null, root, isRecursionDetectionEnabled() ? new PathNode( root, null ) : null, 0);
        }
    }

    /**
     * This method does the actual work of traversing and calling the appropriate methods in the Visitor.  The visit seems to affect
     * the traversal; if the visitor returns false.  Rather than expanding the node, NodeExpander loops to next node.
     *
     * @param fromNode the node that is on the other end of the link
     * @param link the link that is being traversed
     * @param toNode the node at the other end of the link (we have a direct reference and can process the node, obviously)
     * @param pathNode the path leading to toNode, or null when recursion detection is disabled
     * @param level the level is really only stored on a per level basis, so this level should just be used (or some other means)
     *     to tell you how far down you are for a particular node
     * @throws WTException
     * @see Vector
     * @see wt.fc.Link
     * @see wt.fc.Persistable
     * @see Expander
     */
    private void traverse(Persistable fromNode, Link link, Persistable toNode, PathNode pathNode, int level) throws WTException {
        // Registered before the visit, so a cycle is reported to the visitor as previouslyVisited.
        // The visitor must stop expansion on a repeat, or the recursion never ends.
        boolean previouslyVisited = this.registerVisitedNode(toNode.getPersistInfo().getObjectIdentifier());

        if (log.isTraceEnabled()) {

            StringBuilder logMsg = new StringBuilder();
            logMsg.append("---------- Level " + level + " ----------");
            logMsg.append("\nfromNode = " + (fromNode == null ? null : IdentityFactory.getDisplayIdentifier(fromNode)));
            logMsg.append("\ntoNode = " + (toNode == null ? null : IdentityFactory.getDisplayIdentifier(toNode)));
            logMsg.append("\nlinkTraceCode = " + (link == null ? null :
                (link instanceof TraceableLink ? ((TraceableLink) link).getTraceCode().getDisplay() : "Link is not a TraceableLink")));
            logMsg.append("\npreviouslyVisited = " + previouslyVisited);

            log.trace(logMsg.toString());
        }

        if (getVisitor().visit(fromNode, link, toNode, level, previouslyVisited)) {
            Vector l = new Vector();
            Vector n = new Vector();

            // Get the children of the next level.
            getNodeExpander().expandNode(toNode, l, n);

            // Determine if the current level should be skipped altogether.
            if (getVisitor().visitLevel(toNode, l, n, 0)) {

                // Recurse into each child.
                for (int j = 0; j < l.size(); j++) {
                    traverse(toNode,
                        (Link) l.elementAt(j),
                        (Persistable) n.elementAt(j),
                        isRecursionDetectionEnabled() ? new PathNode( (Persistable) n.elementAt(j), pathNode) : null,
                        level+1);

                    // Unlink the individual object chain.
                    l.setElementAt(null, j);
                    n.setElementAt(null, j);
                }

            }

        }

    }
}
