package wt.workflow.notebook;

import org.apache.log4j.Logger;

import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.workflow.collaboration.CollaborationContainer;

/**
 * Helpers for notebooks and what they are kept for.
 */
public class NotebookUtil {

    private static final Logger logger = LogR.getLogger(NotebookUtil.class.getName());

    /**
     * Returns the link of the notebook that holds the container (a notebook, or a folder at any
     * depth in one) to its subject; null when the notebook has none.
     */
    public static NotebookLink getSubject(CollaborationContainer container, boolean debug) throws WTException {
        CollaborationContainer notebook = container;
        // Stops at the first Notebook, since a notebook is its own parent; a chain ending in null
        // yields null.
        while (notebook != null && !(notebook instanceof Notebook)) {
            notebook = notebook.getParent();
        }
        if (debug) {
            logger.debug("getSubject: notebook of " + container + " is " + notebook);
        }
        if (notebook == null) {
            return null;
        }
        // false asks for the link objects, not the subjects; only the first NotebookLink found is
        // returned.
        QueryResult links = PersistenceServerHelper.manager.expand(notebook, "subject", NotebookSubject.class, false);
        while (links.hasMoreElements()) {
            Object link = links.nextElement();
            if (link instanceof NotebookLink) {
                return (NotebookLink) link;
            }
        }
        return null;
    }
}
