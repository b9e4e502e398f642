/*
 * Expands EPM documents by following uses and then references under the first config spec, but
 * keeps only children reached through a dependency link whose isRequired() is true. Working copies
 * outside the supplied workspace's folder are swapped for their original copies, both for the
 * expanded node and for each kept child.
 */
package wt.visitor;

import java.util.Vector;

import wt.epm.EPMDocument;
import wt.epm.structure.EPMDependencyLink;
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

/**
 * This NodeExpander navigates the uses and references of an EPMDoc
 * by iteration, but filters the nodes by checking to
 * see if the links are required (isRequired()).
 *
 */
public class EPMDocReqNodeExpander extends ConfigSpecNodeExpander {

    private static final String RESOURCE = "wt.visitor.visitorResource";
    private static final String CLASSNAME = EPMDocReqNodeExpander.class.getName();

    /**
     * Null unless supplied through the two-argument constructor; while null, no working-copy
     * substitution happens.
     */
    private EPMWorkspace currentWorkspace = null;
    
    /**
     * Constructs an expander without config specs.
     */
    public EPMDocReqNodeExpander() {
    }

    /**
     * Constructs an expander with a single config spec.
     *
     * @param configSpec the ConfigSpec
     */
    public EPMDocReqNodeExpander(ConfigSpec configSpec)
        throws WTPropertyVetoException {
      super(configSpec);
    }
    
    public EPMDocReqNodeExpander(EPMWorkspace workspace, ConfigSpec configSpec)
      throws WTPropertyVetoException {
        super(configSpec);
        currentWorkspace = workspace;
    }

    public void expandNode(Persistable node, Vector links, Vector nodes)
        throws WTException {
                
        links.setSize(0);
        nodes.setSize(0);

        // Non-EPMDocument nodes return with both vectors emptied, so the caller sees no children.
        if (node instanceof EPMDocument) {
            // The node is resolved before navigation, so an out-of-workspace working copy is
            // expanded from its original copy.
            node = checkForOriginal((EPMDocument) node);
            QueryResult qr = EPMStructureHelper.service.navigateUsesToIteration(
                                                  (EPMDocument) node, null,
                                                  false, getConfigSpec());
            while (qr.hasMoreElements()) {

                Persistable[] individualArray = (Persistable[]) qr.nextElement();
                for (int i = 1; i < individualArray.length; i++) {
                    // Element 0 of each row is cast to EPMDependencyLink. The required test is
                    // repeated for each child but depends only on that link: for a row [L, A, B],
                    // a non-required L adds nothing, and a required L adds L with A and L with B.
                    EPMDependencyLink dep = (EPMDependencyLink) individualArray[0];
                    if(dep.isRequired()){              
                        links.addElement(individualArray[0]);
                        nodes.addElement(checkForOriginal(individualArray[i]));
                    }
                }
            }
            
            // References are filtered the same way and appended after the kept uses entries.
            qr = EPMStructureHelper.service.navigateReferencesToIteration(
                (EPMDocument) node, null,
                false, getConfigSpec());
            while (qr.hasMoreElements()) {
                Persistable[] individualArray = (Persistable[]) qr.nextElement();
                for (int i = 1; i < individualArray.length; i++) {
                    EPMDependencyLink dep = (EPMDependencyLink) individualArray[0];
                    if(dep.isRequired()) {           
                        links.addElement(individualArray[0]);
                        nodes.addElement(checkForOriginal(individualArray[i]));
                    }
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
        // Folders are compared by their string forms, and substitution needs all three conditions:
        // a workspace is set, the object is a working copy, and the strings differ.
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
