package wt.query.specification;

import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;

/**
 * Compares the values of an instance-based attribute of the target objects with a value.
 * Instance-based attribute values are not stored by this program (their value classes are not
 * part of it), so such a condition cannot be put into a query.
 */
public class DefaultIndependentAttrSearchExp extends AttributeSearchExp {

    static final long serialVersionUID = 1;

    private final DefaultInstanceAttributeIdentifier identifier;
    /**
     * Defaults to true.
     */
    private boolean processIdentifierHierarchically = true;

    public DefaultIndependentAttrSearchExp(DefaultInstanceAttributeIdentifier identifier, OperatorType operator, AttributeValueCriteria value) {
        super(operator, value);
        this.identifier = identifier;
    }

    public DefaultInstanceAttributeIdentifier getIdentifier() {
        return identifier;
    }

    public boolean isProcessIdentifierHierarchically() {
        return processIdentifierHierarchically;
    }

    public void setProcessIdentifierHierarchically(boolean processIdentifierHierarchically) {
        this.processIdentifierHierarchically = processIdentifierHierarchically;
    }

    @Override
    public void appendTo(QuerySpec spec, int classIndex) throws WTException {
        // Always throws, so any query that includes this expression fails when it is built. A null
        // identifier or definition reference gives a NullPointerException here instead.
        throw new QueryException("Instance-based attribute values are not stored: no condition on \""
                + identifier.getDefinitionReference().getDefinition().getName() + "\" can be queried");
    }
}
