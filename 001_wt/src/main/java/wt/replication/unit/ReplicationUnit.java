package wt.replication.unit;

import wt.fc.Persistable;

/**
 * What the replication unit classes (the unit and its master) have in common.
 */
public interface ReplicationUnit extends Persistable {

    /**
     * Both the unit and its master provide a name here, so callers can name either without knowing
     * which one they hold.
     */
    public String getName();
}
