/*
 * Hands package code the roots and per-package nodes of the system and user Preferences trees, and
 * the import of preferences. Each method checks one capability before it calls Preferences, and
 * turns a SecurityException from that call into WTSecurityException.
 */
package wt.security;

import java.io.IOException;
import java.io.InputStream;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

/**
 * This class provides the access to the {@link Preferences} trees of the system and of the user,
 * and to the import of preferences.
 */
public class PrefsAccess extends Access {
	/**
	 * The system tree needs PREFS_ACCESS_SYSTEM, so a denied capability stops the call before
	 * Preferences is reached.
	 */
	Preferences systemRoot0() {
		checkAccess(Capability.PREFS_ACCESS_SYSTEM);
		try {
			return Preferences.systemRoot();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	Preferences userRoot0() {
		checkAccess(Capability.PREFS_ACCESS_USER);
		try {
			return Preferences.userRoot();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	Preferences systemNodeForPackage0(Class<?> clazz) {
		checkAccess(Capability.PREFS_ACCESS_SYSTEM);
		try {
			return Preferences.systemNodeForPackage(clazz);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	Preferences userNodeForPackage0(Class<?> clazz) {
		checkAccess(Capability.PREFS_ACCESS_USER);
		try {
			return Preferences.userNodeForPackage(clazz);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * Import needs PREFS_IMPORT alone, whichever tree the imported document targets. IOException
	 * and format errors pass out unwrapped.
	 */
	void importPreferences0(InputStream is) throws IOException, InvalidPreferencesFormatException {
		checkAccess(Capability.PREFS_IMPORT);
		try {
			Preferences.importPreferences(is);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}
}
