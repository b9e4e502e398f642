/*
 * Implements the criteria service on top of the persistence manager. Save, delete, refresh and the
 * owner query go straight to that manager, while getDeepCopy and getNavigationCriteria build new,
 * unstored criteria in memory. Callers of save and refresh should keep the object returned, since
 * that is what the persistence manager hands back.
 */
package wt.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;

/**
 * The standard navigation criteria service: builds criteria from a stored config spec.
 */
public class StandardNavigationCriteriaService extends StandardManager implements NavigationCriteriaService, Serializable {
    static final long serialVersionUID = 1;
    private static final String CLASSNAME = StandardNavigationCriteriaService.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Builds the service and runs the manager's initialize step, which a plain constructor call
     * would skip.
     */
    public static StandardNavigationCriteriaService newStandardNavigationCriteriaService() throws WTException {
        StandardNavigationCriteriaService instance = new StandardNavigationCriteriaService();
        instance.initialize();
        return instance;
    }

    public NavigationCriteria getPopulatedNavigationCriteria(NavigationCriteria criteria) throws WTException {
        // Null and never-stored criteria come back unchanged, because only stored criteria have a
        // row to refresh from.
        if (criteria == null || !wt.fc.PersistenceHelper.isPersistent(criteria))
            return criteria;
        return (NavigationCriteria) wt.fc.PersistenceHelper.manager.refresh(criteria);
    }

    public NavigationCriteria getDeepCopy(NavigationCriteria criteria) throws WTException {
        NavigationCriteria copy = NavigationCriteria.newNavigationCriteria();
        try {
            copy.setName(criteria.getName());
        } catch (wt.util.WTPropertyVetoException e) {
            throw new WTException(e);
        }
        // The name is the source's own value, and setOwner builds a new reference to the same
        // owner object.
        copy.setOwner(criteria.getOwner());
        // Copies the specs by serializing and deserializing a fresh ArrayList, so the copy's spec
        // objects are separate from the source's. Each spec must be serializable for this to
        // succeed.
        copy.setConfigSpecs((List) org.apache.commons.lang.SerializationUtils.clone(new ArrayList(criteria.getConfigSpecs())));
        return copy;
    }

    public NavigationCriteria saveNavigationCriteria(NavigationCriteria criteria) throws WTException {
        return (NavigationCriteria) wt.fc.PersistenceHelper.manager.save(criteria);
    }

    public void deleteNavigationCriteria(NavigationCriteria criteria) throws WTException {
        if (criteria != null && wt.fc.PersistenceHelper.isPersistent(criteria))
            wt.fc.PersistenceHelper.manager.delete(criteria);
    }

    public wt.fc.collections.WTCollection getOwnedNavigationCriterias(NavigationCriteriaOwner owner) throws WTException {
        wt.fc.collections.WTArrayList result = new wt.fc.collections.WTArrayList();
        // An unstored owner has no id to match, so it yields an empty collection without running a
        // query.
        if (!wt.fc.PersistenceHelper.isPersistent(owner))
            return result;
        wt.query.QuerySpec spec = new wt.query.QuerySpec(NavigationCriteria.class);
        // Matches criteria whose owner reference id equals the owner's object id. The index array
        // selects the query's first and only class, NavigationCriteria.
        spec.appendWhere(new wt.query.SearchCondition(NavigationCriteria.class, "ownerReference.key.id", wt.query.SearchCondition.EQUAL,
                wt.fc.PersistenceHelper.getObjectIdentifier((wt.fc.Persistable) owner).getId()), new int[] { 0 });
        for (wt.fc.QueryResult qr = wt.fc.PersistenceHelper.manager.find((wt.pds.StatementSpec) spec); qr.hasMoreElements();)
            result.add((wt.fc.Persistable) qr.nextElement());
        return result;
    }

    public NavigationCriteria getNavigationCriteria(String criteria, boolean useDefault) throws WTException {
        ConfigSpec spec;
        // Example: null or "  " with useDefault false returns null, while with useDefault true the
        // single spec is a LatestConfigSpec.
        if (criteria == null || criteria.trim().length() == 0) {
            if (!useDefault)
                return null;
            spec = new LatestConfigSpec();
        } else {
            // Any other string is trimmed and resolved through the reference factory. The
            // referenced object is then cast to ConfigSpec, so it must be one.
            WTReference ref = new ReferenceFactory().getReference(criteria.trim());
            spec = (ConfigSpec) ref.getObject();
        }
        List specs = new ArrayList();
        specs.add(spec);
        NavigationCriteria navigationCriteria = NavigationCriteria.newNavigationCriteria();
        navigationCriteria.setConfigSpecs(specs);
        return navigationCriteria;
    }
}
