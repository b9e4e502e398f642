package wt.fc.manifest;

import wt.util.WTException;

/**
 * One thing to do or check when a transaction's manifest is processed.
 */
public interface ManifestDirective {

   /**
    * Throwing stops the processing of the directives after this one.
    */
   public void process() throws WTException;
}
