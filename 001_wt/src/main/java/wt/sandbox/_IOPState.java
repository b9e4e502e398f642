/*
 * Lazily builds and caches the value set of IOPState from the IOPStateRB resource.
 * initializeLocaleSet looks up the newIOPState factory by reflection and passes it to
 * instantiateSet. The default set is built once under a class lock. Per-locale sets are kept in a
 * Hashtable keyed by locale.
 */
package wt.sandbox;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * _IOPState provides support for TypeBased EnumeratedTypes.
 */
public abstract class _IOPState extends EnumeratedType
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.sandbox.sandboxResource";
	static final String CLASSNAME = (new wt.sandbox.IOPState()).getClass().getName();
	static final String CLASS_RESOURCE = "wt.sandbox.IOPStateRB";

	static Hashtable localeSets;

	/**
	 * Volatile so that the unlocked null check in _valueSet sees a fully published array.
	 */
	private static volatile EnumeratedType[] valueSet;

	/**
	 * Double-checked locking: the set is built at most once, with a null locale, and any failure
	 * becomes an ExceptionInInitializerError.
	 */
	static EnumeratedType[] _valueSet()
	{
		if (valueSet == null)
		{
			synchronized (wt.sandbox._IOPState.class)
			{
				try
				{
					if (valueSet == null)
						valueSet = initializeLocaleSet(null);
				} catch (Throwable t)
				{
					throw new ExceptionInInitializerError(t);
				}
			}
		}
		return (EnumeratedType[]) valueSet;
	}

	/**
	 * Factory looked up by name in initializeLocaleSet, so its name and its single int parameter
	 * must stay as they are. The ordinal goes to validateFriendship before an instance is created.
	 */
	public static IOPState newIOPState(int ordinal) throws java.lang.IllegalAccessException
	{
		validateFriendship(ordinal);
		return new IOPState();
	}

	public static IOPState toIOPState(String stringValue) throws WTInvalidParameterException
	{
		return (IOPState) toEnumeratedType(stringValue, _valueSet());
	}

	public static IOPState getIOPStateDefault()
	{
		return (IOPState) defaultEnumeratedType(_valueSet());
	}

	public static IOPState[] getIOPStateSet()
	{
		// Calling _valueSet first makes sure valueSet is initialized before arraycopy reads the
		// field directly. The caller gets a copy, not the cached array.
		IOPState[] returnSet = new IOPState[_valueSet().length];
		System.arraycopy(valueSet, 0, returnSet, 0, valueSet.length);
		return returnSet;
	}

	public EnumeratedType[] getValueSet()
	{
		return getIOPStateSet();
	}

	protected EnumeratedType[] valueSet()
	{
		return _valueSet();
	}

	/**
	 * The first call only creates the cache table. Later calls return a locale's set from it once
	 * that set has been built.
	 */
	protected EnumeratedType[] getLocaleSet(Locale locale)
	{
		EnumeratedType[] retVal = null;

		if (localeSets == null)
			localeSets = new Hashtable();
		else
			retVal = (EnumeratedType[]) localeSets.get(locale);

		if (retVal == null)
		{
			try
			{
				retVal = initializeLocaleSet(locale);
			} catch (Throwable t)
			{
			}
			localeSets.put(locale, retVal);
		}
		return retVal;
	}

	/**
	 * A null locale produces the default set used by _valueSet.
	 */
	static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable
	{
		Class cls = wt.sandbox.IOPState.class;
		Class[] argTypes = new Class[] { Integer.TYPE };
		Method factoryMethod = cls.getMethod("newIOPState", argTypes);

		return instantiateSet(factoryMethod, CLASS_RESOURCE, locale);
	}

}
