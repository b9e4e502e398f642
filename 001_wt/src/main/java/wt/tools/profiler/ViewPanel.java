/*
 * Shows collected profile data as a JTree in a scrolled panel. updViewPane filters
 * ProfilerDataCollector.resultStore.threadFrameMap by thread name and by the selected adapter. It
 * then builds either a call tree for each matching frame or, in reverse-stack mode, a tree from
 * collected paths, sorts it and installs a fresh model. The selection listener records selNode and
 * prints method-context data. makeRootTree, the search and the expand helpers then act on that
 * node or on the current root. The expansion listener opens chains of single children
 * automatically, except while a bulk expand is running.
 */
package wt.tools.profiler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/*
 * @File ViewPanel.java - This class is responsible for
 * displaying the Profile Data in a hierarchal structure.
 *
 */

public class ViewPanel extends JPanel implements TreeExpansionListener, TreeSelectionListener {
    public ProfilerMainPanel profMainPanel;
    ProfilerTreeNode top = null;
    public DefaultTreeModel treeModel = null;
    public JTree tree = null;
    JScrollPane scroller = null;
    ProfilerTreeNode selNode = null;
    /**
     * Holds nodes already returned by the search, so repeating the same search moves on to the
     * next match.
     */
    public HashSet foundTreeRows = new HashSet();

    boolean SETROOTVISIBLE = true;

    /**
     * Static, so it is shared by every ViewPanel; it is cleared before a reverse-stack rebuild.
     */
    public static ArrayList pathsToLeaves = new ArrayList();
    /**
     * While true, treeExpanded skips its single-child auto-expansion so a bulk expand does not
     * trigger extra work for each event.
     */
    boolean bulkExpand = false;
    int expandCnt = 0;
    /**
     * Static; set to 3 or 2 from reverseRootRadioButton just before reverse paths are added.
     */
    static int revRootDetail = 2;

