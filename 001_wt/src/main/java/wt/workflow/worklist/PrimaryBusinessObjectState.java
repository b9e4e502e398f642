/*
 * Work list column whose cell shows the HTML-encoded life cycle state of the row's business
 * object, with its header text taken from worklistResource.
 */
package wt.workflow.worklist;

import wt.lifecycle.LifeCycleManaged;
import wt.util.HTMLEncoder;
import wt.util.WTMessage;

/**
 * Work list column that shows the life cycle state of the primary business object.
 */
public class PrimaryBusinessObjectState extends WorkListField {

    public PrimaryBusinessObjectState() {
    }

    public String getValue() {
        // A null business object fails the instanceof check, so a missing object, one that is not
        // LifeCycleManaged, or one with no state all give a non-breaking space.
        if (!(getBusinessObject() instanceof LifeCycleManaged) || ((LifeCycleManaged) getBusinessObject()).getLifeCycleState() == null) {
            return "&nbsp;";
        }
        return HTMLEncoder.encodeForHTMLContent(((LifeCycleManaged) getBusinessObject()).getLifeCycleState().getDisplay(getLocale()));
    }

    public String getColumnName() {
        return new WTMessage("wt.workflow.worklist.worklistResource", worklistResource.PRIMARY_BUSINESS_OBJECT_STATE, null).getLocalizedMessage(getLocale());
    }
}
