/*
 * Describes a persisted record of a deleted link between a preference definition and a client. The
 * identity carries both the definition and client id and name, matching its two search interfaces,
 * by preference and by client.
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
import wt.util.WTException;

/**
 * This class records the information of deleted Client Link attributes.
 * 
 * 
 */
@GenAsPersistable(superClass = BACDeleteRecord.class, interfaces = { SearchableByPreference.class,
		SearchableByPreferenceClient.class })
@Identity(attributes = { "definitionId", "definitionName", "clientId", "clientName" })
public class PClientLinkDeleteRecord extends _PClientLinkDeleteRecord {

	public static final long serialVersionUID = 1L;

	// Constructs the record, then initializes it with the reference, the PREFERENCE category and
	// the delete info before returning it.
	public static PClientLinkDeleteRecord newPClientLinkDeleteRecord(ObjectReference objRef, final BACDeleteInfo delInfo)
			throws WTException {
		PClientLinkDeleteRecord instance = new PClientLinkDeleteRecord();
		instance.initialize(objRef, CollectionCategory.PREFERENCE, delInfo);
		return instance;
	}

}
