package wt.meeting.actionitem;

/**
 * An object that action items can be raised against.
 */
public interface SubjectOfActionItem {
}
