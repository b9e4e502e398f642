package wt.workflow.engine;

import java.util.Vector;

/**
 * The email addresses of recipients outside the system that workflow notifications are sent to.
 */
public class WfExternalRecipientList extends Vector {
    static final long serialVersionUID = 1;

    public WfExternalRecipientList() {
    }

    public WfExternalRecipientList(Vector addresses) {
        // A null vector or array gives an empty list. The elements are added as given, with no
        // check that they are addresses.
        if (addresses != null) {
            addAll(addresses);
        }
    }

    public WfExternalRecipientList(String[] addresses) {
        if (addresses != null) {
            for (int i = 0; i < addresses.length; i++) {
                addElement(addresses[i]);
            }
        }
    }
}
