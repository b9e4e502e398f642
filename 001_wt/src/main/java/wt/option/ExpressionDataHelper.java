/*
 * Supplies boolean operator triples, each in conjunction, disjunction, negation order. The
 * configured set comes from local properties with defaults "+", "/" and "-". The Java set is "&&",
 * "||" and "!", and the load set is "AND", "OR" and "NOT". The configured values are read once, in
 * the static initializer, so later property changes are not seen. Each array getter builds a new
 * array, so a caller can change the array it gets without affecting other callers.
 */
package wt.option;

import wt.util.WTProperties;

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
    /**
     * Set only by the static initializer; the single getters and getBooleanOperators return these
     * values.
     */
    private static String conjunctionOperator;
    private static String disjunctionOperator;
    private static String negationOperator;

    public static String[] getBooleanOperators()
    {
        return (new String[] {
            conjunctionOperator, disjunctionOperator, negationOperator
        });
    }

    public static String[] getBooleanJavaOperators()
    {
        return (new String[] {
            JAVA_CONJUNCTION_OPERATOR, JAVA_DISJUNCTION_OPERATOR, JAVA_NEGATION_OPERATOR
        });
    }

    public static String[] getBooleanLoadOperators()
    {
        return (new String[] {
            LOAD_CONJUNCTION_OPERATOR, LOAD_DISJUNCTION_OPERATOR, LOAD_NEGATION_OPERATOR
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

    static 
    {
        conjunctionOperator = DEFAULT_CONJUNCTION_OPERATOR;
        disjunctionOperator = DEFAULT_DISJUNCTION_OPERATOR;
        negationOperator = DEFAULT_NEGATION_OPERATOR;
        try
        {
            // A key that is absent falls back to its default. Any failure loading the properties
            // becomes an ExceptionInInitializerError, after which the JVM reports later uses of
            // the class as NoClassDefFoundError.
            WTProperties wtProperties = WTProperties.getLocalProperties();
            conjunctionOperator = wtProperties.getProperty(CONJUNCTION_OPERATOR_KEY, DEFAULT_CONJUNCTION_OPERATOR);
            disjunctionOperator = wtProperties.getProperty(DISJUNCTION_OPERATOR_KEY, DEFAULT_DISJUNCTION_OPERATOR);
            negationOperator = wtProperties.getProperty(NEGATION_OPERATOR_KEY, DEFAULT_NEGATION_OPERATOR);
        }
        catch(Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }
}
