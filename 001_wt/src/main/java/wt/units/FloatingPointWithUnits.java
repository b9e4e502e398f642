package wt.units;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.Evolvable;
import wt.util.NumericToolkitUtil;

/** A FloatingPointWithUnits stores an Unit object and has convienience methods for getting at certain values of the Unit data structure. Also
 * it implements Comparable to support meta data search of FloatingPointWithUNits.
 */
public class FloatingPointWithUnits extends Number implements Comparable, Evolvable, Serializable {

    /**
     * The class name is reused as the logger name and in the InvalidClassException message.
     */
    private static final String CLASSNAME = FloatingPointWithUnits.class.getName();

    private static final Logger LOGGER = LogR.getLogger(CLASSNAME);

    /**
     * the unit that describes this FloatingPointWithUnits
     */
    private Unit unit;

    /**
     * @see java.io.Serializable
     * @serial
     */
    static final long serialVersionUID = 1L;

    /**
     * Current externalization version of this object.
     */
    public final static long EXTERNALIZATION_VERSION_UID =4226946163825851459L;

    /**
     * Old format protected externalizationVersionUID for BC.
     */
    protected final static long OLD_FORMAT_VERSION_UID =8689588853904700174L;

    /**
     * Alternate externalizationVersionUID for BC.
     */
    private final static long BROKEN_FORMAT_VERSION_UID =-4974286879951302637L;

    /** Characters used to separate fields. **/
    private static final String separator = ":";

    /**
     * Externalizes a FloatingPointWithUnits.
     * @param out the stream to write the FloatingPointWithUnits to
     * @exception java.io.IOException - IO Failure
     */
    public void writeExternal(ObjectOutput out) throws java.io.IOException {
        // The version id goes first so that readExternal can pick a reader before the Unit is
        // read.
        out.writeLong(EXTERNALIZATION_VERSION_UID);
        out.writeObject( unit );
    }

