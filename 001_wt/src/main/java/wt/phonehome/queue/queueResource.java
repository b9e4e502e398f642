/*
 * Localizable names of the two usage report tasks; each constant is the key under which its
 * annotated text is looked up in this bundle.
 */
package wt.phonehome.queue;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.phonehome.queue.queueResource")
public final class queueResource extends WTListResourceBundle {

    @RBEntry("Usage report creation")
    public static final String CREATE_TASK_NAME = "70";

    @RBEntry("Usage report sending")
    public static final String SEND_TASK_NAME = "80";
}
