package wt.viewmarkup;

import wt.content.ApplicationData;
import wt.content.ContentDownloadAccessDelegate;
import wt.content.ContentHolder;
import wt.inf.container.WTContainer;
import wt.util.WTException;

public class WVSConfigurationTemplateContentDownloadAccessDelegate extends ContentDownloadAccessDelegate {
	/**
		 * @param appData - An ApplicationData object representing the requested resource 
		 * @param roles - The holders of the content; the first one must be a WVSConfigurationTemplate
		 * @param holder - The object that is the owner of the application data object that is 
		 *                 being requested.
		 * @return - true if the container of the referenced WVSConfigurationTemplate allows the download
		 */
   public boolean hasAccess(ApplicationData appData, ContentHolder [] roles, ContentHolder holder) throws WTException {
		// Only roles[0] is checked, and holder is not used. An empty roles array fails with
		// ArrayIndexOutOfBoundsException. A null first entry fails the instanceof test and throws
		// here.
		if (!(roles[0] instanceof WVSConfigurationTemplate))
		{
			throw new IllegalArgumentException("Error: Inappropriate call to WVSConfigurationTemplateContentDownloadAccessDelegate ");
		}
		WVSConfigurationTemplate config = (WVSConfigurationTemplate) roles[0];
		// Download access is decided by the template's container, not by the object that owns the
		// content.
		WTContainer container = config.getContainer();
    return hasDownloadAccess(container, appData);
  }
}
