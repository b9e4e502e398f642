package wt.fv;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTProperties;

/**
 * The settings of the file vaults: the size of the buffer that content is copied through
 * (wt.fv.readBufferSize, 8192 bytes by default), and the logger of their informational messages.
 */
public class FvProperties {

	public static final int READ_BUFFER_SIZE;

	private static final Logger INFO_LOGGER = LogR.getLogger("wt.fv.info");

	static {
		// Any failure is rethrown as an initializer error, so the class fails to load instead of
		// leaving the constant unset.
		try {
			READ_BUFFER_SIZE = WTProperties.getLocalProperties().getProperty("wt.fv.readBufferSize", 8192);
		} catch (Throwable t) {
			throw new ExceptionInInitializerError(t);
		}
	}

	public static Logger getInfoLogger() {
		return INFO_LOGGER;
	}
}
