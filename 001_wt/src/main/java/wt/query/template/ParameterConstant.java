package wt.query.template;

import java.io.Serializable;

/**
 * A column of a report query that a condition compares with a constant: the column's name and
 * internal name, the operator and the constant value.
 */
public class ParameterConstant implements Serializable {

    /**
     * No setter checks its value, and each field is null until set.
     */
    static final long serialVersionUID = 1L;

    private String name;
    private String internalName;
    private String operand;
    /**
     * The constant is kept as text, whatever the column's type.
     */
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getOperand() {
        return operand;
    }

    public void setOperand(String operand) {
        this.operand = operand;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
