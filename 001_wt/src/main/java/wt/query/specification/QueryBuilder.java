package wt.query.specification;

import java.util.List;

import wt.query.ObjectReferenceSpec;
import wt.util.WTException;

/**
 * Turns a search specification into the query that runs it: an ObjectReferenceSpec on the target
 * class whose where clause holds the search expressions in order, conditions that follow each
 * other without an operator joined by AND.
 */
public class QueryBuilder {

    public Object getQueryObjectResult(DefaultSearchSpecification searchSpec) throws WTException {
        DefaultCriteriaSpecification criteria = searchSpec.getCriteria();
        List<DefaultClassSearchSpec> classSearches = criteria == null ? null : criteria.getSelectionSearchSpecs();
        // Only one class search of one target class is supported. The index 0 reads below rely on
        // this check.
        if (classSearches == null || classSearches.size() != 1 || classSearches.get(0).getTargetClasses().size() != 1)
            throw new WTException("A search specification needs exactly one class search of one target class");
        DefaultClassSearchSpec classSearch = classSearches.get(0);
        ObjectReferenceSpec spec = new ObjectReferenceSpec(classSearch.getTargetClasses().get(0));
        boolean afterTerm = false;
        for (SearchExpression expression : classSearch.getSearchExpressions()) {
            boolean operator = expression instanceof OperatorSearchExp;
            // A term starts with a condition, an open parenthesis or NOT. If one follows a
            // condition or a close parenthesis, AND is inserted first. Example: A ( B OR C )
            // becomes A AND ( B OR C ).
            boolean startsTerm = !operator || OperatorSearchExp.OPEN_PAREN.equals(expression) || OperatorSearchExp.NOT.equals(expression);
            if (afterTerm && startsTerm)
                spec.appendAnd();
            expression.appendTo(spec, 0);
            // After AND, OR, NOT or an open parenthesis, no AND is inserted before the next term.
            afterTerm = !operator || OperatorSearchExp.CLOSE_PAREN.equals(expression);
        }
        return spec;
    }
}
