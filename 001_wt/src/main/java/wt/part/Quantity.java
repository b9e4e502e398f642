/*
 * Holds a value made of a double amount and a QuantityUnit. The amount defaults to 1 and the unit
 * defaults to EA. The unit is required and limited to 30 characters when stored. One factory sets
 * both parts, while the no-argument factory leaves the declared initial values in place. equals
 * compares exact class, amount and unit. readVersion restores the amount and then rebuilds the
 * unit from its stored string.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.EnumeratedTypeUtil;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;

/**
 * The declared initial values are 1 and QuantityUnit.EA, so a Quantity from the no-argument
 * factory reads as 1 ea. The empty setExceptions lists make both setters throw no checked
 * exceptions.
 */
@GenAsObjectMappable(
    versions = -7293939132854124688L,
    properties = {
        @GeneratedProperty(
            name = "amount",
            type = double.class,  
            initialValue = "1",
            columnProperties = @ColumnProperties(
                defaultValue = "1"
            ),
            accessors = @PropertyAccessors(
                setExceptions = {}
            ),
            supportedAPI = SupportedAPI.PUBLIC,
            javaDoc = "The amount attributes represents the amount portion of the Quantity."
        ),
        @GeneratedProperty(
            name = "unit",
            columnProperties = @ColumnProperties(
                defaultValue = "ea"
            ),
            type = QuantityUnit.class,
            initialValue = "QuantityUnit.EA",
            constraints = @PropertyConstraints(
                required = true,
                upperLimit = 30
            ),
            accessors = @PropertyAccessors(
                setExceptions = {}
            ),
            supportedAPI = SupportedAPI.PUBLIC
        )
    }
)

public final class Quantity 
    extends _Quantity {
    
    static final long serialVersionUID = 1;
    
    /**
      * Factory method to create a new Quantity instance.
      * This method should be used by clients instead of new.
      * @return Quantity
      * @throws WTException
      */ 
    public static Quantity newQuantity(double amount, QuantityUnit unit) throws WTException {
        Quantity instance = 
            new Quantity();
        
        // Both parts are assigned before the instance is returned, so a caller never sees a
        // half-set quantity from this factory.
        instance.initialize(amount, unit);
        
        return instance;
    }
    
    protected void initialize(double amount, QuantityUnit unit) throws WTException {
        // The amount is stored directly, while the unit goes through setUnit. That setter declares
        // no checked exceptions, so initialize cannot be vetoed here.
        this.amount = amount;
        this.setUnit(unit); 
    }
    
    /**
      * Factory method to create a new Quantity instance.
      * This method should be used by clients instead of new.
      * @return Quantity
      * @throws WTException
      */ 
    public static Quantity newQuantity() throws WTException {
        // initialize() below sets nothing, so the amount and unit come only from the declared
        // initial values.
        Quantity instance = new Quantity();
        instance.initialize();
        return instance;
    }
    
    protected void initialize() throws WTException {
    }
    
    // The comparison uses == on the primitive doubles, so a NaN amount never matches and 0.0
    // matches -0.0. For example, 0.1+0.2 is 0.30000000000000004, so a quantity with that amount
    // does not equal one with amount 0.3 and the same unit. The unit is compared with
    // this.unit.equals, so the receiver's unit must be non-null.
    public boolean equals(Object obj) {
        if ((this == obj)
            || ((obj != null) && (this.getClass() == obj.getClass())
                    && (this.amount == ((Quantity)obj).getAmount())
                    && (this.unit.equals(((Quantity)obj).getUnit())))) {
            return true;
        } else {
            return false;
        }
    }

    boolean readVersion_7293939132854124688L(ObjectInput in, long version, boolean doInherited) throws IOException, ClassNotFoundException {
        // The amount is read before the unit string. This order must match the order in which the
        // stream was written.
        amount = in.readDouble();
        String unitString = (String)in.readObject();
        try {
            // The first attempt accepts the string only if it is in enumerated-type form. A
            // WTInvalidParameterException sends control to the catch branch.
            unit = (QuantityUnit)EnumeratedTypeUtil.toEnumeratedType(unitString);
        } catch (WTInvalidParameterException e) {
            // value was not stored as an enumerated type string; resolve it as a unit name
            unit = QuantityUnit.toQuantityUnit(unitString);
        }
        return true;
    }
}
