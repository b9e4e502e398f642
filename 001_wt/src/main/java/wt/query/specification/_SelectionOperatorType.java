/*
 * Builds and caches the fixed set of SelectionOperatorType enumerated values, which instantiateSet
 * creates by reflectively calling newSelectionOperatorType with the CLASS_RESOURCE bundle.
 * _valueSet builds the default set for a null locale only once, and the string lookup, default
 * lookup and set-copy methods all read it through that method. getLocaleSet keeps a separate cache
 * per locale in localeSets.
 */
package wt.query.specification;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _SelectionOperatorType  extends EnumeratedType  {


    // java variables
	static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.query.specification.specificationResource";
    static final String CLASSNAME = new SelectionOperatorType().getClass().getName();
    static final String CLASS_RESOURCE = "wt.query.specification.SelectionOperatorTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType [] valueSet = null;

//Methods:

    static EnumeratedType [] _valueSet() {
      // The check outside the lock skips locking once the set exists, the repeat check inside
      // stops two threads from both building it, and volatile makes the finished array visible to
      // other threads.
      if (valueSet==null)
        synchronized(_SelectionOperatorType.class) {    
            try {
                if (valueSet==null) valueSet = initializeLocaleSet(null);
            } catch (Throwable t) {    
                    // Any failure while loading the set reaches callers as an Error rather than a
                    // checked exception.
                    throw new ExceptionInInitializerError(t); 
                }
        }
        return valueSet;
    }
    

    public static SelectionOperatorType newSelectionOperatorType(int hook)
        throws IllegalAccessException {
        // hook is checked before any instance is made; this is the factory method that
        // initializeLocaleSet hands to instantiateSet.
        validateFriendship(hook);
        return(new SelectionOperatorType());
    }

    /** Used to create a SelectionOperatorType object from an string.
     * @param string
     * @exception wt.util.WTInvalidParameterException
     * should the parameter be bad.
     * @return wt.query.specification.SelectionOperatorType
     * object.
     */
    public static SelectionOperatorType toSelectionOperatorType(String string)
        throws WTInvalidParameterException {
        return(( SelectionOperatorType) toEnumeratedType(string,_valueSet()));
    }

    /** Gets the default SelectionOperatorType object.  */

    public static SelectionOperatorType getSelectionOperatorTypeDefault() {
        return((SelectionOperatorType )
               defaultEnumeratedType(_valueSet()));
    }

    /** Constructs the set of all SelectionOperatorType objects.  */

    public static SelectionOperatorType[] getSelectionOperatorTypeSet() {
        SelectionOperatorType[] out =
          new SelectionOperatorType[_valueSet().length];
        // The _valueSet call in the size expression has already filled valueSet, so the field is
        // read directly; callers get a fresh array and changing it leaves the cached set
        // unchanged.
        System.arraycopy(valueSet,0,out,0,valueSet.length);
        return(out);
    }

    public EnumeratedType[] getValueSet() {
        return(getSelectionOperatorTypeSet());
    }


    protected EnumeratedType[] valueSet() {
        return(_valueSet());
    }


    protected EnumeratedType[] getLocaleSet(Locale locale) {
        EnumeratedType[] out = null;

        // On the first call only the table is created, so out stays null and the set for this
        // locale is built below.
        if (localeSets==null) {
            localeSets = new java.util.Hashtable();
        } else {
            out = (EnumeratedType[] )localeSets.get(locale);
        }

        if (out==null) {
            try {
                out = initializeLocaleSet(locale);
            } catch (Throwable t) {
            }
            localeSets.put(locale,out);
        }

        return(out);
    }

    static EnumeratedType[] initializeLocaleSet(Locale locale)
        throws Throwable {
        return(instantiateSet(
            SelectionOperatorType.class.getMethod(
            "newSelectionOperatorType",new Class[] { Integer.TYPE }),
            CLASS_RESOURCE,locale));
    }
}
