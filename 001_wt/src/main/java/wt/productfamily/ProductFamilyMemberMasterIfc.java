/*
 * Declares the master side of a product family member: a Mastered type with one persistent,
 * required ObjectReference property, topProductFamilyReference, marked frozen and public, which
 * iterations read through their master link.
 */
package wt.productfamily;

import com.ptc.windchill.annotations.metadata.Changeable;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import wt.fc.ObjectReference;
import wt.vc.Mastered;

@GenAsPersistable(
        interfaces = {Mastered.class},
        properties = {@GeneratedProperty(
                name = "topProductFamilyReference",
                type = ObjectReference.class,
                constraints = @PropertyConstraints(changeable = Changeable.FROZEN, required = true),
                columnProperties = @ColumnProperties(persistent = true),
                supportedAPI = SupportedAPI.PUBLIC)}
)

public interface ProductFamilyMemberMasterIfc extends _ProductFamilyMemberMasterIfc {

}
