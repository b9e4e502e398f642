package wt.sandbox;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ResolutionType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
* <code>SandboxResolutionType</code> is an enumerated type used to specify a <code>ResolutionType</code>.
**/

public abstract class _SandboxResolutionType extends ResolutionType
{
    final static long serialVersionUID = 1;
    final static String RESOURCE = "wt.sandbox.sandboxResource";
    /**
     * This creates a SandboxResolutionType during class initialization just to obtain its class
     * name.
     */
    final static String CLASSNAME = new SandboxResolutionType().getClass().getName();
    final static String CLASS_RESOURCE = "wt.sandbox.SandboxResolutionTypeRB";


    /**
     * This cache is shared by all instances and keyed by Locale, so each localized set is built
     * only once.
     */
    static Hashtable localeSets;

    /**
    * Returns the valueSet for this enumerated type, creating it if necessary.
    **/
    private static volatile EnumeratedType[] valueSet;
    /**
     * Double-checked lazy init, where volatile makes the fully built array visible to other
     * threads. A null locale builds the base, non-localized set, and any failure surfaces as
     * ExceptionInInitializerError.
     */
    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (_SandboxResolutionType.class) {
                try {
                    if (valueSet == null) {
                        valueSet = initializeLocaleSet(null);
                    }
                } catch (Throwable ex) {
                    throw new ExceptionInInitializerError(ex);
                }
            }
        }
        return valueSet;
    }

    /**
    * Invoked via Java Reflection.
    **/

    public static SandboxResolutionType
    newSandboxResolutionType(int genesis) throws IllegalAccessException {
	// The friendship check limits construction to the enumerated-type machinery that calls this by
	// reflection.
	validateFriendship(genesis);
	return new SandboxResolutionType();
    }

    /**
    * Returns SandboxResolutionType that matches <code>name</code> within the context of the
    * resource file associated with this class via the class-level static
    * field <code>CLASS_RESOURCE</code>.
    * @exception WTInvalidParameterException The string parameter does not match any
    * SandboxResolutionType.
    **/
    public static SandboxResolutionType
    toSandboxResolutionType(String name) throws WTInvalidParameterException {
	// An unknown name throws WTInvalidParameterException instead of returning null.
	return (SandboxResolutionType) toEnumeratedType(name, _valueSet());
    }

    public static SandboxResolutionType
    getSandboxResolutionTypeDefault()
    {
	return (SandboxResolutionType) defaultEnumeratedType
	    (_valueSet());
    }

    /**
    * Returns the SandboxResolutionType valueSet of this enumerated type.  It
    * is not localized.
    **/
    public static SandboxResolutionType[] getSandboxResolutionTypeSet()
    {
	// The _valueSet() call also ensures the static field is built before arraycopy reads it
	// directly. The copy keeps callers from altering the shared cached set.
	SandboxResolutionType[] valueSet =
	    new SandboxResolutionType[_valueSet().length];
	System.arraycopy(_SandboxResolutionType.valueSet, 0, valueSet,
			 0, _SandboxResolutionType.valueSet.length);
	return valueSet;
    }

    /**
    * Returns the valueSet of this enumerated type.
    **/
    public EnumeratedType[] getValueSet() {
	return getSandboxResolutionTypeSet();
    }

    /**
    * Returns the valueSet for this enumerated type.
    **/
    protected EnumeratedType[] valueSet()
    {
	return _valueSet();
    }

    /**
    * Returns the valueSet of this enumerated type in the specified Locale.
    **/
    protected EnumeratedType[] getLocaleSet(Locale locale)
    {
	// Use a hashTable where key==locale value==set
	EnumeratedType[] localeSet = null;
	if (this.localeSets == null) {
	    this.localeSets = new Hashtable();
	} else {
	    localeSet = (EnumeratedType[])
		this.localeSets.get(locale);
	}
	if (localeSet == null) {
	    try {
		localeSet = initializeLocaleSet(locale);
	    } catch (Throwable ignore) {
	    }
	    this.localeSets.put(locale, localeSet);
	}
	return localeSet;
    }

    static EnumeratedType[] initializeLocaleSet(Locale locale)
	throws Throwable
    {
	// The factory is found by name and int parameter, so renaming newSandboxResolutionType breaks
	// this only at run time.
	return instantiateSet
	    (SandboxResolutionType.class.getMethod
	     ("newSandboxResolutionType", new Class[] {Integer.TYPE}),
	     CLASS_RESOURCE, locale);
    }
}
