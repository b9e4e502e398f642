/*
 * A British English bundle with no entries, so lookups fall back to its parent bundles.
 */
package wt.workflow.definer.bac;

import java.util.ListResourceBundle;

public class bacWfTemplateResource_en_GB extends ListResourceBundle
{
    public Object[][] getContents()
    {
        return contents;
    }
	
    private static final Object[][] contents = {
};
}
