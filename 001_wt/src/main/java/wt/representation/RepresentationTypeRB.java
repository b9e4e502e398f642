/*
 * Supplies four kinds of entry for each of the three representation types: its stored value, its
 * display text and its sort position, plus the default flag for GEOMETRY alone. The entries are
 * keyed as NAME.suffix.
 */
package wt.representation;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of RepresentationType: what the content of a representation shows (a 3D geometry, a
 * 2D drawing or a thumbnail image).
 */
@RBUUID("wt.representation.RepresentationTypeRB")
public class RepresentationTypeRB extends WTListResourceBundle {

    @RBEntry("GEOMETRY")
    public static final String GEOMETRY_VALUE = "GEOMETRY.value";

    @RBEntry("3D geometry")
    public static final String GEOMETRY_DISPLAY = "GEOMETRY.display";

    /**
     * The orders are spaced by ten (0, 10, 20), so GEOMETRY sorts first and THUMBNAIL last, and a
     * new type can take a position between them.
     */
    @RBEntry("0")
    public static final String GEOMETRY_ORDER = "GEOMETRY.order";

    @RBEntry("true")
    public static final String GEOMETRY_DEFAULT = "GEOMETRY.defaultValue";

    @RBEntry("DRAWING")
    public static final String DRAWING_VALUE = "DRAWING.value";

    @RBEntry("2D drawing")
    public static final String DRAWING_DISPLAY = "DRAWING.display";

    @RBEntry("10")
    public static final String DRAWING_ORDER = "DRAWING.order";

    @RBEntry("THUMBNAIL")
    public static final String THUMBNAIL_VALUE = "THUMBNAIL.value";

    @RBEntry("Thumbnail")
    public static final String THUMBNAIL_DISPLAY = "THUMBNAIL.display";

    @RBEntry("20")
    public static final String THUMBNAIL_ORDER = "THUMBNAIL.order";
}
