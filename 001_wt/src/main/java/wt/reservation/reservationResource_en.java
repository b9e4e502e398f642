/*
 * Returns no entries, so English lookups fall through to the parent bundles.
 */
package wt.reservation;

import java.util.ListResourceBundle;

public class reservationResource_en extends ListResourceBundle {
	@Override
	public Object[][] getContents() {
		return new Object[0][0];
	}
}
