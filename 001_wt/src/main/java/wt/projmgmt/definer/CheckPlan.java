/*
 * Checks project plans, and optionally repairs them, by comparing each plan's workflow template
 * graph (containers, node templates, connector templates and their links) with the execution
 * objects built from it. main parses the arguments, finds the plans and calls checkPlan, which
 * runs _checkPlan in the method server through RemoteMethodServer. _checkPlan resets the shared
 * static state, collects the container hierarchy and runs seven checks in a fixed order inside one
 * transaction; each check returns a text report, and these are joined. The static fields repair,
 * verbose, idObjMap and connInfoMap are read by every helper and reset at the start of each
 * _checkPlan call. In repair mode the plan is rescheduled after the commit.
 */
package wt.projmgmt.definer;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pom.Transaction;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectWorkItem;
import wt.projmgmt.execution.SummaryActivity;
import wt.projmgmt.monitor.MonitorInfo;
import wt.projmgmt.monitor.ProjMonitorHelper;
import wt.projmgmt.monitor.SchedulerHelper;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.Work;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfConnectorAction;
import wt.workflow.engine.WfConnectorState;
import wt.workflow.engine.WfConnectorType;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfState;
import wt.workflow.engine.WfTransition;
import wt.workflow.work.WfAssignmentState;

/**
 * Implements RemoteAccess so that RemoteMethodServer can invoke the static _checkPlan by name;
 * every member is static and works through the shared fields below.
 */
public class CheckPlan implements RemoteAccess {

    /**
     * When true, helpers print trace lines to standard output and add per-node detail (states,
     * MonitorInfo, stored counters) to the returned report.
     */
    private static boolean verbose = false;
    /**
     * When true, every check that reports a problem also writes its correction; when false, the
     * same problems are only described.
     */
    private static boolean repair = false;
    /**
     * Cache from ObjectIdentifier to the object loaded for it, filled by getObject and replaced
     * with an empty map by _checkPlan so that no entry outlives one run.
     */
    private static HashMap idObjMap = new HashMap();
    /**
     * Cache from connector or connector-template oid to the label suffix built by getProjNodeInfo,
     * so each label's database lookups happen once per run.
     */
    private static HashMap connInfoMap = new HashMap();

