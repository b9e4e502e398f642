/*
 * Persistable delete record for a rule, declared with BACDeleteRecord as superclass and searchable
 * by container, name, object type and enabled state. Its identity is the combination of name,
 * containerPath, typeId and isEnabled, the same keys the delete processor reads from its identity
 * maps. newOIRDeleteRecord builds one through initialize with the OIR collection category.
 */
package wt.rule.bac;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.bac.BACDeleteInfo;
import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.CollectionCategory;
import com.ptc.windchill.bac.annotation.Identity;
import com.ptc.windchill.bac.search.SearchableByContainer;
import com.ptc.windchill.bac.search.SearchableByISEnabled;
import com.ptc.windchill.bac.search.SearchableByName;
import com.ptc.windchill.bac.search.SearchableByObjectType;

import wt.fc.ObjectReference;
import wt.util.WTException;

@Identity(attributes = { "name", "containerPath", "typeId", "isEnabled" })
@GenAsPersistable(
        superClass = BACDeleteRecord.class, interfaces = {SearchableByContainer.class, SearchableByName.class, SearchableByObjectType.class,
                                                          SearchableByISEnabled.class})
public class BACOIRDeleteRecord extends _BACOIRDeleteRecord {
  static final long serialVersionUID = 1;

  public static BACOIRDeleteRecord newOIRDeleteRecord(ObjectReference objectRef, BACDeleteInfo bacDeleteInfo) throws WTException {
    BACOIRDeleteRecord instance = new BACOIRDeleteRecord();
    instance.initialize(objectRef, CollectionCategory.OIR, bacDeleteInfo);
    return instance;
  }

  @Override
  public String toString() {
    // The printed identity is null when no delete info is set.
    return "TypeBasedRule [objectRef=" + getObjectRef() + ", collectionCategory=" + getCollectionCategory() + ", objectIdentity=" +
                                  (getBacDeleteInfo() != null ? getBacDeleteInfo().getObjectIdentity() : null) + "]";
  }
}
