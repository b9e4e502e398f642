package wt.jmx.core;

import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeList;

/**
 * Wraps an attribute list for logging: its string form is "name=value, ...".
 */
public final class AttributeListWrapper
{
	private final AttributeList attributes;

	private AttributeListWrapper(AttributeList attributes)
	{
		this.attributes = attributes;
	}

	public static AttributeListWrapper newInstance(AttributeList attributes)
	{
		return new AttributeListWrapper(attributes);
	}

	public AttributeList getAttributeList()
	{
		return attributes;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Every entry must be an Attribute, or the cast throws ClassCastException. An empty list
		// gives "".
		for (Iterator<Object> i = attributes.iterator(); i.hasNext();)
		{
			Attribute a = (Attribute) i.next();
			// A null value prints as "null".
			sb.append(a.getName()).append('=').append(a.getValue());
			if (i.hasNext())
				sb.append(", ");
		}
		return sb.toString();
	}

	/**
	 * The string form of a result: an attribute list as "name=value" pairs (one per line when
	 * multiLine), an array as its elements, anything else as its toString.
	 */
	public static String defaultRenderObjectAsString(Object object, boolean multiLine)
	{
		if (object instanceof AttributeList)
		{
			String s = new AttributeListWrapper((AttributeList) object).toString();
			// Splits at every ", ", including any inside a value, so such values also break across
			// lines.
			return multiLine ? s.replace(", ", System.lineSeparator()) : s;
		}
		// Primitive arrays are not Object[] and fall through to String.valueOf; deepToString also
		// renders nested arrays.
		if (object instanceof Object[])
			return java.util.Arrays.deepToString((Object[]) object);
		// A null object gives "null".
		return String.valueOf(object);
	}
}
