/*
 * Declares the persistable iteration side of a product family member. It is Iterated, and code
 * generation adds a required foreign key to its ProductFamilyMemberMasterIfc master, with
 * navigation on and no cascading in either role. The topProductFamilyReference it exposes is not
 * stored on the iteration; it is derived through that master.
 */
package wt.productfamily;

import com.ptc.windchill.annotations.metadata.DerivedProperty;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

/**
 * Because the derived property follows master>topProductFamilyReference, an iteration reports its
 * master's value. The setter is generated to throw WTPropertyVetoException.
 */
@GenAsPersistable(
        interfaces = {Iterated.class},
        foreignKeys = {@GeneratedForeignKey(
                name = "ProductFamilyMemberMasterIfcIteration",
                foreignKeyRole = @ForeignKeyRole(
                        type = wt.productfamily.ProductFamilyMemberMasterIfc.class,
                        name = "master",
                        autoNavigate = true,
                        supportedAPI = SupportedAPI.PRIVATE,
                        cascade = false,
                        constraints = @PropertyConstraints(required = true)
                ),
                myRole = @MyRole(name = "iteration", cascade = false)
        )},
        derivedProperties = {@DerivedProperty(
                name = "topProductFamilyReference",
                derivedFrom = "master>topProductFamilyReference",
                supportedAPI = SupportedAPI.PRIVATE,
                accessors = {@PropertyAccessors(setExceptions = WTPropertyVetoException.class)})}
)

public interface ProductFamilyMemberIfc extends _ProductFamilyMemberIfc {

}
