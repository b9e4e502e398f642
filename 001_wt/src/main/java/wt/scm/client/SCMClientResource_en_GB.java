/*
 * Empty British English bundle, so lookups fall through to its parent bundle.
 */
package wt.scm.client;

import java.util.ListResourceBundle;

public class SCMClientResource_en_GB extends ListResourceBundle{

	@Override
	public Object[][] getContents() {
		return new Object[0][0];
	}	

}
