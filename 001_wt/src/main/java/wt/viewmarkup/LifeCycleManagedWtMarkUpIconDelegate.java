/*
 * Chooses icons and tooltips for lifecycle-managed markups by looking at the markup that the
 * IconDelegate wraps. Clash reports and hard, soft and touch interferences each get their own
 * image and a localized tooltip from the batch clash resource bundle. Other objects keep the
 * inherited standard icon and a null tooltip. The interference kind is found by searching for
 * substrings in additionalProperties, tested in a fixed order, and getOpenIconSelector reuses the
 * standard selector.
 */
package wt.viewmarkup;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import wt.fc.IconDelegate;
import wt.fc.WTObject;
import wt.util.IconSelector;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.wvs.WVSLogger;

public class LifeCycleManagedWtMarkUpIconDelegate extends IconDelegate {
	/**
	 * The <code>Logger</code> to use for this class.
	 */
	private static final WVSLogger logger = WVSLogger.getLogger(LifeCycleManagedWtMarkUpIconDelegate.class,
			"wt.wvs.viewmarkup");
	public static final String RESOURCE =  "com.ptc.windchill.enterprise.wvs.batchClash.batchClashResource";

	private final String HARD_CLASH_ICON = "wt/clients/images/wvs/hard_detection.png";
	private final String SOFT_CLASH_ICON = "wt/clients/images/wvs/soft_detection.png";
	private final String TOUCH_CLASH_ICON = "wt/clients/images/wvs/touch_detection.png";
	private final String CLASH_REPORT_ICON = "wt/clients/images/wvs/clash_report.png";

	@Override
	public IconSelector getStandardIconSelector()
			throws WTException, IllegalAccessException, InvocationTargetException {
		// The inherited selector is computed first and is returned for any object that matches no
		// branch.
		IconSelector selector = super.getStandardIconSelector();
		WTObject object = super.getObject();
		if (object != null && object instanceof LifeCycleManagedWtMarkUp) {
			LifeCycleManagedWtMarkUp lifeCycleManagedWtMarkUp = (LifeCycleManagedWtMarkUp) object;
			String additionalProperties = lifeCycleManagedWtMarkUp.getAdditionalProperties();
			// A clash report gets the report icon here only when additionalProperties is null; a
			// report with properties set falls through to the substring tests.
			if (additionalProperties == null && MarkUpType.CLASH_REPORT.equals(lifeCycleManagedWtMarkUp.getMarkUpType())) {
				return new IconSelector(CLASH_REPORT_ICON, true);
			} else if (additionalProperties != null && additionalProperties.contains("hard")) {
				return new IconSelector(HARD_CLASH_ICON, true);
			} else if (additionalProperties != null && additionalProperties.contains("soft")) {
				return new IconSelector(SOFT_CLASH_ICON, true);
			} else if (additionalProperties != null && additionalProperties.contains("touch")) {
				return new IconSelector(TOUCH_CLASH_ICON, true);
			}
		}
		return selector;
	}

	public IconSelector getOpenIconSelector() throws WTException, IllegalAccessException, InvocationTargetException {
		IconSelector selector = null;
		try {
			// Any exception from getStandardIconSelector is logged by its message only, and null
			// is returned instead of the exception being passed on.
			selector = getStandardIconSelector();
		} catch (Exception e) {
			logger.error(e.toString());
		}
	    return selector;
     }

	public String getToolTip(Locale locale) {
		String toolTip = null;
		WTObject object = super.getObject();
		if (object != null && object instanceof LifeCycleManagedWtMarkUp) {
			LifeCycleManagedWtMarkUp lifeCycleManagedWtMarkUp = (LifeCycleManagedWtMarkUp) object;
			String additionalProperties = lifeCycleManagedWtMarkUp.getAdditionalProperties();

			// The tooltip checks the markup type first, whatever additionalProperties holds. For
			// example, type CLASH_REPORT with properties containing "soft" gets
			// INTERFERENCE_REPORT_TOOLTIP but the soft icon.
			if (MarkUpType.CLASH_REPORT.equals(lifeCycleManagedWtMarkUp.getMarkUpType())) {
				toolTip =  WTMessage.getLocalizedMessage(RESOURCE, "INTERFERENCE_REPORT_TOOLTIP", null, locale);
			} else if (additionalProperties != null && additionalProperties.contains("hard")) {
				toolTip = WTMessage.getLocalizedMessage(RESOURCE, "DETECT_HARD", null, locale);
			} else if (additionalProperties != null && additionalProperties.contains("soft")) {
				toolTip = WTMessage.getLocalizedMessage(RESOURCE, "DETECT_SOFT", null, locale);
			} else if (additionalProperties != null && additionalProperties.contains("touch")) {
				toolTip = WTMessage.getLocalizedMessage(RESOURCE, "DETECT_TOUCH", null, locale);
			}
		}
		// Null when no branch matched or when the object is not a LifeCycleManagedWtMarkUp.
		return toolTip;
	}
}