    /**
     * Restores a FloatingPointWithUnits.
     * @param in the stream to read the FloatingPointWithUnits from
     * @exception java.io.IOException - IO Failure
     * @exception java.lang.ClassNotFoundException - class not found
     */
    public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
        // This must read the same long that writeExternal writes first.
        long fileVersionUID = in.readLong();
        readVersion(this, in, fileVersionUID,  false, false);
    }

    /**
     * Read in version of the stream for this class.
     */
    protected boolean readVersion(FloatingPointWithUnits thisObject, ObjectInput in, long fileVersionUID,
                                  boolean readOld, boolean passOff)
                    throws IOException, ClassNotFoundException
    {
        boolean rslt = true;

        // The current and alternate ids both read a single Unit. Any other id goes to
        // readOldVersion, which accepts only OLD_FORMAT_VERSION_UID.
        if (fileVersionUID == EXTERNALIZATION_VERSION_UID) {

            rslt = readCurrentVersion(in, fileVersionUID, passOff);

        } else if (fileVersionUID == BROKEN_FORMAT_VERSION_UID){

            rslt = readAlternateVersion(in, fileVersionUID, passOff);

        } else {
            rslt = readOldVersion(in, fileVersionUID, readOld, passOff);
        }

        return rslt;
    }

    private boolean readOldVersion( ObjectInput in, long fileVersionUID, boolean readOld, boolean passOff ) throws IOException, ClassNotFoundException {
    boolean rslt = true;
    if (fileVersionUID == OLD_FORMAT_VERSION_UID) {
        unit = (Unit)in.readObject();
    } else {
        // Any unrecognised id stops deserialization here, before the stream is read further.
        throw new InvalidClassException(CLASSNAME,
                "Local class not compatible: " +
                "stream classdesc externalizationVersionUID=" + fileVersionUID +
                " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
    return rslt;
}

    /**
     * Creates a new FloatingPointWithUnits - creates an empty Unit object
     */
    public FloatingPointWithUnits() {
        // With no argument the object holds an empty Unit, so the getters have a Unit to read.
        unit = new Unit();
    }

    /**
     * Creates a new FloatingPointWithUnits from a Unit
     * @param unit the Unit to wrap
     */
    public FloatingPointWithUnits(Unit unit) {
        // This stores the given Unit itself, so changes made through another reference show here.
        this.unit = unit;
    }

    /**
     * Return the value of the unit
     */
    public double getValue() {
        return unit.getValue();
    }

    /**
     * Return the precision (significant figures) of the unit
     */
    public int getPrecision() {
        return unit.getSigFigs();
    }

    /**
     * Return the unit string of this
     */
    public String getUnits() {
        return unit.getUnits();
    }

    /**
     * comparison support for sorting
     */
    public int compareTo(Object other) {
        // Only the values are compared; units are neither compared nor converted. An argument that
        // is not a FloatingPointWithUnits throws ClassCastException.
        double unitValue = ((FloatingPointWithUnits)other).getValue();
        double thisValue = this.getValue();
        String unitDouble = NumericToolkitUtil.doubleToString( unitValue, 14, null );
        String thisDouble = NumericToolkitUtil.doubleToString( thisValue, 14, null );
        int rslt;
        // Values whose 14-significant-digit strings match compare as 0, even when the doubles
        // differ in later digits.
        if(!unitDouble.equals(thisDouble)){
            rslt = Double.valueOf(thisValue).compareTo(Double.valueOf(unitValue));
        } else {
            rslt = 0;
        }
        return rslt;
    }

    /**
     * Static method to construct a FloatingPointWithUnits from a string
     * @param text a string of the form "value units:sigfigs"; the units and the ":sigfigs" part are optional
     * @return a FloatingPointWithUnits holding the parsed value, units and significant figures.
     * Without a separator the significant figures are counted from the number, at most 14.
     * Ex: String=this is the unit:2
     * Ex: String=20.3456789
     */
    public static FloatingPointWithUnits valueOf( String text )
        throws UnitFormatException, WTNumberFormatException
    {
        // Null or empty text gives an empty Unit rather than an exception.
        if ( text == null || text.equals( "" ))
        {
            return new FloatingPointWithUnits( );
        }
        int significantFigures = 14;
        int sepIndex = text.indexOf( separator );
        String pureText;
        if ( sepIndex != -1 )
        {
            // A trailing ':' with nothing after it keeps the default of 14. A non-numeric count
            // throws NumberFormatException, and a count given this way is not capped at 14.
            if (sepIndex +1 < text.length()){
                significantFigures = Integer.valueOf( text.substring(sepIndex + 1).trim()).intValue();
            }
            // ":3" alone gives the value 0.0 with 3 significant figures.
            if ( sepIndex == 0 ){//if the value is blank but the sigFigs entered
                pureText = "0.0";
            } else {
                pureText = text.substring( 0, sepIndex ).trim();
            }
        }
        else //when there is no separator.
        {
            pureText = text.trim();
            // Only the first whitespace-separated token is counted, so units never add figures.
            // Text of only spaces makes nextToken throw NoSuchElementException.
            significantFigures = NumericToolkitUtil.countSigFigs( new StringTokenizer(pureText ).nextToken());
            if (significantFigures > 14 ){
                significantFigures = 14; //hard coded 14 which is maxinum significantFigures
            }
        }

        // The text is split at the first space: "20.5 mm:3" gives value "20.5", units "mm" and 3
        // figures. A tab does not split.
        int index = pureText.indexOf( " ");
        if ( index != -1 )
        {
            String value = pureText.substring( 0, index );
            String measurement = pureText.substring( index + 1 ).trim();
            return new FloatingPointWithUnits(new Unit( value,
                                                        significantFigures, measurement));
        } else {
            return new FloatingPointWithUnits(new Unit( pureText,
                                                        significantFigures, ""));
        }
    }

     /**
      * Return a String representation of this FloatingPointWithUnits value
      * Uses the NumericToolkitUtil to format the value with its precision
      * @return unit in a display string  - the String to be displayed in the similar format as in valueOf(String text)
      */
    public synchronized String toString() {
        // The ":sigfigs" part is not written. Parsing this string with valueOf therefore recounts
        // figures from the formatted number, and empty units leave a trailing space.
        return NumericToolkitUtil.doubleToString(getValue(), getPrecision() ) + " " + getUnits();
    }

    //
    // Reads the current externalization format
    //
    private boolean readCurrentVersion(ObjectInput in, long HelperfileVersionUID, boolean passOff ) throws IOException, ClassNotFoundException {

        boolean rslt = true;

        unit = (Unit)in.readObject();
        return rslt;
    }

    private boolean readAlternateVersion(ObjectInput in, long HelperfileVersionUID, boolean passOff ) throws IOException, ClassNotFoundException {

        boolean rslt = true;

        unit = (Unit)in.readObject();
        return rslt;
    }

    /**
     * Equal when the other object is a FloatingPointWithUnits with an equal unit
     */
    public boolean equals(Object o) {
        if (!(o instanceof FloatingPointWithUnits)){
            return false;
        }
        // Equality follows Unit.equals, while compareTo looks only at values, so the two can
        // disagree.
        return unit.equals(((FloatingPointWithUnits)o).unit);
    }

    /**
     * returns the unit's hashcode
     */
    public int hashCode(){
        return unit.hashCode();
    }

    /**
     * Return the value of this Float as a double
     * @return a double
     */
    public double doubleValue(){
        return getValue();
    }

    /**
     * Return the value of this Float as a float
     * @return a float
     */
    public float floatValue(){
        // These conversions narrow the double by Java rules: int and long truncate toward zero,
        // NaN gives 0, and out-of-range values clamp.
        return (Double.valueOf(getValue())).floatValue();
    }


    /**
     * Return the value of this Float as a integer
     * @return an int
     */
    public int intValue(){
        return (Double.valueOf(getValue())).intValue();
    }

    /**
     * Return the value of this Float as a long
     * @return a long
     */
    public long longValue(){
        return (Double.valueOf(getValue())).longValue();
    }


    /**
     * Adds two values; if one operand is null the other one is returned
     */
    public static FloatingPointWithUnits add(FloatingPointWithUnits first, FloatingPointWithUnits next){

        FloatingPointWithUnits newMetricUnit = null;

        // A null operand returns the other operand itself, not a copy; two nulls return null.
        if (first == null){
            newMetricUnit = next;
        } else {
            if (next == null){
               newMetricUnit = first;
            } else {
                try {
                    Unit unitToReturn = new Unit(first.getValue(), first.getPrecision(), first.getUnits());
                    // The second value keeps its own units and is added to the first operand, so
                    // the sum is expressed in the first operand's units.
                    Unit unitToAdd = new Unit(next.getValue(), next.getPrecision(), next.getUnits());
                    unitToReturn.add(unitToAdd);
                    newMetricUnit=new FloatingPointWithUnits(unitToReturn);
                } catch (UnitFormatException e) {
                    // On a format or units error the error is logged and null is returned.
                    LOGGER.error(e, e);
                } catch ( IncompatibleUnitsException ex ) {
                 LOGGER.error(ex, ex);
             }
            }//else
        }//else
        return newMetricUnit;
    }
}
