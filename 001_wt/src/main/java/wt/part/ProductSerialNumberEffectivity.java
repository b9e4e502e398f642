/*
 * Defines a serial-number effectivity record that points at a WTPartMaster through the required
 * effContext foreign key, without cascade. The factory and its empty initialize produce an
 * instance with default fields, and setTarget stores the target as a reference made by EffHelper.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.eff.Eff;
import wt.eff.EffHelper;
import wt.eff.EffRecordable;
import wt.eff.form.SerialEffForm;
import wt.fc.InvalidAttributeException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The table is named ProductSNEffectivity rather than after the class, and serialization uses the
 * annotation default.
 */
@GenAsPersistable(
        interfaces={SerialEffForm.class, Eff.class},

        foreignKeys={@GeneratedForeignKey(name= "PPSerialNumberEffectivity", myRoleIsRoleA=true,
                foreignKeyRole= @ForeignKeyRole(name= "effContext",type= WTPartMaster.class,supportedAPI=SupportedAPI.PUBLIC,cascade=false,constraints= @PropertyConstraints(required=true)),
                myRole= @MyRole(name= "eff", supportedAPI=SupportedAPI.PUBLIC, cascade=false))
            },
        tableProperties=@TableProperties(tableName="ProductSNEffectivity")
)
public class ProductSerialNumberEffectivity extends _ProductSerialNumberEffectivity {
	static final long serialVersionUID = 1L;
	
	public static ProductSerialNumberEffectivity newProductSerialNumberEffectivity()throws WTException
	{
		ProductSerialNumberEffectivity productSNEff = new ProductSerialNumberEffectivity();
		productSNEff.initialize();
		return productSNEff;	
	}
	// Sets nothing; effectivity values and target are left for the caller.
	protected void initialize()throws WTException
	{
		
	}
	
	// Identity and type return null here.
	@Override
	public String getIdentity() { return null; }

	@Override
	public String getType() { return null; }

	public void checkAttributes() throws InvalidAttributeException { }
	// Any EffRecordable is accepted and reduced to a reference before storing.
	@Override
	public void setTarget(EffRecordable productPartMaster) throws WTPropertyVetoException, WTException {
		setTargetReference(EffHelper.getWTReference(productPartMaster));
	}
}
