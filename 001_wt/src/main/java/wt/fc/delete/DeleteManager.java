package wt.fc.delete;

import wt.fc.Persistable;
import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * Deletes objects in two steps: marked for delete (hidden, can be restored), then made
 * unrestorable (removed from the database).
 */
@RemoteInterface
public interface DeleteManager {

    /**
     * The object stays in the database, only marked. makeUnrestorable removes it.
     */
    public Persistable markForDelete(Persistable obj) throws WTException;

    public Persistable makeUnrestorable(Persistable obj) throws WTException;
}
