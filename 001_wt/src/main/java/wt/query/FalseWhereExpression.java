package wt.query;

/**
 * A condition that is always false. A statement with it in its conditions returns no rows, and
 * the statement builder skips running it.
 */
public final class FalseWhereExpression extends ConstantWhereExpression {

    static final long serialVersionUID = 1;

    private static final FalseWhereExpression INSTANCE = new FalseWhereExpression();

    private FalseWhereExpression() {
    }

    public static FalseWhereExpression getInstance() {
        return INSTANCE;
    }

    @Override
    protected String getConditionText() {
        // One never equals itself unequal, so no row meets this condition.
        return " 1 != 1 ";
    }

    /**
     * Deserializing yields the one shared instance, so comparing by identity with getInstance()
     * still holds.
     */
    private Object readResolve() {
        return INSTANCE;
    }
}
