package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import wt.util.WTException;

@GenAsObjectMappable(
  properties = {
    @GeneratedProperty(
      name = "amount",
      type = Double.class,
      supportedAPI = SupportedAPI.PUBLIC,
      javaDoc = "The amount attributes represents the amount portion of the Quantity.",
      accessors = { @PropertyAccessors( setExceptions = { } ) }
 ),
    @GeneratedProperty(
      name = "unit",
      type = QuantityUnit.class,
      supportedAPI = SupportedAPI.PUBLIC,
      accessors = { @PropertyAccessors( setExceptions = { } ) },
      constraints = { @PropertyConstraints( upperLimit=30 ) }
 )
  }
 )
public final class SubstituteQuantity extends _SubstituteQuantity {

    static final long serialVersionUID = 1;

    public static SubstituteQuantity newSubstituteQuantity( Double amount, QuantityUnit unit ) throws WTException
    	{
       		SubstituteQuantity instance = new SubstituteQuantity();
        	instance.initialize( amount, unit );
        	return instance;
    	}

    protected void initialize( Double amount, QuantityUnit unit ) throws WTException
	{
        	// The amount is assigned directly, while the unit goes through its setter, which may
        	// apply the 30-character limit of the unit constraint.
        	this.amount = amount;
        	setUnit(unit);
	}
	
    public static SubstituteQuantity newSubstituteQuantity() throws WTException
    	{
       		SubstituteQuantity instance = new SubstituteQuantity();
        	instance.initialize();
        	return instance;
    	}

    protected void initialize() throws WTException
	{
        	// Both fields start as null, so a quantity built this way is unequal to every other
        	// one until both are set.
        	this.amount = null;
        	this.unit = null;
	}
	
    /**
     * Overrides the {@link Object#equals(java.lang.Object)} method.
     * Delegates to {@link java.lang.Double#equals(java.lang.Object)} for {@code amount}
     * and to the {@code equals} method of {@link QuantityUnit} for {@code unit}.
     *
     * @param quantity
     *            The object against whom this instance will be compared.
     *
     * @return {@code true} if the argument is this instance, or is a non-null {@code SubstituteQuantity}
     *         with the same amount and unit. Otherwise, return {@code false}.
     *
     * @see java.lang.Double#equals(java.lang.Object)
     *
     */

    @Override
    public boolean equals( Object quantity)
    	{
        	if( this == quantity )
       	{
            		return true;
        	}

		// The exact class is compared, so subclass instances are never equal; the class is final
		// anyway.
		if( quantity == null || getClass() != quantity.getClass() )
		{
            		return false;
        	}

        	SubstituteQuantity q = (SubstituteQuantity) quantity;
        	// Null amount or unit on the argument always gives false, so two empty quantities are
        	// not equal, and one is not equal to itself except through the identity check above.
        	return ( (q.getAmount() != null) && (q.getAmount().equals(this.amount)) ) &&
       	     ( (q.getUnit() != null) && (q.getUnit().equals(this.unit)) );
    	}	
}
