package wt.workflow.notebook;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

/**
 * A bookmark whose content was imported into the notebook.
 */
@GenAsPersistable
public class ImportedBookmark extends _ImportedBookmark {
    /**
     * Changing this value breaks reading bookmarks serialized under the old one.
     */
    static final long serialVersionUID = 1;
}
