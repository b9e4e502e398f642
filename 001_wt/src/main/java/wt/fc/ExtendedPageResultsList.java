package wt.fc;

/**
 * A datastore array of ExtendedPageResults rows.
 */
public class ExtendedPageResultsList extends AbstractDatastoreArray {

   /**
    * Adds no fields to AbstractDatastoreArray; this is the version of its serialized form.
    */
   static final long serialVersionUID = 1;
}
