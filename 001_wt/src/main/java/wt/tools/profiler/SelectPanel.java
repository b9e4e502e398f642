/*
 * Shows the profiling keys as a tree and turns a tree selection into a refresh of the display's
 * view pane. The key array lives in the menu: crAdaptTree parses key strings and stores them
 * there, and updSelectPane rebuilds the tree from it. Each GUI-enabled key becomes a node with a
 * COUNT child, a COST child unless its cost is "-x-", and a DATA child unless its data name is
 * empty. On selection of one of these children, valueChanged sets ProfilerTreeNode's static sort
 * and depth. It then rebuilds the key's names from the sibling labels, finds the matching key and
 * passes it with the control pane's selected thread to the main panel.
 */
package wt.tools.profiler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class SelectPanel extends JPanel 
    implements TreeSelectionListener
    {
	public ProfilerMainPanel profMainPanel;
	
    	public DefaultMutableTreeNode top = null;
    	public DefaultTreeModel treeModel = null;
        public JTree tree = null;
        JScrollPane scroller = null;
	/**
	 * Key chosen by the latest tree selection; null until a leaf is selected or when no key
	 * matches.
	 */
	public ProfilingKeyAdapter selPaneAdapt = null;

	
	public SelectPanel(ProfilerMainPanel profMainPanel) 
	{
		super();

		this.profMainPanel = profMainPanel;

        	setOpaque(true);
        	setBackground(new Color(230, 230, 230));
    		setLayout(new BorderLayout());

        	top = new DefaultMutableTreeNode("");
        	treeModel = new DefaultTreeModel(top);
        	tree = new JTree(treeModel);
        	tree.addTreeSelectionListener(this);


        	scroller = new JScrollPane(tree, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

		scroller.setPreferredSize(new Dimension(200,470));

        	add(scroller);

	}

        /**
         * Reports 200x500 even though the scroller asks for 200x470.
         */
        public Dimension getPreferredSize() 
		{
        	return new Dimension(200,500);
		}        


	/**
	 * Each set element is split on '+', for example "Cache+-x-+Size" gives display "Cache", cost
	 * "-x-", data "Size"; an element with fewer than three tokens throws NoSuchElementException,
	 * and empty tokens are skipped by StringTokenizer. The resulting order follows HashSet
	 * iteration.
	 */
	public void crAdaptTree (HashSet hSetObj) 
	{
		String keysArrStr[] = new String[hSetObj.size()];
		keysArrStr = (String[])hSetObj.toArray(new String[hSetObj.size()]);
		
		ProfilingKey keysArr[] = new ProfilingKey[hSetObj.size()];
		
		// each entry is "dispName+costName+dataName"
		for(int it=0; it<keysArrStr.length; it++) 
		{
			StringTokenizer strTok = new StringTokenizer (keysArrStr[it],"+");
			String dispName = (strTok.nextToken());
			String costName = (strTok.nextToken());
			String dataName = (strTok.nextToken());
			keysArr[it] = new ProfilingKeyAdapter(dispName, costName, dataName);
			((ProfilingKeyAdapter)keysArr[it]).EnabledInGUI(true);
		}
		
		// Replaces the menu's key array, then redraws the tree from it.
		profMainPanel.menus.setKeysArr(keysArr);
                updSelectPane();
	}
	
	public void updSelectPane() 
	    {   
		int it,st;
		ProfilingKey profKeyObj[] = null;
		DefaultMutableTreeNode dispNameNode= null;
		DefaultMutableTreeNode countNode= null;
		DefaultMutableTreeNode costNode= null;
		DefaultMutableTreeNode dataNode= null;
	
		// Clearing and reloading tells the model's listeners the tree is empty before nodes are
		// re-inserted.
		top.removeAllChildren();
		treeModel.reload();
		
		
		profKeyObj = profMainPanel.menus.getKeysArr();


		if(profKeyObj != null) 
		    {

			for (it=0; it<profKeyObj.length; it++) 
			    {
				    // Every stored key is cast to ProfilingKeyAdapter; keys not flagged for the
				    // GUI get no node.
				    if(((ProfilingKeyAdapter)profKeyObj[it]).optEnabledInGUI()) {

				    dispNameNode = new DefaultMutableTreeNode(profKeyObj[it].getDispName());
				    treeModel.insertNodeInto(dispNameNode, top, top.getChildCount());
				    tree.scrollPathToVisible(new TreePath(dispNameNode.getPath()));

				    countNode = new DefaultMutableTreeNode(profKeyObj[it].getDispName()+"(COUNT)");
				    treeModel.insertNodeInto(countNode, dispNameNode, dispNameNode.getChildCount());
				    tree.scrollPathToVisible(new TreePath(countNode.getPath()));

				    String costName = ((ProfilingKeyAdapter)profKeyObj[it]).getCostName();

				    // A cost name of "-x-" means no cost, so no COST child is added.
				    if(!((ProfilingKeyAdapter)profKeyObj[it]).getCostName().equals("-x-")) 
					    {	
						costNode = new DefaultMutableTreeNode(((ProfilingKeyAdapter)profKeyObj[it]).getCostName()+"(COST)");
						treeModel.insertNodeInto(costNode, dispNameNode, dispNameNode.getChildCount());
						tree.scrollPathToVisible(new TreePath(costNode.getPath()));
					    }
			
				    if(!((ProfilingKeyAdapter)profKeyObj[it]).getDataName().equals("")) 
					    {	
						dataNode = new DefaultMutableTreeNode(((ProfilingKeyAdapter)profKeyObj[it]).getDataName()+"(DATA)");
						treeModel.insertNodeInto(dataNode, dispNameNode, dispNameNode.getChildCount());
						tree.scrollPathToVisible(new TreePath(dataNode.getPath()));
					    }
    
					    }
		}
		}
	// Each insert scrolled to its own node; this returns the view to the top.
	tree.scrollRowToVisible(0);	
    }		
	
	
	public void valueChanged(TreeSelectionEvent selEv) {

		ProfilingKey profKeyObj[] = null;
		selPaneAdapt = null;

		TreePath selPath = selEv.getPath();
		DefaultMutableTreeNode selNode = (DefaultMutableTreeNode)selPath.getLastPathComponent(); 
		
	   // A path longer than two means a COUNT, COST or DATA child was picked; selecting the root
	   // or a key node does nothing further, though selPaneAdapt has already been cleared.
	   if(selPath.getPathCount() > 2 ) {
		
		int indx;

		DefaultMutableTreeNode selDispNameNode = (DefaultMutableTreeNode)selPath.getPathComponent(1); 	
		
		// A label such as "Cache(COUNT)" sets sortOn 1 and depth 2; COST sets sortOn 2 and depth
		// 3; DATA sets sortOn 1 and depth 3.
		if(selNode.toString().indexOf("COUNT") > 0 ) {
			    ProfilerTreeNode.sortOn = 1;
			    ProfilerTreeNode.displayDepth = 2;
		}
		else if(selNode.toString().indexOf("COST") > 0 ) {
			    ProfilerTreeNode.sortOn = 2;
			    ProfilerTreeNode.displayDepth = 3;
		}
		else if(selNode.toString().indexOf("DATA") > 0 ) {
			    ProfilerTreeNode.sortOn = 1;
			    ProfilerTreeNode.displayDepth = 3;
		}

		// Names come from the labels before their suffix, for example "Cache(COUNT)" gives
		// "Cache".
		int selDispNameNodeChildCnt = selDispNameNode.getChildCount();
		String dispName = new String("");
		// Cost defaults to "-x-" and data to "" when the node has no COST or DATA child.
		String costName = new String("-x-");
		String dataName = new String("");

		// rebuild the key names from the labels of the selected node's children
		for(indx=0; indx<selDispNameNodeChildCnt; indx++) 
		{
			DefaultMutableTreeNode tempNode= (DefaultMutableTreeNode)selDispNameNode.getChildAt(indx); 
			if(tempNode.toString().indexOf("(COUNT") > 0) 
				dispName = new String(tempNode.toString().substring(0, tempNode.toString().indexOf("(COUNT")));
			else if(tempNode.toString().indexOf("(COST") > 0) 
				costName = new String(tempNode.toString().substring(0, tempNode.toString().indexOf("(COST")));
			else if(tempNode.toString().indexOf("(DATA") > 0) 
				dataName = new String(tempNode.toString().substring(0, tempNode.toString().indexOf("(DATA")));
		}
														
		// Matching is case-insensitive on all three names; if none matches, null is passed on to
		// the view pane.
		profKeyObj = profMainPanel.menus.getKeysArr();
			for( indx=0; indx<profKeyObj.length; indx++) {
			    if((profKeyObj[indx].getDispName()).equalsIgnoreCase(dispName) 
			    && (profKeyObj[indx].getCostName()).equalsIgnoreCase(costName) 
			    && (profKeyObj[indx].getDataName()).equalsIgnoreCase(dataName)) {
				selPaneAdapt = (ProfilingKeyAdapter)profKeyObj[indx];
				break;
			    }
			}
		// The control pane's reverseStack flag picks which main-panel method receives the selected
		// thread and key.
		if ((profMainPanel.controlPane.reverseStack)) {
			profMainPanel.reverseViewPane(profMainPanel.controlPane.selThread, selPaneAdapt);
		}
		else { 
			profMainPanel.validateViewPane(profMainPanel.controlPane.selThread, selPaneAdapt);
		}
	  }		
	} 			
	
    }
