package wt.part.build;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _DBRCADSynchronized extends EnumeratedType {
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.part.build.buildResource";

    /**
     * Builds a throwaway instance just to obtain the class name, so the constructor runs during
     * static initialization.
     */
    static final String CLASSNAME = new DBRCADSynchronized().getClass().getName();
    static final String CLASS_RESOURCE = "wt.part.build.DBRCADSynchronizedRB";


    static Hashtable localeSets;
    /**
     * Volatile is required for the double-checked locking in _valueSet, so other threads never see
     * a partly built array.
     */
    private static volatile EnumeratedType valueSet[];
    static EnumeratedType[] _valueSet() {
        // double-checked locking on the volatile valueSet
        if ( valueSet == null )
        {
           synchronized( _DBRCADSynchronized.class )
           {
              try
              {
                 if ( valueSet == null )
                    valueSet = initializeLocaleSet( null );
              }
              catch ( Throwable e )
              {
                 // The field is assigned only on success. After a failure it stays null, and the
                 // next call tries initialization again.
                 throw new ExceptionInInitializerError( e );
              }
           }
        }
        return valueSet;
    }

    
    
    /**
     * Creates a new object of this type with the specified value. This methods protects against adding
     * new values outside its containing class.
     * @throws IllegalAccessException thrown if a derived type attempts to create a value other than in
     * its static initializer.
     **/
    public static DBRCADSynchronized newDBRCADSynchronized(int value)
        throws IllegalAccessException {
        // The friendship check runs first, so a disallowed caller gets IllegalAccessException
        // before any instance exists.
        validateFriendship(value);
        return new DBRCADSynchronized();
    }
    
    /**
     * Returns the object of this type associated with the parameter's string value.
     **/
    public static DBRCADSynchronized toDBRCADSynchronized(String value)
        throws WTInvalidParameterException {
        return (DBRCADSynchronized)toEnumeratedType(value, _valueSet());
    }
    
    /**
     * Returns the default value.
     **/
    public static DBRCADSynchronized getDBRCADSynchronizedDefault() {
        return (DBRCADSynchronized)defaultEnumeratedType(_valueSet());
    }
   
    /**
     * Returns a copy of the set of values of this type.
     **/
    public static DBRCADSynchronized[] getDBRCADSynchronizedSet() {
        DBRCADSynchronized setCopy[] = new DBRCADSynchronized[_valueSet().length];
        // Calling _valueSet() first guarantees the field is initialized before it is read
        // directly. The copy keeps callers from altering the shared array.
        System.arraycopy(valueSet, 0, setCopy, 0, valueSet.length);
        return setCopy;
    }
    
    /**
     * copy of the set of values of the instance's type.
     **/
    public EnumeratedType[] getValueSet() {
        return getDBRCADSynchronizedSet();
    }

    /**
     * shallow copy of the set of values of the instance's type.
     **/
    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }
    
    /**
     * Gets a localized set of values corresponding to a concrete implementation of this class.
     **/
    protected EnumeratedType[] getLocaleSet(Locale locale) {
        EnumeratedType[] result = null;
        if (localeSets == null) {
            localeSets = new Hashtable();
        }
        else {
            result = (EnumeratedType[]) localeSets.get(locale);
        }

        if (result == null) {
            try {
                result = initializeLocaleSet(locale);
            } 
            catch ( Throwable e ) {
            }
            localeSets.put(locale, result);
        }
        return result;
    }
    
    /**
     * Initializes a localized set of values corresponding to a concrete implementation of this class.
     **/    
    static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        // Values are created reflectively through newDBRCADSynchronized(int) and the
        // CLASS_RESOURCE bundle. A null locale gives the set cached by _valueSet.
        return instantiateSet( DBRCADSynchronized.class.getMethod("newDBRCADSynchronized", new Class[] { Integer.TYPE } ), CLASS_RESOURCE, locale );
    }    
}
