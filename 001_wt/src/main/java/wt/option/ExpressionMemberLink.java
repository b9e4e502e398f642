/*
 * Persistent binary link from an Expressionable (role A) to an ExpressionMember (role B), carrying
 * a required memberId that names where the member is referenced in the expression's string. The
 * table rules allow one link per expression-member pair and make each memberId unique within one
 * expression. Two composite indexes support lookups from either end together with memberId. The
 * factory creates a link and initializes both roles.
 */
package wt.option;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

@GenAsBinaryLink(superClass=ObjectToObjectLink.class, properties={
    @GeneratedProperty(name="memberId", type=String.class, constraints=@PropertyConstraints(required=true), 
        javaDoc="Identifier for an ExpressionMember in an Expression's expression String.")
}, roleA={
    @GeneratedRole(name="expression", type=Expressionable.class, cardinality=Cardinality.ONE_TO_MANY)
}, roleB={
    @GeneratedRole(name="expressionMember", type=ExpressionMember.class, cardinality=Cardinality.ONE_TO_MANY, owner=false)
}, tableProperties=@TableProperties(compositeIndex3="+ roleAObjectRef.key.id+roleBObjectRef.key.id+memberId", compositeIndex4="+ roleBObjectRef.key.id+roleAObjectRef.key.id+memberId", compositeUnique1="roleAObjectRef.key.id+roleBObjectRef.key.id", 
    compositeUnique2="roleAObjectRef.key.id+memberId"))
public class ExpressionMemberLink extends _ExpressionMemberLink
{

    static final long serialVersionUID = 1L;

    // Sets only the two roles through initialize; memberId, which the annotation marks required,
    // is left for the caller.
    public static ExpressionMemberLink newExpressionMemberLink(Expressionable expression, ExpressionMember expressionMember)
        throws WTException
    {
        ExpressionMemberLink link = new ExpressionMemberLink();
        link.initialize(expression, expressionMember);
        return link;
    }
}
