/*
 * Persistable type that combines Expressionable and ChoiceMappable and adds nothing of its own.
 */
package wt.option;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

@GenAsPersistable(interfaces={
    Expressionable.class, ChoiceMappable.class
})
public interface ExpressionAssignable
    extends _ExpressionAssignable
{
}
