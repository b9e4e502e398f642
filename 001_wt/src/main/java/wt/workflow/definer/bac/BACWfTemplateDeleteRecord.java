package wt.workflow.definer.bac;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.bac.BACDeleteInfo;
import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.CollectionCategory;
import com.ptc.windchill.bac.annotation.Identity;
import com.ptc.windchill.bac.search.SearchableByContainer;
import com.ptc.windchill.bac.search.SearchableByCreator;
import com.ptc.windchill.bac.search.SearchableByISEnabled;
import com.ptc.windchill.bac.search.SearchableByModifier;
import com.ptc.windchill.bac.search.SearchableByName;

import wt.fc.ObjectReference;
import wt.util.WTException;

/**
 * Domain Object class to use the fields that needs to be tracked for this object type.
 * <i>Interfaces</i><br>
 * <ol>
 * <li>SearchableByContainer - find objects by container conditional statement</li>
 * <li>SearchableByName - find objects by name conditional statement</li>
 * <li>SearchableByIsEnabled - find objects by is enabled field conditional statement</li>
 * <li>SearchableByCreator - find objects by creator</li>
 * <li>SearchableByModifier - find objects by modifier</li>
 * </ol>
 */
@Identity(attributes = {"containerPath", "name", "isEnabled", "creator", "creatorDn", "creatorEmail", "modifier", "modifierDn", "modifierEmail"})
@GenAsPersistable(superClass = BACDeleteRecord.class, interfaces = { SearchableByContainer.class, SearchableByName.class, SearchableByISEnabled.class, SearchableByCreator.class,
        SearchableByModifier.class })
public class BACWfTemplateDeleteRecord extends _BACWfTemplateDeleteRecord {

    public static final long serialVersionUID = 1L;

    /**
     * initialize deleted object record
     *
     * @param ref object reference of the deleted entity
     * @param deleteInfo info on the object deleted inherited by sub class
     * @return deleted record
     * @throws WTException if the initialization fails
     */
    public static BACWfTemplateDeleteRecord newBACWfTemplateDeleteRecord(ObjectReference ref, BACDeleteInfo deleteInfo) throws WTException {

        // Records are created only through this factory and tagged with the WFPROCESSTEMPLATE
        // category. The tracking delegate then fills the name, enabled flag, domain, creator,
        // modifier and container path, matching the @Identity attributes.
        final BACWfTemplateDeleteRecord record = new BACWfTemplateDeleteRecord();
        //Initialize with the process template collection category
        record.initialize(ref, CollectionCategory.WFPROCESSTEMPLATE, deleteInfo);
        return (record);
    }

}
