package wt.workflow.worklist;

import wt.identity.IdentityFactory;
import wt.util.HTMLEncoder;
import wt.util.WTMessage;

/**
 * Work list column that shows the primary business object of the work item's process (its display identifier).
 */
public class PrimaryBusinessObject extends WorkListField {

    public PrimaryBusinessObject() {
    }

    public String getValue() {
        // No business object gives &nbsp;, so the cell still has content.
        if (getBusinessObject() == null) {
            return "&nbsp;";
        }
        // The identifier is localized for the column locale, then HTML encoded.
        return HTMLEncoder.encodeForHTMLContent(IdentityFactory.getDisplayIdentifier(getBusinessObject()).getLocalizedMessage(getLocale()));
    }

    public String getColumnName() {
        return new WTMessage("wt.workflow.worklist.worklistResource", worklistResource.PRIMARY_BUSINESS_OBJECT, null).getLocalizedMessage(getLocale());
    }
}
