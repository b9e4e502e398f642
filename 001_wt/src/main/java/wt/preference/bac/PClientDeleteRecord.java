/*
 * Describes a persisted record of a deleted preference client, identified by client id and name
 * and searchable by client.
 */
package wt.preference.bac;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.bac.BACDeleteInfo;
import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.CollectionCategory;
import com.ptc.windchill.bac.annotation.Identity;

import wt.fc.ObjectReference;
import wt.preference.bac.search.SearchableByPreferenceClient;
import wt.util.WTException;

/**
 * This class records the information of deleted Client.
 * 
 * 
 */
@GenAsPersistable(superClass = BACDeleteRecord.class, interfaces = { SearchableByPreferenceClient.class })
@Identity(attributes = { "clientId", "clientName" })
public class PClientDeleteRecord extends _PClientDeleteRecord {

	public static final long serialVersionUID = 1L;

	// Returns a record initialized from the reference and delete info under
	// CollectionCategory.PREFERENCE. Failures in initialize surface as WTException.
	public static PClientDeleteRecord newPClientDeleteRecord(ObjectReference objRef, final BACDeleteInfo delInfo)
			throws WTException {
		PClientDeleteRecord instance = new PClientDeleteRecord();
		instance.initialize(objRef, CollectionCategory.PREFERENCE, delInfo);
		return instance;
	}

}
