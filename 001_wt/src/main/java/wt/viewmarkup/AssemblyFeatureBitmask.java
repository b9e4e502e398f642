/*
 * Holds one integer describing assembly features: -1 is unknown, 0 is none, and the bits 1, 2, 4
 * and 8 each flag one subtractive or additive feature. The has methods first call a guard that
 * throws IllegalStateException while the state is unknown; the setters never throw and turn an
 * unknown mask into a known one. resolveAssemblyFeatureState builds the text for toString, while
 * getDisplay picks one of three keys in AssemblyFeatureBitmaskResource and localizes it through
 * WTMessage.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.GenAsPrimitiveType;

import java.io.Serializable;
import java.util.Locale;

import wt.util.WTMessage;

/**
 * Integer bitmask recording which assembly features are present. A value of -1 means
 * the state is unknown; the has/set methods read and update the individual bits.
 */
@GenAsPrimitiveType(int.class)
public class AssemblyFeatureBitmask implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Bundle name passed to WTMessage by both getDisplay methods.
     */
    public static final String RB_INFO = "wt.viewmarkup.AssemblyFeatureBitmaskResource";


    public static final int ASM_FEATURE_UNKNOWN = -1;
    public static final int ASM_FEATURE_NONE = 0;
    public static final int SUBTRACTIVE_ASM_FEATURE_ON_CHILD = 1;
    public static final int SUBTRACTIVE_ASM_FEATURE_ON_SUBASSY = 2;
    public static final int ADDITIVE_ASM_FEATURE_ON_ROOT = 4;
    public static final int ADDITIVE_ASM_FEATURE_ON_SUBASSY = 8;

    /**
     * Each message ends in a semicolon and space so resolveAssemblyFeatureState can join several.
     */
    public static final String ASM_FEATURE_UNKNOWN_MESSAGE = "Unknown State =-1; ";
    public static final String ASM_FEATURE_NONE_MESSAGE = "No Assembly Features =0; ";
    public static final String SUB_ASM_FEATURE_ON_CHILD_MESSAGE = "Subtractive Assembly Features on Child =1; ";
    public static final String SUB_ASM_FEATURE_ON_SUBASSY_MESSAGE = "Subtractive Assembly Feature on Subassembly =2; ";
    public static final String ADD_ASM_FEATURE_ON_ROOT_MESSAGE = "Additive Assembly Feature on Root =4; ";
    public static final String ADD_ASM_FEATURE_ON_SUBASSY_MESSAGE = "Additive Assembly Feature on Subassy =8; ";

    /**
     * Never below -1: the constructors reject smaller values, and the setters either set or clear
     * bits of a known mask or replace -1 with 0 or a single bit.
     */
    private Integer bitMask;

    /**
     * The bitmask is initialized to unknown
     */
    public AssemblyFeatureBitmask() {
        bitMask = new Integer(ASM_FEATURE_UNKNOWN);
    }


    /**
     * 
     * @param maskValue
     * @throws IllegalArgumentException
     *             Exception is thrown when invalid values are passed
     */
    public AssemblyFeatureBitmask(final int maskValue) throws IllegalArgumentException {
        // Any value from -1 upward is accepted, including bits above 8; for example 16 makes
        // hasAnyAssemblyFeatures true while resolveAssemblyFeatureState names no feature.
        if (maskValue < ASM_FEATURE_UNKNOWN) {
            throw new IllegalArgumentException(
                "AssemblyFeatureBitmask value cannot be less than " + ASM_FEATURE_UNKNOWN);
        }
        bitMask = new Integer(maskValue);
    }


    /**
     * 
     * @param mask
     * @throws IllegalArgumentException
     */
    public AssemblyFeatureBitmask(final Integer mask) throws IllegalArgumentException {
        // A null mask throws NullPointerException at intValue before the range check.
        if (mask.intValue() < ASM_FEATURE_UNKNOWN) {
            throw new IllegalArgumentException(
                "AssemblyFeatureBitmask value cannot be less than " + ASM_FEATURE_UNKNOWN);
        }
        bitMask = new Integer(mask.intValue());
    }

    /**
     * @return the raw bitmask value
     */
    public int intValue() {
        // Unboxes the field, which is -1 while unknown.
        return bitMask;
    }


    /**
     * @return the message describing the assembly feature state
     */
    public String toString() {
        return resolveAssemblyFeatureState();
    }


    public String toBinaryString() {
        // For 5 this gives "101"; for the unknown value -1 it gives 32 ones.
        return Integer.toBinaryString(bitMask);
    }


    public boolean isAssemblyFeatureUnknown() {
        return bitMask.intValue() <= ASM_FEATURE_UNKNOWN ? true : false;
    }

    /**
     * Guard shared by every has method, so none can answer while the state is unknown.
     */
    private void checkAssemblyFeaturePresenceInRepUnknown() throws IllegalStateException {
        if (isAssemblyFeatureUnknown()) {
            throw new IllegalStateException("Assembly feature/geometry is unknown");
        }
    }


    public boolean hasNoAssemblyFeatures() {
        checkAssemblyFeaturePresenceInRepUnknown();
        return bitMask.intValue() == ASM_FEATURE_NONE ? true : false;
    }


    public boolean hasAnyAssemblyFeatures() {
        checkAssemblyFeaturePresenceInRepUnknown();
        // Any positive mask counts, not only the four named bits.
        return bitMask.intValue() > ASM_FEATURE_NONE ? true : false;
    }


    public boolean hasSubtractiveAssemblyFeatureInStructure() {
        checkAssemblyFeaturePresenceInRepUnknown();
        // Both called methods repeat the guard, which passes again here.
        return hasSubtractiveAssemblyFeatureOnChild() || hasSubtractiveAssemblyFeatureOnSubAssy()
            ? true : false;

    }


    public boolean hasSubtractiveAssemblyFeatureOnChild() {
        checkAssemblyFeaturePresenceInRepUnknown();
        // -1 has every bit set, so the mask test alone would read an unknown state as present; the
        // guard above already excludes that, and the second condition repeats it.
        if (((bitMask.intValue() & SUBTRACTIVE_ASM_FEATURE_ON_CHILD) == SUBTRACTIVE_ASM_FEATURE_ON_CHILD)
            && !isAssemblyFeatureUnknown()) {
            return true;
        }
        else {
            return false;
        }
    }


    public int setSubtractiveAssemblyFeatureOnChild(final boolean value) {
        if (bitMask.intValue() == ASM_FEATURE_UNKNOWN) {
            // From unknown, true leaves only this bit (1) and false gives 0, so the other three
            // features become absent rather than unknown.
            bitMask = value ? SUBTRACTIVE_ASM_FEATURE_ON_CHILD : ASM_FEATURE_NONE;
        }
        else {
            if (value) {
                // OR sets the bit and leaves the others; for example 4 becomes 5.
                bitMask = bitMask.intValue() | SUBTRACTIVE_ASM_FEATURE_ON_CHILD;
            }
            else {
                // AND with the complement clears only this bit; for example 5 becomes 4.
                bitMask = bitMask.intValue() & (~SUBTRACTIVE_ASM_FEATURE_ON_CHILD);
            }
        }
        // Returns the updated mask, unboxed.
        return bitMask;
    }


    public boolean hasSubtractiveAssemblyFeatureOnSubAssy() {
        checkAssemblyFeaturePresenceInRepUnknown();
        if (((bitMask.intValue() & SUBTRACTIVE_ASM_FEATURE_ON_SUBASSY) == SUBTRACTIVE_ASM_FEATURE_ON_SUBASSY)
            && !isAssemblyFeatureUnknown()) {
            return true;
        }
        else {
            return false;
        }
    }


    public int setSubtractiveAssemblyFeatureOnSubassy(final boolean value) {
        if (bitMask.intValue() == ASM_FEATURE_UNKNOWN) {
            // Same unknown rule as the child setter, with bit 2.
            bitMask = value ? SUBTRACTIVE_ASM_FEATURE_ON_SUBASSY : ASM_FEATURE_NONE;
        }
        else {
            if (value) {
                bitMask = bitMask.intValue() | SUBTRACTIVE_ASM_FEATURE_ON_SUBASSY;
            }
            else {
                bitMask = bitMask.intValue() & (~SUBTRACTIVE_ASM_FEATURE_ON_SUBASSY);
            }
        }
        return bitMask;
    }


    public boolean hasAdditiveAssemblyFeatureInStructure() {
        checkAssemblyFeaturePresenceInRepUnknown();
        return hasAdditiveAssemblyFeatureOnRoot() || hasAdditiveAssemblyFeatureOnSubAssy() ? true
            : false;
    }


    public boolean hasAdditiveAssemblyFeatureOnRoot() {
        checkAssemblyFeaturePresenceInRepUnknown();
        if (((bitMask.intValue() & ADDITIVE_ASM_FEATURE_ON_ROOT) == ADDITIVE_ASM_FEATURE_ON_ROOT)
            && !isAssemblyFeatureUnknown()) {
            return true;
        }
        else {
            return false;
        }
    }


    public int setAdditiveAssemblyFeatureInRoot(final boolean value) {
        if (bitMask.intValue() == ASM_FEATURE_UNKNOWN) {
            // From unknown, true gives 4 and false gives 0.
            bitMask = value ? ADDITIVE_ASM_FEATURE_ON_ROOT : ASM_FEATURE_NONE;
        }
        else {
            if (value) {
                bitMask = bitMask.intValue() | ADDITIVE_ASM_FEATURE_ON_ROOT;
            }
            else {
                bitMask = bitMask.intValue() & (~ADDITIVE_ASM_FEATURE_ON_ROOT);
            }
        }
        return bitMask;
    }


    public boolean hasAdditiveAssemblyFeatureOnSubAssy() {
        checkAssemblyFeaturePresenceInRepUnknown();
        if (((bitMask.intValue() & ADDITIVE_ASM_FEATURE_ON_SUBASSY) == ADDITIVE_ASM_FEATURE_ON_SUBASSY)
            && !isAssemblyFeatureUnknown()) {
            return true;
        }
        else {
            return false;
        }
    }


    public int setAdditiveAssemblyFeatureOnSubAssy(final boolean value) {
        if (bitMask.intValue() == ASM_FEATURE_UNKNOWN) {
            bitMask = value ? ADDITIVE_ASM_FEATURE_ON_SUBASSY : ASM_FEATURE_NONE;
        }
        else {
            if (value) {
                // For example 3 becomes 11 when bit 8 is set.
                bitMask = bitMask.intValue() | ADDITIVE_ASM_FEATURE_ON_SUBASSY;
            }
            else {
                bitMask = bitMask.intValue() & (~ADDITIVE_ASM_FEATURE_ON_SUBASSY);
            }
        }
        return bitMask;
    }


    /**
     * Checks unknown first so none of the guarded has methods throws; otherwise it appends one
     * message per set bit in bit order. For mask 6 the result is the subtractive-on-subassembly
     * message followed by the additive-on-root message.
     */
    public String resolveAssemblyFeatureState() {
        String message = "";
        if (isAssemblyFeatureUnknown()) {
            message += ASM_FEATURE_UNKNOWN_MESSAGE;
        }
        else {

            if (hasNoAssemblyFeatures()) {
                message += ASM_FEATURE_NONE_MESSAGE;
            }
            if (hasSubtractiveAssemblyFeatureOnChild()) {
                message += SUB_ASM_FEATURE_ON_CHILD_MESSAGE;
            }
            if (hasSubtractiveAssemblyFeatureOnSubAssy()) {
                message += SUB_ASM_FEATURE_ON_SUBASSY_MESSAGE;
            }
            if (hasAdditiveAssemblyFeatureOnRoot()) {
                message += ADD_ASM_FEATURE_ON_ROOT_MESSAGE;
            }
            if (hasAdditiveAssemblyFeatureOnSubAssy()) {
                message += ADD_ASM_FEATURE_ON_SUBASSY_MESSAGE;
            }
        }
        return message;
    }

    /**
     * The unknown test must come first, as hasNoAssemblyFeatures and hasAnyAssemblyFeatures throw
     * on an unknown mask.
     */
    private String getDisplayMessageKey () {
    	if (isAssemblyFeatureUnknown()) {
        	return AssemblyFeatureBitmaskResource.ASM_FEATURE_UNKOWN;
        }else if (hasNoAssemblyFeatures()) {
        	return AssemblyFeatureBitmaskResource.ASM_FEATURE_NOT_PRESENT;
        }else if (hasAnyAssemblyFeatures()) {
        	return AssemblyFeatureBitmaskResource.ASM_FEATURE_PRESENT;
        }else{
        	return AssemblyFeatureBitmaskResource.ASM_FEATURE_UNKOWN;
        }
    }
    
	public String getDisplay(){
		// Passes a Locale built from an empty language code; the overload below lets the caller
		// choose the locale.
		return WTMessage.getLocalizedMessage(RB_INFO, getDisplayMessageKey(), null, new Locale(""));
	}
	
	public String getDisplay(final Locale locale){
		return WTMessage.getLocalizedMessage(RB_INFO, getDisplayMessageKey(), null, locale);
	}
	
}
