package wt.part;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of StatusFamilyBuildStatus.
 */
@RBUUID("wt.part.StatusFamilyBuildStatusRB")
public class StatusFamilyBuildStatusRB extends WTListResourceBundle {
}
