package com.ptc.windchill.bac;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.ptc.windchill.bac.specfile.jaxb.ContainerType;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProcessTemplateReference;

/**
 * Server-side helpers of the BAC collection: running id queries, and finding containers by the
 * names and paths that a BAC spec gives.
 */
public class BACCollectionSvrHelper {

    private static final Logger logger = LogR.getLogger(BACCollectionSvrHelper.class.getName());

    /**
     * Runs a query whose first selected column is the object id of the class, and returns the
     * object identifiers of the rows (the references of workflow process templates).
     */
    public static WTCollection getOidCollectionFromQuery(QuerySpec qs, Class theClass) throws WTException {
        WTCollection result = new WTHashSet();
        // The query must select the object id as its first column; rows are read in the order the
        // query returns them.
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        while (qr.hasMoreElements()) {
            Object row = qr.nextElement();
            // A query with several selected columns gives Object[] rows, and the id is then
            // element 0. Otherwise the row itself is the id.
            Object id = row instanceof Object[] ? ((Object[]) row)[0] : row;
            // The datastore may hand back the id as BigDecimal, and any other Number is accepted
            // too. A non-numeric id throws ClassCastException.
            long idLong = id instanceof BigDecimal ? ((BigDecimal) id).longValue() : ((Number) id).longValue();
            ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(theClass, idLong);
            // a workflow process template is held by its template reference, as the collector of templates reads it
            result.add(WfProcessTemplate.class.isAssignableFrom(theClass)
                    ? WfProcessTemplateReference.newWfProcessTemplateReference((WfProcessTemplate) PersistenceServerHelper.manager.restore(oid)) : oid);
        }
        return result;
    }

    /** The paths ("/type=name/...") of the containers of the collection. */
    public static List<String> getContainerPaths(WTCollection containers) throws WTException {
        List<String> paths = new ArrayList<>();
        // A null collection gives an empty list, never null.
        if (containers == null)
            return paths;
        Iterator it = containers.persistableIterator();
        while (it.hasNext()) {
            Object obj = it.next();
            // Members that are not containers are skipped without notice.
            if (obj instanceof WTContainer)
                paths.add(WTContainerHelper.getPath(WTContainerRef.newWTContainerRef((WTContainer) obj)));
        }
        return paths;
    }

    /** The organization containers of the named organizations; an unknown name is logged and skipped. */
    public static WTHashSet getWCOrgContainers(List<String> orgNames) throws WTException {
        WTHashSet result = new WTHashSet();
        // A null list gives an empty set.
        if (orgNames == null)
            return result;
        for (String name : orgNames) {
            WTContainer container = getOrgContainer(name);
            // An unknown name does not fail the call, so the result may hold fewer containers than
            // names given.
            if (container != null)
                result.add(container);
            else
                logger.warn("Organization container not found: " + name);
        }
        return result;
    }

    /** The application containers at the given container paths; an unknown path is logged and skipped. */
    public static WTHashSet getWCAppContainers(List<String> containerPaths) throws WTException {
        WTHashSet result = new WTHashSet();
        if (containerPaths == null)
            return result;
        for (String path : containerPaths) {
            // The path must be a full container path, as getContainerPaths produces.
            WTContainerRef ref = WTContainerHelper.service.getByPath(path);
            // An unknown path does not fail the call, so the result may hold fewer containers than
            // paths given.
            if (ref != null)
                result.add(ref.getReferencedContainer());
            else
                logger.warn("Container not found: " + path);
        }
        return result;
    }

    public static WTContainer getOrgContainer(String orgName) throws WTException {
        // The path has the form "/wt.inf.container.OrgContainer=<orgName>"; for "Org1" it is
        // "/wt.inf.container.OrgContainer=Org1".
        WTContainerRef ref = WTContainerHelper.service.getByPath("/" + OrgContainer.class.getName() + "=" + orgName);
        return ref == null ? null : ref.getReferencedContainer();
    }

    /**
     * The application container of the organization, by name and type (a {@link ContainerType}
     * name), or null.
     */
    public static WTContainer getAppContainer(String orgName, String appName, String containerType) throws WTException {
        // The type name picks the container class used in the path.
        String className = ContainerType.valueOf(containerType).getContainerClassName();
        // A type with no container class cannot be put into a path, so the container is searched
        // by name under the organization.
        if (className == null) {
            WTContainer org = getOrgContainer(orgName);
            return org == null ? null : findChild(org, appName);
        }
        // Example: "/wt.inf.container.OrgContainer=Org1/<className>=App1" for organization Org1
        // and application App1.
        WTContainerRef ref = WTContainerHelper.service.getByPath("/" + OrgContainer.class.getName() + "=" + orgName + "/" + className + "=" + appName);
        return ref == null ? null : ref.getReferencedContainer();
    }

    // A container of the organization by name, whatever its class.
    private static WTContainer findChild(WTContainer org, String appName) throws WTException {
        // This queries every container and filters in memory, so its cost grows with the number of
        // containers.
        QuerySpec qs = new QuerySpec(WTContainer.class);
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        while (qr.hasMoreElements()) {
            Object obj = qr.nextElement();
            // Organization containers are skipped, so an organization can never match its own name
            // here.
            if (obj instanceof WTContainer && !(obj instanceof OrgContainer)) {
                WTContainer c = (WTContainer) obj;
                // A match needs both the same name and getContainer() equal to org. The first
                // match in query order is returned.
                if (appName.equals(c.getName()) && org.equals(c.getContainer()))
                    return c;
            }
        }
        // Null when no container of that name is held by the organization.
        return null;
    }
}
