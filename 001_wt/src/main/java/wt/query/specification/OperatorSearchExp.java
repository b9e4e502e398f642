package wt.query.specification;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

import wt.query.QuerySpec;
import wt.util.WTException;

/**
 * The logical operators and parentheses between the conditions of a class search (AND, OR, NOT,
 * open and close parenthesis). Where two conditions follow each other without one, QueryBuilder
 * joins them with AND.
 */
@GenAsEnumeratedType
public class OperatorSearchExp extends _OperatorSearchExp {

    static final long serialVersionUID = 1;

    /**
     * These strings must match the value entries of OperatorSearchExpRB and the strings that
     * appendTo compares.
     */
    public static final OperatorSearchExp AND = toOperatorSearchExp("AND");
    public static final OperatorSearchExp OR = toOperatorSearchExp("OR");
    public static final OperatorSearchExp NOT = toOperatorSearchExp("NOT");
    public static final OperatorSearchExp OPEN_PAREN = toOperatorSearchExp("OPEN_PAREN");
    public static final OperatorSearchExp CLOSE_PAREN = toOperatorSearchExp("CLOSE_PAREN");

    /**
     * classIndex is not used, since these terms belong to no class.
     */
    @Override
    public void appendTo(QuerySpec spec, int classIndex) throws WTException {
        // Dispatch goes by the string value. Any value other than the four named here appends a
        // close parenthesis.
        String value = toString();
        if ("AND".equals(value))
            spec.appendAnd();
        else if ("OR".equals(value))
            spec.appendOr();
        else if ("NOT".equals(value))
            spec.appendNot();
        else if ("OPEN_PAREN".equals(value))
            spec.appendOpenParen();
        else
            spec.appendCloseParen();
    }
}
