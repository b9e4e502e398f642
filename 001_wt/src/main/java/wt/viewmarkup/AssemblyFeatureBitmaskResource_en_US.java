/*
 * An empty US English bundle; lookups resolve through its parent bundles.
 */
package wt.viewmarkup;

import java.util.ListResourceBundle;

public class AssemblyFeatureBitmaskResource_en_US extends ListResourceBundle {
    public Object[][] getContents() {
        return new Object[][] {
        };
    }
}
