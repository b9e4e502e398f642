package com.ptc.core.lwc.server;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.WCAttributeTypeIdentifier;

import wt.fc.EnumeratedType;
import wt.log4j.LogR;
import wt.type.LWCUtilityInterface;
import wt.util.WTRuntimeException;

/**
 * The attribute definitions over the modeled classes: an attribute is a bean property of the
 * class of its type, and the values an attribute can be displayed with are those of its
 * enumerated type.
 */
public class LWCUtilityImplementation implements LWCUtilityInterface {
	private static final Logger logger = LogR.getLogger(LWCUtilityImplementation.class.getName());

	/**
	 * The internal values of the attribute's enumerated type whose display in the locale matches
	 * the pattern; an attribute that is not of an enumerated type has no display texts to match.
	 */
	public Collection<String> reverseLookup(AttributeTypeIdentifier attributeTypeIdentifier, Pattern pattern, Locale locale) {
		List<String> values = new ArrayList<String>();
		// Only a WCAttributeTypeIdentifier is handled; any other identifier fails here with
		// ClassCastException.
		Class type = propertyType((WCAttributeTypeIdentifier) attributeTypeIdentifier);
		// No such property, or one not of an enumerated type, gives the empty list rather than an
		// error.
		if (type == null || !EnumeratedType.class.isAssignableFrom(type))
			return values;
		EnumeratedType[] set;
		try {
			// The enumerated class needs a static get<SimpleName>Set method, for example
			// getColorSet on a class named Color; it is invoked without a target.
			set = (EnumeratedType[]) type.getMethod("get" + type.getSimpleName() + "Set").invoke(null);
		}
		catch (ReflectiveOperationException e) {
			// A missing or failing set method is a runtime failure, not an empty result.
			throw new WTRuntimeException(e);
		}
		// The whole display text must match the pattern, not just part of it; a null locale means
		// the JVM default.
		for (EnumeratedType value : set)
			if (pattern.matcher(value.getDisplay(locale == null ? Locale.getDefault() : locale)).matches())
				values.add(value.toString());
		return values;
	}

	private static Class propertyType(WCAttributeTypeIdentifier attribute) {
		String classname = attribute.getContext().getTypename();
		// A subtype's name is "class|subtype", so the bean class is the part before the first bar.
		int bar = classname.indexOf('|');
		try {
			Class c = Class.forName(bar < 0 ? classname : classname.substring(0, bar));
			for (PropertyDescriptor pd : Introspector.getBeanInfo(c).getPropertyDescriptors())
				if (pd.getName().equals(attribute.getAttributeName()))
					return pd.getPropertyType();
		}
		catch (ClassNotFoundException | IntrospectionException e) {
			// An unloadable class or failed introspection is only logged at debug level, and
			// counts as no property.
			logger.debug("no property for " + attribute, e);
		}
		return null;
	}
}
