package wt.pom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.fc.ObjectSetVector;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.ResultProcessor;
import wt.util.WTException;

/**
 * Puts together the objects inflated in one single-table query for an expand of all roles. The
 * expand rows (target class name, target id and, when not only checking for changes, link class
 * name, link id and target role) tell which objects belong together. When only checking, each
 * target is added once; otherwise a pair {target, link} is added for each expand row once both
 * of its objects have arrived.
 */
class ExpandAllResultProcessor implements ResultProcessor {

    /**
     * Column positions in an expand row: target class name 0, target id 1, link class name 2, link
     * id 3, target role 4.
     */
    private static final int TARGET_ID = 1;
    private static final int LINK_ID = 3;

    private final ObjectVector result;
    private final boolean checkModified;

    /** Target ids of the expand rows. */
    private final Set<Long> targetIds = new HashSet<Long>();
    /** Target id of each link, by link id. */
    private final Map<Long, Long> targetOfLink = new HashMap<Long, Long>();
    /** Inflated objects still waiting for their partner, by id. */
    private final Map<Long, Persistable> inflated = new HashMap<Long, Persistable>();
    private final Set<Long> added = new HashSet<Long>();

    ExpandAllResultProcessor(ObjectSetVector expandRows, ObjectVector result, boolean checkModified) {
        this.result = result;
        this.checkModified = checkModified;
        Vector rows = expandRows.getVector();
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.elementAt(i);
            Long targetId = Long.valueOf(((Number) row[TARGET_ID]).longValue());
            targetIds.add(targetId);
            // Links are only kept when pairs are wanted, and only for rows long enough to hold a
            // link id that is set.
            if (!checkModified && row.length > LINK_ID && row[LINK_ID] != null) {
                targetOfLink.put(Long.valueOf(((Number) row[LINK_ID]).longValue()), targetId);
            }
        }
    }

    @Override
    public void addElement(Object queryRow) throws WTException {
        // A query row may be an array of columns; each persistable in it is taken, other values
        // are ignored.
        if (queryRow instanceof Object[]) {
            Object[] row = (Object[]) queryRow;
            for (int i = 0; i < row.length; i++) {
                if (row[i] instanceof Persistable) {
                    add((Persistable) row[i]);
                }
            }
        } else if (queryRow instanceof Persistable) {
            add((Persistable) queryRow);
        }
    }

    private void add(Persistable object) {
        Long id = Long.valueOf(object.getPersistInfo().getObjectIdentifier().getId());
        if (checkModified) {
            // Objects that are no target of an expand row are dropped; added.add is false for an
            // id already added, so each target is added once.
            if (targetIds.contains(id) && added.add(id)) {
                result.addElement(object);
            }
            return;
        }
        // Kept even when it cannot be paired yet, since its partner may arrive later.
        inflated.put(id, object);
        // A link is paired with its target if that already arrived. Otherwise the object may be a
        // target: it is paired with every inflated link pointing at it. Example: link 20 with
        // target 10; if 20 comes first nothing is added, and when 10 comes the loop finds 20 and
        // adds {10, 20}.
        if (targetOfLink.containsKey(id)) {
            pair(id);
        } else {
            // Runs over all links for each object that is not a link.
            for (Map.Entry<Long, Long> entry : targetOfLink.entrySet()) {
                if (id.equals(entry.getValue()) && inflated.containsKey(entry.getKey())) {
                    pair(entry.getKey());
                }
            }
        }
    }

    private void pair(Long linkId) {
        Persistable target = inflated.get(targetOfLink.get(linkId));
        Persistable link = inflated.get(linkId);
        // added holds link ids here, so each pair is added once even if its objects arrive again.
        if (target != null && link != null && added.add(linkId)) {
            result.addElement(new Persistable[] { target, link });
        }
    }

    @Override
    public int size() {
        return result.size();
    }
}
