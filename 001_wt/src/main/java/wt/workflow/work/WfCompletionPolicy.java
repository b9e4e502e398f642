package wt.workflow.work;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

/**
 * How many work items of an assignee must be completed: all, any, or a number (the value).
 */
public class WfCompletionPolicy implements Serializable {
    static final long serialVersionUID = 1;

    /**
     * Defaults to ALL, so a new policy needs every work item completed.
     */
    private WfCompletionType name = WfCompletionType.ALL;
    private int value;

    public WfCompletionPolicy() {
    }

    public WfCompletionType getName() {
        return name;
    }

    public void setName(WfCompletionType name) throws WTPropertyVetoException {
        this.name = name;
    }

    /**
     * Returns the number of work items to complete, for a NUMBER policy.
     */
    public int getValue() {
        return value;
    }

    public void setValue(int value) throws WTPropertyVetoException {
        this.value = value;
    }

    /**
     * Gives a policy read back the shared constant of its type, as its callers compare the type
     * by reference.
     */
    private Object readResolve() throws java.io.ObjectStreamException {
        if (name != null) {
            try {
                // Swaps the deserialized copy for the constant of the same name. An unknown name
                // fails the read with InvalidObjectException.
                name = WfCompletionType.toWfCompletionType(name.toString());
            } catch (wt.util.WTInvalidParameterException e) {
                throw new java.io.InvalidObjectException(e.getMessage());
            }
        }
        return this;
    }
}
