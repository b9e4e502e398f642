package wt.fc;

/**
 * A class that names a sequence of the datastore (its <code>@GenAsDatastoreSequence</code>
 * objectName); <code>PersistenceManager.getNextSequence</code> takes it.
 */
public interface DatastoreSequence {
}
