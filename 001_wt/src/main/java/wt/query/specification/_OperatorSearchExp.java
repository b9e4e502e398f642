package wt.query.specification;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * Base for the OperatorSearchExp enumerated type. It holds the lazily built default value set and
 * the sets built per locale.
 */
public abstract class _OperatorSearchExp extends EnumeratedType
    implements SearchExpression {

    // java variables
        static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.query.specification.specificationResource";
    /**
     * This creates an OperatorSearchExp instance during class initialisation only to obtain its
     * class name.
     */
    static final String CLASSNAME = new OperatorSearchExp().getClass().getName();

    static final String CLASS_RESOURCE = "wt.query.specification.OperatorSearchExpRB";

    static Hashtable localeSets;

    private static volatile EnumeratedType [] valueSet = null;

    //Methods:

    static EnumeratedType [] _valueSet() {
      // Double-checked locking: the volatile field publishes the set only once it is fully built,
      // and the second check inside the lock ensures it is built once.
      if (valueSet==null)
        synchronized(_OperatorSearchExp.class) {
            try {
                if (valueSet==null) valueSet = initializeLocaleSet(null);
            } catch (Throwable t) {
                    // A failure to build the set is rethrown to every caller that finds it still
                    // null.
                    throw new ExceptionInInitializerError(t);
                }
        }
        return valueSet;
    }


    public static OperatorSearchExp newOperatorSearchExp(int hook)
        throws IllegalAccessException {
        // The friendship check gates construction, so instances come only from the set builder.
        validateFriendship(hook);
        return(new OperatorSearchExp());
    }


    /** Used to create an OperatorSearchExp object from an string.     *
     * @param string
     * Name to give the OperatorSearchExp object.
     * @exception wt.util.WTInvalidParameterException
     * should the parameter be bad.
     * @return wt.query.specification.OperatorSearchExp
     * object.
     */
    public static OperatorSearchExp toOperatorSearchExp(String string)
        throws WTInvalidParameterException {
        return(( OperatorSearchExp) toEnumeratedType(string,_valueSet()));
    }


    /** Gets the default OperatorSearchExp object.  */
    public static OperatorSearchExp getOperatorSearchExpDefault() {
        return((OperatorSearchExp )
               defaultEnumeratedType(_valueSet()));
    }


    /** Constructs the set of all OperatorSearchExp objects.  */
    public static OperatorSearchExp[] getOperatorSearchExpSet() {
        // Callers get a copy, so the cached set cannot be altered. Calling _valueSet() in the size
        // expression initialises valueSet before arraycopy reads the field.
        OperatorSearchExp[] out =
          new OperatorSearchExp[_valueSet().length];
        System.arraycopy(valueSet,0,out,0,valueSet.length);
        return(out);
    }


    /** Constructs the set of all OperatorSearchExp objects.  */
    public EnumeratedType[] getValueSet() {
        return(getOperatorSearchExpSet());
    }


    /** Returns the set of all OperatorSearchExp objects.  */
    protected EnumeratedType[] valueSet() {
        return(_valueSet());
    }


    /** Returns the set of all OperatorSearchExp objects for the given locale, cached per locale.  */
    protected EnumeratedType[] getLocaleSet(Locale locale) {
        EnumeratedType[] out = null;

        if (localeSets==null) {
            localeSets = new java.util.Hashtable();
        } else {
            out = (EnumeratedType[] )localeSets.get(locale);
        }

        // Sets are built on the first request for a locale and reused after that.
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
        // The factory method is found by name through reflection, so renaming newOperatorSearchExp
        // breaks set creation at runtime.
        return(instantiateSet(
            OperatorSearchExp.class.getMethod(
            "newOperatorSearchExp",new Class[] { Integer.TYPE }),
            CLASS_RESOURCE,locale));
    }


}
