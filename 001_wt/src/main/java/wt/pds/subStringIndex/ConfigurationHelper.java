package wt.pds.subStringIndex;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Builds the substring index Configuration from the local properties named
 * wt.pds.subStringIndex.*: "indexes" lists the indexed attributes (class.attribute, comma
 * separated); a setting of one index is "&lt;class.attribute&gt;.&lt;setting&gt;", falling back to the
 * general "&lt;setting&gt;" (see SubStringIndexInfo for the settings).
 */
public class ConfigurationHelper {

	private static final Logger LOGGER = LogR.getLogger("wt.pds.subStringIndex.general");
	private static final String PREFIX = "wt.pds.subStringIndex.";

	public static Configuration buildConfiguration() throws WTException {
		Properties local;
		try {
			// A failure to read the local properties is rethrown as WTException, so no partial
			// configuration is built.
			local = WTProperties.getLocalProperties();
		}
		catch (IOException e) {
			throw new WTException(e);
		}
		Map<String, String> properties = new HashMap<String, String>();
		for (String name : local.stringPropertyNames()) {
			// The prefix is stripped, so "wt.pds.subStringIndex.indexes" is stored as "indexes".
			if (name.startsWith(PREFIX))
				properties.put(name.substring(PREFIX.length()), local.getProperty(name));
		}
		Map<String, SubStringIndexInfo> infoMap = new HashMap<String, SubStringIndexInfo>();
		String indexes = properties.get("indexes");
		if (indexes != null) {
			for (String key : indexes.split(",")) {
				key = key.trim();
				// The last dot separates class and attribute: "a.b.Doc.name" gives class "a.b.Doc"
				// and attribute "name". Entries with no dot, or a leading dot (empty entries from
				// ",," too), are skipped.
				int dot = key.lastIndexOf('.');
				if (dot <= 0)
					continue;
				try {
					Class sourceClass = Class.forName(key.substring(0, dot));
					SubStringIndexInfo info = new SubStringIndexInfo(sourceClass, key.substring(dot + 1), properties);
					// When a key is listed twice, the later entry replaces the earlier one.
					infoMap.put(info.getKey(), info);
				}
				catch (ClassNotFoundException e) {
					// A missing class drops only that index; the other indexes are still built.
					LOGGER.error("buildConfiguration(): class of substring index " + key + " not found", e);
				}
			}
		}
		Configuration config = new Configuration(properties, infoMap);
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("buildConfiguration(): " + config);
		return config;
	}

	public static SubStringIndexInfo getInfo(Configuration config, String className, String attributeName) throws WTException {
		return config.getInfo(className, attributeName);
	}

	/**
	 * The setting name of the index key (or the general one when key is null or sets none) as an
	 * int, or defaultValue.
	 */
	public static int getProperty(String name, String key, Map<String, String> properties, int defaultValue) {
		String value = getString(name, key, properties, null);
		if (value != null) {
			try {
				// Surrounding blanks are allowed; a value that is not a number logs a warning and
				// yields defaultValue.
				return Integer.parseInt(value.trim());
			}
			catch (NumberFormatException e) {
				LOGGER.warn("getProperty(): " + name + " is not a number: " + value);
			}
		}
		return defaultValue;
	}

	static String getString(String name, String key, Map<String, String> properties, String defaultValue) {
		String value = null;
		// With null properties, only the default is returned.
		if (properties != null) {
			// The setting of the index comes first, e.g. "a.b.Doc.name.indexLength", before the
			// general "indexLength".
			if (key != null)
				value = properties.get(key + "." + name);
			if (value == null)
				value = properties.get(name);
		}
		return value == null ? defaultValue : value;
	}
}
