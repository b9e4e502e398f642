/*
 * Expands EPM documents into their uses children and then their references children under the
 * first configured config spec. Working copies that sit outside a given workspace's folder are
 * replaced by their original copies, both for the node being expanded and for each child it
 * returns.
 */
package wt.visitor;

import java.util.Vector;

import wt.epm.EPMDocument;
import wt.epm.structure.EPMStructureHelper;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class EPMDocConfigSpecNodeExpander extends ConfigSpecNodeExpander {

    private static final String RESOURCE = "wt.visitor.visitorResource";
    private static final String CLASSNAME = EPMDocConfigSpecNodeExpander.class.getName();

    /**
     * Stays null unless the two-argument constructor is used; while null, checkForOriginal returns
     * its argument unchanged.
     */
    private EPMWorkspace currentWorkspace = null;
    
    /**
     * Constructs an expander without config specs.
     */
    public EPMDocConfigSpecNodeExpander() {
    }

    /**
     * Constructs an expander with a single config spec.
     *
     * @param configSpec the ConfigSpec
     */
    public EPMDocConfigSpecNodeExpander(ConfigSpec configSpec)
        throws WTPropertyVetoException {
      super(configSpec);
    }
    
    public EPMDocConfigSpecNodeExpander(EPMWorkspace workspace, ConfigSpec configSpec)
      throws WTPropertyVetoException {
        super(configSpec);
        currentWorkspace = workspace;
    }

    public void expandNode(Persistable node, Vector links, Vector nodes)
        throws WTException {

        links.setSize(0);
        nodes.setSize(0);

        // Any other node type leaves both vectors empty, which the walkers treat as a node without
        // children.
        if (node instanceof EPMDocument) {
            node = checkForOriginal((EPMDocument) node);
            // Only getConfigSpec(), the first spec in the list, is applied, so further specs set
            // through setConfigSpecs have no effect here; if no list was set, null is passed.
            QueryResult qr = EPMStructureHelper.service.navigateUsesToIteration(
                                                  (EPMDocument) node, null,
                                                  false, getConfigSpec());
            while (qr.hasMoreElements()) {

                Persistable[] individualArray = (Persistable[]) qr.nextElement();
                // Each result row holds the link at index 0 and child nodes from index 1. Every
                // child is paired with that same link so links and nodes stay index-aligned: a row
                // [L, A, B] adds L with A, then L with B.
                for (int i = 1; i < individualArray.length; i++) {

                    links.addElement(individualArray[0]);
                    nodes.addElement(checkForOriginal(individualArray[i]));
                }
            }
            
            // Reference children are appended to the same vectors after all uses children.
            qr = EPMStructureHelper.service.navigateReferencesToIteration(
                (EPMDocument) node, null,
                false, getConfigSpec());
            while (qr.hasMoreElements()) {
                Persistable[] individualArray = (Persistable[]) qr.nextElement();
                for (int i = 1; i < individualArray.length; i++) {
                    links.addElement(individualArray[0]);
                    nodes.addElement(checkForOriginal(individualArray[i]));
                }
            }
       
        }
    }
    
    // A working copy outside the current workspace's folder is replaced by its original copy.
    private Persistable checkForOriginal(Persistable p)
        throws WTException {
        if (!(p instanceof Workable)) {
            return p;
        }
        if (this.currentWorkspace != null) {
            if (WorkInProgressHelper.isWorkingCopy((Workable) p)) {
                Object folderentry = FolderHelper.getFolder((Foldered) p);
                if (!folderentry.toString().equals(currentWorkspace.getFolder().toString())) {
                    p = WorkInProgressHelper.service.originalCopyOf((Workable) p);
                }
            }
        }        
        return p;
    }

}
