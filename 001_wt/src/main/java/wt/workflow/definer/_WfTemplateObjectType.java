package wt.workflow.definer;

import java.util.Hashtable;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/** <br>
 * This class contains the values of the WfTemplateObjectType extensible <br>
 * enumerated class.  WfTemplateObjectTypeRB contains the localized <br>
 * strings for the names of all constants in this class.  Use <br>
 * WfTemplateObjectType methods to get the actual constants.<br>
 *
 **/

public abstract class _WfTemplateObjectType extends EnumeratedType {
    static final long serialVersionUID = 1;

    /**
     * CLASSNAME is computed by instantiating WfTemplateObjectType during class initialization, so
     * that class needs a no-argument constructor reachable from here.
     */
    static final String RESOURCE = "wt.workflow.definer.definerResource", CLASSNAME = ((Object)new WfTemplateObjectType()).getClass().getName(), CLASS_RESOURCE = "wt.workflow.definer.WfTemplateObjectTypeRB";

    static Hashtable localeSets;
    /**
     * volatile so the unsynchronized first check in _valueSet sees a fully built array.
     */
    private static volatile EnumeratedType[] valueSet;

    /**
     * Builds the value set once, with double-checked locking on the class. A failure is rethrown
     * as ExceptionInInitializerError and valueSet stays null, so the next call tries again.
     */
    static EnumeratedType[] _valueSet() {
        if ( valueSet == null ) {
            synchronized( _WfTemplateObjectType.class ) {
                try {
                    if ( valueSet == null ) {
                        valueSet = initializeLocaleSet( null );
                    }
                }
                catch ( Throwable thrExc ) {
                    throw new ExceptionInInitializerError( thrExc );
                }
            }
        }
        return valueSet;
    }


     /** <BR>
     * Instantiates a valid value from this enumerated class.<BR>
     * <P>
     * When creating a new instance of an enumerated class using this method, the <BR>
     * friendship parameter is checked to ensure that an instance of this enumerated <BR>
     * class is eligible to be created.<BR>
     *
     * @param friendship
     * @return a WfTemplateObjectType object.
     */

     public static WfTemplateObjectType newWfTemplateObjectType( int friendship ) throws IllegalAccessException {
        // Throws IllegalAccessException when the friendship check fails, and then no instance is
        // created.
        validateFriendship( friendship );
        return new WfTemplateObjectType();
    }


     /** <BR>
     * Return the instance of this enumerated class associated with the given <BR>
     * string representation.<BR>
     *
     * @param str - String representation of an instance of this class.
     * @throws wt.util.WTInvalidParameterException if unable to return <BR>
     * the valid WfTemplateObjectType object.
     * @return a WfTemplateObjectType object.
     */

     public static WfTemplateObjectType toWfTemplateObjectType( String str ) throws WTInvalidParameterException {
        return (WfTemplateObjectType)EnumeratedType.toEnumeratedType( str, _valueSet() );
    }


     /** <BR>
     * Returns this enumerated class' default value.<BR>
     *
     * @return a WfTemplateObjectType object.
     */

     public static WfTemplateObjectType getWfTemplateObjectTypeDefault() {
        return (WfTemplateObjectType)defaultEnumeratedType( _valueSet() );
    }


     /** <BR>
     * Returns an array of all valid values from this enumerated class.<BR>
     *
     * @return an array of WfTemplateObjectType objects.
     */

     public static WfTemplateObjectType[] getWfTemplateObjectTypeSet() {
        // _valueSet() runs first so valueSet is populated before the copy reads it. Callers get a
        // copy and cannot alter the shared set.
        WfTemplateObjectType [] _set = new WfTemplateObjectType [_valueSet().length];
        System.arraycopy( valueSet, 0, _set, 0, valueSet.length );
        return _set;
    }


     /** <BR>
     * Returns an array of valid enumerated Objects.<BR>
     *
     * @return an array of all valid enumerated Objects.
     */

     public EnumeratedType[] getValueSet() {
        return getWfTemplateObjectTypeSet();
    }


     /** <BR>
     * Returns an array of valid enumerated Objects.<BR>
     *
     * @return an array of all valid enumerated values.
     */

     protected EnumeratedType[] valueSet() {
        return _valueSet();
    }


     /** <BR>
     * Returns an array of valid enumerated values for a specified locale.<BR>
     *
     * @param locale_ - Locale for which get the set.
     *
     * @return an array of all valid enumerated values.
     */

     protected EnumeratedType[] getLocaleSet( java.util.Locale locale_ ) {
        EnumeratedType [] _set = null;
        // This is a per-locale cache, filled on first request for each locale.
        if ( localeSets == null) {
            localeSets = new Hashtable();
        }
        else {
            _set = (EnumeratedType[])localeSets.get( locale_ );
        }
        if ( _set == null) {
            try {
                _set = initializeLocaleSet( locale_ );
            }
            catch ( Throwable ignored ) {}
            localeSets.put( locale_, _set );
        }
        return _set;
    }

    /**
     * The constants are created by reflectively calling newWfTemplateObjectType(int) with entries
     * from CLASS_RESOURCE. _valueSet passes a null locale.
     */
    static EnumeratedType[] initializeLocaleSet( java.util.Locale locale_ ) throws Throwable {
        EnumeratedType [] _set = instantiateSet( WfTemplateObjectType.class.getMethod( "newWfTemplateObjectType",
                new Class[] {Integer.TYPE} ),
            CLASS_RESOURCE, locale_ );
        return _set;
    }
}
