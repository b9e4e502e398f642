package wt.fc;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A ResultProcessor that holds back the rows of a query and, once the query is read, passes to
 * the processor it wraps only the rows that pass its filter.
 */
public interface FilterResultProcessor extends ResultProcessor {

   public ResultProcessor getResultProcessor();

   /**
    * The veto exception lets an implementation refuse a new wrapped processor.
    */
   public void setResultProcessor(ResultProcessor resultProcessor) throws WTPropertyVetoException;

   /** Passes the rows held back that pass the filter to the wrapped processor. */
   public void filter() throws WTException;

   /** Drops the rows held back. */
   public void clear() throws WTException;

   /** Whether the query stopped at its result limit; a filter that is not told so never is. */
   public default boolean isAtLimit() {
      // Implementations that know about the query's limit override this; the default never reports
      // a limit.
      return false;
   }
}
