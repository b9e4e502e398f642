package wt.clients.workflow.definer;

import java.io.Serializable;

import wt.container.batch.BatchContainer;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfContainerTemplateReference;
import wt.workflow.definer.WfNodeTemplate;

/**
 * Edits one node template (a step or a connector) of a workflow template. The changes are not
 * saved here: each new or changed object is recorded in the batch container shared by all the
 * editors of one process template, and the definer service applies them in one transaction.
 */
public abstract class WfNodeTemplateEditor implements Serializable {
    static final long serialVersionUID = 1;

    protected WfNodeTemplate wfTemplate;

    protected String subtype;

    protected BatchContainer batchContainer;

    protected WTContainerRef containerRef;

    protected WfContainerTemplateEditor container;

    /**
     * Makes a new template of this editor's kind in the container.
     */
    protected abstract WfNodeTemplate createTemplate(WfContainerTemplate parent, WTContainerRef containerRef) throws WTException;

    /**
     * Makes a new template of this editor's kind inside the template of the parent editor, and
     * records it as added.
     */
    public WfNodeTemplate newWfTemplate(WfContainerTemplateEditor parent) throws WTException {
        // The parent editor is taken on every call. A container reference or batch container
        // already set on this editor is kept over the parent's.
        container = parent;
        if (containerRef == null) {
            containerRef = parent.getContainerRef();
        }
        if (batchContainer == null) {
            batchContainer = parent.getBatchContainer();
        }
        // Throws ClassCastException if the parent's template is not a container template.
        WfContainerTemplate parentTemplate = (WfContainerTemplate) parent.getWfTemplate();
        wfTemplate = createTemplate(parentTemplate, containerRef);
        // The parent reference is set after creation because most createTemplate implementations
        // take only the container reference.
        wfTemplate.setParentTemplate(WfContainerTemplateReference.newWfContainerTemplateReference(parentTemplate));
        batchContainer.add(wfTemplate);
        return wfTemplate;
    }

    /**
     * Edits an existing template; the changes of a saved one are recorded as a replace.
     */
    public void populateWfTemplate(WfNodeTemplate template) {
        wfTemplate = template;
        // Only a saved template is recorded, as a replace; an unsaved one is not recorded here.
        // For a saved template, batchContainer must be set first.
        if (PersistenceHelper.isPersistent(template)) {
            batchContainer.replace(template);
        }
    }

    public WfNodeTemplate getWfTemplate() {
        return wfTemplate;
    }

    public WfContainerTemplateEditor getContainer() {
        return container;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public BatchContainer getBatchContainer() {
        return batchContainer;
    }

    public void setBatchContainer(BatchContainer batchContainer) {
        this.batchContainer = batchContainer;
    }

    public WTContainerRef getContainerRef() {
        return containerRef;
    }

    public void setContainerRef(WTContainerRef containerRef) {
        this.containerRef = containerRef;
    }
}
