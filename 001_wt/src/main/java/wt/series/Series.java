/*
 * Base type for series values: it holds the string value, creates concrete series by class name,
 * and derives equality and hashing from the subclass comparison and the unique series name.
 * newSeries maps a series name through WTProperties to a class, loads it through the
 * getClassForName cache and calls its public no-arg constructor; the two-argument form then stores
 * a value through the subclass setValue.
 */
package wt.series;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.io.IOException;
import java.io.ObjectInput;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

@GenAsObjectMappable(interfaces = Cloneable.class, extendable = true, versions = -4274618656431536883L, properties = @GeneratedProperty(name = "value", type = String.class, accessors = @PropertyAccessors(setAccess = SetAccess.PROTECTED), supportedAPI = SupportedAPI.PUBLIC, javaDoc = "The current value of an increment in the series.", constraints = @PropertyConstraints(upperLimit = 60)))
public abstract class Series extends _Series {

	// Read once at class load from wt.series.verbose with default false; a failure to read
	// properties leaves it false.
	protected static final boolean VERBOSE;
	static {
		boolean value = false;
		try {
			value = WTProperties.getLocalProperties().getProperty("wt.series.verbose", value);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			VERBOSE = value;
		}
	}

	@Override
	public String toString() {
		return getValue();
	}

	// The property named seriesName holds the class name and falls back to seriesName itself, so a
	// fully qualified class name also works directly. Each listed checked failure, including
	// property loading, becomes SeriesConstructionException with message key 6.
	public final static Series newSeries(final String seriesName) throws SeriesException {
	    try {
	        final String property =
	            WTProperties.getLocalProperties().getProperty(seriesName,seriesName);
	        Class seriesClass = getClassForName(property);
	        return (Series) seriesClass.getConstructor().newInstance();
	    } catch(final IOException e) {
	        throw new SeriesConstructionException(e,"wt.series.seriesResource","6",null);
	    }catch (final ClassNotFoundException exception) {
	        throw new SeriesConstructionException(exception,"wt.series.seriesResource","6",null);
	    } catch (final NoSuchMethodException exception) {
	        throw new SeriesConstructionException(exception,"wt.series.seriesResource","6",null);
	    } catch (final SecurityException exception) {
	        throw new SeriesConstructionException(exception,"wt.series.seriesResource","6",null);
	    } catch (final InvocationTargetException exception) {
	        throw new SeriesConstructionException(exception,"wt.series.seriesResource","6",null);
	    } catch (final IllegalAccessException exception) {
	        throw new SeriesConstructionException(exception,"wt.series.seriesResource","6",null);
	    } catch (final InstantiationException exception) {
	        throw new SeriesConstructionException(exception,"wt.series.seriesResource","6",null);
	    }
	}

	public final static Series newSeries(final String seriesName, final String seriesValue)
	throws SeriesException {
		// Any validation in the subclass setValue applies, and a veto is wrapped in
		// SeriesException.
		final Series series = newSeries(seriesName);
		try {
			series.setValue(seriesValue);
			return series;
		} catch (final WTPropertyVetoException e) {
			throw new SeriesException(e);
		}
	}
	static final long serialVersionUID = 1;


	public abstract void reset() throws SeriesException, WTPropertyVetoException;

	public abstract void increment() throws SeriesException, WTPropertyVetoException;

	public abstract void decrement() throws SeriesException, WTPropertyVetoException;

	public abstract boolean equals(Series series);

	public abstract boolean lessThan(Series series);


	public abstract boolean greaterThan(Series series);


	private static final Map classCache = Collections
			.synchronizedMap(new HashMap());

	@Override
	boolean readVersion_4274618656431536883L(ObjectInput in,
			long originVersion, boolean superAlreadyRead)
			throws IOException, ClassNotFoundException {
		// Restores only the value field.
		this.value = (String) in.readObject();
		return true;
	}

	@Override
	public boolean equals(Object s) {
		if (s instanceof Series)
			return equals((Series) s);
		return super.equals(s);
	}
	@Override
	public int hashCode() {
		int result = getUniqueSeriesName().hashCode();
		String val = getValue();
		result =
			result ^ ((val != null) ? val.hashCode() : System.identityHashCode(this));
		return result;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	// Writes the field directly and skips any validation in setValue overrides.
	public void setValueWithoutValidating(String value) throws WTPropertyVetoException {
		this.value = value;
	}
	// MulticharacterSeries extends this with its series name.
	public String getUniqueSeriesName() {
		return getClass().getName();
	}
	// caches both loaded classes and the failure of a lookup
	public static Class getClassForName(String className) throws ClassNotFoundException
	{
    	// A failed lookup stores the exception itself, so later calls rethrow that same instance
    	// without trying Class.forName again.
    	Object value = classCache.get( className );
    	if ( value == null )
    	{
    		try {
				Class c = Class.forName(className);
				value = c;
			} catch (ClassNotFoundException e)
			{
				value = e;
			}
			classCache.put(className,value);
    	}
		if ( value instanceof ClassNotFoundException )
			throw (ClassNotFoundException)value;
		else
			return (Class)value;
	}
}
