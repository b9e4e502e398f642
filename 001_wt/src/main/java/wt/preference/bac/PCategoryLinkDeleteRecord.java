/*
 * Describes a persisted record of a deleted link between a preference definition and a category.
 * The identity holds both ends' ids and names, matching its two search interfaces, so the record
 * can be searched by preference or by category.
 */
package wt.preference.bac;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.bac.BACDeleteInfo;
import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.CollectionCategory;
import com.ptc.windchill.bac.annotation.Identity;

import wt.fc.ObjectReference;
import wt.preference.bac.search.SearchableByPreference;
import wt.preference.bac.search.SearchableByPreferenceCategory;
import wt.util.WTException;

/**
 * This class records the information of deleted Category Link attributes.
 * 
 * 
 */

@GenAsPersistable(superClass = BACDeleteRecord.class, interfaces = { SearchableByPreference.class,
		SearchableByPreferenceCategory.class })
@Identity(attributes = { "definitionId", "definitionName", "categoryId", "categoryName" })
public class PCategoryLinkDeleteRecord extends _PCategoryLinkDeleteRecord {

	public static final long serialVersionUID = 1L;

	// Creates a new instance, initializes it with the PREFERENCE category, the reference and the
	// delete info, and returns it. A WTException from initialize propagates.
	public static PCategoryLinkDeleteRecord newPCategoryLinkDeleteRecord(ObjectReference objRef, final BACDeleteInfo delInfo)
			throws WTException {
		PCategoryLinkDeleteRecord instance = new PCategoryLinkDeleteRecord();
		instance.initialize(objRef, CollectionCategory.PREFERENCE, delInfo);
		return instance;
	}

}
