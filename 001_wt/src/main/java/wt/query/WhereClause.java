package wt.query;

/**
 * The WHERE clause of a query: a conditions clause that can also give the join conditions of
 * one table alias, for an ON clause.
 */
public class WhereClause extends ConditionsClause {

    static final long serialVersionUID = 1;

    /**
     * @param alias table alias
     * @return the join conditions of the clause that refer to the alias, ANDed in a new clause, or
     *         null if there are none
     */
    public WhereClause getJoinWhereClause(String alias) throws QueryException {
        return getJoinWhereClause(alias, -1);
    }

    /**
     * @param alias table alias
     * @param index index passed on to {@link WhereExpression#getJoinConditions(String, int, boolean)};
     *        -1 for none
     * @return the join conditions of the clause that refer to the alias, ANDed in a new clause, or
     *         null if there are none
     */
    public WhereClause getJoinWhereClause(String alias, int index) throws QueryException {
        WhereClause result = null;
        for (int i = 0; i < getCount(); i++) {
            WhereExpression expression = getWhereExpression(i);
            // Only -1 selects the two-argument form; any other value, other negatives included, is
            // passed to the indexed form.
            WhereExpression join = (index == -1)
                    ? expression.getJoinConditions(alias, false)
                    : expression.getJoinConditions(alias, index, false);
            if (join != null) {
                // The first join found starts the clause and each later one is preceded by AND.
                // For example, joins from expressions 0 and 2 give "j0 AND j2" with no leading
                // AND.
                if (result == null) {
                    result = new WhereClause();
                } else {
                    result.appendAnd();
                }
                result.append(join);
            }
        }
        // Null, not an empty clause, when no expression joins the alias.
        return result;
    }
}
