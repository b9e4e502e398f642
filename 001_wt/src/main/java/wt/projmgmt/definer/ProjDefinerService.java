package wt.projmgmt.definer;

import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.util.WTException;

/**
 * The project definer service: plan templates and the links between their nodes.
 */
public interface ProjDefinerService {

    ProjectPlanTemplate createProjectPlanTemplate(ProjectPlan plan) throws WTException;

    /**
     * The link runs from node to successor. The type is FINISH_START or START_START.
     */
    ProjectLinkType getLinkType(ProjectNode node, ProjectNode successor) throws WTException;
}
