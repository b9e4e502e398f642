package wt.epm.facade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wt.content.ApplicationData;
import wt.epm.EPMDocument;
import wt.epm.build.EPMBuildRule;
import wt.epm.util.EPMFilter;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.part.WTPart;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

/**
 * Common operations on CAD documents and the parts built from them, through the persistence
 * manager.
 */
public class EPMCommonFacade {

    /** The method context key under which the build references deleted by hand are kept. */
    private static final String DELETED_BUILD_REFERENCES = EPMCommonFacade.class.getName() + ".deletedBuildReferences";

    /**
     * The one shared instance; the facade keeps no per-call state.
     */
    private static final EPMCommonFacade facade = new EPMCommonFacade();

    public static EPMCommonFacade getFacade() {
        return facade;
    }

    /**
     * The links of the class from the objects to the role (or the objects at the other side, when
     * onlyOtherSide); objects at the other side are kept only if the config spec, when given,
     * selects them. With ignoreAccess the navigation runs without access control.
     */
    public WTCollection expand(WTCollection objects, Class linkClass, String role, ConfigSpec configSpec, boolean onlyOtherSide,
            boolean ignoreAccess) throws WTException {
        // setAccessEnforced returns the previous setting. It is saved so that the finally block
        // restores it rather than forcing enforcement back on. When access is not ignored, nothing
        // is changed.
        boolean enforced = ignoreAccess ? SessionServerHelper.manager.setAccessEnforced(false) : true;
        try {
            WTCollection result = new WTArrayList();
            for (Iterator i = objects.persistableIterator(); i.hasNext();) {
                QueryResult qr = PersistenceHelper.manager.navigate((Persistable) i.next(), role, linkClass, onlyOtherSide);
                // A config spec can only filter objects, not links, so it is ignored unless
                // onlyOtherSide is set.
                if (configSpec != null && onlyOtherSide)
                    qr = configSpec.process(qr);
                while (qr.hasMoreElements())
                    result.add((Persistable) qr.nextElement());
            }
            return result;
        } finally {
            if (ignoreAccess)
                SessionServerHelper.manager.setAccessEnforced(enforced);
        }
    }

    /**
     * The objects related to the iterations by build rules (the parts built from the documents,
     * the documents that build the parts) that the filter keeps.
     */
    public List findEPMRelated(List iterations, EPMFilter filter) throws WTException {
        List related = new ArrayList();
        for (Object object : iterations) {
            // A document leads to the parts built from it (buildTarget), and a part to the
            // documents that build it (buildSource). Any other object is skipped.
            String role = (object instanceof EPMDocument) ? "buildTarget" : (object instanceof WTPart) ? "buildSource" : null;
            if (role == null)
                continue;
            for (QueryResult qr = PersistenceHelper.manager.navigate((Persistable) object, role, EPMBuildRule.class, true); qr.hasMoreElements();) {
                Object other = qr.nextElement();
                // Duplicates across iterations are dropped with a linear contains, so the cost
                // grows with the square of the result size. A null filter keeps everything.
                if (!related.contains(other) && (filter == null || filter.accept(other)))
                    related.add(other);
            }
        }
        return related;
    }

    /** The method context key of the build references deleted by hand in this call. */
    public Object getDeletedBuildReferences() {
        // Returns the key itself, not the references; callers look the references up in the method
        // context under this key.
        return DELETED_BUILD_REFERENCES;
    }

    /** The name of the document's content: its file name, else the document's CAD name. */
    public String getContentName(EPMDocument document, ApplicationData content) {
        // Falls back to the CAD name only when there is no content or its file name is null.
        if (content != null && content.getFileName() != null)
            return content.getFileName();
        return document.getCADName();
    }
}
