package wt.epm.structure;

import java.io.Serializable;
import java.util.Iterator;

import wt.epm.build.EPMBuildRule;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.services.StandardManager;
import wt.util.WTException;

/**
 * The CAD document structure service: finds the links between parts and CAD documents through
 * the persistence manager.
 */
public class StandardEPMStructureService extends StandardManager implements EPMStructureService, Serializable {
    static final long serialVersionUID = 1;
    private static final String CLASSNAME = StandardEPMStructureService.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardEPMStructureService newStandardEPMStructureService() throws WTException {
        StandardEPMStructureService instance = new StandardEPMStructureService();
        instance.initialize();
        return instance;
    }

    public WTKeyedMap navigateContentAndCalculatedAssociations(WTCollection parts) throws WTException {
        return navigateLinks(parts, "describedBy", EPMDescribeLink.class);
    }

    public WTKeyedMap navigateBuildLinkSourcesExceptECADModelItemsWithImages(WTCollection parts) throws WTException {
        return navigateLinks(parts, "buildSource", EPMBuildRule.class);
    }

    // Each object mapped to the links of the class that lead from it to the given role; objects
    // without a link are left out.
    private WTKeyedMap navigateLinks(WTCollection objects, String role, Class linkClass) throws WTException {
        WTKeyedMap result = new WTKeyedHashMap();
        for (Iterator it = objects.persistableIterator(); it.hasNext(); ) {
            Persistable object = (Persistable) it.next();
            QueryResult qr = PersistenceHelper.manager.navigate(object, role, linkClass, false);
            if (qr.size() == 0)
                continue;
            WTCollection links = new WTArrayList();
            while (qr.hasMoreElements())
                links.add((Persistable) qr.nextElement());
            result.put(object, links);
        }
        return result;
    }
}
