/*
 * Generated contract for member iterations: a property-name constant whose path runs through the
 * master, plus accessors for the top product family reference.
 */
package wt.productfamily;

import wt.fc.ObjectReference;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

public interface _ProductFamilyMemberIfc extends Iterated {

    String TOP_PRODUCT_FAMILY_REFERENCE = "master>topProductFamilyReference";

    public ObjectReference getTopProductFamilyReference();

    public void setTopProductFamilyReference(ObjectReference reference) throws WTPropertyVetoException;

}
