/*
 * Empty British English bundle; lookups fall through to the en bundle, then the base.
 */
package wt.part.build;

import java.util.ListResourceBundle;

public class partBuildResource_en_GB extends ListResourceBundle  {
    public Object[][] getContents() {
        return _contents;
    }
    static final Object		 _contents[][] = {
    };
}
