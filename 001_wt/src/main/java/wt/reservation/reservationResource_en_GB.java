/*
 * Returns no entries, so British English lookups fall through to parent bundles.
 */
package wt.reservation;

import java.util.ListResourceBundle;

public class reservationResource_en_GB extends ListResourceBundle {
	@Override
	public Object[][] getContents() {
		return new Object[0][0];
	}
}
