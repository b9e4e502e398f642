/*
 * Renders the unit of a part usage link's quantity as text for a table cell. showSubComponents
 * accepts three kinds of input: a WTAttribute named "quantity" whose source is a WTPartUsageLink,
 * an HTMLValueObject whose source is such a link, or the link itself. Every other input gives an
 * empty string. getUnitValue reads the "unit" bean property of the quantity through WTIntrospector
 * and reflection and returns its toString. The static VERBOSE flag only decides whether
 * introspection failures print a stack trace.
 */
package wt.templateutil.components;

import java.beans.PropertyDescriptor;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Properties;

import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.part.Quantity;
import wt.part.WTPartUsageLink;
import wt.templateutil.table.HTMLValueObject;
import wt.templateutil.table.WTAttribute;
import wt.util.WTProperties;

public class  UnitCell extends DefaultHTMLComponent {

    private static final String RESOURCE = "wt.templateutil.components.componentsResource";

    private static final String CLASSNAME = UnitCell.class.getName();

    private static final String versionID = "$Header: $";

    /**
     *  the debug switch read from the local properties
     */
    private static boolean VERBOSE = false;

    static {
        try{
            WTProperties localProperties = WTProperties.getLocalProperties();
            
            // The package-wide setting is read first and then passed as the default for the
            // class-specific key. If the package key is true and the class key is unset, VERBOSE
            // ends up true.
            VERBOSE =
                localProperties.getProperty("wt.templateutil.components.verbose", false);
            
            VERBOSE =
                localProperties.getProperty("wt.templateutil.components.UnitCell.verbose", VERBOSE);
        }
        catch (Throwable exception) {
            exception.printStackTrace( System.err );
            // Any failure while reading the properties stops this class from loading.
            throw new ExceptionInInitializerError(exception);
        }
    }

    public UnitCell() {}

    public String showSubComponents( Object object, Properties params, OutputStream sink, Locale locale) {
        if (object instanceof WTAttribute) {
            Object source = ((WTAttribute)object).getSource();
            String attribute = ((WTAttribute)object).getAttributeName();

            if (source instanceof WTPartUsageLink) {
                // Only the "quantity" attribute of a usage link produces a unit. Any other
                // attribute of the link renders as an empty cell.
                if (attribute.equals("quantity")) {
                    Quantity quant = (Quantity)((WTPartUsageLink)source).getQuantity();
                    return getUnitValue(quant, locale);
                }
            }
            return "";
        }
        // Unlike the WTAttribute branch, this path does not check the attribute name.
        if (object instanceof HTMLValueObject) {
            Object source = ((HTMLValueObject)object).getSource();
            if (source instanceof WTPartUsageLink) {
                Quantity quant = (Quantity)((WTPartUsageLink)source).getQuantity();
                return getUnitValue(quant, locale);
            }
            return "";
        }
        if (object instanceof WTPartUsageLink) {
            Quantity quant = (Quantity)((WTPartUsageLink)object).getQuantity();
            return getUnitValue(quant, locale);
        }
        return "";
    }

    protected String getUnitValue(Quantity q, Locale l){
        Object quantity = null;
        // the read method of a bean property takes no arguments
        Object[] params = new Object[0];
        PropertyDescriptor pd = null;
        Method m = null;

        try {
            // The property is looked up on the runtime class of q, so a property declared by a
            // subclass is also found.
            pd = WTIntrospector.getClassInfo(q.getClass()).getPropertyDescriptor("unit");
            if (pd != null) {
                m = pd.getReadMethod();
            }
        } catch (WTIntrospectionException wte) {
            if (wt.templateutil.components.UnitCell.VERBOSE) {
                wte.printStackTrace();
            }
            // An introspection failure renders an empty cell. The trace is printed only when
            // VERBOSE is set.
            return "";
        }
        
        try{
            quantity = m.invoke(q, params);
        } catch(InvocationTargetException ite) {
            // Failures raised while calling the getter also yield an empty string, but unlike
            // introspection failures they are never logged.
            return "";
        } catch(IllegalAccessException iae) {
            return "";
        }
        
        return quantity.toString();
    }
}
