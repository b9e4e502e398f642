package wt.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads multi-valued properties files (PropertiesMap) from the class path.
 */
public final class ClassPathRepository
{
	private ClassPathRepository()
	{
	}

	/**
	 * The file read from the class path, or null when it is not there.
	 */
	public static PropertiesMap getPropertiesMap(String fileName) throws IOException
	{
		// try-with-resources closes the stream on every path and skips a null one, so the early
		// return needs no close.
		try (InputStream in = WTContext.getContext().getResourceAsStream(fileName))
		{
			if (in == null)
				return null;
			PropertiesMap map = new PropertiesMap();
			// The file is decoded as UTF-8 whatever the platform charset is.
			map.load(new BufferedReader(new InputStreamReader(in, "UTF-8")));
			return map;
		}
	}
}
