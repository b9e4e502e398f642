/*
 * Declares the server-side operations for plan templates and their links. There is one create
 * method for each node kind (activity, milestone, summary activity, proxy); each takes a plan and
 * a node and returns a node of the same kind. Further operations add and remove nodes in a
 * container, create start and end connectors, and set, create or delete links between a node and
 * its successor. Implementations are obtained through ProjDefinerServerHelper.
 */
package wt.projmgmt.definer;

import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectProxy;
import wt.projmgmt.execution.SummaryActivity;
import wt.util.WTException;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfNode;

/**
 * The server-side project definer service: creates and links the nodes of plan templates.
 */
public interface ProjDefinerServiceSvr {

    ProjectActivity createProjectActivityTemplate(ProjectPlan plan, ProjectActivity activity) throws WTException;

    Milestone createMilestoneTemplate(ProjectPlan plan, Milestone milestone) throws WTException;

    SummaryActivity createSummaryActivityTemplate(ProjectPlan plan, SummaryActivity activity) throws WTException;

    ProjectProxy createProjectProxyTemplate(ProjectPlan plan, ProjectProxy proxy) throws WTException;

    ProjectNode createNodeTemplate(WfContainer container, ProjectNode node) throws WTException;

    /**
     * setLinkType and createLink take the same node pair and a ProjectLinkType, FINISH_START or
     * START_START, and both return a NodeTemplateLink.
     */
    NodeTemplateLink setLinkType(WfNode node, WfNode successor, ProjectLinkType type) throws WTException;

    NodeTemplateLink createLink(WfNode node, WfNode successor, ProjectLinkType type) throws WTException;

    ProjectNode removeNode(ProjectNode node) throws WTException;

    ProjectNode addNode(ProjectNode node, WfContainer container) throws WTException;

    void createStartEndConnectors(WfContainerTemplate t, WfContainer c) throws WTException;

    WfNode deleteInitialLink(WfNode node) throws WTException;

    void deleteFinalLink(WfNode node, WfNode successor) throws WTException;

    /** Removes the dependency of the successor on the node. */
    void removeDependency(WfNode node, WfNode successor) throws WTException;
}
