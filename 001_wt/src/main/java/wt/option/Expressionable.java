/*
 * Persistable, federatable type whose expressionData property holds an expression as JSON in an
 * inline blob column, the same id-plus-members shape that ComplexExpressionData writes and parses.
 * LOADER_CACHE_KEY is a fixed string key declared for loader caching.
 */
package wt.option;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import wt.ufid.Federatable;

@GenAsPersistable(interfaces={
		Federatable.class}, properties={
				@GeneratedProperty(name = "expressionData", type = String.class,
				columnProperties = @ColumnProperties(columnType = ColumnType.INLINE_BLOB),
            	javaDoc = "The holds the expression string with description in JSON format. "
                + "the format will be like { expressionstring : 'EXP1 OR EXP2 OR EXP3', members : [{   id : 'EXP1',   expression: 'RED && BLUE'   description: 'some description'},{    id : 'EXP2',    expression: 'USA && CANADA'   description: 'some description'}, {    id : 'EXP3',    expression: 'SMALL && LARGE'}]}"
					)})
public interface Expressionable
    extends _Expressionable
{

    public static final String LOADER_CACHE_KEY = "EXPRESSIONABLE_OBJECT";
}
