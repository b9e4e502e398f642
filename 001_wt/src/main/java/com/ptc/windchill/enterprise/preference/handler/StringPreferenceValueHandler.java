package com.ptc.windchill.enterprise.preference.handler;

import wt.preference.PreferenceInstance;
import wt.preference.PreferenceValueHandler;

/**
 * The handler of preferences whose values are plain strings: the stored form is the value.
 */
public class StringPreferenceValueHandler implements PreferenceValueHandler {

	public Object stringToObject(String value) {
		return value;
	}

	public String objectToString(Object value) {
		// Null maps to null in both directions; any other object is stored as its toString text.
		return (value == null) ? null : value.toString();
	}

	public Object getValue(PreferenceInstance instance) {
		// A null instance gives a null value.
		return (instance == null) ? null : stringToObject(instance.getValue());
	}
}
