/*
 * Exports a container's access policy rules in two levels of queries. The first finds every
 * administrative domain whose container id is the exporter's source container. For each domain,
 * the second finds its rules and fills a new "AccessControlRule" child element per rule. The
 * domain is written as its path and the principal as its name, not as references.
 */
package wt.access.ixb.handlers.forclasses;

import wt.access.AccessControlRule;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforapps.Exporter;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Exports the access policy rules (AccessControlRule) of the domains of a container, one
 * "AccessControlRule" element per rule.
 */
public class ExpImpForAccessControlRule {

    /** Adds an element for each policy rule of the domains of the exporter's source container. */
    public static void exportContainerRules(IxbElement element, Exporter exporter) throws WTException {
        WTContainerRef container = exporter.getSourceContainerRef();
        // With no source container nothing is added.
        if (container == null)
            return;
        QuerySpec domains = new QuerySpec(AdministrativeDomain.class);
        // The index array names class 0 of the query, its only class, as the one the condition
        // applies to.
        domains.appendWhere(new SearchCondition(AdministrativeDomain.class, "containerReference.key.id", SearchCondition.EQUAL,
                container.getObjectId().getId()), new int[] { 0 });
        for (QueryResult d = PersistenceHelper.manager.find(domains); d.hasMoreElements();) {
            AdministrativeDomain domain = (AdministrativeDomain) d.nextElement();
            QuerySpec rules = new QuerySpec(AccessControlRule.class);
            // Rules are matched to the domain by the domain's object id.
            rules.appendWhere(new SearchCondition(AccessControlRule.class, "domainRef.key.id", SearchCondition.EQUAL,
                    PersistenceHelper.getObjectIdentifier(domain).getId()), new int[] { 0 });
            for (QueryResult r = PersistenceHelper.manager.find(rules); r.hasMoreElements();)
                exportRule((AccessControlRule) r.nextElement(), element.addElement("AccessControlRule"));
        }
    }

    private static void exportRule(AccessControlRule rule, IxbElement element) throws WTException {
        element.addValue("domainName", AdministrativeDomainHelper.manager.getDomainPath(rule.getDomainRef()));
        element.addValue("typeName", rule.getTypeId());
        // A null state is left out, while a null principal is still written as a null value.
        if (rule.getStateName() != null)
            element.addValue("stateName", rule.getStateName());
        element.addValue("principal", rule.getPrincipalReference() == null ? null : rule.getPrincipalReference().getName());
        element.addValue("allExceptPrincipal", rule.isAllExceptPrincipal());
        // Each permission set is written in its string form only when present, so absent sets
        // leave no value.
        if (rule.getGrantPermissions() != null)
            element.addValue("grantPermissions", rule.getGrantPermissions().toString());
        if (rule.getDenyPermissions() != null)
            element.addValue("denyPermissions", rule.getDenyPermissions().toString());
        if (rule.getAbsoluteDenyPermissions() != null)
            element.addValue("absoluteDenyPermissions", rule.getAbsoluteDenyPermissions().toString());
    }
}
