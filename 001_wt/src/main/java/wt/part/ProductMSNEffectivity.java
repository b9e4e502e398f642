/*
 * Defines an MSN effectivity record bound to a WTPartMaster through the required effContext
 * foreign key, with cascade off on both roles. Creation goes through the static factory, whose
 * initialize leaves every field at its default; setTarget records the target only as a reference
 * obtained from EffHelper.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.eff.Eff;
import wt.eff.EffHelper;
import wt.eff.EffRecordable;
import wt.eff.form.MSNEffForm;
import wt.fc.InvalidAttributeException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * This form combines EXTERNALIZABLE_BASIC serialization, as in the block form, with an explicit
 * table name ProductMSNEffectivity.
 */
@GenAsPersistable(
        interfaces={MSNEffForm.class, Eff.class},
        serializable=Serialization.EXTERNALIZABLE_BASIC,

        foreignKeys={@GeneratedForeignKey(name= "PPMSNEffectivity", myRoleIsRoleA=true,
                foreignKeyRole= @ForeignKeyRole(name= "effContext",type= WTPartMaster.class,supportedAPI=SupportedAPI.PUBLIC,cascade=false,constraints= @PropertyConstraints(required=true)),
                myRole= @MyRole(name= "eff", supportedAPI=SupportedAPI.PUBLIC, cascade=false))
            },
        tableProperties=@TableProperties(tableName="ProductMSNEffectivity")
)
public class ProductMSNEffectivity extends _ProductMSNEffectivity {

	static final long serialVersionUID = 1L;
	
	public static ProductMSNEffectivity newProductMSNEffectivity()throws WTException
	{
		ProductMSNEffectivity productMSNEff = new ProductMSNEffectivity();
		productMSNEff.initialize();
		return productMSNEff;	
	}
	
	protected void initialize()throws WTException
	{
		
	}
	
	// Both identity and type are null.
	@Override
	public String getIdentity() { return null; }

	@Override
	public String getType() { return null; }

	// No attribute checks are made here.
	public void checkAttributes() throws InvalidAttributeException { }
	// The parameter may be any EffRecordable; only its reference is kept.
	@Override
	public void setTarget(EffRecordable productPartMaster) throws WTPropertyVetoException, WTException {
		setTargetReference(EffHelper.getWTReference(productPartMaster));
	}
	
	
}
