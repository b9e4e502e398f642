package wt.vc.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import wt.fc.BinaryLink;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.wip.WorkInProgressState;

/**
 * Helps config specs build their queries, and reduces the results of navigating links to the
 * iterations a config spec selects.
 */
public class ConfigHelper {

    /** The config spec service. */
    public static final ConfigService service = ServiceFactory.getService(ConfigService.class);

    /**
     * Returns whether the query already has a condition on the private working copy state, so
     * that a config spec does not add it twice.
     */
    public static boolean hasFilteredPrivateWorkingCopies(QuerySpec querySpec) throws QueryException {
        String where = querySpec.getWhere();
        // Only the quoted state value is looked for in the where text. A condition that does not
        // put that value into the text goes unseen.
        return where != null && where.indexOf("'" + WorkInProgressState.PRIVATE_WORKING.toString() + "'") >= 0;
    }

    /**
     * Appends the criteria of the relational spec for the class at the index to the query itself,
     * and (ordered) its ordering that puts the preferred iteration first; returns the query.
     */
    public static QuerySpec relationalizeQuerySpec(QuerySpec querySpec, int classIndex, RelationalConfigSpec spec,
            boolean ordered) throws WTException {
        // The query is passed as both target and source. The returned query is the one to use,
        // whether or not it is the same object.
        QuerySpec result = spec.append(querySpec, classIndex, querySpec);
        if (ordered) {
            // Orders are appended after the criteria, in list order, so earlier entries sort
            // first.
            for (OrderBy orderBy : spec.getOrder(result))
                result.appendOrderBy(orderBy, new int[] { classIndex });
        }
        return result;
    }

    /** The objects in column index of the rows of a result of several columns, once each. */
    public static QueryResult iterationsOf(QueryResult rows, int index) {
        Set<Object> objects = new LinkedHashSet<Object>();
        while (rows.hasMoreElements()) {
            Object row = rows.nextElement();
            // A row that is not an array is taken whole. The LinkedHashSet drops repeats and keeps
            // first-seen order.
            objects.add(row instanceof Object[] ? ((Object[]) row)[index] : row);
        }
        rows.reset();
        return toResult(objects);
    }

    /** The iterations at the role of the links, once each. */
    public static QueryResult iterationsOf(QueryResult links, String role) throws WTException {
        // iterationsOf and mastersOf run the same code; only the name tells which kind of object
        // the role holds.
        return roleObjects(links, role);
    }

    /** The masters at the role of the links, once each. */
    public static QueryResult mastersOf(QueryResult links, String role) throws WTException {
        return roleObjects(links, role);
    }

    /**
     * Adds to the iterations the masters of which no iteration was selected, so that the caller
     * still sees them.
     */
    public static QueryResult recoverMissingMasters(QueryResult masters, QueryResult iterations) throws WTException {
        Set<Object> found = new HashSet<Object>();
        ObjectVector result = new ObjectVector();
        // iterations is read to its end and not reset; reset it before reading it again.
        while (iterations.hasMoreElements()) {
            Iterated iteration = (Iterated) iterations.nextElement();
            // Masters are matched by object identifier, not by equals.
            found.add(PersistenceHelper.getObjectIdentifier(iteration.getMaster()));
            result.addElement(iteration);
        }
        while (masters.hasMoreElements()) {
            Persistable master = (Persistable) masters.nextElement();
            // Recovered masters are appended after all iterations.
            if (!found.contains(PersistenceHelper.getObjectIdentifier(master)))
                result.addElement(master);
        }
        masters.reset();
        return new QueryResult(result);
    }

    /**
     * Pairs each link with the selected iteration (or the recovered master) of the master at its
     * role: rows Persistable[] {link, iteration}. Links whose master has neither are dropped.
     */
    public static QueryResult buildConfigResultFromLinks(QueryResult links, String role, QueryResult iterations)
            throws WTException {
        Map<Object, Persistable> byMaster = new HashMap<Object, Persistable>();
        while (iterations.hasMoreElements()) {
            Persistable object = (Persistable) iterations.nextElement();
            // A recovered master is not Iterated, so it is keyed by itself.
            Persistable master = object instanceof Iterated ? (Persistable) ((Iterated) object).getMaster() : object;
            // When two entries share a master, the later one wins.
            byMaster.put(PersistenceHelper.getObjectIdentifier(master), object);
        }
        iterations.reset();
        ObjectVector result = new ObjectVector();
        while (links.hasMoreElements()) {
            BinaryLink link = (BinaryLink) links.nextElement();
            // Looks up the object at the role by its identifier. Example: links to masters M1 and
            // M2, with an iteration selected only for M1, give one row, {link to M1, that
            // iteration}.
            Persistable other = byMaster.get(PersistenceHelper.getObjectIdentifier(link.getObject(role)));
            if (other != null)
                result.addElement(new Persistable[] { link, other });
        }
        links.reset();
        return new QueryResult(result);
    }

    /** The links whose iteration at the role is among the kept ones. */
    public static QueryResult removeExtraLinks(QueryResult links, String role, QueryResult kept) throws WTException {
        Set<Object> keep = new HashSet<Object>();
        while (kept.hasMoreElements())
            keep.add(PersistenceHelper.getObjectIdentifier((Persistable) kept.nextElement()));
        kept.reset();
        ObjectVector result = new ObjectVector();
        while (links.hasMoreElements()) {
            BinaryLink link = (BinaryLink) links.nextElement();
            // Links are kept only when the object at the role is one of the kept objects itself,
            // matched by identifier.
            if (keep.contains(PersistenceHelper.getObjectIdentifier(link.getObject(role))))
                result.addElement(link);
        }
        links.reset();
        return new QueryResult(result);
    }

    private static QueryResult roleObjects(QueryResult links, String role) throws WTException {
        Set<Object> seen = new HashSet<Object>();
        ObjectVector result = new ObjectVector();
        while (links.hasMoreElements()) {
            Persistable object = ((BinaryLink) links.nextElement()).getObject(role);
            // Set.add returns false on a repeat, so each object is kept once, in first-seen order.
            if (seen.add(PersistenceHelper.getObjectIdentifier(object)))
                result.addElement(object);
        }
        links.reset();
        return new QueryResult(result);
    }

    private static QueryResult toResult(Set<Object> objects) {
        ObjectVector result = new ObjectVector();
        for (Object object : objects)
            result.addElement(object);
        return new QueryResult(result);
    }
}
