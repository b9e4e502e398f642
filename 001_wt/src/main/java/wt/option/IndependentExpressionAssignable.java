/*
 * Generated persistable type that declares no members of its own.
 */
package wt.option;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

@GenAsPersistable
public interface IndependentExpressionAssignable
    extends _IndependentExpressionAssignable
{
}
