/*
 * Represents a fixed piece of SQL keyword text, such as ROWNUM, the column wildcard or NULL, used
 * as a select-list column expression with no table behind it. The shared constants, the Keyword
 * enum factories and the static copy factories all build instances that hold a text value and an
 * optional Java type. The typed factories replace NULL with the datastore's typed null expression,
 * which comes from a DMLGenerator that is looked up once and cached. The ColumnExpression methods
 * report no tables and no bind parameter and return the text itself as the SQL.
 */
package wt.query;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.dataservice.DatastoreUtilities;
import wt.dataservice.Oracle;
import wt.dataservice.ReservedWords;
import wt.pds.DMLGenerator;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/** KeywordExpression is a column in the select list which is not bound to a database column.
 */
public class KeywordExpression implements ColumnExpression, Serializable {

  private static final String RESOURCE = "wt.query.queryResource";
  private static final String CLASSNAME = KeywordExpression.class.getName();



    // instances
    public static final KeywordExpression ROWNUM = new KeywordExpression("ROWNUM", BigDecimal.class);
    /**
     * Its Java type is null, so it cannot be passed to the typed newKeywordExpression, whose
     * isAssignableFrom call needs a type.
     */
    public static final KeywordExpression COLUMN_WILDCARD = new KeywordExpression("*",null);
    public static final KeywordExpression NULL = new KeywordExpression("NULL", Object.class);

    /**
     * Keywords, each able to create a matching KeywordExpression.
     */
    public static enum Keyword {
        /**
         * ALL and DISTINCT use the default factories below, which take the constant's name as the
         * text and leave the Java type null.
         */
        ALL,
		DISTINCT,
		COLUMN_WILDCARD {
			public KeywordExpression newKeywordExpression() throws WTException
			{
				return new KeywordExpression("*");
			}

		},
		ROWNUM {
			public KeywordExpression newKeywordExpression() throws WTException
			{
                return new KeywordExpression(this.toString(), BigDecimal.class);
            }
		},
		/**
		 * The untyped factory throws UnsupportedOperationException because NULL needs a type for
		 * the DMLGenerator to build the matching null expression.
		 */
		NULL {
			public KeywordExpression newKeywordExpression() throws WTException
			{
				throw new UnsupportedOperationException();
			}

			public KeywordExpression newKeywordExpression(Class type) throws WTException {
                return new KeywordExpression(getDMLGenerator().getNullExpression(type), type);
            }
		};

		public KeywordExpression newKeywordExpression() throws WTException
        {
            return new KeywordExpression(this.toString());
        }


        /**
         * The type is ignored by default; only NULL overrides this to use it.
         */
        public KeywordExpression newKeywordExpression(Class type) throws WTException {
            return newKeywordExpression();
        }
    }

    private String value;
    private Class javaType;
    private String columnAlias;
    /**
     * Transient, so it is false again after deserialization.
     */
    private transient boolean advancedQueryEnabled;

    public String getValue()
    {
        return value;
    }

    private static DMLGenerator dmlGenerator = null;

    private KeywordExpression() {
        super();
    }

    public KeywordExpression(String value) {
        super();
        this.value = value;
    }

    private KeywordExpression(String value, Class type) {
        this(value);
        this.javaType = type;
    }

    public Class getJavaType() throws WTException
    {
        return javaType;
    }


    /**
     * Copies the text and Java type but not the column alias or the advanced-query flag; returns
     * null if getJavaType throws WTException.
     */
    public static KeywordExpression newKeywordExpression(KeywordExpression value)
    {
        KeywordExpression newKeywordExpression = null;
        try {
            newKeywordExpression = new KeywordExpression(value.getValue(), value.getJavaType());
        } catch (WTException e) {
            // ignored; null is returned
        }
        return newKeywordExpression;
    }

    /**
     * The value's Java type must be non-null and a supertype of type, or a QueryException is
     * thrown. Example: NULL (Object) with String passes, and its text becomes the generator's null
     * expression for String; ROWNUM (BigDecimal) with String throws.
     */
    public static KeywordExpression newKeywordExpression(KeywordExpression value, Class type) throws WTException
    {
        if(!value.getJavaType().isAssignableFrom(type)) {
            Object[] args = {value.getValue(), value.getJavaType().getName(), type.getName()};
            throw new QueryException(RESOURCE, "113", args);
        }
        String expression = value.getValue();
        if(expression.equals(NULL.getValue())) {
            expression = getDMLGenerator().getNullExpression(type);
        }
        return new KeywordExpression(expression, type);
    }

