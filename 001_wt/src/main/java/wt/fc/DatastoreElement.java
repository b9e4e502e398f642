package wt.fc;

/**
 * The element type of a datastore array; its attributes are the columns of the array's table.
 */
public interface DatastoreElement extends DatastoreStruct {
}
