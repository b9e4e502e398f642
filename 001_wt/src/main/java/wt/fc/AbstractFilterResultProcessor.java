package wt.fc;

import java.util.ArrayList;
import java.util.List;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A FilterResultProcessor that holds the rows back in a list; a subclass chooses, in
 * filter(List), the rows to pass on.
 */
public abstract class AbstractFilterResultProcessor implements FilterResultProcessor {

   private ResultProcessor resultProcessor;
   /**
    * Rows are held here until filter() is called; only then do the passing rows reach the result
    * processor.
    */
   private final List rows = new ArrayList();
   private boolean atLimit;

   /** @return the rows, of those given, that pass the filter */
   protected abstract List filter(List rows) throws WTException;

   public void setResultProcessor(ResultProcessor resultProcessor) throws WTPropertyVetoException {
      this.resultProcessor = resultProcessor;
   }

   public ResultProcessor getResultProcessor() {
      return resultProcessor;
   }

   public void clearResultProcessor() {
      resultProcessor = null;
   }

   /** Whether the query stopped at its result limit, so the rows held may be incomplete. */
   public boolean isAtLimit() {
      return atLimit;
   }

   public void setAtLimit(boolean atLimit) {
      this.atLimit = atLimit;
   }

   public void addElement(Object queryRow) throws WTException {
      rows.add(queryRow);
   }

   public int size() {
      // Counts the held rows plus those already passed to the result processor.
      return rows.size() + (resultProcessor == null ? 0 : resultProcessor.size());
   }

   public void filter() throws WTException {
      // The subclass gets a copy, so it may change it freely. The held rows are cleared either
      // way, and rows not returned are dropped.
      List passed = filter(new ArrayList(rows));
      rows.clear();
      // A result processor must be set before filter() whenever any row passes.
      for (Object row : passed)
         resultProcessor.addElement(row);
   }

   public void clear() throws WTException {
      // Leaves the result processor set; only the held rows and the limit flag reset.
      rows.clear();
      atLimit = false;
   }
}
