/*
 * Describes a persisted record of a deleted preference category, identified by category id and
 * name and searchable by category.
 */
package wt.preference.bac;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.bac.BACDeleteInfo;
import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.CollectionCategory;
import com.ptc.windchill.bac.annotation.Identity;

import wt.fc.ObjectReference;
import wt.preference.bac.search.SearchableByPreferenceCategory;
import wt.util.WTException;

/**
 * This class records the information of deleted Category.
 * 
 * 
 */

@GenAsPersistable(superClass = BACDeleteRecord.class, interfaces = { SearchableByPreferenceCategory.class })
@Identity(attributes = { "categoryId", "categoryName" })
public class PCategoryDeleteRecord extends _PCategoryDeleteRecord {

	public static final long serialVersionUID = 1L;

	// Creates the record and initializes it from the deleted object's reference and delete info
	// under the PREFERENCE collection category. A WTException from initialize propagates to the
	// caller.
	public static PCategoryDeleteRecord newPCategoryDeleteRecord(ObjectReference objRef, final BACDeleteInfo delInfo)
			throws WTException {
		PCategoryDeleteRecord instance = new PCategoryDeleteRecord();
		instance.initialize(objRef, CollectionCategory.PREFERENCE, delInfo);
		return instance;
	}

}
