package wt.workflow.notebook;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.workflow.notebook package, by the keys its classes use.
 */
@RBUUID("wt.workflow.notebook.notebookResource")
public class notebookResource extends WTListResourceBundle {

	/**
	 * Looked up by the key string "1", so changing the key loses this message.
	 */
	@RBEntry("Message.")
	public static final String KEY_1 = "1";
}
