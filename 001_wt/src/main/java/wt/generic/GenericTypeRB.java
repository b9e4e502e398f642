/*
 * Resource entries for the generic type values standard, dynamic, configurable and variant. Each
 * value has an internal value, a display text and an order, under keys of the form name.attribute.
 * _GenericType builds its value set from this bundle, which it names in CLASS_RESOURCE.
 */
package wt.generic;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of {@link GenericType}: for each, its internal value, display, order and whether it is
 * the default.
 */
@RBUUID("wt.generic.GenericTypeRB")
public class GenericTypeRB extends WTListResourceBundle {

    /**
     * The internal value "standard" must stay equal to the string that GenericType's static
     * initializer passes to toGenericType.
     */
    @RBEntry("standard")
    public static final String STANDARD_VALUE = "standard.value";

    @RBEntry("Standard")
    public static final String STANDARD_DISPLAY = "standard.display";

    @RBEntry("10")
    public static final String STANDARD_ORDER = "standard.order";

    /**
     * Standard is the only value with a defaultValue entry, so it is the one marked as the default
     * for getGenericTypeDefault.
     */
    @RBEntry("true")
    public static final String STANDARD_DEFAULT = "standard.defaultValue";

    /**
     * Dynamic, configurable and variant each have only value, display and order entries; none is
     * marked as the default.
     */
    @RBEntry("dynamic")
    public static final String DYNAMIC_VALUE = "dynamic.value";

    @RBEntry("Dynamic")
    public static final String DYNAMIC_DISPLAY = "dynamic.display";

    @RBEntry("20")
    public static final String DYNAMIC_ORDER = "dynamic.order";

    @RBEntry("configurable")
    public static final String CONFIGURABLE_VALUE = "configurable.value";

    @RBEntry("Configurable")
    public static final String CONFIGURABLE_DISPLAY = "configurable.display";

    @RBEntry("30")
    public static final String CONFIGURABLE_ORDER = "configurable.order";

    @RBEntry("variant")
    public static final String VARIANT_VALUE = "variant.value";

    @RBEntry("Variant")
    public static final String VARIANT_DISPLAY = "variant.display";

    @RBEntry("40")
    public static final String VARIANT_ORDER = "variant.order";
}
