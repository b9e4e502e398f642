package wt.query;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.dataservice.DatastoreUtilities;
import wt.dataservice.PostgreSQL;
import wt.dataservice.ReservedWords;
import wt.dataservice.SQLServer;
import wt.fc.EvolvableHelper;
import wt.pds.DMLGenerator;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * implementation for  query constants
 */

public class ConstantExpression implements ColumnExpression, Externalizable {
	private static final String RESOURCE = "wt.query.queryResource";
	private static final String CLASSNAME = ConstantExpression.class.getName();
	/*
	* the value
	*/
	private Object value;
	/*
		useEscape controls the handling of escape sequences in string values;
		useBind controls whether the value will eventually replace the parameter
		placeholder in the sql string
	*/
	private boolean useEscape = false ;
	private boolean useBind = true ;

	private String columnAlias;
	private transient boolean advancedQueryEnabled;
	final static long serialVersionUID = 1L;
	/**
	 * @serial
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2448767629363792263L;

	/**
	 * @serial Old serial version UID.
	 */
	protected static final long OLD_FORMAT_VERSION_UID = 7500008645429815773L;

	/*
	 *  constant to represent the bind parameter
	 */
	private static final String PLACEHOLDER = (new Character('?')).toString();
	/**
	 * Static instance of DMLGenerator.
	 */
	private static DMLGenerator dmlGenerator = null;
	private static final String SINGLE_QUOTE_TOKEN  = Character.toString('\'');
	private static final String DOUBLE_SINGLE_QUOTE = "''";


