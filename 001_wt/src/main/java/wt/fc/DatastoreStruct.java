package wt.fc;

/**
 * A datastore structure type: a row of typed attributes.
 */
public interface DatastoreStruct extends DatastoreType {
}
