package wt.workflow.notebook;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.util.Vector;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerRef;
import wt.notify.NotificationSubscription;
import wt.workflow.collaboration.CollaborationContainer;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A notebook: the top folder of bookmarks and notes kept for a subject. It is linked to its
 * subject when it is stored by the notebook service.
 */
@GenAsPersistable
public class Notebook extends _Notebook {
    static final long serialVersionUID = 1;

    /**
     * Returns a new notebook of the given name in the container; the subject is linked to it by
     * the notebook service.
     */
    public static Notebook newNotebook(String name, SubjectOfNotebook subject, WTContainerRef containerRef) throws WTException {
        Notebook notebook = new Notebook();
        try {
            notebook.setName(name);
            notebook.setContainerReference(containerRef);
        } catch (WTPropertyVetoException e) {
            // Property vetoes are rethrown as WTException; the notebook is returned unsaved.
            throw new WTException(e);
        }
        return notebook;
    }

    /**
     * Returns the folders directly in the notebook, then the bookmarks filed at its top level,
     * each group ordered by name.
     */
    public Vector getChildren() throws WTException {
        // Bookmarks filed in a folder carry a folder reference instead, so they are not matched
        // here, nor is anything below a subfolder.
        QuerySpec folders = new QuerySpec(NotebookFolder.class);
        folders.appendWhere(new SearchCondition(NotebookFolder.class, "notebookReference.key", "=",
            PersistenceHelper.getObjectIdentifier(this)), 0);
        // false means ascending order.
        folders.appendOrderBy(NotebookFolder.class, "name", false);
        QuerySpec bookmarks = new QuerySpec(Bookmark.class);
        bookmarks.appendWhere(new SearchCondition(Bookmark.class, "notebookReference.key", "=",
            PersistenceHelper.getObjectIdentifier(this)), 0);
        bookmarks.appendOrderBy(Bookmark.class, "name", false);
        // An empty notebook gives an empty vector, not null.
        Vector children = new Vector();
        QueryResult result = PersistenceHelper.manager.find(folders);
        while (result.hasMoreElements()) {
            children.addElement(result.nextElement());
        }
        // Bookmarks are added only after all folders, so folders always come first.
        result = PersistenceHelper.manager.find(bookmarks);
        while (result.hasMoreElements()) {
            children.addElement(result.nextElement());
        }
        return children;
    }

    /**
     * A notebook is the top of its folders, so it is its own parent.
     */
    public CollaborationContainer getParent() throws WTException {
        // Never null, so a loop walking up through getParent must stop when it reaches a Notebook,
        // or it never ends.
        return this;
    }

    /**
     * Names the subscription after the notebook and sends its notices immediately.
     */
    public NotificationSubscription populateSubscription(NotificationSubscription subscription) throws WTException {
        try {
            // The subject line is fixed text; only the message and name follow the notebook's
            // name.
            subscription.setSubject("Subscription Notification");
            subscription.setMessage(getName());
            subscription.setName(getName());
            subscription.setSendImmediate(true);
            subscription.setMutable(false);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return subscription;
    }

    /**
     * Listeners match this exact string; renaming it silently detaches them.
     */
    public String getEventKey() {
        return "NEW_NOTEBOOKCOMPONENT";
    }
}
