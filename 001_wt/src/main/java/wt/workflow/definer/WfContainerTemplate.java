package wt.workflow.definer;

import java.util.Enumeration;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.workflow.engine.WfConnectorType;

/**
 * A template that contains other nodes: a process template or a block template. Its nodes point
 * back to it as their parent template.
 */
public abstract class WfContainerTemplate extends WfTemplateObject {
    static final long serialVersionUID = 1;

    /**
     * Returns the start connector template of this container (null when it has none).
     */
    public WfConnectorTemplate getStartConnector() throws WTException {
        // When several start connectors are found, only the first is returned.
        Enumeration e = findConnectors(WfConnectorType.START);
        return e.hasMoreElements() ? (WfConnectorTemplate) e.nextElement() : null;
    }

    /**
     * Returns the end connector templates of this container.
     */
    public Enumeration getEndConnectors() throws WTException {
        return findConnectors(WfConnectorType.END);
    }

    private QueryResult findConnectors(WfConnectorType type) throws WTException {
        // An unsaved container has no id to query on, so it answers an empty result and
        // getStartConnector gives null.
        if (!PersistenceHelper.isPersistent(this))
            return new QueryResult();
        QuerySpec qs = new QuerySpec(WfConnectorTemplate.class);
        // Both conditions apply to class index 0 of the spec: the parent must be this container
        // and the type must match.
        qs.appendWhere(new SearchCondition(WfConnectorTemplate.class, "parentTemplate.key", "=", PersistenceHelper.getObjectIdentifier(this)), 0);
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WfConnectorTemplate.class, WfConnectorTemplate.CONNECTOR_TYPE, "=", type), 0);
        return PersistenceHelper.manager.find(qs);
    }
}
