package wt.workflow.notebook;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

/**
 * The base of what a notebook holds: folders and bookmarks.
 */
@GenAsPersistable
public abstract class NotebookComponent extends _NotebookComponent {
    /**
     * Keep this value fixed so earlier serialized components stay readable.
     */
    static final long serialVersionUID = 1;
}
