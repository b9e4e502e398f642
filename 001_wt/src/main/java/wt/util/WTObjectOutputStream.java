/*
 * Makes every stream built through this subclass request the serialization protocol version set by
 * wt.objectStreamProtocolVersion, default 1. The static block reads the property and looks up
 * useProtocolVersion once, and each constructor then invokes it on the new stream.
 */
package wt.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * ObjectOutputStream that applies the protocol version configured by
 * wt.objectStreamProtocolVersion.
 */
public class WTObjectOutputStream extends ObjectOutputStream {
	
	private static final String METHOD_NAME = "useProtocolVersion";
	private static final Method METHOD;
	private static final Class[] METHOD_ARG_TYPES = { Integer.TYPE };
	private static final Object[] METHOD_ARGS = { null };
	
	static {

		final int protocolVersion;
		try {
			protocolVersion =
				WTProperties.getLocalProperties().getProperty("wt.objectStreamProtocolVersion", 1);
		} catch (Throwable t) {
			System.err.println("Error initializing " + WTObjectOutputStream.class.getName());
			t.printStackTrace(System.err);
			// A failure reading the properties aborts class initialization.
			throw new ExceptionInInitializerError(t);
		}
		Method tmp = null;
		try {
			tmp = ObjectOutputStream.class.getMethod(METHOD_NAME, METHOD_ARG_TYPES); 
			METHOD_ARGS[0] = Integer.valueOf(protocolVersion);
		} catch (Throwable t) {
			// If the lookup fails, METHOD stays null and streams use the default protocol.
			tmp = null;
		}
		METHOD = tmp;
		
	}
	
	public WTObjectOutputStream(OutputStream out) throws IOException {
		super(out);
		if (METHOD != null) {
			try {
				// An unsupported value such as 3 makes useProtocolVersion throw
				// IllegalArgumentException; it is printed and construction still succeeds.
				METHOD.invoke(this, METHOD_ARGS);
			} catch (Exception e) {
				ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e).printStackTrace(System.out);
			}
		}
	}

}
