package wt.replication.unit;

import java.util.Vector;

import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.util.WTException;

/**
 * Finds the operation records of one kind (export, import, send, receive) of a unit.
 */
public class UnitOperationRecordQuery {

    /**
     * The unit's records of that class (or a subclass), newest first; each row an array whose
     * first element is the record, as the status pages read it.
     */
    public QueryResult doQuery(Persistable unit, Class recordClass) throws WTException {
        Vector records = new Vector();
        QueryResult all = PersistenceHelper.manager.navigate(unit, _UnitOperationLink.UNIT_OPERATION_RECORD_ROLE, UnitOperationLink.class, true);
        while (all.hasMoreElements()) {
            Object record = all.nextElement();
            // isInstance also accepts subclasses of recordClass.
            if (recordClass.isInstance(record)) {
                // Each match goes to the front, so the rows come out in the reverse of navigate's
                // order. Each row is a one-element array because the status pages read row[0].
                records.insertElementAt(new Persistable[] { (Persistable) record }, 0);
            }
        }
        return new QueryResult(new ObjectVector(records));
    }
}
