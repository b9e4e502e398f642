/*
 * Backs an enumerated type whose instances are built from the SeriesRangeSelectorRB resource
 * bundle. The default set is built once on first use and then shared. Sets for other locales are
 * built on request and cached per locale. Instances come from newSeriesRangeSelector, which
 * instantiateSet is given by reflection.
 */
package wt.series;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _SeriesRangeSelector extends EnumeratedType {

	static final long	serialVersionUID	= 1L;
	static final String	RESOURCE			= "wt.series.seriesResource";
	/**
	 * Computed by creating an instance while the class initializes.
	 */
	static final String	CLASSNAME			= (new SeriesRangeSelector()).getClass().getName();
	final static String	CLASS_RESOURCE		= "wt.series.SeriesRangeSelectorRB";
	static Hashtable	localeSets;

	// the actual set of instances is created lazily, on first use
	private volatile static EnumeratedType	valueSet[]	= null;


	/**
	 * Double-checked: valueSet is volatile, so a thread that sees it non-null also sees the
	 * finished array, and the lock keeps the set from being built twice. Any failure is rethrown
	 * as ExceptionInInitializerError.
	 */
	static EnumeratedType[] _valueSet() {
		if (valueSet == null) {
			synchronized (_SeriesRangeSelector.class) {
				try {
					if (valueSet == null) {
						valueSet = initializeLocaleSet(null);
					}
				} catch ( Throwable anyProblem ) {
					throw new ExceptionInInitializerError(anyProblem);
				}
			}
		}
		return valueSet;
	}

	public static SeriesRangeSelector newSeriesRangeSelector(int key) throws IllegalAccessException {
		// The key goes to validateFriendship before an instance is made; this is the method that
		// initializeLocaleSet passes to instantiateSet.
		validateFriendship(key);
		return (new SeriesRangeSelector());
	}

	public static SeriesRangeSelector toSeriesRangeSelector(String value) throws WTInvalidParameterException {
		return (SeriesRangeSelector) (toEnumeratedType(value, _valueSet()));
	}

	public static SeriesRangeSelector getSeriesRangeSelectorDefault() {
		return (SeriesRangeSelector) (defaultEnumeratedType(_valueSet()));
	}

	public static SeriesRangeSelector[] getSeriesRangeSelectorSet() {
		// Calling _valueSet() first makes sure valueSet is filled before the copy; callers get a
		// fresh array, so changing it leaves the shared set intact.
		SeriesRangeSelector	theValueSet[]	= new SeriesRangeSelector[_valueSet().length];
		System.arraycopy(valueSet, 0, theValueSet, 0, valueSet.length);
		return theValueSet;
	}

	public EnumeratedType[] getValueSet() {
		return getSeriesRangeSelectorSet();
	}

	protected EnumeratedType[] valueSet() {
		return _valueSet();
	}

	protected EnumeratedType[] getLocaleSet(Locale locale) {
		EnumeratedType	specificLocale[]	= null;
		// The cache map is created on the first call, so that call always builds the set for its
		// locale.
		if (localeSets == null) {
			localeSets = new Hashtable();
		} else {
			specificLocale = (EnumeratedType[]) (localeSets.get(locale));
		}
		if (specificLocale == null) {
			try {
				specificLocale = initializeLocaleSet(locale);
			} catch ( Throwable anyProblem ) {
			}
			localeSets.put(locale, specificLocale);
		}
		return specificLocale;
	}

	static EnumeratedType[] initializeLocaleSet(Locale useLocale) throws Throwable {
		return instantiateSet(SeriesRangeSelector.class.getMethod("newSeriesRangeSelector", new Class[] { Integer.TYPE }), CLASS_RESOURCE, useLocale);
	}

}