	/**
	 * Write serialized version of object.
	 * @param output <code>ObjectOutput</code> stream for serialized object
	 * @exception IOException
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		// The field order here must match both readVersion2448767629363792263L and the OLD_FORMAT
		// branch of readOldVersion. advancedQueryEnabled is transient and reads back as false.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeObject(columnAlias);
		output.writeBoolean(useBind);
		output.writeBoolean(useEscape);
		output.writeObject(value);
	}

	/**
	 * Read serialized object.
	 *
	 * @param input       <code>ObjectInput</code> stream for input object
	 * @throws ClassNotFoundException
	 * @throws IOException
	 * @see   Externalizable
	 */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		readVersion(this, input, input.readLong(), false, false);
	}

	/**
	 * Read serialized object.
	 *
	 * @param input         ObjectInput stream
	 * @param latestVersion version UID of object being read
	 * @param blob          indicates if data for this object is retreived from database
	 * @param expect        indicates whether data is expected for this object
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	protected boolean readVersion(ConstantExpression obj, ObjectInput input, long latestVersion, boolean blob, boolean expect)
	        throws IOException, ClassNotFoundException {
		boolean needToRewriteEvobj = true;
		if (latestVersion == EXTERNALIZATION_VERSION_UID) {
			needToRewriteEvobj = readVersion2448767629363792263L(input, latestVersion, expect);
		} else {
			// Older streams are still readable. When they come from a PDS blob, a rewrite is
			// requested so the stored blob moves to the current format.
			needToRewriteEvobj = readOldVersion(input, latestVersion, blob, expect);
			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return needToRewriteEvobj;
	}

	/**
	 * Read serialized object for old version(s).
	 *
	 * @param input    ObjectInput stream
	 * @param readUID  version UID of object being read
	 */
	private boolean readOldVersion(ObjectInput input, long readUID, boolean setupBlobProperty, boolean doToBlobPropertyFlag)
	        throws IOException, ClassNotFoundException {
		boolean retVal = true; // retVal is for determining if we need to rewrite the evolvable/blobbed
		// object

		if (readUID == OLD_FORMAT_VERSION_UID) {
			columnAlias = (String) input.readObject();
			useBind = input.readBoolean();
			useEscape = input.readBoolean();
			value = input.readObject();
		} else {
			StringBuffer buf = new StringBuffer("Local class not compatible:");

			buf.append(" stream classdesc externalizationVersionUID=");
			buf.append(readUID);

			buf.append(" local class externalizationVersionUID=");
			buf.append(EXTERNALIZATION_VERSION_UID);
			// Any unknown version UID is rejected rather than guessed at.
			throw new InvalidClassException(CLASSNAME, buf.toString());
		}
		return retVal;
	}

	/**
	 *
	 * @return java.lang.Object
	 */
	public Object getValue() {
		return value;
	}

	public boolean isUseEscape() {
		return this.useEscape;
	}

	public void setUseEscape(boolean useEscape) {
		this.useEscape = useEscape;
	}

	public boolean isUseBind() {
		return this.useBind;
	}

	public void setUseBind(boolean useBind) {
		this.useBind = useBind;
	}

	/*
		defaults to the placeholder character as value
	*/
	public ConstantExpression() {

		// A public no-arg constructor is required by Externalizable.
		this(new Character('?'));
	}
	/*
		string based values are stored as strings
	*/
	public ConstantExpression(Object val) {
		value = val ;
		// String-based values other than String are stored as their toString text, so the default
		// Character '?' is kept as the String "?".
		if ( isStringBased(val) ) {
			value = val==null ? null : val.toString() ;
		}
	}
	/*
		constant with explicit bind setting
	*/
	public ConstantExpression(Object val, boolean useBindParam) {
		this(val) ;
		useBind = useBindParam ;
	}
	/*
		character constant
	*/
	public ConstantExpression(String val) {
		// The value is stored directly, with useBind left at true.
		value = val ;
	}
	/*
     newExpression creates the wrapper object for a constant
			Date and subclasses get their own
			all others get string based
	*/
	static public ColumnExpression newExpression(Object obj, String className) {

		ColumnExpression exp = null ;

		Class cls = null ;
		try {
			// An unknown class name is not an error and falls back to a plain ConstantExpression.
			// So does a Date type for which DateExpression returns null.
			cls = Class.forName(className) ;
			if ( Date.class.isAssignableFrom(cls) ) {
				exp = DateExpression.newExpression(obj, className) ;
			}
		} catch (ClassNotFoundException cnf ) {

		}
		if (exp==null) {
			exp = new ConstantExpression(obj) ;
		}

		return exp ;
	}
	/**
	 * A convenience method for generating the appropriate ConstantExpression subtype
	 * based on the class of an this object. This method makes recursive calls to
	 * newExpression() method of subtypes of this object whenever possible.
	 * @param obj
	 * @return the created expression
	 */
	static public ColumnExpression newExpression(Object obj) {
		// A null object yields no expression at all, not a constant null.
		return obj == null ? null : newExpression(obj, obj.getClass().getName());
	}
	/**
	 * Attribute alias for column
	 * @return java.lang.String
	 */
	public String getColumnAlias() {
		return this.columnAlias;
	}
	/**
	 * Attribute alias for column
	 * @param alias the column alias
	 */
	public void setColumnAlias(String alias) throws WTPropertyVetoException {
		// Reserved words and invalid datastore identifiers are vetoed with message 119, and the
		// old alias is kept.
		if (ReservedWords.isReservedWord(alias) == false && DatastoreUtilities.isDatastoreIdentifier(alias) == true) {
			this.columnAlias = alias;
		} else {
			Object[] args = { alias };
			throw new WTPropertyVetoException(RESOURCE, "119", args, new PropertyChangeEvent(this, "columnAlias",
			        this.columnAlias, alias));
		}
	}

	public Class getJavaType() throws WTException {
		return value == null ? null : value.getClass() ;
	}
	/*
		always returns false
	*/
	public boolean isAdvancedQuery() throws WTException {
		return false ;
	}
	/**
	 * Attribute advancedQueryEnabled for query
	 * @return boolean attribute
	 */
	public boolean isAdvancedQueryEnabled() {
		return this.advancedQueryEnabled;
	}

	/**
	 * Attribute advancedQueryEnabled for query
	 */
	public void setAdvancedQueryEnabled(boolean enabled) {
		advancedQueryEnabled = enabled;
	}
	/*
		always returns zero
	*/
	public int getFromCount() {
		return 0 ;
	}
	/**
	 * validates the expression
	 * @param tables an array of tables used in the expressions
	 * @param offset index of first table in the array of
	 * tables to apply to this expression. Changes to indicate
	 * the index of the first table _not_ used in the expression
	 * @exception QueryException
	 *
	 * @return the next avaliable index in the array of tables
	 */
	public int validate(TableExpression tables[], int offset) throws QueryException {
		// A null value is rejected. The method consumes no tables, so it returns 0 regardless of
		// offset.
		if ( this.getValue()==null ) {
			throw new QueryException(RESOURCE,"100",null);
		}
		return 0 ;
	}
	/**
	 *  validates the expression
	 * @param aliases an array of aliases used in the expressions
	 * @param offset index of first alias in the array of
	 * aliases to apply to this expression. Changes to indicate
	 * the index of the first alias _not_ used in the expression
	 *
	 * @return the next avaliable index in the array of aliases
	 */
	public int setFromAlias(String aliases[], int offset)  {
		return 0 ;
	}
	/**
	 * returns the bind parameter value, or null if
	 * bind parameters are not used
	 * throws WTException
	 */
	public Object getBindParameter() throws WTException {
		Object param = null ;
		if (useBind) {
			param = this.value ;
			// Escapes are stripped only when no unescaped % or _ remains. Otherwise the value is
			// bound as is and the ESCAPE clause from getExpression interprets the backslashes.
			// Example: a\_b with useEscape binds a_b.
			if ( isStringBased(param) && isUseEscape() && !isUnescapedMatcher() ) {
				param = stripEscape((String)param) ;
			}
		}
		return param ;
	}


	/*
		returns SQL expression corresponding to this object
		if the usePlaceHolder argument is true then the
		expression returned will be equivalent to SQL
		prepared statement  findAll where ? = ?
		if the usePlaceHolder argument is false then the
		expression returned will repesent the exact
		value of the value field.

		An ESCAPE clause is appended when the value needs
		escaping and contains unescaped matchers.
	*/
	public String getExpression(boolean usePlaceHolder, Vector baseSelTables, Vector pathFroms, boolean escapeFlag) throws QueryException {
		String expr = null ;
		// With binding off, a literal is always rendered, whatever the caller asked for.
		if ( !useBind ) {
			usePlaceHolder = false ;
		}
		// Postgres is a different breed.  An escape clause is necessary there.
		Datastore datastore = DataServiceFactory.getDefault().getDatastore();
		boolean isPostgres = (datastore instanceof PostgreSQL);
		if ( usePlaceHolder ) {
			// Adds an ESCAPE clause only when escaping is on or the datastore is PostgreSQL, the
			// value has a backslash before %, _ or \, and an unescaped wildcard remains.
			if ( (isUseEscape() || isPostgres) && isEscapeNeeded() && isUnescapedMatcher() ) {
				StringBuffer buf = new StringBuffer() ;
				buf.append(PLACEHOLDER) ;
				buf.append(' ').append("ESCAPE ").append(' ') ;
				buf.append('\'') ;
				// Gives ESCAPE '\' except on PostgreSQL without useEscape, where the clause is
				// ESCAPE ''.
				if ( isUseEscape() || !isPostgres ) buf.append('\\') ;
				buf.append('\'').append(' ') ;
				expr = buf.toString() ;
			} else {
				expr = PLACEHOLDER ;
			}
		} else if ( isStringBased(this.value) ) {
			// see if we need to escape this string.
			String strVal = (String)this.value;
			if ( isUseEscape() && !isUnescapedMatcher() ) {
				strVal = stripEscape(strVal);
			}
			// The tokenizer also returns the quote delimiters, so each quote is doubled: O'Brien
			// renders as 'O''Brien'.
			final StringTokenizer tokenizer = new StringTokenizer(strVal, "'", true);
			StringBuffer buf = new StringBuffer();
			// On SQL Server the literal gets the N prefix, which makes it a national-character
			// literal.
			if (datastore instanceof SQLServer) {
				buf.append('N');
			}
			buf.append('\'');
			while (tokenizer.hasMoreTokens()) {
				final String token = tokenizer.nextToken();
				if (token.equals("'")) {
					buf.append(token).append(token);
				} else {
					buf.append(token);
				}
			}
			buf.append('\'');
			if ( (isUseEscape() || isPostgres) && isEscapeNeeded() && isUnescapedMatcher() ) {
				buf.append(' ').append("ESCAPE ").append(' ') ;
				buf.append('\'') ;
				if ( isUseEscape() || !isPostgres ) buf.append('\\') ;
				buf.append('\'').append(' ') ;
			}
			expr = buf.toString();
		} else if ( this.value instanceof  Boolean ) {
			// Booleans render as 1 or 0, not as true or false.
			expr = ((Boolean)value).booleanValue() ? "1" : "0";
		} else {
			// A null value renders as the bare word null. Numbers and dates use their toString
			// form.
			expr = value==null ? "null" : this.value.toString() ;
		}
		return expr  ;
	}
	/**
	 * returns a List of ClassAttribute instances that are
	 * are used in this expression. This list is used to
	 * ensure that joins are present to all <code>from</code>
	 * clauses referenced from
	 * <code>ClassAttribute</code> currentTable attributes that
	 * are part of this expression.
	 */
	public List getClassAttributes() {
		return null;
	}

	private boolean readVersion2448767629363792263L(ObjectInput input, long latestVersion, boolean expect) throws IOException, ClassNotFoundException {
		columnAlias = (String) input.readObject();
		useBind = input.readBoolean();
		useEscape = input.readBoolean();
		value = input.readObject();
		return true;
	}

	public static boolean isUnescaped(String str, char ch) {
		return unescapedFirstIndex(str, ch) != -1 ;
	}

	public static int unescapedFirstIndex(String str, char ch) {
		int retIdx = -1 ;
		if ( str != null ) {
			int idx = 0 ;
			// Scans each occurrence of ch and counts the backslashes directly before it. By
			// default an even count means the character is unescaped: in a\\% the % at index 3 is
			// returned, while in a\% it is skipped. Returns -1 for null or when every occurrence
			// is escaped.
			while ((retIdx = str.indexOf(ch, idx))>=0) {
				// start at the first index, and work backwards
				// looking for odd number of slashes
				int numSlashes = 0 ;
				int slashIdx = retIdx-1 ;
				// The post-decrement steps back one character per backslash and stops at the first
				// non-backslash or at the string start.
				while (slashIdx>=0&&str.charAt(slashIdx--)=='\\') {
					numSlashes++ ;
				}
				boolean escapeResult = false;
				try {
					// Read for every candidate occurrence. When this property is true, any
					// preceding backslash, even a doubled one, marks the character as escaped. An
					// IOException leaves it false.
					escapeResult = WTProperties.getLocalProperties().getProperty("wt.query.constant.underscore.escape",false);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				if (escapeResult) {
					if (numSlashes>0) {
						// look for at least one slash - were are going for vague here
						break ;
					}
				} else {
					if (numSlashes%2==0) {
						// look for an even number slashes, which translates into no escaped
						// token because 2 slashes sequentially mean 1 real slash
						// if you have one slash to start with, then you have to have an
						// even number of pairs preceeding
						break ;
					}
				}
				// not positive yet
				idx = retIdx+1 ;
			}
		}
		return retIdx ;
	}

	public static boolean isEscapeNeeded(String str) {
		boolean retval = false ;
		if ( str != null ) {
			int nextIndex = 0 ;
			int nextChar = 0;
			int len = str.length() ;
			// True once some backslash is directly followed by %, _ or another backslash. A
			// trailing backslash ends the search with false.
			while (!retval && nextIndex<len) {
				nextIndex = str.indexOf('\\',nextIndex) ;
				if ( nextIndex >= 0 ) {
					nextIndex ++ ;
					if ( nextIndex==len ) {
						break ;
					}
					nextChar = str.charAt(nextIndex) ;
					retval = (nextChar=='%' || nextChar=='_' || nextChar=='\\') ;
				} else {
					break ;
				}
			}

		}
		return retval ;
	}

	public static boolean isStringBased(String clsName) throws WTException  {
		try {
			return isStringBased(Class.forName(clsName)) ;
		} catch (ClassNotFoundException cnf ) {
			// if the conversion can't be made
			throw new WTException(cnf) ;
		}
	}

	/**
	 * Anything that is not a Date, Number or Boolean counts as string based, so a Character or any
	 * other object is quoted as text.
	 */
	public static boolean isStringBased(Class cls) {
		return !Date.class.isAssignableFrom(cls) &&
		       !Number.class.isAssignableFrom(cls) &&
		       !Boolean.class.isAssignableFrom(cls) ;
	}
	/**
	 * Requires a non-null value, because value.getClass() is dereferenced.
	 */
	public boolean isEscapeNeeded() {
		return isStringBased(value.getClass()) && isEscapeNeeded(value.toString()) ;
	}

	/**
	 * Requires a non-null value. True when an unescaped % or _ is present.
	 */
	public boolean isUnescapedMatcher() {
		return isStringBased(value.getClass()) &&
				(isUnescaped(value.toString(), '%') ||
				 isUnescaped(value.toString(), '_') );
	}

	public String toString() {
		String exp=null ;
		try {
			// Always renders the literal form, ignoring useBind. Returns null if rendering fails.
			exp = getExpression(false, null, null, false);
		} catch ( QueryException e) {
			e.printStackTrace();
		}

		return exp ;
	}

	/**
	 * Strips out the escapes from the string.
	 * @param str
	 * @return str with the escaped escapes unescaped
	 */

	private static String stripEscape(String str) {
		// A backslash before a backslash becomes one backslash, and one before % or _ is dropped.
		// Any other backslash, including a trailing one, is kept. Example: a\\b\%c becomes a\b%c.
		int len = str.length();
		StringBuilder newStr = new StringBuilder();
		for (int i = 0; i < len; i++) {
			char ch = str.charAt(i);
			if (ch == '\\' && i + 1 < len) {
				char ch2 = str.charAt(i + 1);
				if (ch2 == '\\') {
					newStr.append('\\');
					i++;
				} else if (ch2 != '%' && ch2 != '_') {
					newStr.append('\\');
				}
			} else {
				newStr.append(ch);
			}
		}
		return newStr.toString();
	}


	/**
	 * convenience method to get the class type of the object and determine if
	 * it is a string that needs to be escaped in sql statements
	 */
	public static boolean isStringBased(Object obj) {
		// A null object is never string based, so null values skip quoting and escape stripping
		// everywhere.
		return obj==null ? false : isStringBased(obj.getClass()) ;
	}

	/**
	 * Return the JDBC driver dependent implementation of DMLGenerator.
	 * @return DMLGenerator Generator of DML for PersistenceBroker
	 */
	private DMLGenerator getDMLGenerator() {
		// Cached in a static field without synchronization, so concurrent first calls may each
		// fetch the generator.
		if (dmlGenerator == null) {
			dmlGenerator = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);
		}
		return dmlGenerator;
	}


}
