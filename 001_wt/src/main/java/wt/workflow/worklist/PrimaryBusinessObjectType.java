/*
 * Work list column showing the HTML-encoded class display name of the row's business object, found
 * through introspection in the column's locale.
 */
package wt.workflow.worklist;

import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.HTMLEncoder;
import wt.util.WTMessage;

/**
 * Work list column that shows the type (class display name) of the primary business object.
 */
public class PrimaryBusinessObjectType extends WorkListField {

    public PrimaryBusinessObjectType() {
    }

    public String getValue() {
        if (getBusinessObject() == null) {
            // With no business object, the cell holds a non-breaking space so it still renders.
            return "&nbsp;";
        }
        try {
            return HTMLEncoder.encodeForHTMLContent(WTIntrospector.getClassInfo(getBusinessObject().getClass()).getDisplayName(getLocale()));
        } catch (WTIntrospectionException e) {
            // When introspection fails, the fully qualified Java class name is shown instead, also
            // HTML-encoded.
            return HTMLEncoder.encodeForHTMLContent(getBusinessObject().getClass().getName());
        }
    }

    public String getColumnName() {
        return new WTMessage("wt.workflow.worklist.worklistResource", worklistResource.PRIMARY_BUSINESS_OBJECT_TYPE, null).getLocalizedMessage(getLocale());
    }
}
