package wt.fc;

/**
 * A ResultProcessor of a paged query, which is given the PagingQueryResult of the page read.
 */
public interface PagingResultProcessor extends ResultProcessor {

   /**
    * Gives the processor the result of the page read, from which it can get the session id and the
    * total size.
    */
   public void setPagingQueryResult(PagingQueryResult pagingQueryResult);
}
