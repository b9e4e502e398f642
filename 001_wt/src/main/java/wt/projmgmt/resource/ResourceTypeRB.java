/*
 * Lists seven resource types as bundle entries, each with a key for its internal value, one for
 * its display text and one for its order, while the annotation carries the text stored under the
 * key. The orders run from 10 to 70 in steps of ten, which puts the values in the order Person,
 * Role, Material, Equipment, Facility, Information, Cost.
 */
package wt.projmgmt.resource;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of ResourceType: for each, its internal value, display and order.
 */
@RBUUID("wt.projmgmt.resource.ResourceTypeRB")
public class ResourceTypeRB extends WTListResourceBundle {

    @RBEntry("PERSON")
    public static final String PERSON_VALUE = "PERSON.value";

    @RBEntry("Person")
    public static final String PERSON_DISPLAY = "PERSON.display";

    /**
     * Orders step by ten, which leaves gaps where a new value can go between two others without
     * renumbering the rest.
     */
    @RBEntry("10")
    public static final String PERSON_ORDER = "PERSON.order";

    /**
     * PERSON is the only value with a defaultValue entry, so it is the only type flagged as the
     * default.
     */
    @RBEntry("true")
    public static final String PERSON_DEFAULT = "PERSON.defaultValue";

    @RBEntry("ROLE")
    public static final String ROLE_VALUE = "ROLE.value";

    @RBEntry("Role")
    public static final String ROLE_DISPLAY = "ROLE.display";

    @RBEntry("20")
    public static final String ROLE_ORDER = "ROLE.order";

    @RBEntry("MATERIAL")
    public static final String MATERIAL_VALUE = "MATERIAL.value";

    @RBEntry("Material")
    public static final String MATERIAL_DISPLAY = "MATERIAL.display";

    @RBEntry("30")
    public static final String MATERIAL_ORDER = "MATERIAL.order";

    @RBEntry("EQUIPMENT")
    public static final String EQUIPMENT_VALUE = "EQUIPMENT.value";

    @RBEntry("Equipment")
    public static final String EQUIPMENT_DISPLAY = "EQUIPMENT.display";

    @RBEntry("40")
    public static final String EQUIPMENT_ORDER = "EQUIPMENT.order";

    @RBEntry("FACILITY")
    public static final String FACILITY_VALUE = "FACILITY.value";

    @RBEntry("Facility")
    public static final String FACILITY_DISPLAY = "FACILITY.display";

    @RBEntry("50")
    public static final String FACILITY_ORDER = "FACILITY.order";

    @RBEntry("INFORMATION")
    public static final String INFORMATION_VALUE = "INFORMATION.value";

    @RBEntry("Information")
    public static final String INFORMATION_DISPLAY = "INFORMATION.display";

    @RBEntry("60")
    public static final String INFORMATION_ORDER = "INFORMATION.order";

    @RBEntry("COST")
    public static final String COST_VALUE = "COST.value";

    @RBEntry("Cost")
    public static final String COST_DISPLAY = "COST.display";

    @RBEntry("70")
    public static final String COST_ORDER = "COST.order";
}
