/*
 * Supplies the value set and the per-locale value sets for the UnitReplicationStatus enumerated
 * type, building on EnumeratedType. The shared set is built once, under a class lock, by
 * initializeLocaleSet(null). That method passes the newUnitReplicationStatus factory, found by
 * reflection, and the UnitReplicationStatusRB bundle name to instantiateSet. Per-locale sets are
 * built the same way and cached in localeSets. Name lookup, the default value and the copied set
 * all read through _valueSet().
 */
package wt.replication.unit;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _UnitReplicationStatus extends EnumeratedType
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.replication.unit.unitResource";
	static final String CLASSNAME = new UnitReplicationStatus().getClass().getName();
	static final String CLASS_RESOURCE = "wt.replication.unit.UnitReplicationStatusRB";
	static Hashtable localeSets;
	private static volatile EnumeratedType[] valueSet = null;

	static EnumeratedType[] _valueSet()
	{
		// Double-checked locking: the volatile field lets later callers skip the lock, and the
		// second check stops two threads that both saw null from building the set twice.
		if (valueSet == null)
			synchronized (_UnitReplicationStatus.class)
			{
				if (valueSet == null)
				{
					try
					{
						valueSet = initializeLocaleSet(null);
					}
					catch (Throwable _t)
					{
						// Any failure, checked or not, reaches callers as an Error rather than as
						// a declared exception.
						throw new ExceptionInInitializerError(_t);
					}
				}
			}
		return valueSet;
	}

	public static UnitReplicationStatus newUnitReplicationStatus(int ordinal) throws IllegalAccessException
	{
		validateFriendship(ordinal);
		return new UnitReplicationStatus();
	}

	public static UnitReplicationStatus toUnitReplicationStatus(String name) throws WTInvalidParameterException
	{
		return (UnitReplicationStatus) toEnumeratedType(name, _valueSet());
	}

	public static UnitReplicationStatus getUnitReplicationStatusDefault()
	{
		return (UnitReplicationStatus) defaultEnumeratedType(_valueSet());
	}

	public static UnitReplicationStatus[] getUnitReplicationStatusSet()
	{
		// _valueSet() must run before the arraycopy below, because that copy reads the field
		// directly and the field is null until the first build.
		UnitReplicationStatus[] temp = new UnitReplicationStatus[_valueSet().length];
		System.arraycopy(valueSet, 0, temp, 0, valueSet.length);
		return temp;
	}

	public EnumeratedType[] getValueSet()
	{
		return getUnitReplicationStatusSet();
	}

	protected EnumeratedType[] valueSet()
	{
		return _valueSet();
	}

	protected EnumeratedType[] getLocaleSet(Locale locale)
	{
		EnumeratedType[] ret = null;
		// On the first call the table is created and the lookup is skipped, since the empty table
		// can hold nothing yet.
		if (localeSets == null)
			localeSets = new Hashtable();
		else
			ret = (EnumeratedType[]) localeSets.get(locale);
		if (ret == null)
		{
			try
			{
				ret = initializeLocaleSet(locale);
			}
			catch (Throwable _t)
			{
			}
			localeSets.put(locale, ret);
		}
		return ret;
	}

	static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable
	{
		return instantiateSet(UnitReplicationStatus.class.getMethod("newUnitReplicationStatus", new Class[] { Integer.TYPE }),
							  "wt.replication.unit.UnitReplicationStatusRB", locale);
	}
}
