/*
 * Resource entries for the lock kinds: for each value, the key ending in .value gives the value
 * string, .display its shown name and .order its place in the list.
 */
package wt.fc.adminlock;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of AdministrativeLockType.
 */
@RBUUID("wt.fc.adminlock.AdministrativeLockTypeRB")
public class AdministrativeLockTypeRB extends WTListResourceBundle {

    @RBEntry("PRODUCT_DESIGN_PACKAGE")
    public static final String PRODUCT_DESIGN_PACKAGE_VALUE = "PRODUCT_DESIGN_PACKAGE.value";

    @RBEntry("Product Design Package")
    public static final String PRODUCT_DESIGN_PACKAGE_DISPLAY = "PRODUCT_DESIGN_PACKAGE.display";

    /**
     * Order entries are numbers held as strings; PRODUCT_DESIGN_PACKAGE comes first with 0,
     * PART_TO_CAD_BUILD next with 1.
     */
    @RBEntry("0")
    public static final String PRODUCT_DESIGN_PACKAGE_ORDER = "PRODUCT_DESIGN_PACKAGE.order";

    @RBEntry("PART_TO_CAD_BUILD")
    public static final String PART_TO_CAD_BUILD_VALUE = "PART_TO_CAD_BUILD.value";

    @RBEntry("Part to CAD Build")
    public static final String PART_TO_CAD_BUILD_DISPLAY = "PART_TO_CAD_BUILD.display";

    @RBEntry("1")
    public static final String PART_TO_CAD_BUILD_ORDER = "PART_TO_CAD_BUILD.order";
}
