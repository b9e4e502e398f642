/*
 * Describes a persisted record of a deleted preference instance, searchable by preference, by
 * instance and by client. Its identity joins the definition and client ids and names with instance
 * type, user name, email, ufid and container path. Unlike the multi-valued record, it has no value
 * key.
 */
package wt.preference.bac;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.bac.BACDeleteInfo;
import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.CollectionCategory;
import com.ptc.windchill.bac.annotation.Identity;

import wt.fc.ObjectReference;
import wt.preference.bac.search.SearchableByPreference;
import wt.preference.bac.search.SearchableByPreferenceClient;
import wt.preference.bac.search.SearchableByPreferenceInstance;
import wt.util.WTException;

/**
 * This class records the information of deleted Preference Instance
 * 
 * 
 */

@GenAsPersistable(superClass = BACDeleteRecord.class, interfaces = { SearchableByPreference.class,
		SearchableByPreferenceInstance.class, SearchableByPreferenceClient.class })
@Identity(attributes = { "definitionId", "definitionName", "clientId", "clientName", "instanceType", "userName",
		"userEmail", "userUfid", "containerPath" })
public class PInstanceDeleteRecord extends _PInstanceDeleteRecord {

	public static final long serialVersionUID = 1L;

	// Creates the record and initializes it from the reference and delete info under the
	// PREFERENCE category before returning it.
	public static PInstanceDeleteRecord newPIDeleteRecord(ObjectReference objRef, final BACDeleteInfo delInfo)
			throws WTException {
		PInstanceDeleteRecord instance = new PInstanceDeleteRecord();
		instance.initialize(objRef, CollectionCategory.PREFERENCE, delInfo);
		return instance;
	}

}
