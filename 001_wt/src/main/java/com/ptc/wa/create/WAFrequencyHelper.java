package com.ptc.wa.create;

import wt.phonehome.PhoneHomePreferences;

/**
 * When the usage reports are created.
 */
public final class WAFrequencyHelper {

	/**
	 * No instances are made; the class only offers a static helper.
	 */
	private WAFrequencyHelper() {
	}

	/**
	 * The time of the first report creation after a start: one report period from now (the
	 * transmission frequency preference).
	 */
	public static long getFirstRunTime() {
		// A new preferences object is made on each call, so nothing is cached here.
		return new PhoneHomePreferences().getNextScheduleTime();
	}
}
