/*
 * Persistable delete record for a workflow proxy template. It stores the identifiers of the
 * proxy's parent process and sub process as two string properties, and those two values together
 * form its identity. Instances are built only through the static factory, which fixes the
 * collection category.
 */
package wt.workflow.definer.bac;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.bac.BACDeleteInfo;
import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.CollectionCategory;
import com.ptc.windchill.bac.annotation.Identity;

import wt.fc.ObjectReference;
import wt.util.WTException;

@GenAsPersistable(superClass = BACDeleteRecord.class, properties = {
   @GeneratedProperty(name = "parentProcess", type = String.class),
   @GeneratedProperty(name = "subProcess", type = String.class)
})
@Identity(attributes = {"parentProcess", "subProcess"} )
public class BACWFProxyTemplateDeleteRecord extends _BACWFProxyTemplateDeleteRecord {
    
    static final long serialVersionUID = 1;

    // Creates the record and initializes it with the proxy template's reference, the
    // WFPROCESSTEMPLATE collection category and the given delete info; the parent and sub process
    // strings are left for the caller to set.
    public static BACWFProxyTemplateDeleteRecord newBACWFProxyTemplateDeleteRecord(ObjectReference objectref, BACDeleteInfo deleteinfo) throws WTException {
        BACWFProxyTemplateDeleteRecord template = new BACWFProxyTemplateDeleteRecord();
        template.initialize(objectref, CollectionCategory.WFPROCESSTEMPLATE, deleteinfo);
        return template;
    }
    
}
