/*
 * A US English bundle with an empty contents array, so each key resolves from parent bundles.
 */
package wt.workflow.definer.bac;

import java.util.ListResourceBundle;

public class bacWfTemplateResource_en_US extends ListResourceBundle
{
    public Object[][] getContents()
    {
        return contents;
    }
	
    private static final Object[][] contents = {
};
}
