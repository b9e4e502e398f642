/*
 * Empty English bundle, so lookups for this locale fall through to the parent bundle.
 */
package wt.scm.client;

import java.util.ListResourceBundle;

public class SCMClientResource_en extends ListResourceBundle{

	@Override
	public Object[][] getContents() {
		return new Object[0][0];
	}	

}
