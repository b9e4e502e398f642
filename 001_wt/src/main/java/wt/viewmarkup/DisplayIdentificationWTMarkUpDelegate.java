/*
 * Supplies the display identity for markup objects. The identifier is the markup's name, and the
 * type is a localized label that tells clash reports apart from ordinary markups. The framework
 * calls the two initialize methods, and each stores its result on the base delegate through
 * setIdentifier or setType.
 */
package wt.viewmarkup;

import wt.identity.DisplayIdentificationStandardDelegate;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.wvs.WVSLogger;

/**
 * DisplayIdentificationWTMarkUpDelegate  - Delegate Class for the WTMarkUp subtype object.
 **/
public final class DisplayIdentificationWTMarkUpDelegate extends DisplayIdentificationStandardDelegate
{
	/**
	 * The <code>Logger</code> to use for this class.
	 */
	private static final WVSLogger logger = WVSLogger.getLogger(DisplayIdentificationWTMarkUpDelegate.class,"wt.wvs.viewmarkup");
	/**
	 * The name of the resource bundle for the messages.
	 */
	private static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";

	/**
	 * Initializes the identifier.
	 *
	 * @param object
	 */
	protected void initializeIdentifier(Object object)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Begin DisplayIdentificationWTMarkUpDelegate.initializeIdentifier()");
		}
		// The empty default means an object that is not a MarkUp gets an empty identifier instead
		// of null.
		String identifier = "";
		if (object instanceof MarkUp)
		{
			identifier = ((MarkUp) object).getName();
		}
		setIdentifier(identifier);
		if (logger.isDebugEnabled())
		{
			logger.debug("Identifier = " + identifier);
		}
	}

	/**
	 * Initializes the type.
	 *
	 * @param object
	 */
	protected void initializeType(Object object)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Begin DisplayIdentificationWTMarkUpDelegate.initializeType()");
		}
		String type = null;

		try
		{
			if (object instanceof MarkUp)
			{
				MarkUp markUp = (MarkUp) object;
				// The constant is the receiver of equals, so a markup whose type is null gets the
				// generic WTMARKUP_DISPLAY_NAME label instead of throwing.
				if (MarkUpType.CLASH_REPORT.equals(markUp.getMarkUpType()))
				{
					type = WTMessage.getLocalizedMessage(RESOURCE, "TN_REPORT", null, SessionHelper.getLocale());
				}
				else
				{
					type = WTMessage.getLocalizedMessage(RESOURCE, "WTMARKUP_DISPLAY_NAME", null, SessionHelper.getLocale());
				}
			}
			// Inside the try, so if either lookup throws a WTException, setType is never reached
			// and the failure is only logged.
			setType(type);
		}
		catch (WTException e)
		{
			logger.error("Unable to retrieve localized display name for a MarkUp", e);
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("Type = " + type);
		}
	}
}
