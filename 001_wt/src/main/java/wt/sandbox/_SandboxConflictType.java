package wt.sandbox;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ConflictType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
* <code>SandboxConflictType</code> is a subclass of the <code>ConflictType</code> enumerated
* type used to specify the <code>ConflictType</code> of a conflict.
**/

public abstract class _SandboxConflictType extends ConflictType
{
    final static long serialVersionUID = 1;
    final static String RESOURCE = "wt.sandbox.sandboxResource";
    /**
     * This creates a SandboxConflictType during class initialization just to obtain its class
     * name.
     */
    final static String CLASSNAME = new SandboxConflictType().getClass().getName();
    final static String CLASS_RESOURCE = "wt.sandbox.SandboxConflictTypeRB";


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
            synchronized (_SandboxConflictType.class) {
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

    public static SandboxConflictType
    newSandboxConflictType(int genesis) throws IllegalAccessException {
	// The friendship check limits construction to the enumerated-type machinery that calls this by
	// reflection.
	validateFriendship(genesis);
	return new SandboxConflictType();
    }

    /**
    * Returns SandboxConflictType that matches <code>name</code> within the context of the
    * resource file associated with this class via the class-level static
    * field <code>CLASS_RESOURCE</code>.
    * @exception WTInvalidParameterException The string parameter does not match any
    * SandboxConflictType.
    **/
    public static SandboxConflictType
    toSandboxConflictType(String name) throws WTInvalidParameterException {
	// An unknown name throws WTInvalidParameterException instead of returning null.
	return (SandboxConflictType) toEnumeratedType(name, _valueSet());
    }

    public static SandboxConflictType
    getSandboxConflictTypeDefault()
    {
	return (SandboxConflictType) defaultEnumeratedType
	    (_valueSet());
    }

    /**
    * Returns the SandboxConflictType valueSet of this enumerated type.  It
    * is not localized.
    **/
    public static SandboxConflictType[] getSandboxConflictTypeSet()
    {
	// The _valueSet() call also ensures the static field is built before arraycopy reads it
	// directly. The copy keeps callers from altering the shared cached set.
	SandboxConflictType[] valueSet =
	    new SandboxConflictType[_valueSet().length];
	System.arraycopy(_SandboxConflictType.valueSet, 0, valueSet,
			 0, _SandboxConflictType.valueSet.length);
	return valueSet;
    }

    /**
    * Returns the valueSet of this enumerated type.
    **/
    public EnumeratedType[] getValueSet() {
	return getSandboxConflictTypeSet();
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
	// The factory is found by name and int parameter, so renaming newSandboxConflictType breaks
	// this only at run time.
	return instantiateSet
	    (SandboxConflictType.class.getMethod
	     ("newSandboxConflictType", new Class[] {Integer.TYPE}),
	     CLASS_RESOURCE, locale);
    }
}
