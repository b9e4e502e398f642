package wt.change2;

/**
 * A change issue: a reported problem or suggestion that may lead to a change request.
 */
public interface ChangeIssue extends ChangeItemIfc {
}