    /** Get the alias, if one has been set.
     * @return the column alias
     */
    public String getColumnAlias()
    {
        return columnAlias;
    }


    /** Provide an alternative name for an item in a query result.
     * @param columnAlias The alias to set
     * @throws WTPropertyVetoException If the alias is a reserved word or not a valid datastore identifier
     */
    public void setColumnAlias(String columnAlias) throws WTPropertyVetoException
    {
        // Both checks must pass: a reserved word or a string that is not a datastore identifier is
        // rejected and the alias stays unchanged.
        if(ReservedWords.isReservedWord(columnAlias) || !DatastoreUtilities.isDatastoreIdentifier(columnAlias)) {
            Object[] args = {columnAlias};
            throw new WTPropertyVetoException(RESOURCE, "119", args, new PropertyChangeEvent(this, "columnAlias", this.columnAlias, columnAlias));
        }
        this.columnAlias = columnAlias;
    }

    /**
     * True only when the flag is off and the text equals ROWNUM's; turning the flag on makes it
     * false even for ROWNUM.
     */
    public boolean isAdvancedQuery() throws WTException {
        return advancedQueryEnabled ? false : isEqual(this, ROWNUM);
    }

    public boolean isAdvancedQueryEnabled() {
        return advancedQueryEnabled;
    }
    public void setAdvancedQueryEnabled(boolean enabled)
    {
        advancedQueryEnabled = enabled;

    }
    /**
     * Like validate and setFromAlias below, returns 0 because the keyword is bound to no table and
     * sets no alias.
     */
    public int getFromCount()
    {
        return 0;
    }
    public int validate(TableExpression[] tableExpressions, int index)
          throws QueryException
    {
        return 0;
    }
    public int setFromAlias(String[] aliases, int index)
    {
        return 0;
    }
    public Object getBindParameter()
        throws WTException
    {
        return null;
    }
    /**
     * All arguments are ignored; the bare text is returned without the alias.
     */
    public String getExpression(boolean option, Vector vector,
                                Vector otherVector, boolean otherOption)
          throws QueryException
    {
        return value;
    }
    public List getClassAttributes()
    {
        return null;
    }


    // classMethods
    public static List list(boolean includeColumnWildcard, boolean includeRowNum)
    {
        // NULL always comes first; ROWNUM is added only when asked for and the default datastore
        // is Oracle; asking for the wildcard also adds the String "bindParameter", so not every
        // element is a KeywordExpression.
        Datastore ds = DataServiceFactory.getDefault().getDatastore();
        ArrayList v = new ArrayList();
        v.add(NULL);
        if (includeRowNum && (ds instanceof Oracle))
        {
            v.add(ROWNUM);
        }
        if (includeColumnWildcard)
        {
            v.add(COLUMN_WILDCARD);
            v.add("bindParameter");
        }
        return v;
    }


    /** Compare two keywords to determine if they are equal
     * @param onekeywordExpression One keyword
     * @param anothekeywordExpression The other keyword
     * @return true if the keywords are equal
     */
    public static boolean isEqual(KeywordExpression onekeywordExpression, KeywordExpression anothekeywordExpression)
    {
        // Compares text only, ignoring type and alias; a null value on either argument throws
        // NullPointerException.
        return onekeywordExpression.getValue().equals(anothekeywordExpression.getValue());
    }

    /** Get a String representation of the KeywordExpression.
     * @return the String value
     */
    public String toString()
    {
        // Example: ROWNUM with alias rn gives "ROWNUM rn".
        StringBuilder sb = new StringBuilder(value);
        if(columnAlias != null) {
            sb.append(' ').append(columnAlias);
        }
        return sb.toString();
    }

    private static DMLGenerator getDMLGenerator()
    {
        // The first call fetches the generator from the default factory and stores it in the
        // static field; later calls reuse it.
        if(dmlGenerator == null) {
            DataServiceFactory f = DataServiceFactory.getDefault();
            dmlGenerator = (DMLGenerator)f.get(wt.pds.DMLGenerator.class);
        }
        return dmlGenerator;
    }
}
