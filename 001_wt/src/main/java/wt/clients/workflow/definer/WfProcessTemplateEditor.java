package wt.clients.workflow.definer;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfProcessTemplate;

/**
 * Edits a process template of a container.
 */
public class WfProcessTemplateEditor extends ContainerEditorSupport {
    static final long serialVersionUID = 1;

    public WfProcessTemplateEditor(WTContainerRef containerRef) {
        this.containerRef = containerRef;
    }

    /**
     * Makes a new process template in the editor's container and records it as added; the
     * transaction container must be set first.
     */
    public WfNodeTemplate newWfTemplate() throws WTException {
        // A process is the top container, so it has no parent template and no step link.
        // batchContainer is null until setTransactionContainer runs, so the add below would fail.
        wfTemplate = createTemplate(null, containerRef);
        batchContainer.add(wfTemplate);
        return wfTemplate;
    }

    protected WfNodeTemplate createTemplate(WfContainerTemplate parent, WTContainerRef containerRef) throws WTException {
        return WfProcessTemplate.newWfProcessTemplate(containerRef);
    }
}
