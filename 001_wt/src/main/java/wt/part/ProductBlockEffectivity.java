/*
 * Defines a block effectivity record tied to a WTPartMaster through the required effContext
 * foreign key, with cascade off on both roles. The static factory builds an instance and calls
 * initialize, which sets nothing, so fields keep their defaults until the caller fills them;
 * setTarget stores only a reference made by EffHelper.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import wt.eff.Eff;
import wt.eff.EffHelper;
import wt.eff.EffRecordable;
import wt.eff.form.BlockEffForm;
import wt.fc.InvalidAttributeException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Unlike the date and lot-number forms, this class is marked EXTERNALIZABLE_BASIC for
 * serialization.
 */
@GenAsPersistable(
        interfaces={BlockEffForm.class, Eff.class},
        serializable=Serialization.EXTERNALIZABLE_BASIC,

        foreignKeys={@GeneratedForeignKey(name= "PPBlockEffectivitiy", myRoleIsRoleA=true,
                foreignKeyRole= @ForeignKeyRole(name= "effContext",type= WTPartMaster.class,supportedAPI=SupportedAPI.PUBLIC,cascade=false,constraints= @PropertyConstraints(required=true)),
                myRole= @MyRole(name= "eff", supportedAPI=SupportedAPI.PUBLIC, cascade=false))
            }
)
public class ProductBlockEffectivity extends _ProductBlockEffectivity {

	static final long serialVersionUID = 1L;
	
	public static ProductBlockEffectivity newProductBlockEffectivity()throws WTException
	{
		ProductBlockEffectivity productBlockEff = new ProductBlockEffectivity();
		productBlockEff.initialize();
		return productBlockEff;	
	}
	
	
	protected void initialize()throws WTException
	{
		
	}
	
	
	// Identity and type both return null for this effectivity.
	@Override
	public String getIdentity() { return null; }

	@Override
	public String getType() { return null; }

	public void checkAttributes() throws InvalidAttributeException { }	
	
	// Accepts any EffRecordable and keeps the reference EffHelper returns, not the object itself.
	@Override
	public void setTarget(EffRecordable productPartMaster) throws WTPropertyVetoException, WTException {
		setTargetReference(EffHelper.getWTReference(productPartMaster));
	}

}
