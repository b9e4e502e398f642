package wt.workflow.work;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

/**
 * Who an assigned activity is assigned to: a principal, a role, an actor role, the principals
 * held in a variable, a project or a team. An assignee may be required, and has a completion
 * policy telling how many of its work items must be completed.
 */
public abstract class WfAssignee implements Serializable {
    static final long serialVersionUID = 1;

    private boolean required;
    /**
     * Defaults to the WfCompletionPolicy default, which is ALL.
     */
    private WfCompletionPolicy completionPolicy = new WfCompletionPolicy();

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) throws WTPropertyVetoException {
        this.required = required;
    }

    public WfCompletionPolicy getCompletionPolicy() {
        return completionPolicy;
    }

    public void setCompletionPolicy(WfCompletionPolicy completionPolicy) throws WTPropertyVetoException {
        this.completionPolicy = completionPolicy;
    }

    /**
     * Returns what the assignee names (a principal's object id, a role, a variable name...), the
     * form it takes in stored assignee lists.
     */
    public abstract String getIdentifier();

    /**
     * Two assignees are equal when they are of the same kind and name the same thing.
     */
    public boolean equals(Object other) {
        // A null identifier compares as the text "null", so two assignees of one kind with nothing
        // set are equal.
        return other != null && other.getClass() == getClass()
            && String.valueOf(getIdentifier()).equals(String.valueOf(((WfAssignee) other).getIdentifier()));
    }

    public int hashCode() {
        // Consistent with equals: it hashes the same identifier text, and ignores the kind.
        return String.valueOf(getIdentifier()).hashCode();
    }

    public String toString() {
        // May return null when the subclass has nothing set.
        return getIdentifier();
    }
}
