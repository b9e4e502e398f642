package wt.visitor;

import java.util.Vector;

import wt.fc.Link;
import wt.fc.Persistable;
import wt.util.WTException;

/**
 * This class implements a technique to breadth first traverse a graph (a set of nodes and paths (edges/links)
 * between those nodes).
 * Override the <tt>traverse</tt> method to add specialized behavior.
 * @see Expander
 * @see PathNode
 **/
public class BFSWalker extends Navigator {
    
    private static final String RESOURCE = "wt.visitor.visitorResource";
    private static final String CLASSNAME = BFSWalker.class.getName();

    private Vector fromNodes;   
    private Vector links;
    private Vector toNodes;
    private Vector toTuples;
    private int level;

    /**
     * A tuple that describes a node that needs to be visited.
     */
    private class Tuple {

       public Persistable node = null;
       public PathNode pathNode = null;

       public Tuple(Persistable node, PathNode pathNode) {
           this.node = node;
           this.pathNode = pathNode;
       }
    }

    /**
     * This method breadth first traverses the nodes of the graph.  It performs level by level processing, which
     * means that all nodes at a certain level deep (distance away from the root node) are visited before deeper
     * nodes are visited.
     * @param root     the starting node.
     * @throws WTException
     **/
    public synchronized void traverse(Persistable root) throws WTException {
        
        clearVisitedNodes();

        level = 0;
        fromNodes = new Vector();
        links = new Vector();
        toNodes = new Vector();
        // toTuples exists only while recursion detection is enabled. traverseLevel reads it
        // instead of toNodes in that case.
        toTuples = isRecursionDetectionEnabled() ? new Vector() : null;

        // The root sits in slot 0 with a null from-node and a null link. Every per-level vector is
        // indexed in parallel, so all of them get an entry here.
        fromNodes.addElement(null);
        links.addElement(null);
        toNodes.addElement(root);
        if ( isRecursionDetectionEnabled() ) {
             toTuples.addElement( new Tuple( root, new PathNode(root, null) ) );
        }

        // Every pass advances one level. The walk stops when a level produces no links or when
        // visitLevel returns false, so a visitor can cut the walk short at any depth.
        while ((links.size() > 0) && (getVisitor().visitLevel(fromNodes, links, toNodes, level))) {

            traverseLevel();
        }
    }

    /**
     * This method processes all nodes at a certain level deep, then calculates and stores nodes at the next level.
     * @throws WTException
     **/
    private void traverseLevel() throws WTException {

        Vector nextFromNodes, nextLinks, nextToNodes;
        Vector nextTuplesTo = null;
        PathNode pathNode = null;
        Tuple tuple = null;
        Vector nodesBelow, linksBelow;

        nextFromNodes = new Vector();
        nextLinks = new Vector();
        nextToNodes = new Vector();
        nextTuplesTo = isRecursionDetectionEnabled() ? new Vector() : null;
        
        // Index i selects one edge across fromNodes, links, toNodes and toTuples. The expansion
        // below appends to the next-level vectors in that same parallel order.
        for (int i = 0; (i < links.size()); i++) {
            Persistable obj = null;
            if ( isRecursionDetectionEnabled() ) {
                tuple = ((Tuple)toTuples.elementAt(i));
                obj = tuple.node;
                pathNode = tuple.pathNode;
            } else {
                obj = (Persistable) toNodes.elementAt(i);
                pathNode = null;
            }
            // Registration happens before the visit, so the visitor learns whether this object id
            // was seen earlier. A node reached twice is still visited and can still be expanded,
            // unless the visitor returns false.
            boolean previouslyVisited = registerVisitedNode(obj.getPersistInfo().getObjectIdentifier());
    
            if (getVisitor().visit((Persistable) fromNodes.elementAt(i), (Link) links.elementAt(i), obj, level, previouslyVisited)) {

                nodesBelow = new Vector();
                linksBelow = new Vector();
                getNodeExpander().expandNode(obj, linksBelow, nodesBelow);

                for (int j = 0; j < linksBelow.size(); j++) {

                    nextFromNodes.addElement(obj);
                    nextLinks.addElement(linksBelow.elementAt(j));
                    nextToNodes.addElement(nodesBelow.elementAt(j));
                    if ( isRecursionDetectionEnabled() ) {
                        // Each child's PathNode chains back to its parent's PathNode. The full
                        // path from the root can be rebuilt from any node.
                        nextTuplesTo.addElement( new Tuple((Persistable) nodesBelow.elementAt(j), new PathNode((Persistable) nodesBelow.elementAt(j), pathNode)));
                    }

                }

            }
            
            // Clearing the slots frees this level's objects as the loop goes. The size is kept,
            // because links.size() bounds the loop.
            fromNodes.setElementAt(null, i);
            links.setElementAt(null, i);
        }

        fromNodes = nextFromNodes;
        links = nextLinks;
        toNodes = nextToNodes;
        toTuples = nextTuplesTo;
        // toNodes is replaced but never cleared. After the last level, all four vectors hold the
        // empty next level.
        level++;
    }

}
