/*
 * Describes a persisted record of a deleted multi-valued preference instance, built through one
 * static factory. Its @Identity attributes are the value key plus the definition, client, instance
 * type, user and container path fields. It is declared searchable by multi-valued preference
 * instance, by preference and by preference client.
 */
package wt.preference.bac;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.bac.BACDeleteInfo;
import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.CollectionCategory;
import com.ptc.windchill.bac.annotation.Identity;

import wt.fc.ObjectReference;
import wt.preference.bac.search.SearchableByMultiValuedPreferenceInstance;
import wt.preference.bac.search.SearchableByPreference;
import wt.preference.bac.search.SearchableByPreferenceClient;
import wt.util.WTException;

/**
 * This class records the information of deleted Multi Valued Preference Instance
 * 
 * 
 */

@GenAsPersistable(superClass = BACDeleteRecord.class, interfaces = { SearchableByMultiValuedPreferenceInstance.class,
		SearchableByPreference.class, SearchableByPreferenceClient.class })
@Identity(attributes = { "valueKey", "definitionId", "definitionName", "clientId", "clientName", "instanceType",
		"userName", "userEmail", "userUfid", "containerPath" })
public class MVPInstanceDeleteRecord extends _MVPInstanceDeleteRecord {

	public static final long serialVersionUID = 1L;

	// Builds an empty record and fills it through the inherited initialize, always under
	// CollectionCategory.PREFERENCE. A WTException from initialize reaches the caller and no
	// record is returned.
	public static MVPInstanceDeleteRecord newMVPInstanceDeleteRecord(ObjectReference objRef, final BACDeleteInfo delInfo)
			throws WTException {
		MVPInstanceDeleteRecord instance = new MVPInstanceDeleteRecord();
		instance.initialize(objRef, CollectionCategory.PREFERENCE, delInfo);
		return instance;
	}

}
