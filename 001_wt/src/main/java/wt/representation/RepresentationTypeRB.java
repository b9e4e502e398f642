package wt.representation;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of RepresentationType.
 */
@RBUUID("wt.representation.RepresentationTypeRB")
public class RepresentationTypeRB extends WTListResourceBundle {
}
