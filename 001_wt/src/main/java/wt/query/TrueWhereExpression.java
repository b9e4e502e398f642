package wt.query;

/**
 * A condition that is always true. The statement builder leaves it out of the conditions.
 */
public final class TrueWhereExpression extends ConstantWhereExpression {

    static final long serialVersionUID = 1;

    /**
     * The single instance. readResolve returns it on deserialization, so == tests against it hold.
     */
    private static final TrueWhereExpression INSTANCE = new TrueWhereExpression();

    private TrueWhereExpression() {
    }

    public static TrueWhereExpression getInstance() {
        return INSTANCE;
    }

    @Override
    protected String getConditionText() {
        return " 1 = 1 ";
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
