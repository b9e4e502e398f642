/*
 * Persistable record that maps one value of a named series to the sort id string used to order
 * that value. All three generated properties are required and have package-level getters, so only
 * code in wt.series reads them directly. Query code such as SeriesSortIdCleanser uses the public
 * column constants to build QuerySpec selects and joins.
 */
package wt.series;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;

/**
 * The composite unique key on uniqueSeriesName+value lets each series hold at most one sort id per
 * value.
 */
@GenAsPersistable(serializable = Serialization.EXTERNALIZABLE_BASIC,
	properties = {
    @GeneratedProperty(name = "uniqueSeriesName", type = String.class,
    				   constraints = @PropertyConstraints(required = true),
    				   accessors=@PropertyAccessors(getAccess = GetAccess.PACKAGE)),
    @GeneratedProperty(name = "value", type = String.class,
    				   constraints = @PropertyConstraints(required = true),
    			       accessors=@PropertyAccessors(getAccess = GetAccess.PACKAGE)),
    @GeneratedProperty(name = "sortId", type = String.class,
    				   constraints = @PropertyConstraints(required = true),
    				   accessors=@PropertyAccessors(getAccess = GetAccess.PACKAGE)) },
    tableProperties = @TableProperties(compositeUnique1 = "uniqueSeriesName+value"))

public final class SeriesSortValue extends _SeriesSortValue {
    
		static final long serialVersionUID = 1;
		
		public static final String NULL = "null";
		// These strings must match the generated property names, because they are passed as
		// attribute names to ClassAttribute and SearchCondition.
		public static final String SERIES_NAME_JOIN_COLUMN = "uniqueSeriesName";
		public static final String SERIES_VALUE_JOIN_COLUMN = "value";
		public static final String SERIES_SORT_COLUMN = "sortId";
		
		// Package-private factory that stores the three strings as given, without checking their
		// format.
		static SeriesSortValue newSeriesSortValue(String uniqueSeriesName, String value, String sortId) throws WTException{
			SeriesSortValue newValue = new SeriesSortValue();
			newValue.initialize(uniqueSeriesName,value,sortId);
			return newValue;
		}
		
		protected void initialize(String uniqueSeriesName, String value, String sortId) throws WTException{
			this.uniqueSeriesName = uniqueSeriesName;
			this.value = value;
			this.sortId = sortId;
		}

		@Override
		public String getIdentity() {
			// For example, series "Main", value "B" and sort id "002" give "Main (B) = 002".
			return uniqueSeriesName + " (" + value + ") = " + sortId;
		}

		@Override
		public String getType() {
			return CLASSNAME;
		}

		public void checkAttributes() throws InvalidAttributeException {

		}
    
    
}
