package wt.workflow.definer;

import java.util.ListResourceBundle;

/**
 * This Resource Bundle extends ListResourceBundle.
 *
 **/

public class wfDefinerResource_en extends ListResourceBundle {

   /**
    * No entries, so lookups for this locale fall back to the parent bundle.
    */
   public Object[][] getContents() {
      return new Object[][] {};
   }

}
