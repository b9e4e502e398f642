package wt.projmgmt.execution;

import wt.fc.ObjectReference;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfContainerReference;
import wt.workflow.engine.WfNode;

/**
 * A node of a project plan (an activity, a summary activity, a milestone or a project proxy): it
 * has an id in the plan, a parent container, and predecessors and successors. Nodes are ordered
 * by their ids.
 */
public interface ProjectNode extends ExecutionObject, WfNode, Comparable {

    String getDescription();

    void setDescription(String description);

    void setName(String name);

    /**
     * The id orders nodes within a plan through compareTo; ProjectProxy compares the difference of
     * the two ids.
     */
    int getId();

    void setId(int id);

    WfContainerReference getParentProcessRef();

    void setParentProcessRef(WfContainerReference parentProcessRef);

    ObjectReference getPlanReference();

    void setPlanReference(ObjectReference planReference) throws WTPropertyVetoException;

    /**
     * Unlike setPlanReference, which can only veto, setPlan can also fail with WTException.
     */
    void setPlan(ProjectPlan plan) throws WTPropertyVetoException, wt.util.WTException;

    /** The plan of the node (no failure: the node holds the reference). */
    ProjectPlan getPlan();

    ObjectReference getInConnectorRef();

    void setInConnectorRef(ObjectReference inConnectorRef);

    WfConnector getInConnector();

}
