/*
 * Generated contract for member masters: a property-name constant plus accessors for the top
 * product family reference, which is stored directly on the master.
 */
package wt.productfamily;

import wt.fc.ObjectReference;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;

public interface _ProductFamilyMemberMasterIfc extends Mastered {

    String TOP_PRODUCT_FAMILY_REFERENCE = "topProductFamilyReference";

    public ObjectReference getTopProductFamilyReference();

    public void setTopProductFamilyReference(ObjectReference reference) throws WTPropertyVetoException;

}
