/*
 * Builds preview report rows for the preference collection category, first removing preference
 * link objects and link delete records from the primary and non-accessible collections. Identities
 * of delete records come from the identity message stored in their BACDeleteInfo; live link
 * objects map to the same link selector names the delete-tracking delegate uses, and other objects
 * use a delegate named by their simple class name. Descriptions come from localized definition or
 * category text in the context locale, with other types falling back to the base class.
 */
package wt.preference.bac;

import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.CollectionCategory;
import com.ptc.windchill.bac.PreviewTableRow;
import com.ptc.windchill.bac.impl.DefaultReportDelegate;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.bac.BACIdentityDelegate;
import wt.log4j.LogR;
import wt.preference.PreferenceCategory;
import wt.preference.PreferenceCategoryDefinition;
import wt.preference.PreferenceClientDefinition;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceInstance;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.LocalizableMessage;
import wt.util.WTContext;
import wt.util.WTException;

/**
 * Extending base implementation provided by the infrastructure to override
 * identity and description capturing logic.
 **/
public class BACPreferenceReportDelegate extends DefaultReportDelegate {

	private static Logger logger = LogR.getLogger(BACPreferenceReportDelegate.class.getName());

	public BACPreferenceReportDelegate() {
	    super(CollectionCategory.PREFERENCE.toString());
	}

	/**
	 * overridden the method to remove the link objects before the rows are built.
	 **/
	@Override
	public List<PreviewTableRow> getRows(WTCollection primaryObjects,WTCollection secondaryObjects, WTCollection nonAccessibleObjects, Locale locale)
			throws WTException {
		// Links are removed from primary and non-accessible objects before the base class sees
		// them; secondary objects are passed on unchanged.
		removeLinks(primaryObjects);
		removeLinks(nonAccessibleObjects);
		return super.getRows(primaryObjects,secondaryObjects,nonAccessibleObjects,locale);
	}

	private void removeLinks(WTCollection primaryObjects) {
		logger.debug("removeLinks filter Link objects from report");
		if(primaryObjects == null || primaryObjects.isEmpty())
			return;
		// Both live links and their delete records are removed, so neither form of a link reaches
		// a report row.
		primaryObjects.removeAll(PreferenceClientDefinition.class,false);
		primaryObjects.removeAll(PreferenceCategoryDefinition.class,false);
		primaryObjects.removeAll(PCategoryLinkDeleteRecord.class,false);
		primaryObjects.removeAll(PClientLinkDeleteRecord.class,false);
	}

	/**
	 * Returns the identity of the object, using the link identity delegates for link objects.
	 **/
	public String getIdentityForAccessibleObject(Persistable ccObject, Locale locale) throws WTException {
		if(ccObject == null) {
			logger.error(" Identity cannot be retrieved for null object");
			return null;
		}
		
		//Deleted objects take their identity from the delete record
		if(ccObject instanceof BACDeleteRecord)
			return getIdentityOfDeletRecord(ccObject);
		
		
		// Example: a PreferenceDefinition resolves the delegate "PreferenceDefinition", while a
		// PreferenceClientDefinition link resolves "LinkPreferenceClientDefinition".
		String idClassName = ccObject.getClass().getSimpleName();
		if(ccObject instanceof PreferenceCategoryDefinition) {
			idClassName = "LinkPreferenceCategoryDefinition";
		}else if(ccObject instanceof PreferenceClientDefinition) {
			idClassName = "LinkPreferenceClientDefinition";
		}

		BACIdentityDelegate identityDelegate = (BACIdentityDelegate)DefaultServiceProvider.getService(BACIdentityDelegate.class,idClassName);
		return BACIXBHelper.getSecuredNameFromCache(identityDelegate.getIdentityFromObject(ccObject));
	}
	
	private String getIdentityOfDeletRecord(Persistable record) {
		BACDeleteRecord delRecord = (BACDeleteRecord)record;
		// The identity message was captured when the delete record was made, so no delegate lookup
		// is needed here.
		return delRecord.getBacDeleteInfo().getObjectIdentity().getLocalizedMessage();
	}
	

	@Override
	protected String getDescriptionForAccessibleObject(Persistable ccObject) throws WTException {
		if(ccObject instanceof PreferenceInstance) {
			// An instance is described by its definition's full description, whereas definitions
			// and categories use their short description.
			return getMessage(((PreferenceInstance)ccObject).getPreferenceDefinition().getLocalizedFullDescription());
		}else if(ccObject instanceof PreferenceDefinition){
			return getMessage(((PreferenceDefinition)ccObject).getLocalizedShortDescription());
		}else if(ccObject instanceof PreferenceCategory){
			return getMessage(((PreferenceCategory)ccObject).getLocalizedShortDescription());
		}
		return super.getDescriptionForAccessibleObject(ccObject);
	}
	
	private String getMessage(LocalizableMessage message) {
		// A null message yields an empty string rather than null, so the report never shows a null
		// description.
		if(message == null)
			return "";
		return message.getLocalizedMessage(WTContext.getContext().getLocale());
	}
}
