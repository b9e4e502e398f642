package wt.viewmarkup;

import org.apache.log4j.Logger;

import wt.identity.DisplayIdentificationStandardDelegate;
import wt.log4j.LogR;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * DisplayIdentificationDerivedImageDelegate  - Delegate Class for the DerivedImage subtype object.
 **/

public final class DisplayIdentificationDerivedImageDelegate extends DisplayIdentificationStandardDelegate {
	private static final Logger logger = LogR.getLogger(DisplayIdentificationDerivedImageDelegate.class.getName());

	private static final String RESOURCE            = "wt.viewmarkup.viewmarkupResource" ;
	/**************************************************************************************
 * initializeIdentifier - over-riding a method from the StandardDelegate class
 * to obtain the Identifier, which needs to be displayed for the DerivedImage object.
 *************************************************************************************/
	protected void initializeIdentifier(Object object)
	{
		if (logger.isDebugEnabled()) {
			logger.debug("Inside DisplayIdentificationDerivedImageDelegate/initializeIdentifier()");
		}
		// Non-DerivedImage input yields an empty identifier; getName may still return null, which
		// the debug branch below handles.
		String identifier = "";
		if(object instanceof DerivedImage) {
			identifier = ((DerivedImage) object).getName();
		}
		setIdentifier(identifier);
		if (logger.isDebugEnabled()) {
			if (identifier != null) {
				logger.debug("       Identifier = "+identifier);
			} else {
				logger.debug("       Identifier = null");
			}
		}
	}

	/**************************************************************************************
	 * initializeType - over-riding a method from the StandardDelegate class
	 * to obtain the localized displayed name for the DerivedImage subtype object.
	 *************************************************************************************/
	protected void initializeType(Object object)
	{
		if (logger.isDebugEnabled()) {
			logger.debug("Inside DisplayIdentificationDerivedImageDelegate/initializeType()");
		}
		String type = null;
		try {
			// Only DerivedImage gets a localized name; any other object leaves type null and
			// setType is still called with null.
			if(object instanceof DerivedImage) {
				type = WTMessage.getLocalizedMessage(RESOURCE, "DERIVEDIMAGE_DISPLAY_NAME", null, SessionHelper.getLocale());
			}
			setType(type);
		} catch (WTException e) {
			logger.error("Unexpected exception", e);
		}
		if (logger.isDebugEnabled()) {
			if (type != null) {
				logger.debug("       Type = "+type.toString());
			} else {
				logger.debug("       Type = null");
			}
		}
	}
}
