package wt.meeting.actionitem;

/**
 * An action item that stands on its own, assigned and tracked like a work item.
 */
public class DiscreteActionItem extends ActionItem {
    /**
     * Fixed at 1 so serialized instances stay readable while the fields are unchanged.
     */
    static final long serialVersionUID = 1;
}
