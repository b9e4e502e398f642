/*
 * Groups preferences under one Preferences report element that has no attributes or value.
 * getElement nests each preference's element in list order, and getChildElements gives the report
 * framework the same preferences in a new list.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class PreferenceList implements WAReportElement {
    private final String PREFERENCES_ELEMENT_NAME = "Preferences";
    private List<Preference> preferences;

	public List<Preference> getPreferences() {
		return preferences;
	}

	public void setPreferences(List<Preference> preferences) {
		this.preferences = preferences;
	}

	@Override
	public Element getElement() {
		Element prefsElem = DocumentFactory.getInstance().createElement(PREFERENCES_ELEMENT_NAME);
		// No constructor sets the list, so setPreferences must be called first or this loop throws
		// NullPointerException.
		for (Preference pref : getPreferences()) {
			prefsElem.add(pref.getElement());
		}
		return prefsElem;
	}

	@Override
	public String getWAElementName() {
		return PREFERENCES_ELEMENT_NAME;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		return null;
	}

	@Override
	public List<WAReportElement> getChildElements() {
		// A fresh list is built on each call, so changes to it do not alter the stored
		// preferences.
		List<WAReportElement> children = new ArrayList<WAReportElement>();
		for (Preference pref : getPreferences()) {
			children.add(pref);
		}
		return children;
	}
}
