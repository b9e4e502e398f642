package wt.fc;

/**
 * A datastore array type: a list of elements bound as one parameter and read as a table.
 */
public interface DatastoreArray extends DatastoreType {
}
