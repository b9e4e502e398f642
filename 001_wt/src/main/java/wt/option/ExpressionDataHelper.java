package wt.option;

import wt.util.WTProperties;

/**
 * Each operator array is ordered conjunction, disjunction, negation; callers index by position.
 */
public class ExpressionDataHelper
{
    private static final String CONJUNCTION_OPERATOR_KEY = "ato.conjunction.operator";
    private static final String DISJUNCTION_OPERATOR_KEY = "ato.disjunction.operator";
    private static final String NEGATION_OPERATOR_KEY = "ato.negation.operator";
    private static final String DEFAULT_CONJUNCTION_OPERATOR = "+";
    private static final String DEFAULT_DISJUNCTION_OPERATOR = "/";
    private static final String DEFAULT_NEGATION_OPERATOR = "-";
    private static final String JAVA_CONJUNCTION_OPERATOR = "&&";
    private static final String JAVA_DISJUNCTION_OPERATOR = "||";
    private static final String JAVA_NEGATION_OPERATOR = "!";
    private static final String LOAD_CONJUNCTION_OPERATOR = "AND";
    private static final String LOAD_DISJUNCTION_OPERATOR = "OR";
    private static final String LOAD_NEGATION_OPERATOR = "NOT";
    private static String conjunctionOperator;
    private static String disjunctionOperator;
    private static String negationOperator;

    /**
     * Returns the configured operators in a new array on every call, so callers may modify it.
     */
    public static String[] getBooleanOperators()
    {
        return (new String[] {
            conjunctionOperator, disjunctionOperator, negationOperator
        });
    }

    public static String[] getBooleanJavaOperators()
    {
        return (new String[] {
            "&&", "||", "!"
        });
    }

    public static String[] getBooleanLoadOperators()
    {
        return (new String[] {
            "AND", "OR", "NOT"
        });
    }

    public static String getConjunctionOperator()
    {
        return conjunctionOperator;
    }

    public static String getDisjunctionOperator()
    {
        return disjunctionOperator;
    }

    public static String getNegationOperator()
    {
        return negationOperator;
    }

    /**
     * Defaults apply when a property is absent. Any failure while reading properties fails class
     * initialization, and later uses of the class then throw NoClassDefFoundError.
     */
    static 
    {
        conjunctionOperator = "+";
        disjunctionOperator = "/";
        negationOperator = "-";
        try
        {
            WTProperties wtProperties = WTProperties.getLocalProperties();
            conjunctionOperator = wtProperties.getProperty("ato.conjunction.operator", "+");
            disjunctionOperator = wtProperties.getProperty("ato.disjunction.operator", "/");
            negationOperator = wtProperties.getProperty("ato.negation.operator", "-");
        }
        catch(Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }
}
