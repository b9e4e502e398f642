/*
 * Describes a persisted record of a deleted preference definition, identified by definition id and
 * name and searchable by preference.
 */
package wt.preference.bac;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.bac.BACDeleteInfo;
import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.CollectionCategory;
import com.ptc.windchill.bac.annotation.Identity;

import wt.fc.ObjectReference;
import wt.preference.bac.search.SearchableByPreference;
import wt.util.WTException;

/**
 * This class records the information of deleted Definition.
 * 
 * 
 */
@GenAsPersistable(superClass = BACDeleteRecord.class, interfaces = { SearchableByPreference.class })
@Identity(attributes = { "definitionId", "definitionName" })
public class PDefinitionDeleteRecord extends _PDefinitionDeleteRecord {

	public static final long serialVersionUID = 1L;

	// Creates the record and initializes it under CollectionCategory.PREFERENCE with the given
	// reference and delete info. A WTException from initialize propagates to the caller.
	public static PDefinitionDeleteRecord newPDDeleteRecord(ObjectReference objRef, final BACDeleteInfo delInfo)
			throws WTException {
		PDefinitionDeleteRecord instance = new PDefinitionDeleteRecord();
		instance.initialize(objRef, CollectionCategory.PREFERENCE, delInfo);
		return instance;
	}

}
