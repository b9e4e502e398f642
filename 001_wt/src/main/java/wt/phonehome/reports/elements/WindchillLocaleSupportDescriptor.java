/*
 * An installed locale's code and name with two renderings: a dom4j "Locale" element and the
 * WAReportElement form. Both use the same element name and the same two attribute names, code
 * first.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * An installed locale, rendered as a "Locale" element with code and name attributes.
 */
public class WindchillLocaleSupportDescriptor implements WAReportElement
{
	private final String LOCALE_ELEMENT_NAME	="Locale";

	private final String CODE_ATTR	="code";
	private final String NAME_ATTR	="name";

	private String code;
	private String name;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Builds a new, unattached element on each call; code and name go in as they are.
	 */
	public Element getElement()
	{
		Element element = DocumentFactory.getInstance().createElement(LOCALE_ELEMENT_NAME);
		element.addAttribute(CODE_ATTR,	getCode());
		element.addAttribute(NAME_ATTR,	getName());
		return element;
	}

	@Override
	public String getWAElementName()
	{
		return LOCALE_ELEMENT_NAME;
	}

	@Override
	public Object getWAElementValue()
	{
		return null;
	}

	/**
	 * A LinkedHashMap keeps code before name, matching the element's attribute order; null values
	 * remain as entries.
	 */
	@Override
	public Map<String, Object> getWAElementAttributes()
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put(CODE_ATTR,	getCode());
		map.put(NAME_ATTR,	getName());
		return map;
	}

	/**
	 * A locale is a leaf and has no child elements; its data is all in the attributes.
	 */
	@Override
	public List<WAReportElement> getChildElements()
	{
		return null;
	}
}
