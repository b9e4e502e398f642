package wt.fc;

import wt.util.WTException;

/**
 * A ResultProcessor that only counts the rows it is given; subclasses override what they need.
 */
public abstract class ResultProcessorAdapter implements ResultProcessor {

   private int count;

   /**
    * size counts only rows that reach this method; overrides must call super to keep it right.
    */
   public void addElement(Object queryRow) throws WTException {
      count++;
   }

   public int size() {
      return count;
   }
}
