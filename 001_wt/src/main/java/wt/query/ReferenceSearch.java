package wt.query;

import wt.fc.ObjectReference;
import wt.fc.ObjectReferenceSearchValue;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A criterion on a reference attribute (an owner, a cabinet, a domain, ...): the value is the
 * name of the referenced object, which is looked up among the stored objects of its class, and
 * the condition compares the reference's object id.
 */
public abstract class ReferenceSearch extends AttributeSearchSpecification {

    static final long serialVersionUID = 1;

    private final Class referencedClass;
    private final String nameAttribute;

    /**
     * @param referencedClass the class of the referenced objects
     * @param nameAttribute the attribute of that class the value names them by
     */
    protected ReferenceSearch(String attributeName, String operator, Class referencedClass, String nameAttribute) {
        super(attributeName, operator);
        this.referencedClass = referencedClass;
        this.nameAttribute = nameAttribute;
    }

    /** Looks the object up by its name; the first one found is taken. */
    @Override
    public void setValue(String value) throws WTPropertyVetoException {
        Persistable found = null;
        try {
            QuerySpec spec = new QuerySpec(referencedClass);
            // The name condition is placed on FROM position 0, the only class this query selects.
            spec.appendWhere(new SearchCondition(referencedClass, nameAttribute, SearchCondition.EQUAL, value), new int[] { 0 });
            QueryResult result = PersistenceHelper.manager.find(spec);
            // No order is set on the query, so with several objects of the same name the one taken
            // depends on the result order.
            if (result.hasMoreElements())
                found = (Persistable) result.nextElement();
            if (found != null)
                setSearchValue(new ObjectReferenceSearchValue(ObjectReference.newObjectReference(found), value));
        } catch (WTException e) {
            // A failed lookup counts as no match and ends in the same veto; the cause is dropped.
            found = null;
        }
        // The search value is set only on a match, so after a veto it keeps its earlier value; the
        // event shows that value as old and the rejected text as new.
        if (found == null)
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { getAttributeName() },
                    new java.beans.PropertyChangeEvent(this, getAttributeName(), getValue(), value));
    }

    /** The reference's object id equals (or, for "<>", differs from) that of the object named. */
    @Override
    public SearchCondition getSearchCondition(Class searchClass) throws QueryException {
        // Needs the ObjectReferenceSearchValue set by setValue; any other value type fails the
        // cast.
        ObjectReference ref = ((ObjectReferenceSearchValue) requiredValue()).getValue();
        // Compares the id of the reference's key through a path such as "owner.key.id".
        return new SearchCondition(searchClass, getAttributeName() + ".key.id", getSearchExpression(), ref.getObjectId().getId());
    }
}
