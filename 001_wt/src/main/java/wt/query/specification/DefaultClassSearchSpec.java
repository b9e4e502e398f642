package wt.query.specification;

import java.util.ArrayList;
import java.util.List;

/**
 * The search of one target class: the class and the search expressions on it, in order.
 */
public class DefaultClassSearchSpec implements java.io.Serializable {

    static final long serialVersionUID = 1;

    private final List<Class> targetClasses = new ArrayList<Class>();
    private final List<SearchExpression> expressions = new ArrayList<SearchExpression>();

    public void addTargetClass(Class targetClass) {
        targetClasses.add(targetClass);
    }

    /**
     * The list itself is returned, not a copy, so changes made through it change this search.
     */
    public List<Class> getTargetClasses() {
        return targetClasses;
    }

    public void addSearchExpression(SearchExpression expression) {
        expressions.add(expression);
    }

    /**
     * @param key the key of the expression within the search (none is needed: the expressions
     *            are applied in the order added)
     */
    public void addSearchExpression(Object key, SearchExpression expression) {
        // The key is ignored, so two expressions added with the same key are both kept.
        addSearchExpression(expression);
    }

    public List<SearchExpression> getSearchExpressions() {
        return expressions;
    }
}
