package wt.fc;

import wt.util.WTException;

/**
 * Receives the rows of a query, one at a time, as the datastore returns them.
 */
public interface ResultProcessor {

   /**
    * A row may be an Object[]; SourceLinkMapResultProcessor uses its first element.
    */
   public void addElement(Object queryRow) throws WTException;

   public int size();
}
