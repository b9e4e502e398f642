/*
 * Builds a text report of flow problems in a process template. getReport gathers the step and
 * connector templates and turns the link templates into two sets of object identifiers: nodes that
 * some link leaves and nodes that some link enters. It then tests each node against those sets,
 * with the start connector excused from being entered and end connectors excused from being left.
 */
package wt.workflow.definer;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import wt.fc.PersistenceHelper;
import wt.util.WTException;

/**
 * Checks the flow of a process template: every step and connector must be reached by a link, and
 * every one but an end connector must lead on. getReport gives the findings as text, one line
 * each; a detailed report also lists the nodes found in order.
 */
public class WfTemplateVerification {

    private final WfProcessTemplate template;

    private final boolean detailed;

    public WfTemplateVerification(WfProcessTemplate template, boolean detailed) {
        this.template = template;
        this.detailed = detailed;
    }

    public String getReport() throws WTException {
        Vector nodes = new Vector();
        for (Enumeration e = WfDefinerHelper.service.getStepTemplates(template, null); e.hasMoreElements();) {
            nodes.addElement(e.nextElement());
        }
        for (Enumeration e = WfDefinerHelper.service.getConnectorTemplates(template); e.hasMoreElements();) {
            nodes.addElement(e.nextElement());
        }
        // Sets of object identifiers, so several links between the same nodes add nothing, and
        // lookups compare identifiers rather than the node objects.
        Set reached = new HashSet();
        Set leaving = new HashSet();
        for (Enumeration e = WfDefinerHelper.service.getLinkTemplates(template); e.hasMoreElements();) {
            NodeTemplateLink link = (NodeTemplateLink) e.nextElement();
            leaving.add(PersistenceHelper.getObjectIdentifier(link.getSource()));
            reached.add(PersistenceHelper.getObjectIdentifier(link.getDestination()));
        }
        Set ends = new HashSet();
        for (Enumeration e = template.getEndConnectors(); e.hasMoreElements();) {
            ends.add(PersistenceHelper.getObjectIdentifier((WfConnectorTemplate) e.nextElement()));
        }
        WfConnectorTemplate start = template.getStartConnector();
        // With no start connector startId is null, and since an identifier never equals null,
        // every node must then be entered by a link.
        Object startId = (start == null) ? null : PersistenceHelper.getObjectIdentifier(start);

        StringBuilder report = new StringBuilder();
        report.append("Verification of ").append(template.getName()).append('\n');
        int problems = 0;
        for (int i = 0; i < nodes.size(); i++) {
            WfNodeTemplate node = (WfNodeTemplate) nodes.elementAt(i);
            Object id = PersistenceHelper.getObjectIdentifier(node);
            String label = (node instanceof WfTemplateObject) ? ((WfTemplateObject) node).getName()
                    : "connector " + ((WfConnectorTemplate) node).getConnectorType();
            // In a detailed report a node's name line comes just before its findings.
            if (detailed) {
                report.append(label).append('\n');
            }
            // Example: with the only link A to B, A as the start connector, B as an end connector
            // and an unlinked step C, A and B pass. C fails both checks, and the report ends with
            // "2 problem(s) found".
            if (!id.equals(startId) && !reached.contains(id)) {
                report.append(label).append(": no link leads to it\n");
                problems++;
            }
            if (!ends.contains(id) && !leaving.contains(id)) {
                report.append(label).append(": no link leads from it\n");
                problems++;
            }
        }
        // The count sums both kinds of finding, so one node can add up to 2.
        report.append(problems).append(" problem(s) found\n");
        return report.toString();
    }
}
