package wt.meeting.actionitem;

import wt.fc.WTObject;

/**
 * An action item: a task raised against a subject, to be done by someone.
 */
public class ActionItem extends WTObject {
    /**
     * Fixed at 1 so serialized action items stay readable while the fields are unchanged.
     */
    static final long serialVersionUID = 1;
}
