/*
 * Persistable delete record for a profile group, built on _BACWTGroupDeleteRecord with
 * BACDeleteRecord as superclass and searchable by container, name and domain. Its identity is the
 * combination of name, container path and domain path.
 */
package wt.org.bac;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.bac.BACDeleteInfo;
import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.CollectionCategory;
import com.ptc.windchill.bac.annotation.Identity;
import com.ptc.windchill.bac.search.SearchableByContainer;
import com.ptc.windchill.bac.search.SearchableByDomain;
import com.ptc.windchill.bac.search.SearchableByName;

import wt.fc.ObjectReference;
import wt.util.WTException;

@Identity(attributes = {"name","containerPath","domainPath"})
@GenAsPersistable(superClass = BACDeleteRecord.class, interfaces ={SearchableByContainer.class, SearchableByName.class, SearchableByDomain.class})
public class BACWTGroupDeleteRecord extends _BACWTGroupDeleteRecord
{

	static final long serialVersionUID = 1;


	// Factory that creates a record and initializes it with the object reference, the PROFILE
	// collection category and the given delete info. Callers set the name and paths afterwards.
	public static BACWTGroupDeleteRecord newProfileDeleteRecord(ObjectReference objReference, BACDeleteInfo deleteInfo) throws WTException{
		BACWTGroupDeleteRecord backRecord = new BACWTGroupDeleteRecord();
		backRecord.initialize(objReference, CollectionCategory.PROFILE, deleteInfo);
		return backRecord;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ProfileDeleteRecord [objectRef=");
		builder.append(getObjectRef());
		builder.append(", collectionCategory=");
		builder.append(getCollectionCategory());
		builder.append(", objectIdentity=");
		// Prints null for the identity when no delete info is attached, instead of dereferencing
		// it.
		builder.append(getBacDeleteInfo() != null ? getBacDeleteInfo().getObjectIdentity() : null);
		builder.append("]");
		return builder.toString();
	}
}
