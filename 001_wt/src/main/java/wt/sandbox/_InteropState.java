/*
 * Lazily builds and caches the value set of InteropState from the InteropStateRB resource.
 * initializeLocaleSet finds the newInteropState factory by reflection and hands it to
 * instantiateSet. The default set is built once, with a null locale, under a class lock. Sets for
 * other locales are cached in a Hashtable keyed by locale.
 */
package wt.sandbox;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * _InteropState provides support for TypeBased EnumeratedTypes.
 */
public abstract class _InteropState extends EnumeratedType
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.sandbox.sandboxResource";
	static final String CLASSNAME = (new wt.sandbox.InteropState()).getClass().getName();
	static final String CLASS_RESOURCE = "wt.sandbox.InteropStateRB";

	static Hashtable localeSets;

	/**
	 * Volatile so that the unlocked check in _valueSet sees a fully published array.
	 */
	private static volatile EnumeratedType[] valueSet;

	/**
	 * Double-checked locking builds the default set at most once. Any failure is rethrown as
	 * ExceptionInInitializerError.
	 */
	static EnumeratedType[] _valueSet()
	{
		if (valueSet == null)
		{
			synchronized (wt.sandbox._InteropState.class)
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
	 * Looked up by name and int parameter type in initializeLocaleSet, so its signature must stay
	 * fixed. The ordinal goes to validateFriendship before an instance is created.
	 */
	public static InteropState newInteropState(int ordinal) throws java.lang.IllegalAccessException
	{
		validateFriendship(ordinal);
		return new InteropState();
	}

	public static InteropState toInteropState(String stringValue) throws WTInvalidParameterException
	{
		return (InteropState) toEnumeratedType(stringValue, _valueSet());
	}

	public static InteropState getInteropStateDefault()
	{
		return (InteropState) defaultEnumeratedType(_valueSet());
	}

	public static InteropState[] getInteropStateSet()
	{
		// _valueSet runs first so the field read by arraycopy is already set. The caller gets a
		// copy, so the cached array is not exposed.
		InteropState[] returnSet = new InteropState[_valueSet().length];
		System.arraycopy(valueSet, 0, returnSet, 0, valueSet.length);
		return returnSet;
	}

	public EnumeratedType[] getValueSet()
	{
		return getInteropStateSet();
	}

	protected EnumeratedType[] valueSet()
	{
		return _valueSet();
	}

	/**
	 * The first call only creates the table and then builds the set. Later calls for the same
	 * locale reuse the cached entry.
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
	 * A null locale yields the default set used by _valueSet.
	 */
	static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable
	{
		Class cls = wt.sandbox.InteropState.class;
		Class[] argTypes = new Class[] { Integer.TYPE };
		Method factoryMethod = cls.getMethod("newInteropState", argTypes);

		return instantiateSet(factoryMethod, CLASS_RESOURCE, locale);
	}

}
