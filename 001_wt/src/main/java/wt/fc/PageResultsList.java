package wt.fc;

/**
 * A datastore array of PageResults rows.
 */
public class PageResultsList extends AbstractDatastoreArray {

   /**
    * Fixed serialization id; changing it makes streams written with the current value unreadable.
    */
   static final long serialVersionUID = 1;
}
