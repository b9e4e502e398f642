package wt.clients.workflow.definer;

import wt.container.batch.BatchContainer;
import wt.container.batch.TransactionContainer;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfNodeTemplate;

/**
 * The editor of a container template (a process or a block): the steps, connectors and links
 * inside it are edited by their own editors, which record their changes in its batch container.
 */
public interface WfContainerTemplateEditor {

    public WfNodeTemplate getWfTemplate() throws WTException;

    /**
     * A child editor copies this on first use when it has none of its own, so the container's
     * steps, connectors and links record into it.
     */
    public BatchContainer getBatchContainer();

    public WTContainerRef getContainerRef();

    public TransactionContainer getTransactionContainer();

    /**
     * In ContainerEditorSupport, this also makes a new batch container.
     */
    public void setTransactionContainer(TransactionContainer transactionContainer);

    /**
     * Returns the start connector of the container, making it on first use.
     */
    public WfConnectorTemplate getStartWfTemplate() throws WTException;
}
