/*
 * Contract for serializable objects that return an expression string.
 */
package wt.option;

import java.io.Serializable;

public interface ExpressionData
    extends Serializable
{
    public abstract String getExpression();
}
