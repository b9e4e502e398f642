/*
 * Base interface that joins Expressionable and ChoiceMappable, with no members.
 */
package wt.option;

public interface _ExpressionAssignable extends Expressionable, ChoiceMappable 
{
	
}
