package wt.query;

/**
 * The query that a search specification gives (see wt.query.specification.QueryBuilder): the
 * objects of its target class that meet its where clause.
 */
public class ObjectReferenceSpec extends QuerySpec {

    static final long serialVersionUID = 1;

    public ObjectReferenceSpec() throws QueryException {
        // Same as QuerySpec. The subclass only gives the query its own type.
        super();
    }

    public ObjectReferenceSpec(Class targetClass) throws QueryException {
        // The target class is passed to QuerySpec unchanged.
        super(targetClass);
    }
}
