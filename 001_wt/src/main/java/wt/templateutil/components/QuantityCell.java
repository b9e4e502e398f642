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

public class QuantityCell extends DefaultHTMLComponent {

    private static final String RESOURCE = "wt.templateutil.components.componentsResource";
    private static final String CLASSNAME = QuantityCell.class.getName();

    private static final String versionID =
    "$Header: $";

    private static boolean VERBOSE = false;

    static {
	try {
	    WTProperties props = WTProperties.getLocalProperties();
	    // The class-specific property overrides the package-wide verbose flag.
	    VERBOSE = props.getProperty("wt.templateutil.components.verbose", false);
	    VERBOSE = props.getProperty("wt.templateutil.components.QuantityCell.verbose", VERBOSE);
	}catch(Throwable t) {
	    t.printStackTrace(System.err);
	    throw new ExceptionInInitializerError(t);
	}
    }

    /**
     * In this implementation we only care about the amount of a quantity object,
     * so only the amount of the usage link's quantity is rendered.
     */
    public String showSubComponents(Object targetedObject, Properties properties, OutputStream out, Locale l) {

	WTAttribute attribute = null;

	if (targetedObject instanceof WTAttribute) {
	    attribute = (WTAttribute)targetedObject;
	    Object source = attribute.getSource();
	    String attName = attribute.getAttributeName();

	    //series row
	    if (source instanceof WTPartUsageLink && attName.equals("quantity"))  {

		// Only the "quantity" attribute of a usage link shows a value; other attributes give an
		// empty cell.
		Quantity quantity = (Quantity)((WTPartUsageLink)source).getQuantity();
		return getAmountValue(quantity, l);
	    } else {  //a unit series
		return "";
	    }

	}else if (targetedObject instanceof HTMLValueObject) { //table row

	    HTMLValueObject vo = (HTMLValueObject)targetedObject;
	    Object origin = vo.getSource();
	    if (origin instanceof WTPartUsageLink) {
		Quantity quantity = (Quantity)((WTPartUsageLink)origin).getQuantity();
		return getAmountValue(quantity, l);
	    } else {
		return "";
	    }
	} else if (targetedObject instanceof WTPartUsageLink) { //we don't know if this is
														   //reachable
	    Quantity quantity = (Quantity)((WTPartUsageLink)targetedObject).getQuantity();
		return getAmountValue(quantity, l);

	}

	return "";

    }

    /**
     * Uses reflection to discover and call the getAmount method
     * on the quantity object.
     */
    protected String getAmountValue(Quantity quantity, Locale l) {
	String amount = null;
	PropertyDescriptor pd =null;
	try {
	    // The amount getter is found through introspection so it can be called reflectively.
	    pd = WTIntrospector.getClassInfo(quantity.getClass()).getPropertyDescriptor("amount");
	} catch (WTIntrospectionException e ) {
	    if (VERBOSE)
		e.printStackTrace();

	    return ""; //skip quantity if it can not be read
	}

	Method readMethod = pd.getReadMethod();

	try {
	    // call the public no-argument amount getter to read the
	    //value.
	    amount = readMethod.invoke(quantity, new Object[0] ).toString();
	}catch (java.lang.reflect.InvocationTargetException e) {
	    return ""; //skip quantity if it can not be read
	}catch (java.lang.IllegalAccessException e) {
	    return ""; //skip quantity if it can not be read
	}
	return amount;
    }

}
