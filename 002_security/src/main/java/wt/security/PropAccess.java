package wt.security;

import java.util.Properties;

/**
 * This class provides the access to the system properties and to the environment of the
 * process.
 */
public class PropAccess extends Access {
	/**
	 * Returns the live process-wide Properties, not a copy, so changes to it change the system
	 * properties.
	 */
	Properties getSystemProperties0() throws WTSecurityException {
		checkAccess(Capability.PROPERTY_READ);
		try {
			return System.getProperties();
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	String getSystemProperty0(String key) throws WTSecurityException {
		checkAccess(Capability.PROPERTY_READ);
		try {
			return System.getProperty(key);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * Replaces the whole set at once; a null argument makes the platform reset the properties to
	 * their defaults.
	 */
	void setSystemProperties0(Properties props) throws WTSecurityException {
		checkAccess(Capability.PROPERTY_WRITE);
		try {
			System.setProperties(props);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	/**
	 * The environment variables as properties, a copy that later changes do not reach.
	 */
	Properties getEnv0() throws WTSecurityException {
		checkAccess(Capability.PROPERTY_READ);
		try {
			Properties env = new Properties();
			// The map from System.getenv cannot be modified, so its entries are copied into a new
			// Properties.
			env.putAll(System.getenv());
			return env;
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}

	String getEnv0(String key) throws WTSecurityException {
		checkAccess(Capability.PROPERTY_READ);
		try {
			// Gives null for a variable that is not set.
			return System.getenv(key);
		} catch (SecurityException e) {
			throw new WTSecurityException(e);
		}
	}
}
