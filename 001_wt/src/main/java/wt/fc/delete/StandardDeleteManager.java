/*
 * Marks an object for delete by setting its flag to 1 and updating its stored row, and removes it
 * for good through the persistence manager's delete.
 */
package wt.fc.delete;

import java.io.Serializable;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The delete service: marking sets the object's mark-for-delete flag (its modify stamp stays);
 * making unrestorable deletes it.
 */
public class StandardDeleteManager extends StandardManager implements DeleteManager, Serializable {

    public String getConceptualClassname() {
        return StandardDeleteManager.class.getName();
    }

    public static StandardDeleteManager newStandardDeleteManager() throws WTException {
        StandardDeleteManager instance = new StandardDeleteManager();
        instance.initialize();
        return instance;
    }

    public Persistable markForDelete(Persistable obj) throws WTException {
        try {
            obj.getPersistInfo().setMarkForDelete(1L);
        }
        catch (WTPropertyVetoException e) {
            // A veto on the flag is rethrown as a WTException, so callers handle one exception
            // type.
            throw new WTException(e);
        }
        PersistenceServerHelper.manager.update(obj, false);
        // Returns the same object, which now has the nonzero flag that
        // DeleteHelper.isMarkedForDelete checks.
        return obj;
    }

    public Persistable makeUnrestorable(Persistable obj) throws WTException {
        return PersistenceHelper.manager.delete(obj);
    }
}
