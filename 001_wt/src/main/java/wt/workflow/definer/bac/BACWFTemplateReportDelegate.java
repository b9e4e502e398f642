/*
 * Builds BAC preview rows and display strings for workflow process templates. getRows narrows each
 * collection to the relevant type before the default report logic runs. The identity and
 * description hooks supply a localized label and a checked-out notice for each row.
 */
package wt.workflow.definer.bac;

import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.BACResource;
import com.ptc.windchill.bac.CollectionCategory;
import com.ptc.windchill.bac.PreviewTableRow;
import com.ptc.windchill.bac.impl.DefaultReportDelegate;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.wip.WorkInProgressHelper;
import wt.workflow.definer.WfProcessTemplate;

public class BACWFTemplateReportDelegate extends DefaultReportDelegate {

    private static Logger logger = LogR.getLogger(BACWFTemplateReportDelegate.class.getName());
    
    /**
     * The WFPROCESSTEMPLATE category name is passed to the default delegate as its category.
     */
    public BACWFTemplateReportDelegate() {
        super(CollectionCategory.WFPROCESSTEMPLATE.toString());
    }
    
    @Override
    public List<PreviewTableRow> getRows(WTCollection latest, WTCollection createdorupdated, WTCollection deletedobjects, Locale locale) throws WTException {
        // A null collection is passed through as null. Otherwise the latest and created-or-updated
        // sets keep only WfProcessTemplate members, and the deleted set keeps only
        // BACWfTemplateDeleteRecord members.
        return super.getRows(latest != null ? latest.subCollection(WfProcessTemplate.class, false) : latest,
        		createdorupdated != null ? createdorupdated.subCollection(WfProcessTemplate.class, false) : createdorupdated, 
        		deletedobjects != null ? deletedobjects.subCollection(BACWfTemplateDeleteRecord.class, false) : deletedobjects, locale);
    }
    
    @Override
    public String getIdentityForAccessibleObject(Persistable per, Locale locale) throws WTException {    	
    	String key = null;
    	// A delete record no longer has a live template, so its label comes from the identity
    	// message stored in its delete info; with no stored message the result is null.
    	if(per instanceof BACDeleteRecord) {
    		WTMessage info = ((BACDeleteRecord) per).getBacDeleteInfo().getObjectIdentity();
    		return (info != null) ? info.getLocalizedMessage(locale) : null;
    	}else if(per instanceof WfProcessTemplate){
    		WfProcessTemplate template = (WfProcessTemplate) per;
    		// The label is built from the template name, container name and iteration identifier,
    		// using the same WF_TEMPLATE_IDENTITY message that the identity delegate fills in from
    		// import data.
    		final WTMessage identity = new WTMessage(bacWfTemplateResource.class.getName(),
    				"WF_TEMPLATE_IDENTITY",
					new Object[] { template.getName(), template.getContainer().getName(), template.getIterationIdentifier().getValue() });
    		return identity.getLocalizedMessage();
    	}
        // Any other persistable type gets a null identity.
        return key;
    }

    @Override
    protected String getDescriptionForAccessibleObject(Persistable obj) throws WTException {
        String description = super.getDescriptionForAccessibleObject(obj);
        // Only process templates get the extra checked-out note; other objects keep the default
        // description unchanged.
        if (obj instanceof WfProcessTemplate) {
            WfProcessTemplate template = (WfProcessTemplate) obj;
            try {
                if (WorkInProgressHelper.isCheckedOut(template)) {
                    WTMessage msg = new WTMessage(BACResource.class.getName(), "OBJECT_CHECKED_OUT", null);
                    // The note is added after an HTML line break, so it shows on its own line in
                    // the preview cell.
                    description += "<BR>" + msg.getLocalizedMessage();
                }
            } catch (RuntimeException e) {
                logger.error(e.getMessage());
            }
        }
        return description;
    }

}
