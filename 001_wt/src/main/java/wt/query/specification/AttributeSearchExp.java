/*
 * Base of the search expressions that compare an attribute: it holds the operator and the value
 * criteria, both replaceable after construction. It does not implement appendTo, so each subclass
 * decides how these become a query condition.
 */
package wt.query.specification;

/**
 * A search expression that compares an attribute with a value criteria by an operator.
 */
public abstract class AttributeSearchExp implements SearchExpression, java.io.Serializable {

    static final long serialVersionUID = 1;

    private OperatorType operator;
    private AttributeValueCriteria value;

    /**
     * Neither argument is checked, so either may be null until a subclass uses it.
     */
    protected AttributeSearchExp(OperatorType operator, AttributeValueCriteria value) {
        this.operator = operator;
        this.value = value;
    }

    public OperatorType getOperator() {
        return operator;
    }

    public void setOperator(OperatorType operator) {
        this.operator = operator;
    }

    public AttributeValueCriteria getValue() {
        return value;
    }

    public void setValue(AttributeValueCriteria value) {
        this.value = value;
    }
}
