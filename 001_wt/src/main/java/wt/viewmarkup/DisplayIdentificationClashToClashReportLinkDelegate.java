/*
 * Supplies the display identity of a clash-to-report link. The identifier is the link's name, and
 * the type is a localized label chosen from the link's interference type. The identification
 * framework calls initializeIdentifier and initializeType, and each stores its result through
 * setIdentifier or setType, which it inherits from the standard delegate. Objects of other classes
 * are tolerated and get an empty identifier or a null type.
 */
package wt.viewmarkup;

import wt.identity.DisplayIdentificationStandardDelegate;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.wvs.WVSLogger;

public class DisplayIdentificationClashToClashReportLinkDelegate extends DisplayIdentificationStandardDelegate {

	private static final WVSLogger logger = WVSLogger.getLogger(DisplayIdentificationClashToClashReportLinkDelegate.class, "wt.wvs.viewmarkup");

	private static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";

	/**
	 * Initializes the identifier
	 */
	protected void initializeIdentifier(Object object) {
		if (logger.isDebugEnabled()) {
			logger.debug("Begin DisplayIdentificationClashToClashReportLinkDelegate.initializeIdentifier()");
		}
		// Starts empty, so an object that is not a ClashToClashReportLink gets an empty identifier
		// rather than null; a null name from getName is passed on unchanged.
		String identifier = "";
		if (object instanceof ClashToClashReportLink) {
			identifier = ((ClashToClashReportLink) object).getName();
		}
		setIdentifier(identifier);
		if (logger.isDebugEnabled()) {
			logger.debug("Identifier = " + identifier);
		}
	}

	/**
	 * Initializes the type
	 */
	protected void initializeType(Object object) {
		if (logger.isDebugEnabled()) {
			logger.debug("Begin DisplayIdentificationClashToClashReportLinkDelegate.initializeType()");
		}
		// Stays null for objects of other classes.
		String type = null;

		try {
			if (object instanceof ClashToClashReportLink) {
				// Lowercased so "HARD", "Hard" and "hard" all match; a null interference type
				// is treated as empty and falls back to the generic markup display name.
				String interferenceType = ((ClashToClashReportLink) object).getTypeOfInterference();
				interferenceType = interferenceType == null ? "" : interferenceType.toLowerCase();
				// For example, "Touch" becomes "touch" and selects TN_TOUCH, while any other value
				// such as "clearance" reaches the final branch.
				if (interferenceType.equals("hard")) {
					type = WTMessage.getLocalizedMessage(RESOURCE, "TN_HARD", null, SessionHelper.getLocale());
				} else if (interferenceType.equals("soft")) {
					type = WTMessage.getLocalizedMessage(RESOURCE, "TN_SOFT", null, SessionHelper.getLocale());
				} else if (interferenceType.equals("touch")) {
					type = WTMessage.getLocalizedMessage(RESOURCE, "TN_TOUCH", null, SessionHelper.getLocale());
				} else {
					type = WTMessage.getLocalizedMessage(RESOURCE, "WTMARKUP_DISPLAY_NAME", null, SessionHelper.getLocale());
				}
			}
			// Runs inside the try, so a WTException from a lookup means setType is never called;
			// the failure is only logged and not rethrown.
			setType(type);
		} catch (WTException e) {
			logger.error("Unable to retrieve localized display name for a MarkUp", e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Type = " + type);
		}
	}
}
