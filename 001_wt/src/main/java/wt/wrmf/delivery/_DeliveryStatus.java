/*
 * Base for the DeliveryStatus enumerated type, whose values instantiateSet builds from the
 * DeliveryStatusRB resource by calling newDeliveryStatus reflectively. The value set for the
 * default locale is created once on first use and shared. Other locales get their own sets, cached
 * in localeSets. String lookups and the default value both resolve against the default set.
 */
package wt.wrmf.delivery;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _DeliveryStatus extends EnumeratedType
{
	static final long serialVersionUID = 1L;
	static final String RESOURCE = "wt.wrmf.delivery.deliveryResource";
	/**
	 * The name is obtained by constructing a throwaway DeliveryStatus, so loading this class
	 * depends on that constructor succeeding.
	 */
	static final String CLASSNAME = (new DeliveryStatus()).getClass().getName();
	static final String CLASS_RESOURCE = "wt.wrmf.delivery.DeliveryStatusRB";
	/**
	 * Table of valuesets, indexed by locale.
	 **/
	static Hashtable localeSets;
	/**
	 * Value set for the default (null) locale, created lazily.
	 **/
	private volatile static EnumeratedType[] valueSet;

	static EnumeratedType[] _valueSet()
	{
		// Double-checked locking; volatile makes other threads see a fully built array. If
		// initialization throws, valueSet stays null and the error surfaces as
		// ExceptionInInitializerError, so a later call tries again.
		if (valueSet == null)
		{
			synchronized (_DeliveryStatus.class)
			{
				if (valueSet == null)
				{
					try
					{
						valueSet = initializeLocaleSet(null);
					}
					catch (Throwable e)
					{
						throw new ExceptionInInitializerError(e);
					}
				}
			}
		}
		return valueSet;
	}

	public static DeliveryStatus newDeliveryStatus(int _intValue)
	   throws IllegalAccessException
	{
		// validateFriendship may reject the call with IllegalAccessException; the int is passed
		// only to that check.
		validateFriendship(_intValue);
		return new DeliveryStatus();
	}

	public static DeliveryStatus toDeliveryStatus(String _stringValue)
	   throws WTInvalidParameterException
	{
		return (DeliveryStatus) toEnumeratedType(_stringValue, _valueSet());
	}

	public static DeliveryStatus getDeliveryStatusDefault()
	{
		return (DeliveryStatus) defaultEnumeratedType(_valueSet());
	}

	public static DeliveryStatus[] getDeliveryStatusSet()
	{
		// A copy is returned so callers cannot alter the shared cached set; calling _valueSet()
		// first guarantees valueSet is built before it is copied.
		DeliveryStatus[] returnValue = new DeliveryStatus[_valueSet().length];
		System.arraycopy(valueSet, 0, returnValue, 0, valueSet.length);
		return returnValue;
	}

	public EnumeratedType[] getValueSet()
	{
		return getDeliveryStatusSet();
	}

	protected EnumeratedType[] valueSet()
	{
		return _valueSet();
	}

	protected EnumeratedType[] getLocaleSet(Locale _locale)
	{
		EnumeratedType[] localeSet = null;
		// The table is created lazily, and on that first call the lookup is skipped because the
		// new table is empty.
		if (localeSets == null)
		{
			localeSets = new Hashtable();
		}
		else
		{
			localeSet = (EnumeratedType[]) localeSets.get(_locale);
		}

		if (localeSet == null)
		{
			try
			{
				localeSet = initializeLocaleSet(_locale);
			}
			catch (Throwable e)
			{
			}
			localeSets.put(_locale, localeSet);
		}
		return localeSet;
	}

	static EnumeratedType[] initializeLocaleSet(Locale _locale)
	   throws Throwable
	{
		return instantiateSet(DeliveryStatus.class.getMethod("newDeliveryStatus", new Class[]
		{
			java.lang.Integer.TYPE
		}), CLASS_RESOURCE, _locale);
	}
}
