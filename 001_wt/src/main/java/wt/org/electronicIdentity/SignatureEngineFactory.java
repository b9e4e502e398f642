package wt.org.electronicIdentity;

import java.io.IOException;

import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Gives the signature engine named by the wt.properties setting
 * wt.org.electronicIdentity.signatureEngine (a class implementing SignatureEngine); null when the
 * setting is absent, and signatures are then not checked by an engine.
 */
public class SignatureEngineFactory
{
	public static final String ENGINE_PROPERTY = "wt.org.electronicIdentity.signatureEngine";

	public static SignatureEngine getInstance() throws WTException
	{
		try
		{
			String className = WTProperties.getLocalProperties().getProperty(ENGINE_PROPERTY);
			if (className == null || className.trim().length() == 0)
				return null;
			// A new engine is made on every call through its no-argument constructor. A missing
			// class, a missing constructor, or a class that is not a SignatureEngine all surface
			// as WTException.
			return (SignatureEngine) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
		}
		catch (IOException | ReflectiveOperationException | ClassCastException e)
		{
			throw new WTException(e);
		}
	}
}
