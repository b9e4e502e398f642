/*
 * Resource bundle holding two English message texts for a failed proxy import, each looked up by a
 * key string equal to its constant's name.
 */
package wt.workflow.definer;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * This Resource Bundle extends WTListResourceBundle.
 *
 **/
@RBUUID("wt.workflow.definer.wfDefinerResource")
public  class wfDefinerResource extends WTListResourceBundle {

   /**
    * {0} and {1} are filled, in order, from the arguments supplied with the message.
    */
   @RBEntry("Proxy cannot be imported as dependent Sub process not found : {0} in {1}")
   public static final String PROXY_SUB_PROCESS_NOT_FOUND = "PROXY_SUB_PROCESS_NOT_FOUND";

   /**
    * Same two-argument form, for a missing parent template.
    */
   @RBEntry("Proxy cannot be imported as dependent Parent template not found : {0} in {1}")
   public static final String PROXY_PARENT_TEMPLATE_NOT_FOUND = "PROXY_PARENT_TEMPLATE_NOT_FOUND";

}
