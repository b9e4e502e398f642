/*
 * Accessors for the expressionData property, whose name EXPRESSION_DATA holds; the setter can
 * refuse a value with WTPropertyVetoException.
 */
package wt.option;

import wt.ufid.Federatable;
import wt.util.WTPropertyVetoException;

public interface _Expressionable extends Federatable
{

    public static final String EXPRESSION_DATA = "expressionData";

    public abstract String getExpressionData();

    public abstract void setExpressionData(String s) throws WTPropertyVetoException;
}
