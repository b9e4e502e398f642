/*
 * An empty English bundle; every lookup falls through to its parent bundles.
 */
package wt.viewmarkup;

import java.util.ListResourceBundle;

public class AssemblyFeatureBitmaskResource_en extends ListResourceBundle {
    public Object[][] getContents() {
        return new Object[][] {
        };
    }
}
