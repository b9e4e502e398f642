package wt.workflow.notebook;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.collaboration.CollaborationTemplate;
import wt.xml.XMLLob;

/**
 * A template notebooks are made from: the structure (folders and bookmarks) of a new notebook.
 */
public class NotebookTemplate extends CollaborationTemplate {
    static final long serialVersionUID = 1;

    public static NotebookTemplate newNotebookTemplate(String name, String description, XMLLob structure, WTContainerRef containerRef)
        throws WTException {
        NotebookTemplate template = new NotebookTemplate();
        try {
            template.setName(name);
            template.setDescription(description);
            template.setStructure(structure);
            template.setContainerReference(containerRef);
        } catch (WTPropertyVetoException e) {
            // Any veto from the setters is rethrown as WTException; the template is returned
            // unsaved.
            throw new WTException(e);
        }
        return template;
    }

    /**
     * The class is stored and described as itself, not as the collaboration template it extends.
     */
    public String getConceptualClassname() {
        // Subclasses inherit this and report this class name unless they override it.
        return NotebookTemplate.class.getName();
    }
}
