package wt.workflow.work;

import wt.workflow.definer.WfVariableInfo;

/**
 * An assignee held in a workflow variable (principals, a role, a team...), resolved when the
 * activity starts.
 */
public class WfVariableAssignee extends WfAssignee {
    static final long serialVersionUID = 1;

    private String varName;

    public WfVariableAssignee(String varName) {
        this.varName = varName;
    }

    public WfVariableAssignee(WfVariableInfo variableInfo) {
        // Throws NullPointerException when variableInfo is null.
        this(variableInfo.getName());
    }

    public String getVarName() {
        return varName;
    }

    public String getIdentifier() {
        // The variable name is the identifier, so assignees naming the same variable are equal. It
        // may be null.
        return varName;
    }
}
