package com.ptc.wa.util;

import java.io.File;
import java.io.IOException;

import wt.jmx.core.transport.Transport;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Settings of the installation that the usage report framework uses.
 */
public final class WAUtil {

	/**
	 * No instances are made; the class only offers static helpers.
	 */
	private WAUtil() {
	}

	/** The installation folder (wt.home). */
	public static String getWTHome() throws WTException {
		try {
			// wt.home comes from the server properties, unlike wt.temp, which comes from the local
			// properties.
			return WTProperties.getServerProperties().getProperty("wt.home");
		} catch (IOException e) {
			// An IOException from reading the server properties is wrapped, so callers handle only
			// WTException.
			throw new WTException(e);
		}
	}

	/** The canonical path of the temporary folder (wt.temp, else the Java temporary folder). */
	public static String getWTTempDir() throws IOException {
		// An unset wt.temp falls back to the JVM's java.io.tmpdir.
		String temp = WTProperties.getLocalProperties().getProperty("wt.temp", System.getProperty("java.io.tmpdir"));
		// The canonical form resolves relative parts, so paths built on it compare equal; it can
		// throw IOException.
		return new File(temp).getCanonicalPath();
	}

	/** The service contract number of the installation, or null when it is not set. */
	public static String getSCNValue() throws WTException {
		// Returned as Transport gives it; nothing is checked or changed here.
		return Transport.getSCN();
	}
}