    /**
     * Expects a plan name or -all first, then up to two flags in either order, each -r/-repair or
     * -v/-verbose; for example "Plan1 -v -r" checks and repairs Plan1 verbosely. Any other flag
     * prints the usage line and exits 1, and arguments after the third are ignored. The process
     * exits 0 after all plans are reported, and 1 when no plan matches or an exception is thrown.
     */
    public static void main(String[] args) {
        String planName = null;
        if (args.length == 0) {
            System.out.println("Usage: java wt.projmgmt.definer.CheckPlan (plan_name | -all) [-repair]");
            System.exit(1);
        }

        // With -all, planName stays null, and getProjectPlans then returns every plan that is in
        // neither closed state.
        if (!args[0].equals("-all")) {
            // a plan name was given => check only that plan
            planName = args[0];
        }
        // This block and the one for args[2] handle the same flags, so their order does not
        // matter; naming one flag twice just sets it twice.
        if (args.length > 1) {
            if (args[1].equals("-r") || args[1].equals("-repair")) {
                // * arg => repair plan
                repair = true;
            } else if (args[1].equals("-v") || args[1].equals("-verbose")) {
                // * arg => verbose
                verbose = true;
            } else {
                System.out.println("Usage: java wt.projmgmt.definer.CheckPlan (plan_name | -all) [-repair]");
                System.exit(1);
            }
        }

        if (args.length > 2) {
            if (args[2].equals("-r") || args[2].equals("-repair")) {
                // * arg => repair plan
                repair = true;
            } else if (args[2].equals("-v") || args[2].equals("-verbose")) {
                // * arg => verbose
                verbose = true;
            } else {
                System.out.println("Usage: java wt.projmgmt.definer.CheckPlan (plan_name | -all) [-repair]");
                System.exit(1);
            }
        }

        try {
            QueryResult qr = getProjectPlans(planName);
            if (!qr.hasMoreElements()) {
                System.out.println("Couldn't find any plan");
                System.exit(1);
            }
            String problems = null;
            while (qr.hasMoreElements()) {
                ProjectPlan plan = (ProjectPlan) qr.nextElement();
                if (!repair) {
                    System.out.println("Checking " + plan.getName() + "...");
                } else {
                    System.out.println("Repairing " + plan.getName() + "...");
                }

                // Problem lines are indented with three spaces and end in newlines, so the report
                // is trimmed before the emptiness test; an empty or blank report counts as "no
                // problem".
                if ((problems = checkPlan(plan, repair, verbose)).trim().length() == 0) {
                    System.out.println("   no problem\n");
                } else {
                    System.out.println(problems);
                }
            }
            // Exit code 0 is reached only when every plan was checked; the exit at the end of the
            // method is reached only after an exception has been printed.
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(1);
    }

    /**
     * Packs the plan and the two flags and calls _checkPlan by name through the default
     * RemoteMethodServer, so the command-line main can have the check run in the server. The
     * argument types use Boolean.TYPE because _checkPlan takes primitive booleans and the lookup
     * must match them. An exception thrown inside _checkPlan arrives wrapped in
     * InvocationTargetException; its target is rewrapped in a WTException, as is any
     * RemoteException.
     */
    public static String checkPlan(ProjectPlan plan, boolean repair, boolean verbose) throws WTException {

        String problems = null;
        try {
            Class[] argTypes = new Class[] { ProjectPlan.class, Boolean.TYPE, Boolean.TYPE };
            Object[] args = new Object[] { plan, new Boolean(repair), new Boolean(verbose) };

            problems = (String) RemoteMethodServer.getDefault().invoke("_checkPlan", CheckPlan.class.getName(), null, argTypes, args);

        } catch (InvocationTargetException ite) {
            Throwable targetException = ite.getTargetException();
            throw new WTException(targetException);
        } catch (RemoteException ex) {
            throw new WTException(ex);
        }

        return problems;
    }

    /**
     * Copies the flags into the static fields and replaces both caches before any helper runs,
     * because every helper reads them. All checks share one transaction: if any check throws,
     * including the runtime exception from choose, the finally block rolls back so that no partial
     * repair is kept. Setting trx to null after the commit is what stops the finally block from
     * rolling back a committed transaction.
     */
    public static String _checkPlan(ProjectPlan plan, boolean repair2, boolean verbose2) throws WTException {
        String problems = null;

        StringBuffer problem = new StringBuffer();

        repair = repair2;
        verbose = verbose2;
        idObjMap = new HashMap();
        connInfoMap = new HashMap();

        Transaction trx = new Transaction();

        try {
            trx.start();

            // The plan's template is the root ProjectPlanTemplate; containers receives it first,
            // followed by every nested SummaryActivityTemplate.
            ProjectPlanTemplate template = (ProjectPlanTemplate) plan.getTemplateObject();

            ArrayList containers = new ArrayList();
            getContainerTemplates(template, containers);

            // checkParents runs first because it repairs parentTemplate, and the later template
            // queries (getLinks, getConns, getReachable, getContainedSet) select nodes by
            // parentTemplate.key, so they then see the repaired grouping in the same transaction.
            problem.append(checkParents(containers));
            problem.append(checkDoubleLinks(containers));
            problem.append(checkPredecessors(containers));
            // checkFiredPredecessors walks the template graph from the root, whereas
            // checkCompletedSummaries starts from the execution plan and walks the execution
            // containers.
            problem.append(checkFiredPredecessors(template));
            problem.append(checkCompletedSummaries(plan));
            problem.append(checkMilestones(plan));
            problem.append(checkReachability(containers));

            new ArrayList();
            problems = problem.toString();
            trx.commit();
            trx = null;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }

        // Runs after the transaction has ended, so a scheduler failure here cannot undo the
        // committed repairs; the error is only printed and the report is still returned. The
        // plan's actual start time is used when set, otherwise its time to start, and nothing is
        // called when both are null.
        if (repair) {
            try {
                if (plan.getStartTime() != null) {
                    SchedulerHelper.changeStart(plan, plan.getStartTime());
                } else if (plan.getTimeToStart() != null) {
                    SchedulerHelper.changeStart(plan, plan.getTimeToStart());
                }
            } catch (WTException e) {
                e.printStackTrace();
            }
        }

        return problems;
    }

    // ---------------------------------
    private static void getContainerTemplates(WfContainerTemplate container, List answer) throws WTException {

        answer.add(container);
        QuerySpec qs = new QuerySpec(SummaryActivityTemplate.class);
        qs.appendWhere(new SearchCondition(SummaryActivityTemplate.class, "parentTemplate.key", "=", getOid(container)));
        QueryResult qr = PersistenceHelper.manager.find(qs);
        while (qr.hasMoreElements()) {
            getContainerTemplates((SummaryActivityTemplate) qr.nextElement(), answer);
        }
    }

    // ---------------------------------
    private static String checkParents(List containers) throws WTException {
        StringBuffer answer = new StringBuffer();

        List nodes = new ArrayList();
        for (int i = 0, size = containers.size(); i < size; i++) {
            WfContainerTemplate container = (WfContainerTemplate) containers.get(i);
            answer.append(checkTemplateParent(container));

        }
        return answer.toString();
    }

    /**
     * Loads the node templates whose parentTemplate is this container and joins the reports of
     * checkNodeParent for each of them.
     */
    private static String checkTemplateParent(WfContainerTemplate parent) throws WTException {
        StringBuffer answer = new StringBuffer();
        List nodes = getContainedNodes(parent);
        for (int j = 0, size2 = nodes.size(); j < size2; j++) {
            WfNodeTemplate node = (WfNodeTemplate) nodes.get(j);
            answer.append(checkNodeParent(node));
        }
        return answer.toString();
    }

    /**
     * The execution side is taken as the reference: the template's parentTemplate is compared with
     * the template of the container that holds the node's execution object. In repair mode the
     * template is moved under that container and saved. For a WfTemplateObject, the first
     * ProcessStepTemplateLink found through its "process" role is then pointed at the same
     * container, so both references agree.
     */
    private static String checkNodeParent(WfNodeTemplate node) throws WTException {
        StringBuffer answer = new StringBuffer();

        ObjectReference oldParentRef = node.getParentTemplate();
        WfNode exec = getExecutionNode(node);
        WfContainer container = (WfContainer) exec.getParentProcessRef().getObject();
        ObjectReference newParentRef = container.getTemplate();

        // Object ids are compared rather than the references themselves, so two reference objects
        // for the same persisted container count as equal.
        if (!oldParentRef.getObjectId().equals(newParentRef.getObjectId())) {
            answer.append("   mismatched parent: " + getIdString(node) + ", " + getIdString(oldParentRef) + " and "
                    + getIdString(newParentRef) + "\n");
            if (repair) {
                WfContainerTemplate pt = (WfContainerTemplate) newParentRef.getObject();
                WfNodeTemplate newNode = WfDefinerHelper.service.setParentTemplate(node, pt);
                newNode = (WfNodeTemplate) PersistenceHelper.manager.save(newNode);

                // Connector templates are not WfTemplateObject instances (getExecutionNode relies
                // on the same split), so only activity-like templates get their process link
                // updated.
                if (newNode instanceof WfTemplateObject) {
                    // navigate with false returns the link objects rather than the objects at the
                    // other end, which is needed here to edit the link.
                    QueryResult qr = PersistenceHelper.manager.navigate(newNode, "process", ProcessStepTemplateLink.class, false);
                    if (qr.hasMoreElements()) {
                        ProcessStepTemplateLink ptl = (ProcessStepTemplateLink) qr.nextElement();
                        try {
                            ptl.setProcess(pt);
                        } catch (WTPropertyVetoException e) {
                            throw new WTException(e);
                        }
                        ptl = (ProcessStepTemplateLink) PersistenceHelper.manager.save(ptl);
                    }
                }
            }
        }
        return answer.toString();
    }

    /**
     * Gathers every link whose source node template sits in one of the containers, then keeps a
     * map from source oid to the destination oids already seen. A later link with the same source
     * and destination is reported, and deleted in repair mode, while the first one encountered is
     * kept. Example: links A→B, A→C, A→B in that order report only the third.
     */
    private static String checkDoubleLinks(List containers) throws WTException {
        StringBuffer answer = new StringBuffer();

        ArrayList links = new ArrayList();
        for (int i = 0, size = containers.size(); i < size; i++) {
            WfContainerTemplate container = (WfContainerTemplate) containers.get(i);
            links.addAll(getLinks(container));
        }

        // look for duplicate links
        HashMap linkMap = new HashMap();
        for (int j = 0, size = links.size(); j < size; j++) {
            NodeTemplateLink link = (NodeTemplateLink) links.get(j);
            ObjectIdentifier source = getOid(link.getSource());
            ObjectIdentifier destination = getOid(link.getDestination());
            // Keys and list entries are ObjectIdentifiers, so matching relies on their equals
            // method, not on object identity.
            List l = (List) linkMap.get(source);
            if (l == null) {
                // no key
                l = new ArrayList();
                l.add(destination);
                linkMap.put(source, l);
            } else { // got a key, check for destination
                if (l.contains(destination)) {
                    // this a->b link was already seen; it is a duplicate
                    answer.append("   duplicate link found (and removed): " + getIdString(source) + ", "
                            + getIdString(destination) + "\n");
                    if (repair) {
                        PersistenceHelper.manager.delete(link);
                    }

                } else {
                    l.add(destination);
                    linkMap.put(source, l);
                }
            }
        }
        return answer.toString();
    }

    /**
     * Join query: only the NodeTemplateLink class is selected (true), and WfNodeTemplate is joined
     * (false) to restrict results to links whose role A, the source side as used by getSource in
     * checkDoubleLinks, is a node whose parent is this container. Callers cast each element of the
     * returned vector to NodeTemplateLink.
     */
    private static List getLinks(WfContainerTemplate container) throws WTException {
        QuerySpec qs = new QuerySpec();
        int linkIndex = qs.appendClassList(NodeTemplateLink.class, true);
        int nodeIndex = qs.appendClassList(WfNodeTemplate.class, false);

        // get nodes of same container
        qs.appendWhere(new SearchCondition(WfNodeTemplate.class, "parentTemplate.key", "=", getOid(container)), nodeIndex);

        // join link.roleA==node.id
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(NodeTemplateLink.class, "roleAObjectRef.key.id", WfNodeTemplate.class,
                "thePersistInfo.theObjectIdentifier.id"), linkIndex, nodeIndex);

        try {
            qs.setQuerySet(false);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        QueryResult qr = PersistenceHelper.manager.find(qs);
        return qr.getObjectVectorIfc().getVector();
    }

    // ---------------------------------
    private static String checkPredecessors(List containers) throws WTException {
        StringBuffer answer = new StringBuffer();

        ArrayList links = new ArrayList();
        for (int i = 0, size = containers.size(); i < size; i++) {
            WfContainerTemplate container = (WfContainerTemplate) containers.get(i);
            links.addAll(getConns(container));
        }

        // for each connector template, check number of preds in template

        for (int j = 0, size = links.size(); j < size; j++) {
            WfConnectorTemplate cn = (WfConnectorTemplate) links.get(j);
            int numNonConns = getNumberPreds(cn);
            WfConnector conn = (WfConnector) getExecutionNode(cn);
            if (numNonConns != conn.getNumberPredecessors()) {
                answer.append("   updated number predecessors: " + getIdString(conn) + ", new value = " + numNonConns + "\n");
                if (repair) {
                    conn.setNumberPredecessors(numNonConns);
                    conn = (WfConnector) PersistenceHelper.manager.save(conn);
                }
            }
        }
        return answer.toString();
    }

    /**
     * Visits every template node in dependency order, starting at the root's start connector:
     * choose only returns a node whose predecessors are all done, so each node is checked after
     * its predecessors have been checked and possibly repaired, and the fired-predecessor counts
     * then reflect those repairs. A container node also queues its own start connector, so nodes
     * in nested summaries are visited too.
     */
    private static String checkFiredPredecessors(WfContainerTemplate template) throws WTException {
        StringBuffer answer = new StringBuffer();

        // traverse plan
        WfConnectorTemplate start = template.getStartConnector();
        HashSet done = new HashSet();
        HashSet open = new HashSet();
        open.add(getOid(start));

        while (!open.isEmpty()) {
            ObjectIdentifier oid = choose(open, done);
            open.remove(oid);
            done.add(oid);
            WfNodeTemplate node = (WfNodeTemplate) getObject(oid);

            // for the node or connector
            // verify number fired predecessors in exec plan
            answer.append(checkPreds(node));

            // get links to next node templates
            List suc = getSuccs(node);
            if (verbose) {
                System.out.println("   reachable: " + showList(suc));
            }

            // avoid loops
            suc.removeAll(done);

            // add to open
            open.addAll(suc);

            // make sure to check each contained node/connector
            if (node instanceof WfContainerTemplate) {
                open.add(getOid(((WfContainerTemplate) node).getStartConnector()));
            }
        }
        return answer.toString();
    }

    /**
     * Scans open in HashSet iteration order and returns the first oid whose template predecessors
     * are all in closed; a node with no incoming links qualifies at once. When no open node
     * qualifies, for example because links form a cycle, a WTRuntimeException is thrown, which
     * propagates out of _checkPlan and rolls back the transaction.
     */
    private static ObjectIdentifier choose(HashSet open, HashSet closed) throws WTException {
        if (verbose) {
            System.out.println("=> choose:\n   open = " + showSet(open) + "\n   closed = " + showSet(closed));
        }
        HashSet n = open;

        Iterator it = n.iterator();
        while (it.hasNext()) {
            ObjectIdentifier oid = (ObjectIdentifier) it.next();
            WfNodeTemplate ent = (WfNodeTemplate) getObject(oid);
            if (verbose) {
                System.out.println("   selected: " + getIdString(ent));
            }
            // Without the false flag, navigate returns the nodes at the source end of incoming
            // links, which are the predecessors.
            QueryResult qr = PersistenceHelper.manager.navigate(ent, "source", NodeTemplateLink.class);
            List preds = qr.getObjectVectorIfc().getVector();

            if (verbose) {
                System.out.println("   # predecessors: " + preds.size());
            }
            boolean allClosed = true;
            for (int i = 0, size = preds.size(); i < size; i++) {
                WfNodeTemplate pred = (WfNodeTemplate) preds.get(i);
                if (verbose) {
                    System.out.println("   predecessor = " + getIdString(pred));
                }
                if (!closed.contains(getOid(pred))) {
                    allClosed = false;
                    break;
                }
            }
            // all predecessors are closed
            if (allClosed) {
                if (verbose) {
                    System.out.println("------CHOSEN: " + getIdString(ent));
                }
                return oid;
            }
        }
        throw new WTRuntimeException("Couldn't find a node to continue searching: loop in the plan?");
    }

    /**
     * Connector execution objects go to checkConnPreds; every other execution node is cast to
     * ProjectNode.
     */
    private static String checkPreds(WfNodeTemplate node) throws WTException {
        StringBuffer answer = new StringBuffer();

        WfNode exec = getExecutionNode(node);

        if (exec instanceof WfConnector) {
            answer.append(checkConnPreds((WfConnectorTemplate) node, (WfConnector) exec));
        } else {

            answer.append(checkNodePreds(node, (ProjectNode) exec));
        }
        return answer.toString();
    }

    // given a wftemplate, verify the state of its execution node
    private static String checkNodePreds(WfNodeTemplate node, ProjectNode exec) throws WTException {
        StringBuffer answer = new StringBuffer();
        if (verbose) {
            answer.append((exec instanceof SummaryActivity ? "***SUMMARY" : "=> NODE") + ": " + getIdString(node) + ", "
                    + exec.getExecutionState() + ", monitor info = " + MonitorInfo.newMonitorInfo(exec) + "\n");
        }
        QueryResult qr = PersistenceHelper.manager.navigate(node, "source", NodeTemplateLink.class);
        List preds = qr.getObjectVectorIfc().getVector();
        int predNodes = 0;
        for (int i = 0, size = preds.size(); i < size; i++) {
            WfNodeTemplate pred = (WfNodeTemplate) preds.get(i);
            WfNode predExec = getExecutionNode(pred);
            if (predExec instanceof ProjectNode) {
                if (verbose)
                    answer.append("   -> " + getIdString(predExec) + " (" + ((ProjectNode) predExec).getExecutionState() + ")\n");
                if (((ProjectNode) predExec).getExecutionState().equals(ProjectState.COMPLETED)) {
                    predNodes++;
                }
            } else if (predExec instanceof WfConnector) {
                if (verbose)
                    answer.append("   -> " + getIdString(predExec) + " (" + ((WfConnector) predExec).getState() + ", "
                            + ((WfConnector) predExec).getConnectorType() + ")\n");
                if (((WfConnector) predExec).getState().equals(WfConnectorState.DISABLED)) {
                    predNodes++;
                }
            } // else impossible
        }

        // A DEFINED node is reported when every predecessor has fired; the test is >=, so a node
        // with no template predecessors (0 >= 0) is reported too.
        if (exec.getExecutionState().equals(ProjectState.DEFINED)) {
            if (predNodes >= preds.size()) {
                answer.append("   " + getIdString(exec) + " DEFINED: should have started\n");
                if (repair) {
                    exec = (ProjectNode) ((WfExecutionObject) exec).changeState(WfTransition.START);
                }
            }
        } else if (exec.getExecutionState().equals(ProjectState.RUNNING)) {
            // A RUNNING node with all predecessors fired is only reported once its percent
            // complete is at least 100; below that it is taken to be legitimately in progress.
            if (predNodes == preds.size()) {
                if (exec.getPercentComplete() >= 100) {
                    answer.append("   " + getIdString(exec) + " RUNNING: should have completed: % = " + exec.getPercentComplete()
                            + "\n");
                    if (repair) {
                        exec = completeNode(exec);
                    }
                }
            } else {
                answer.append("   " + getIdString(exec) + " RUNNING: should not have started: preds = " + preds.size() + ", fired = "
                        + predNodes + "\n");
                if (repair) {
                    exec = resetNode(exec);
                }
            }
        } else if (exec.getExecutionState().equals(ProjectState.COMPLETED)) {
            // A COMPLETED node is first reset if a predecessor has not fired; otherwise it is
            // restarted when its percent is anything but exactly 100.
            if (predNodes < preds.size()) {
                answer.append("   " + getIdString(exec) + " COMPLETED: should not have started: preds = " + preds.size()
                        + ", fired = " + predNodes + "\n");
                if (repair) {
                    exec = resetNode(exec);
                }
            } else if (exec.getPercentComplete() != 100) {
                answer.append("   " + getIdString(exec) + " COMPLETED: should not have completed: % = " + exec.getPercentComplete()
                        + "\n");
                if (repair) {
                    exec = restartNode(exec);
                }
            }
        } else if (exec.getExecutionState().equals(ProjectState.CANCELLED)) {
            // A CANCELLED node is reported in both branches: it is reset to DEFINED when a
            // predecessor has not fired, and restarted otherwise.
            if (predNodes < preds.size()) {
                answer.append("   " + getIdString(exec) + " CANCELLED: should not have started: preds = " + preds.size() + ", fired = "
                        + predNodes + "\n");
                if (repair) {
                    exec = resetNode(exec);
                }
            } else {
                answer.append("   " + getIdString(exec) + " CANCELLED: should not have cancelled: % = " + exec.getPercentComplete()
                        + "\n");
                if (repair) {
                    exec = restartNode(exec);
                }
            }
        }
        if (verbose) {
            answer.append("   OUT: " + getIdString(exec) + " (" + exec.getExecutionState() + "): [" + preds.size() + ", "
                    + predNodes + "]" + ", info = " + MonitorInfo.newMonitorInfo(exec) + "\n");
        }
        return answer.toString();
    }

    /**
     * Takes a MonitorInfo snapshot from the node before applying the START transition, writes the
     * snapshot back onto the started node and saves it, so the values it carries are those from
     * before the transition. For an activity, the snapshot is also written to the first work item
     * returned, if there is one; later items are left untouched.
     */
    private static ProjectNode restartNode(ProjectNode node) throws WTException {
        if (verbose) {
            System.out.println("=> restartNode: " + node.getName() + ", state = " + node.getExecutionState() + ", info = "
                    + MonitorInfo.newMonitorInfo(node));
        }

        MonitorInfo info = MonitorInfo.newMonitorInfo(node);
        node = (ProjectNode) ((WfExecutionObject) node).changeState(WfTransition.START);
        info.setToObject(node);
        node = (ProjectNode) PersistenceHelper.manager.save(node);

        if (node instanceof ProjectActivity) {
            QueryResult qr = ProjExecHelper.service.getWorkItems((ProjectActivity) node, null);
            if (qr.hasMoreElements()) {
                ProjectWorkItem wi = (ProjectWorkItem) qr.nextElement();
                info.setToObject(wi);
                PersistenceHelper.manager.save(wi);
            }
        }

        if (verbose) {
            System.out.println("   restartNode - OUT: , state = " + node.getExecutionState() + ", info = "
                    + MonitorInfo.newMonitorInfo(node));
        }
        return node;
    }

    /**
     * Sets COMPLETED directly instead of going through a workflow transition, and marks health
     * status UNAVAILABLE. An activity's work items are completed only when its plan's
     * configuration enables both task creation and state changes; otherwise they keep their
     * status.
     */
    private static ProjectNode completeNode(ProjectNode node) throws WTException {
        if (verbose) {
            System.out.println("=> completeNode: " + node.getName() + ", state = " + node.getExecutionState() + ", info = "
                    + MonitorInfo.newMonitorInfo(node));
        }

        node.setHealthStatus(ProjectHealthStatus.UNAVAILABLE);
        node.setExecutionState(ProjectState.COMPLETED);
        node = (ProjectNode) PersistenceHelper.manager.save(node);

        if (node instanceof ProjectActivity) {
            ProjectPlan plan = node.getPlan();
            boolean createTask = plan.getConfiguration().isCreateTask();
            boolean allowState = plan.getConfiguration().isAllowStateChange();
            if (allowState && createTask) {
                markWorkItemsComplete((ProjectActivity) node);
            }
        }

        if (verbose) {
            System.out.println("   completeNode - OUT: , state = " + node.getExecutionState());
        }
        return node;
    }

    /**
     * Only work items that are not already COMPLETED are changed and saved.
     */
    private static void markWorkItemsComplete(ProjectActivity activity) throws WTException {

        QueryResult qr = ProjExecHelper.service.getWorkItems(activity, null);
        while (qr.hasMoreElements()) {
            ProjectWorkItem wi = (ProjectWorkItem) qr.nextElement();
            if (!wi.getStatus().equals(WfAssignmentState.COMPLETED)) {
                wi.setStatus(WfAssignmentState.COMPLETED);
                wi = (ProjectWorkItem) PersistenceHelper.manager.save(wi);
            }
        }
    }

    /**
     * Returns the node to DEFINED with no start or end time, 0 percent, and zero performed work
     * and current cost, then saves it. For an activity, all of its work items are deleted
     * afterwards.
     */
    private static ProjectNode resetNode(ProjectNode node) throws WTException {
        if (verbose) {
            System.out.println("=> resetNode: " + node.getName() + ", state = " + node.getExecutionState() + ", info = "
                    + MonitorInfo.newMonitorInfo(node));
        }

        node.setExecutionState(ProjectState.DEFINED);
        ((WfExecutionObject) node).setStartTime(null);
        ((WfExecutionObject) node).setEndTime(null);
        node.setPercentComplete(0);
        node.setPerformedWork(new Work(0.0));
        node.setCurrentWorkCost(new Currency(0.0));
        node = (ProjectNode) PersistenceHelper.manager.save(node);

        if (node instanceof ProjectActivity) {
            removeWorkItems((ProjectActivity) node);
        }

        if (verbose) {
            System.out.println("   resetNode - OUT: , state = " + node.getExecutionState() + ", info = "
                    + MonitorInfo.newMonitorInfo(node));
        }
        return node;
    }

    private static void removeWorkItems(ProjectActivity activity) throws WTException {

        QueryResult qr = ProjExecHelper.service.getWorkItems(activity, null);
        while (qr.hasMoreElements()) {
            ProjectWorkItem wi = (ProjectWorkItem) qr.nextElement();
            PersistenceHelper.manager.delete(wi);
        }
    }

    // given a connector template, verify its associated connector
    private static String checkConnPreds(WfConnectorTemplate cn, WfConnector conn) throws WTException {
        StringBuffer answer = new StringBuffer();
        if (verbose) {
            answer.append("=> connector: " + getIdString(conn) + "\n");
        }

        QueryResult qr = PersistenceHelper.manager.navigate(cn, "source", NodeTemplateLink.class, false);
        List preds = qr.getObjectVectorIfc().getVector();

        int nodesFired = 0;
        for (int i = 0, size = preds.size(); i < size; i++) {
            NodeTemplateLink linkToTemplate = (NodeTemplateLink) preds.get(i);
            WfNodeTemplate nodet = linkToTemplate.getSource();
            WfNode node = getExecutionNode(nodet);
            if (node instanceof ProjectNode) {
                if (verbose) {
                    answer.append("   -> " + getIdString(node) + " (" + ((ProjectNode) node).getExecutionState() + ")\n");
                }
                if (((ProjectNode) node).getExecutionState().equals(ProjectState.COMPLETED)) {
                    nodesFired++;
                }
            } else if (node instanceof WfConnector) {
                if (verbose) {
                    answer.append("   -> " + getIdString(node) + " (" + ((WfConnector) node).getState() + ", "
                            + ((WfConnector) node).getConnectorType() + ")\n");
                }
                if (((WfConnector) node).getState().equals(WfConnectorState.DISABLED)) {
                    nodesFired++;
                }
            }

        }

        // A DISABLED connector whose predecessors have all fired is normal, except for the START
        // connector of a container that is still DEFINED, which is re-enabled. A DISABLED
        // connector with unfired predecessors is re-enabled and its fired inputs are replayed.
        if (conn.getState().equals(WfConnectorState.DISABLED)) {
            if (nodesFired == preds.size()) {
                if (conn.getConnectorType().equals(WfConnectorType.START)
                        && ((ExecutionObject) getParentContainer(conn)).getExecutionState().equals(ProjectState.DEFINED)) {
                    answer.append(showConnector(conn, preds.size(), nodesFired));
                    if (repair) {
                        conn = conn.changeState(WfConnectorAction.ENABLE);
                    }
                }
            } else {
                answer.append(showConnector(conn, preds.size(), nodesFired));
                if (repair) {
                    conn = conn.changeState(WfConnectorAction.ENABLE);
                    conn = adjustFiredPredecessors(conn, preds);
                }
            }
        } else if (conn.getState().equals(WfConnectorState.ENABLED)) {
            // The preds.size() > 0 guard keeps a connector with no incoming links (0 == 0) from
            // being disabled by this branch; such a connector falls through to the stored-count
            // comparison instead.
            if ((nodesFired == preds.size()) && (preds.size() > 0)) {
                answer.append(showConnector(conn, preds.size(), nodesFired));
                if (repair) {
                    conn = conn.changeState(WfConnectorAction.DISABLE);
                }
            } else if (nodesFired != conn.getNumberFiredPredecessors()) {
                answer.append(showConnector(conn, preds.size(), nodesFired));
                if (repair) {
                    conn = conn.changeState(WfConnectorAction.ENABLE);
                    conn = adjustFiredPredecessors(conn, preds);
                }
            }
        }

        if (verbose) {
            answer.append("   OUT: " + checkMismatch(conn, preds.size(), nodesFired) + conn.getState() + ": " + getIdString(conn)
                    + ": stored = [" + conn.getNumberPredecessors() + ", " + conn.getNumberFiredPredecessors() + "]\n");
        }
        return answer.toString();
    }

    /**
     * Loads the execution container that holds the given node through its parent process
     * reference.
     */
    private static WfContainer getParentContainer(WfNode conn) throws WTException {
        return (WfContainer)conn.getParentProcessRef().getObject();
    }

    /**
     * Builds one report line showing the connector's state, type and label, the stored
     * [predecessors, fired] pair and the counted [predecessors, fired] pair, for example stored =
     * [3, 1], actual = [3, 2].
     */
    private static String showConnector(WfConnector conn, int numPreds, int nodesFired) throws WTException {
        StringBuffer answer = new StringBuffer();
        answer.append("   " + conn.getState() + ", " + conn.getConnectorType());
        answer.append(": " + getIdString(conn));
        answer.append(": stored = [" + conn.getNumberPredecessors() + ", " + conn.getNumberFiredPredecessors() + "]");
        answer.append(", actual = [" + numPreds + ", " + nodesFired + "]\n");
        return answer.toString();
    }

    /**
     * Returns a marker only when either stored counter differs from the counted value; it is used
     * only in the verbose OUT line.
     */
    private static String checkMismatch(WfConnector conn, int numPreds, int nodesFired) throws WTException {
        StringBuffer answer = new StringBuffer();
        if ((conn.getNumberPredecessors() != numPreds) || (conn.getNumberFiredPredecessors() != nodesFired)) {
            answer.append("*** MISMATCH ");
        }
        return answer.toString();
    }

    // given a fired connector, adjust number of fired predecessors so that
    // event will be fired when
    // last predecessor completes
    private static WfConnector adjustFiredPredecessors(WfConnector conn, List conns) throws WTException {
        if (verbose) {
            System.out.println("=> adjustFiredPredecessors: " + getIdString(conn));
        }

        for (int i = 0, size = conns.size(); i < size; i++) {
            NodeTemplateLink linkToTemplate = (NodeTemplateLink) conns.get(i);
            WfNodeTemplate nodet = linkToTemplate.getSource();
            WfNode node = getExecutionNode(nodet);

            if (node instanceof ProjectNode && ((ProjectNode) node).getExecutionState().equals(ProjectState.COMPLETED)) {
                conn.fireInput(ObjectReference.newObjectReference(linkToTemplate));
            } else if (node instanceof WfConnector && ((WfConnector) node).getState().equals(WfConnectorState.DISABLED)) {
                conn.fireInput(ObjectReference.newObjectReference(linkToTemplate));
            }
        }

        conn = (WfConnector) PersistenceHelper.manager.refresh(conn);
        if (verbose) {
            System.out.println("   adjustFiredPredecessors - OUT: " + conn.getState() + ": " + "predecessors = "
                    + conn.getNumberPredecessors() + ", fired = " + conn.getNumberFiredPredecessors());
        }
        return conn;
    }

    /**
     * Returns the connector templates whose parentTemplate is the given container, as the query
     * result's vector.
     */
    private static List getConns(WfContainerTemplate parent) throws WTException {
        QuerySpec qs = new QuerySpec(WfConnectorTemplate.class);
        qs.appendWhere(new SearchCondition(WfConnectorTemplate.class, "parentTemplate.key", "=", getOid(parent)));
        QueryResult qr = PersistenceHelper.manager.find(qs);
        return qr.getObjectVectorIfc().getVector();
    }

    // calculate number of preds in template
    private static int getNumberPreds(WfConnectorTemplate conn) throws WTException {
        QuerySpec qs = new QuerySpec(NodeTemplateLink.class);
        qs.appendWhere(new SearchCondition(NodeTemplateLink.class, "roleBObjectRef.key.id", "=", getOid(conn).getId()));
        QueryResult qr = PersistenceHelper.manager.find(qs);
        return qr.size();
    }

    // --------------------------------------------------------
    public static WfNode getExecutionNode(WfNodeTemplate nodet) throws WTException {
        WfNode node;
        if (nodet instanceof WfTemplateObject) {
            node = getWfNode((WfTemplateObject) nodet);
        } else {
            node = getWfConnector((WfConnectorTemplate) nodet);
        }
        return node;
    }

    /**
     * If two connectors were created from one template, the one with the lower id is kept and the
     * other is deleted in repair mode. Any third copy is ignored.
     */
    private static WfConnector getWfConnector(WfConnectorTemplate nodet) throws WTException {
        QuerySpec qs = new QuerySpec(WfConnector.class);
        qs.appendWhere(new SearchCondition(WfConnector.class, "template.key", "=", getOid(nodet)));
        QueryResult qr = PersistenceHelper.manager.find(qs);
        WfConnector node = null;

        if (qr.hasMoreElements()) {
            node = (WfConnector) qr.nextElement();
        }

        if (qr.hasMoreElements()) {
            WfConnector node2 = (WfConnector) qr.nextElement();
            // The duplicate is printed whether or not repair is on; only the delete depends on the
            // flag.
            System.out.println("   " + getOid(nodet) + ", duplicate connectors: " + getOid(node) + " and " + getOid(node2));
            WfConnector kill = null;
            WfConnector keep = null;
            // Whichever connector has the lower numeric id is kept, whatever order the query
            // returned them in.
            if (getOid(node).getId() < getOid(node2).getId()) {
                if (repair)
                    PersistenceHelper.manager.delete(node2);
                keep = node;
            } else {
                if (repair)
                    PersistenceHelper.manager.delete(node);
                keep = node2;
            }
            node = keep;
        }
        return node;
    }

    /**
     * Queries the template's execution-object class for objects whose template key is this
     * template. Any count other than exactly one is printed; the first result is returned, or null
     * when there is none, and further results are neither returned nor deleted.
     */
    public static WfNode getWfNode(WfTemplateObject nodet) throws WTException {

        WfNode exec = null;

        Class clazz = nodet.getExecObjClass();
        if (verbose) {
            System.out.println("   execObjClass = " + clazz);
        }

        QuerySpec qs = new QuerySpec(clazz);
        // Index 0 is the only class in this QuerySpec.
        qs.appendWhere(new SearchCondition(clazz, "template.key", "=", getOid(nodet)), 0);
        QueryResult qr = PersistenceHelper.manager.find(qs);
        if (qr.size() != 1) {
            System.out.println("****** " + qr.size() + " execution nodes found for " + nodet.getName() + " (" + getOid(nodet) + ")");
        }

        if (qr.hasMoreElements()) {
            exec = (WfNode) qr.nextElement();
        }

        return exec;
    }

    // --------------------------------------------------------

    private static String checkReachability(List containers) throws WTException {
        StringBuffer answer = new StringBuffer();

        List nodes = new ArrayList();
        for (int i = 0, size = containers.size(); i < size; i++) {
            WfContainerTemplate container = (WfContainerTemplate) containers.get(i);
            String toAnswer = checkReachabilityTo(container).toString();
            String fromAnswer = "";
            answer.append(toAnswer);
            if (container instanceof SummaryActivityTemplate) {
                fromAnswer = checkReachabilityFrom(container).toString();
                answer.append(fromAnswer);
            }
            if ((toAnswer.length() > 0) || (fromAnswer.length() > 0)) {
                answer.insert(0, "WARNING: some nodes are not reachable in " + container.getName() + "\n");
            }
        }
        return answer.toString();
    }

    // guarantee that every node is reachable in each container
    private static String checkReachabilityTo(WfContainerTemplate container) throws WTException {
        if (verbose) {
            System.out.println("=> checkReachabilityTo: " + container.getName() + ", " + getOid(container));
        }
        StringBuffer answer = new StringBuffer();

        // nodes reachable from the start connector vs. nodes in the container
        HashSet reachable = getReachableSet(container.getStartConnector(), container, "roleAObjectRef.key.id");
        List contained = getContainedSet(container);

        if (verbose) {
            System.out.println("      contained = " + showList(contained) + "\n      reachable = " + showSet(reachable));
        }

        if (reachable.size() == contained.size()) {
            if (verbose) {
                System.out.println("      ... same size");
            }
        } else {
            contained.removeAll(reachable);
            if (verbose) {
                System.out.println("      ... not reachable: " + showList(contained));
            }
            // put out a warning
            if (((container instanceof SummaryActivityTemplate) && (contained.size() > 0))
                    || ((container instanceof ProjectPlanTemplate) && (contained.size() > 1))) {
                answer.append("   container: " + getIdString(container) + "\n");
                answer.append("      not reachable: " + showList(contained) + "\n");
            }
        }

        if (verbose) {
            System.out.println("   checkReachabilityTo - OUT");
        }
        return answer.toString();
    }

    // start at the given connector and search along the given role, returning all
    // connectors and templates found
    private static HashSet getReachableSet(WfConnectorTemplate start, WfContainerTemplate container, String roleRB)
            throws WTException {
        HashSet reachable = new HashSet();
        HashSet open = new HashSet();
        open.add(getOid(start));

        while (!open.isEmpty()) {
            // Any element may be taken, because only the final closure is returned and the order
            // of expansion does not change it.
            ObjectIdentifier oid = (ObjectIdentifier) open.iterator().next();
            open.remove(oid);
            reachable.add(oid);
            List conns = getReachable(oid, container, roleRB);
            conns.removeAll(reachable);
            open.addAll(conns);
        }
        return reachable;
    }

    /**
     * Returns the oids of the destination nodes of links leaving this node, with no container
     * filter, so successors may be in any container.
     */
    private static List getSuccs(WfNodeTemplate node) throws WTException {
        List suc = new ArrayList();
        QueryResult qr = PersistenceHelper.manager.navigate(node, "destination", NodeTemplateLink.class);
        while (qr.hasMoreElements()) {
            suc.add(getOid(qr.nextElement()));
        }
        return suc;
    }

    /**
     * Selects only the WfNodeTemplate side (true): for links where the given role holds this oid,
     * it joins the opposite role to node templates whose parent is the container. Example: with
     * the role A string and X's oid, it returns every Y in the container that has a link X→Y.
     */
    private static List getReachable(ObjectIdentifier oid, WfContainerTemplate container, String roleA) throws WTException {
        QuerySpec qs = new QuerySpec();
        int linkIndex = qs.appendClassList(NodeTemplateLink.class, false);
        int nodeIndex = qs.appendClassList(WfNodeTemplate.class, true);

        // links whose given role is this node
        qs.appendWhere(new SearchCondition(NodeTemplateLink.class, roleA, "=", oid.getId()), linkIndex);

        // join the other role to the node
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(NodeTemplateLink.class, getOtherRole(roleA), WfNodeTemplate.class,
                "thePersistInfo.theObjectIdentifier.id"), linkIndex, nodeIndex);

        // get nodes of same container
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WfNodeTemplate.class, "parentTemplate.key", "=", getOid(container)), nodeIndex);

        try {
            qs.setQuerySet(false);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        QueryResult qr = PersistenceHelper.manager.find(qs);

        ArrayList answer = new ArrayList();
        while (qr.hasMoreElements()) {
            answer.add(getOid(qr.nextElement()));
        }
        return answer;
    }

    // given a container, return oids of contained nodes
    private static List getContainedSet(WfContainerTemplate container) throws WTException {
        QuerySpec qs = new QuerySpec(WfNodeTemplate.class);
        qs.appendWhere(new SearchCondition(WfNodeTemplate.class, "parentTemplate.key", "=", getOid(container)));
        QueryResult qr = PersistenceHelper.manager.find(qs);

        ArrayList answer = new ArrayList();
        while (qr.hasMoreElements()) {
            answer.add(getOid(qr.nextElement()));
        }
        return answer;
    }

    // given a container, return contained nodes
    private static List getContainedNodes(WfContainerTemplate container) throws WTException {
        QuerySpec qs = new QuerySpec(WfNodeTemplate.class);
        qs.appendWhere(new SearchCondition(WfNodeTemplate.class, "parentTemplate.key", "=", getOid(container)));
        QueryResult qr = PersistenceHelper.manager.find(qs);

        ArrayList answer = new ArrayList();
        while (qr.hasMoreElements()) {
            answer.add(qr.nextElement());
        }
        return answer;
    }

    // ---------------------------------------------------------------
    // check milestones have valid percent complete
    private static String checkMilestones(ProjectPlan plan) throws WTException {
        StringBuffer answer = new StringBuffer();
        QueryResult qr = ProjExecHelper.service.getProjectNodes(plan, Milestone.class, null);
        while (qr.hasMoreElements()) {
            Milestone m = (Milestone) qr.nextElement();
            if (m.getExecutionState().equals(ProjectState.DEFINED) && (m.getPercentComplete() > 0)) {
                // fix
                answer.append("   Milestone '" + m.getName() + "' has wrong percent complete\n");
                if (repair) {
                    m.setPerformedWork(new Work(0.0));
                    m.setTotalWork(new Work(1.0));
                    m.setPercentComplete(0);
                    m = (Milestone) PersistenceHelper.manager.save(m);
                }
            }
        }

        return answer.toString();
    }

    /**
     * Recurses over execution containers, starting at the plan and descending only into directly
     * contained COMPLETED summaries. A summary is flagged when one of its contained nodes is not
     * COMPLETED, or when any completed child summary was flagged. Example: completed S0 holding
     * completed S1 with a RUNNING task reports S1 and then S0. The plan itself is never flagged.
     */
    private static String checkCompletedSummaries(WfContainer container) throws WTException {
        StringBuffer problems = new StringBuffer();

        List summaries = getCompletedSummaries(container);

        // Leaf case: a summary with no completed child summaries is judged only by its own
        // contained nodes.
        if (!(container instanceof ProjectPlan) && (summaries.size() == 0)) {
            if (!allContainedCompleted((SummaryActivity) container)) {
                problems.append("   " + container.getName() + " should not be completed\n");
                if (repair) {
                    problems.append(checkSummary((SummaryActivity) container));
                }
            }
        } else {
            boolean mismatch = false;
            for (int i = 0, size = summaries.size(); i < size; i++) {
                SummaryActivity summary = (SummaryActivity) summaries.get(i);
                String problem = checkCompletedSummaries(summary);
                if (problem.length() > 0) {
                    problems.append(problem);
                    mismatch = true;
                }
            }
            // Any report from a child marks the parent as well, so a flagged inner summary also
            // reopens every completed summary around it in repair mode.
            if (!(container instanceof ProjectPlan) && (mismatch || !allContainedCompleted((SummaryActivity) container))) {
                problems.append("   " + container.getName() + " should not be completed\n");
                if (repair) {
                    problems.append(checkSummary((SummaryActivity) container));
                }
            }
        }
        return problems.toString();
    }

    /**
     * Reopens a completed summary by setting it to RUNNING with no end time and saving it, then
     * has ProjMonitorHelper roll values up into it; the returned text holds only verbose trace
     * lines.
     */
    private static String checkSummary(SummaryActivity summary) throws WTException {
        StringBuffer problem = new StringBuffer();

        if (verbose) {
            problem.append("=> checkSummary: " + summary.getName() + ", " + summary.getExecutionState() + ", info = "
                    + MonitorInfo.newMonitorInfo(summary) + "\n");
        }

        summary.setExecutionState(ProjectState.RUNNING);
        summary.setEndTime(null);
        summary = (SummaryActivity) PersistenceHelper.manager.save(summary);

        summary = (SummaryActivity) ProjMonitorHelper.service.rollUpValues(summary, null);

        if (verbose) {
            problem.append("   checkSummary - OUT: , " + summary.getExecutionState() + ", info = "
                    + MonitorInfo.newMonitorInfo(summary) + "\n");
        }
        return problem.toString();
    }

    /**
     * Returns false at the first contained node that is not COMPLETED, and true when the summary
     * contains no nodes.
     */
    private static boolean allContainedCompleted(SummaryActivity summary) throws WTException {

        QueryResult qr = ProjExecHelper.service.getContainedNodes(summary);
        while (qr.hasMoreElements()) {
            ProjectNode node = (ProjectNode) qr.nextElement();
            if (node.getExecutionState() != ProjectState.COMPLETED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns only direct children (parentProcessRef equals this container) that are
     * SummaryActivity objects in COMPLETED state; deeper levels are reached through the recursion
     * in checkCompletedSummaries.
     */
    private static List getCompletedSummaries(WfContainer container) throws WTException {

        ArrayList answer = new ArrayList();

        QuerySpec qs = new QuerySpec(SummaryActivity.class);
        qs.appendWhere(new SearchCondition(SummaryActivity.class, "parentProcessRef.key", "=", getOid(container)), 0);
        QueryResult qr = PersistenceHelper.manager.find(qs);
        while (qr.hasMoreElements()) {
            SummaryActivity summary = (SummaryActivity) qr.nextElement();
            if (summary.getExecutionState().equals(ProjectState.COMPLETED)) {
                answer.add(summary);
            }
        }
        return answer;
    }

    // ---------------------------------------------------------------
    // guarantee that every node reaches the end connector in each container
    private static String checkReachabilityFrom(WfContainerTemplate container) throws WTException {
        if (verbose) {
            System.out.println("=> checkReachabilityFrom: " + container.getName() + ", " + getOid(container));
        }
        StringBuffer answer = new StringBuffer();

        // get singleton end connector
        Enumeration e = container.getEndConnectors();
        if (!e.hasMoreElements()) {
            throw new WTException("No end connector for: " + container.getName());
        }
        HashSet reaching = getReachableSet((WfConnectorTemplate) e.nextElement(), container, "roleBObjectRef.key.id");
        List contained = getContainedSet(container);

        if (reaching.size() == contained.size()) {
            if (verbose) {
                System.out.println("      ... same size");
            }
        } else {
            contained.removeAll(reaching);
            if (verbose) {
                System.out.println("      ... not reaching: " + showList(contained));
            }
            if (contained.size() > 0) {
                answer.append("   container: " + getIdString(container) + "\n");
                answer.append("      not reaching: " + showList(contained) + "\n");
            }
        }

        if (verbose) {
            System.out.println("   checkReachabilityFrom - OUT");
        }
        return answer.toString();
    }

    // ---------------------------------------------------------------

    private static String getProjNodeInfo(WfConnector conn) throws WTException {
        String info = "";
        if (conn.getConnectorType().equals(WfConnectorType.DEFAULT)) {
            info = (String) connInfoMap.get(getOid(conn));
            if (info == null) {
                WfConnectorTemplate template = (WfConnectorTemplate) conn.getTemplate().getObject();

                QueryResult qr = PersistenceHelper.manager.navigate(template, "destination", NodeTemplateLink.class);
                List destinations = qr.getObjectVectorIfc().getVector();
                WfNodeTemplate targetNode = (WfNodeTemplate) destinations.get(0);
                if (targetNode instanceof WfTemplateObject) {
                    info = " - '" + ((WfTemplateObject) targetNode).getName() + "'";
                }
                connInfoMap.put(getOid(conn), info);
            }
        }

        if (conn.getConnectorType().equals(WfConnectorType.END) || conn.getConnectorType().equals(WfConnectorType.START)) {
            info = (String) connInfoMap.get(getOid(conn));
            if (info == null) {
                WfConnectorTemplate template = (WfConnectorTemplate) conn.getTemplate().getObject();
                WfTemplateObject container = (WfTemplateObject) template.getParentTemplate().getObject();
                info = " - " + conn.getConnectorType() + ": '" + container.getName() + "'";
                connInfoMap.put(getOid(conn), info);
            }
        }

        return info;

    }

    /**
     * The template variant follows the same rules but keys the cache by the template's oid, and
     * its START/END label carries only the parent's name, without the connector type.
     */
    private static String getProjNodeInfo(WfConnectorTemplate template) throws WTException {

        String info = "";

        if (template.getConnectorType().equals(WfConnectorType.DEFAULT)) {
            info = (String) connInfoMap.get(getOid(template));
            if (info == null) {
                QueryResult qr = PersistenceHelper.manager.navigate(template, "destination", NodeTemplateLink.class);
                List destinations = qr.getObjectVectorIfc().getVector();
                WfNodeTemplate targetNode = (WfNodeTemplate) destinations.get(0);
                if (targetNode instanceof WfTemplateObject) {
                    info = " - '" + ((WfTemplateObject) targetNode).getName() + "'";
                }
                connInfoMap.put(getOid(template), info);
            }
        }

        if (template.getConnectorType().equals(WfConnectorType.END) || template.getConnectorType().equals(WfConnectorType.START)) {
            info = (String) connInfoMap.get(getOid(template));
            if (info == null) {
                WfNodeTemplate parent = (WfNodeTemplate) template.getParentTemplate().getObject();
                info = " - '" + ((WfTemplateObject) parent).getName() + "'";
                connInfoMap.put(getOid(template), info);
            }
        }
        return info;
    }

    // ---------------------------------------------------------------

    private static String getOtherRole(String roleA) throws WTException {
        if (roleA.equals("roleAObjectRef.key.id")) {
            return "roleBObjectRef.key.id";
        } else {
            return "roleAObjectRef.key.id";
        }

    }

    // ---------------------------------------------------------------

    public static QueryResult getProjectPlans(String name) throws WTException {
        QuerySpec qs = new QuerySpec(ProjectPlan.class);
        if (name != null) {
            qs.appendWhere(new SearchCondition(ProjectPlan.class, "name", "=", name), 0);
        } else {
            qs.appendWhere(new SearchCondition(ProjectPlan.class, "state", "<>", WfState.CLOSED_COMPLETED_EXECUTED), 0);
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(ProjectPlan.class, "state", "<>", WfState.CLOSED_TERMINATED), 0);

        }

        return PersistenceHelper.manager.find(qs);
    }

    // ---------------------------------------------------------------
    // convenience methods

    public static String showSet(HashSet set) throws WTException {
        StringBuffer answer = new StringBuffer("[");
        Iterator it = set.iterator();
        while (it.hasNext()) {
            answer.append(getIdString(getObject((ObjectIdentifier) it.next())));
            if (it.hasNext()) {
                answer.append(", ");
            }
        }
        answer.append("]");
        return answer.toString();
    }

    /**
     * Same format as showSet, but for a list of oids, keeping the list's order.
     */
    public static String showList(List list) throws WTException {
        StringBuffer answer = new StringBuffer("[");
        for (int i = 0, size = list.size(); i < size; i++) {
            answer.append(getIdString(getObject((ObjectIdentifier) list.get(i))));
            if (i < (size - 1)) {
                answer.append(", ");
            }
        }
        answer.append("]");
        return answer.toString();
    }

    /**
     * Loads an object by oid once per run; an entry is never replaced during a run, so later calls
     * get the instance loaded first.
     */
    public static Object getObject(ObjectIdentifier oid) throws WTException {
        Object obj = idObjMap.get(oid);
        if (obj == null) {
            obj = PersistenceHelper.manager.refresh(oid);
            idObjMap.put(oid, obj);
        }
        return obj;
    }

    /**
     * The order of the tests decides the label: named template and execution objects give their
     * quoted name; connectors and connector templates give the part of the oid string after its
     * last dot, plus their getProjNodeInfo suffix; references are resolved to their oid; oids and
     * other persistables give that same oid tail; anything else gives its class name; null gives
     * "null".
     */
    public static String getIdString(Object obj) throws WTException {

        if (obj == null) {
            return "null";
        }
        if (obj instanceof WfTemplateObject) {
            return ("'" + ((WfTemplateObject) obj).getName() + "'");
        }
        if (obj instanceof WfExecutionObject) {
            return ("'" + ((WfExecutionObject) obj).getName() + "'");
        }
        if (obj instanceof WfConnectorTemplate) {
            StringBuffer sb = new StringBuffer();
            String oid = getOid(obj).toString();
            sb.append(oid.substring(oid.lastIndexOf('.') + 1));
            sb.append(getProjNodeInfo((WfConnectorTemplate) obj));
            return sb.toString();
        }
        if (obj instanceof WfConnector) {
            StringBuffer sb = new StringBuffer();
            String oid = getOid(obj).toString();
            sb.append(oid.substring(oid.lastIndexOf('.') + 1));
            sb.append(getProjNodeInfo((WfConnector) obj));
            return sb.toString();
        }
        if (obj instanceof ObjectReference) {
            return getIdString(((ObjectReference) obj).getObjectId());
        }

        if (obj instanceof ObjectIdentifier) {
            String oid = obj.toString();
            return (oid.substring(oid.lastIndexOf('.') + 1));
        }

        if (obj instanceof Persistable) {
            String oid = getOid(obj).toString();
            return (oid.substring(oid.lastIndexOf('.') + 1));
        }

        return obj.getClass().getName();
    }

    /**
     * Returns null for null and otherwise casts to Persistable, so any other kind of object throws
     * ClassCastException.
     */
    public static ObjectIdentifier getOid(Object per) throws WTException {
        return (per == null) ? null : PersistenceHelper.getObjectIdentifier((Persistable) per);

    }

}
