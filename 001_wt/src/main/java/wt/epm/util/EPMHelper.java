package wt.epm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.fc.ObjectReference;
import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * Small helpers over lists of CAD documents, parts and their masters.
 */
public class EPMHelper {

    /** The objects of the list that are instances of the class. */
    public static List filterObjects(List objects, Class type) {
        List kept = new ArrayList();
        for (Object object : objects) {
            if (type.isInstance(object))
                kept.add(object);
        }
        return kept;
    }

    /** The elements of the first collection that are not in the second, in order. */
    public static List difference(Collection first, Collection second) {
        // Membership uses equals and hashCode. Duplicates in the first collection are all kept
        // when absent from the second.
        Set drop = new HashSet(second);
        List kept = new ArrayList();
        for (Object object : first) {
            if (!drop.contains(object))
                kept.add(object);
        }
        return kept;
    }

    /** The iterations mapped by the key (object identifier) of their master. */
    public static Map indexByMaster(Collection iterations) throws WTException {
        Map index = new HashMap();
        // Each element of a WTCollection comes out through persistableIterator, as the object the
        // Iterated cast below needs.
        Iterator i = (iterations instanceof WTCollection) ? ((WTCollection) iterations).persistableIterator() : iterations.iterator();
        while (i.hasNext()) {
            Iterated iteration = (Iterated) i.next();
            // Iterations of the same master share a key, so the later one replaces the earlier
            // one.
            index.put(ObjectReference.newObjectReference(iteration.getMaster()).getKey(), iteration);
        }
        return index;
    }
}
