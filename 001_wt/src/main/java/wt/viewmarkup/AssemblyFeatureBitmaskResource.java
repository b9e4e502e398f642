/*
 * Defines the three message keys that AssemblyFeatureBitmask.getDisplay chooses from; each RBEntry
 * gives the default text, and RBUUID names the bundle with the same string as RB_INFO.
 */
package wt.viewmarkup;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.viewmarkup.AssemblyFeatureBitmaskResource")
public class AssemblyFeatureBitmaskResource extends WTListResourceBundle{
	@RBEntry("Assembly Feature Present")
	public static final String ASM_FEATURE_PRESENT = "assembly_feature_present";
	
	@RBEntry("No Assembly Features")
	public static final String ASM_FEATURE_NOT_PRESENT = "assembly_feature_not_present";
	
	@RBEntry("Assembly Features in an Unkown State")
	public static final String ASM_FEATURE_UNKOWN = "assembly_feature_unkown";
}
