package wt.part;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of ReplacementType.
 */
@RBUUID("wt.part.ReplacementTypeRB")
public class ReplacementTypeRB extends WTListResourceBundle {
}
