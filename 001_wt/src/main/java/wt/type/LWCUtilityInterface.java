package wt.type;

import com.ptc.core.meta.common.AttributeTypeIdentifier;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The type and attribute definition operations TypedUtility forwards to; the implementation is
 * loaded by name.
 */
public interface LWCUtilityInterface {

	/**
	 * The internal values of the attribute whose display text, in the locale, matches the pattern.
	 */
	public Collection<String> reverseLookup(AttributeTypeIdentifier attributeTypeIdentifier, Pattern pattern, Locale locale);
}
