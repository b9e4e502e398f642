package wt.clients.workflow.definer;

import wt.container.batch.BatchContainerFactory;
import wt.container.batch.TransactionContainer;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.engine.WfConnectorType;

/**
 * The editing of a container template (a process or a block), shared by the editors of both kinds
 * of container: the steps, connectors and links inside it are edited by their own editors, which
 * record their changes in this editor's batch container.
 */
abstract class ContainerEditorSupport extends WfTemplateObjectEditor implements WfContainerTemplateEditor {
    static final long serialVersionUID = 1;

    protected TransactionContainer transactionContainer;

    private WfConnectorTemplate startTemplate;

    /**
     * The transaction container of the process; a block uses the one of its process.
     */
    public TransactionContainer getTransactionContainer() {
        // With no transaction container of its own, the editor falls back to the one behind its
        // batch container. When both are null, this returns null.
        if (transactionContainer == null && batchContainer != null) {
            return batchContainer.getTransactionContainer();
        }
        return transactionContainer;
    }

    /**
     * Sets the transaction container that keeps the changes, with a new batch container that
     * records into it.
     */
    public void setTransactionContainer(TransactionContainer transactionContainer) {
        this.transactionContainer = transactionContainer;
        // Each call replaces the batch container. Child editors that already copied the previous
        // one keep recording into it.
        this.batchContainer = BatchContainerFactory.instantiateBatchContainer(transactionContainer);
    }

    /**
     * Returns the start connector of the container, making it (and recording it as added) on
     * first use.
     */
    public WfConnectorTemplate getStartWfTemplate() throws WTException {
        if (startTemplate == null) {
            // Made once per editor, so it is recorded as added only once. batchContainer must
            // already be set, since the add below dereferences it.
            startTemplate = WfConnectorTemplate.newWfConnectorTemplate((WfContainerTemplate) wfTemplate);
            try {
                startTemplate.setConnectorType(WfConnectorType.START);
            } catch (WTPropertyVetoException e) {
                // The veto is wrapped so that callers handle one exception type.
                throw new WTException(e);
            }
            batchContainer.add(startTemplate);
        }
        return startTemplate;
    }
}
