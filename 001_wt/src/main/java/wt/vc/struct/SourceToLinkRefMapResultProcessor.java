package wt.vc.struct;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ResultProcessor;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTList;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.util.WTException;

/**
 * Sorts by source the link rows of a navigation that selects, per row, the link's class name and
 * id and the class names and ids of its role A and role B objects: its target map maps each source
 * that has links to a WTList of references to its links (not yet read).
 */
public class SourceToLinkRefMapResultProcessor implements ResultProcessor {

    /**
     * Keyed by id alone; when two sources share an id, the one met later in the iteration is kept.
     */
    private final Map<Long, Persistable> sourcesById = new HashMap<Long, Persistable>();
    private final boolean sourceIsRoleA;
    private final Map targetMap = new WTKeyedHashMap();
    private int rows;

    /**
     * @param role the role of the objects navigated to; the sources play the other role of the link class
     */
    public SourceToLinkRefMapResultProcessor(WTCollection sources, String role, Class linkClass) throws WTException {
        RoleDescriptor descriptor = WTIntrospector.getLinkInfo(linkClass).getRole(role);
        // An unknown role name fails here, before any row is read.
        if (descriptor == null) {
            throw new WTException("No role " + role + " in " + linkClass.getName());
        }
        // Sources play the other role, so the source id sits at index 3 when that role is A and at
        // index 5 otherwise.
        sourceIsRoleA = descriptor.getOtherRole().isRoleA();
        for (Iterator i = sources.persistableIterator(); i.hasNext();) {
            Persistable source = (Persistable) i.next();
            sourcesById.put(PersistenceHelper.getObjectIdentifier(source).getId(), source);
        }
    }

    public Map getTargetMap() {
        return targetMap;
    }

    /** A row: link class name, link id, role A class name, role A id, role B class name, role B id. */
    public void addElement(Object queryRow) throws WTException {
        Object[] row = (Object[]) queryRow;
        // For example, with sources as role A, the row [L, 7, A, 42, B, 9] looks up source id 42
        // and adds a reference to link L with id 7.
        Persistable source = sourcesById.get(((Number) row[sourceIsRoleA ? 3 : 5]).longValue());
        // Rows whose source id is not among the given sources are dropped and not counted.
        if (source == null) {
            return;
        }
        WTList links = (WTList) targetMap.get(source);
        // A list is made on first use, so a source without rows never gets an entry.
        if (links == null) {
            links = new WTArrayList();
            targetMap.put(source, links);
        }
        links.add(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier((String) row[0], ((Number) row[1]).longValue())));
        // Counts the references kept, not the distinct sources.
        rows++;
    }

    public int size() {
        return rows;
    }
}