    public ViewPanel(ProfilerMainPanel mainPanel) {
        super();
        profMainPanel = mainPanel;
        this.setOpaque(true);
        setBackground(new Color(230, 230, 230));
        setLayout(new BorderLayout());
        top = new ProfilerTreeNode();
        treeModel = new DefaultTreeModel(top);
        tree = new JTree(treeModel);
        // Single selection keeps selNode unambiguous for makeRootTree and the expand actions.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(this);
        tree.addTreeExpansionListener(this);
        scroller = new JScrollPane(tree,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        scroller.setPreferredSize(new Dimension(600, 470));
        this.add(scroller);
    }

    /**
     * Rebuilds the whole tree for one thread filter and one adapter. It returns early with a
     * status message when no adapter is given or no data was collected.
     */
    public void updViewPane(String threadName, ProfilingKeyAdapter operName) {
        ProfilerFrame sf = null;
        int cnt = 0;
        boolean found = false;
        ProfilingKeyAdapter ka = null;
        if (operName == null) {
            profMainPanel.printStatus(">Please select a node in Select Window");
            return;
        }
        if (ProfilerDataCollector.resultStore.threadFrameMap == null ||
                ProfilerDataCollector.resultStore.threadFrameMap.size() == 0) {
            profMainPanel.printStatus(">No data available to display");
            return;
        }
        // The old root is emptied and the model reloaded so the display clears; the tree keeps
        // showing the old model until the new one is installed below.
        top.removeAllChildren();
        treeModel.reload();
        top = new ProfilerTreeNode();
        if (profMainPanel.controlPane.reverseStack)
            pathsToLeaves.clear();
        Iterator mapItr = ProfilerDataCollector.resultStore.threadFrameMap.keySet().iterator();
        while (mapItr.hasNext()) {
            String fullThreadName = (String) mapItr.next();
            String parsThreadName = ProfilerDataCollector.parseThreadName(fullThreadName,
                    profMainPanel.menus.methodContextRadioButton.isSelected());
            // "All" accepts every thread; otherwise a substring match is enough, e.g. threadName
            // "main" accepts a parsed name "main-2".
            if (!(threadName.equals("All"))) {
                int ndx = (parsThreadName.indexOf(threadName));
                if (ndx < 0) {
                    continue;
                }
            }
            sf = (ProfilerFrame) ProfilerDataCollector.resultStore.threadFrameMap.get(fullThreadName);
            // Frames whose type is above 2 are ignored.
            if (sf.type <= 2) {
                // The frame must match the adapter on all three names: display, cost and data.
                if (!(sf.getDispName().equals(operName.getDispName())) ||
                        !(sf.getCostName().equals(operName.getCostName())) ||
                        !(sf.getDataName().equals(operName.getDataName()))) {
                    continue;
                }
                ProfilerTreeNode topN = new ProfilerTreeNode(sf);
                // In reverse mode the frame only contributes paths and is not added under top;
                // found is set only in the forward branch.
                if (profMainPanel.controlPane.reverseStack) {
                    if (profMainPanel.menus.reverseRootRadioButton.isSelected())
                        revRootDetail = 3;
                    else
                        revRootDetail = 2;
                    topN.addPaths(sf, "");
                } else {
                    topN.addTreeNodes(sf);
                    top.add(topN);
                    found = true;
                }
            }
        }
        if (!found) {
            profMainPanel.printStatus(">Nothing to display for thread " + threadName);
            cnt = 0;
        }

        // In reverse mode the root is replaced by the tree that ProfilerTreeNode.reversePaths
        // builds.
        if (profMainPanel.controlPane.reverseStack) {
            top = ProfilerTreeNode.reversePaths();
            top.sortTree(true);
        } else
            top.sortTree(false);

        // Installing a new model rather than reloading the old one starts the tree fully
        // collapsed.
        treeModel = new DefaultTreeModel(top);
        tree.setModel(treeModel);
        tree.setRootVisible(SETROOTVISIBLE);
        tree.scrollRowToVisible(0);

        // A context id is the text between braces, e.g. "worker{42}" gives "42", which is looked
        // up in methodContextMap. A "{" at index 0 is not accepted.
        if (!(threadName.equals("All"))) {
            int ndx1 = threadName.indexOf("{");
            int ndx2 = threadName.indexOf("}");
            if (ndx1 > 0 && ndx2 > 0) {
                String mcid = threadName.substring(ndx1 + 1, ndx2);
                if (mcid != null) {
                    HashMap dataMap = (HashMap) ProfilerDataCollector.resultStore.methodContextMap.get(mcid);
                    if (dataMap != null) {
                        String dur = (String) dataMap.get("DURATION");
                        String userName = (String) dataMap.get("USERNAME");
                        String jdbcTime = (String) dataMap.get("JDBCTIME");
                        profMainPanel.printStatus("Context Data: " + mcid);
                        profMainPanel.printStatus("    duration: " + dur);
                        profMainPanel.printStatus("    jdbcTime: " + jdbcTime);
                        profMainPanel.printStatus("    userName: " + userName);
                    }
                }
            }
        }
    }

    /**
     * Replaces the tree with an empty root node.
     */
    public void resetTreeModel() {
        top = new ProfilerTreeNode();
        treeModel = new DefaultTreeModel(top);
        tree.setModel(treeModel);
        tree.setRootVisible(SETROOTVISIBLE);
        tree.scrollRowToVisible(0);
    }

    /**
     * Counts every expansion event. For a manual expansion it extends the path through any
     * one-child chain below the node and makes the end visible, so such a chain opens in one
     * click.
     */
    public void treeExpanded(TreeExpansionEvent evt) {
        ProfilerTreeNode node = null;
        TreePath collapsePath = null;
        TreePath visPath = null;
        ProfilerTreeNode collapsedNode = null;
        expandCnt++;
        if (!bulkExpand) {
            TreePath fullPath = evt.getPath();
            if (fullPath.getLastPathComponent() instanceof ProfilerTreeNode) {
                node = (ProfilerTreeNode) fullPath.getLastPathComponent();
                visPath = expandSingleNodes(node, fullPath);
                tree.makeVisible(visPath);
            }
        }
    }

    // Need for TreeExpansionListener
    public void treeCollapsed(TreeExpansionEvent event) {
        return;
    }

    /**
     * Follows only-children down from node. Example: A has one child B, B has one child C, and C
     * has two children; the path becomes …A,B,C,C. Adding the last node a second time makes
     * makeVisible expand C itself, because makeVisible expands the parent path. If the chain ends
     * at a leaf, the leaf stays last and only its parent is expanded.
     */
    private TreePath expandSingleNodes(ProfilerTreeNode node, TreePath fullPath) {
        TreePath visPath = fullPath;
        ProfilerTreeNode fn = null;
        TreePath savePath = null;
        int ndKids = node.getChildCount();
        while (ndKids == 1) {
            fn = (ProfilerTreeNode) node.getFirstChild();
            visPath = visPath.pathByAddingChild(fn);
            node = fn;
            ndKids = node.getChildCount();
        }
        if (ndKids > 1) {
            visPath = visPath.pathByAddingChild(node);
        }
        return visPath;
    }

    /**
     * Expects a node to have been selected; it opens the path from the root to that node's first
     * leaf.
     */
    public void expandSelectionToFirstLeaf() {
        String leafInfo = null;
        String leafMethod = null;
        if (selNode.isLeaf()) {
            return;
        }
        DefaultMutableTreeNode firstLeaf = selNode.getFirstLeaf();
        TreeNode[] nodes = treeModel.getPathToRoot(firstLeaf);
        TreePath path = new TreePath(nodes);
        tree.makeVisible(path);
    }

    /**
     * The leaf counts of the children add up to the node's total. Above 200 leaves, e.g.
     * 150+60=210, a warning window is shown instead of expanding directly.
     */
    public void expandAllNodes(DefaultMutableTreeNode node) {

        if (node.isLeaf()) {
            return;
        }
        int leaves = 0;
        String leafInfo = null;
        String leafMethod = null;
        int nchildren = node.getChildCount();
        for (int k = 0; k < nchildren; k++) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) node.getChildAt(k);
            leaves += n.getLeafCount();
        }
        if (leaves > 200) {
            ProfilerExpandAllWarningWindow eww = new ProfilerExpandAllWarningWindow(this, leaves, node);
        } else {
            doExpandNodes(node);
        }
    }

    // TREE EXPAND For Select Node
    public void doExpandNodes(DefaultMutableTreeNode node) {
        if (node.isLeaf()) {
            return;
        }
        bulkExpand = true;
        expandCnt = 0;
        profMainPanel.printStatus("Expanding all Nodes...");
        int expandedLeaves = 0;
        String leafInfo = null;
        String leafMethod = null;
        int nchildren = node.getChildCount();
        long beginTime = System.currentTimeMillis();
        for (int k = 0; k < nchildren; k++) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) node.getChildAt(k);
            DefaultMutableTreeNode firstLeaf = n.getFirstLeaf();
            DefaultMutableTreeNode lastLeaf = n.getLastLeaf();
            while (firstLeaf != null) {
                TreeNode[] nodes = treeModel.getPathToRoot(firstLeaf);
                TreePath path = new TreePath(nodes);
                tree.makeVisible(path);
                if (firstLeaf == lastLeaf) {
                    firstLeaf = null;
                } else {
                    firstLeaf = firstLeaf.getNextLeaf();
                }
                expandedLeaves++;
            }
        }
        profMainPanel.printStatus("Leaves expanded: " + expandedLeaves);
        // Integer division gives whole seconds, e.g. 2500 ms prints "2".
        String elapsedTime = String.valueOf((System.currentTimeMillis() - beginTime) / 1000);
        profMainPanel.printStatus("Expand All elapsed time: " + elapsedTime + " seconds");
        profMainPanel.printStatus("Expand event count: " + expandCnt);
        bulkExpand = false;
        expandCnt = 0;
        return;
    }

    /**
     * Collapses everything by rebuilding the view for the current thread and adapter, which
     * installs a fresh, collapsed model.
     */
    public void collapseAllNodes() {
        updViewPane(profMainPanel.controlPane.selThread, profMainPanel.displayPane.selectPane.selPaneAdapt);
    }

    /**
     * Selects and scrolls to the next node below top whose stack name contains the text. Nodes
     * found earlier are skipped, so repeated calls step through the matches.
     */
    public TreePath findMethodByName(String searchChar) {
        TreePath path = null;
        ProfilerTreeNode nd = findMatchInChildren(top, searchChar);
        if (nd != null) {
            profMainPanel.printStatus("Method Name Found:  " + searchChar);
            TreeNode[] nodes = treeModel.getPathToRoot(nd);
            path = new TreePath(nodes);
            tree.scrollPathToVisible(path);
            tree.setSelectionPath(path);
        } else {
            profMainPanel.printStatus("Method Name NOT Found:  " + searchChar);
        }
        return path;
    }

    /**
     * Depth-first in child order. A node that matches and was not found before is returned without
     * searching its children; a node already found is searched into instead.
     */
    ProfilerTreeNode findMatchInChildren(ProfilerTreeNode tn, String searchChar) {
        ProfilerTreeNode nd = null;
        ProfilerTreeNode srchNd = null;
        int cnt = treeModel.getChildCount(tn);
        if (cnt > 0) {
            for (int j = 0; j < cnt; j++) {
                srchNd = (ProfilerTreeNode) tn.getChildAt(j);
                if (srchNd.getStackName().indexOf(searchChar) >= 0 && !(foundTreeRows.contains(srchNd))) {
                    nd = srchNd;
                    foundTreeRows.add(nd);
                } else
                    nd = findMatchInChildren(srchNd, searchChar);
                if (nd != null)
                    return nd;
            }
            return nd;
        }
        return nd;
    }

    public void valueChanged(TreeSelectionEvent event) {
        HashMap dataMap = null;
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                tree.getLastSelectedPathComponent();
        if (node == null) {
            return;
        }
        // Element 1 of the path is the top-level node under the root; the root itself, which has
        // a path of length 1, has no context to show.
        TreeNode[] nodePath = node.getPath();
        // nodePath[1] is cast to ProfilerTreeNode and its stack name gives the context id.
        ProfilerTreeNode ln = nodePath.length > 1 ? (ProfilerTreeNode) nodePath[1] : null;
        String mcid = ln != null ? ProfilerFrame.getContextName(ln.getStackName()) : null;
        if (mcid != null && mcid.length() > 0) {
            profMainPanel.printStatus("Selected Node MethodContextId=" + mcid);
            dataMap = (HashMap) ProfilerDataCollector.resultStore.methodContextMap.get(mcid);
            if (dataMap != null) {
                profMainPanel.printStatus("Duration=" + dataMap.get("DURATION"));
                profMainPanel.printStatus("Username=" + dataMap.get("USERNAME"));
                profMainPanel.printStatus("JDBCTime=" + dataMap.get("JDBCTIME"));
            }
        }

        if (node != null) {
            Object[] paths = node.getPath();
            // Stored for makeRootTree and expandSelectionToFirstLeaf.
            selNode = (ProfilerTreeNode) node;
        }
    }

    /**
     * Makes the selected node the only child of the root. DefaultMutableTreeNode.add detaches it
     * from its former parent first, and the other branches are dropped.
     */
    public void makeRootTree() {
        if (selNode == null) {
            profMainPanel.printStatus(">Please select a node in Display Window.");
            return;
        }
        top.removeAllChildren();
        treeModel.reload();
        top.add(selNode);
        treeModel.reload();
        tree.scrollRowToVisible(0);
    }

    /**
     * A fixed size, independent of the scroller's 600x470 preferred size.
     */
    public Dimension getPreferredSize() {
        return new Dimension(600, 500);
    }
}
