/*
 * Computes a report column by reflectively calling a public method chosen by class and method
 * name, with arguments taken from other column definitions evaluated on the row. The constructor
 * checks ScriptModel permission, then resolves the method by name and parameter count, preferring
 * a static batch method that takes a WTArrayList and returns a Map. In single mode each getObject
 * call invokes the method for that row. In batch mode the caller runs addArguments for every row,
 * then processBatch, which calls the method once (or once per key); getObject then looks up each
 * row's result by its first argument value. Nested batch argument columns get the same
 * addArguments and processBatch calls passed on.
 */
package wt.query.report;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.collections.WTArrayList;
import wt.log4j.LogR;
import wt.query.qml.ScriptModel;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ScriptColumnDef extends ColumnDef implements Serializable {

	private static final String RESOURCE = "wt.query.report.reportResource";

	private static Logger LOGGER = LogR.getLogger(ScriptColumnDef.LOGGER_NAME);
	/**
	 * Return type recorded by initializeMethod; getType falls back to Object when it is null.
	 */
	private Class _type;
	private Method scriptMethod;
	/**
	 * For instance methods element 0 supplies the target object. In batch mode element 0 supplies
	 * the collected argument and lookup key, and element 1 supplies the grouping key when
	 * batchArgumentUseMap is set.
	 */
	private ColumnDef[] argumentColumnDefinitions;
	/**
	 * Set only when initializeMethod picks a Map-returning batch method.
	 */
	private boolean batch;
	/**
	 * True when the batch method takes two parameters (list, key), so arguments are grouped per
	 * key.
	 */
	private boolean batchArgumentUseMap = false;
	/**
	 * The batch fields are transient working state, live only between addArguments, processBatch
	 * and getObject.
	 */
	private transient WTArrayList batchArgumentList = null;
	private transient Map<Object,WTArrayList> batchArgumentMap = null;
	/**
	 * Maps each argument value to its result; null before processBatch and in list mode after a
	 * failure.
	 */
	private transient Map batchResultMap = null;
	/**
	 * Cause of the last failed batch call; getMultiObject returns it as the cell value when no
	 * result map exists.
	 */
	private transient Throwable batchException = null;

	@Override
	public Class getType() throws WTException { return (_type==null)?Object.class:_type; }

	@Override
	public String getQualifiedHeading() {
		return getHeading();
	}

	public ScriptColumnDef() {
		super();
	}

	public ScriptColumnDef(String heading, Locale theLocale, String theClassName, String theMethodName, ColumnDef[] args) throws WTPropertyVetoException, WTException {
		super();

		checkAllowed(theClassName,theMethodName);

		this.setName(heading);
		this.setHeading(heading);
		this.setLocale(theLocale);

		// Null args counts as zero arguments.
		int nargs = (args==null)?0:args.length;
		argumentColumnDefinitions = args;
		initializeMethod( theClassName, theMethodName, nargs);
		// No public method with that name and a matching parameter count was found; the message
		// carries class, method and count.
		if( scriptMethod==null ) {
			Object[] args1 = new Object[] {
					theClassName,theMethodName,Integer.valueOf(nargs)
			};
			throw new WTException(RESOURCE, "100", args1);
		}
	}

	@Override
	public Object getDisplay(Object[] row) throws WTException {
		Object result = null;

		// The raw value is turned into a display using the resolved type and this column's locale.
		result = DisplayFactory.getFactory().newDisplay( getObject(row), getType(), getLocale());
		return result;
	}

	@Override
	protected Object getObject( Object[] row ) throws WTException {
		return batch ? getMultiObject(row) : getSingleObject(row);
	}

	private Object getMultiObject( Object[] row ) throws WTException {
		Object result = null;

		if (LOGGER.isTraceEnabled()) LOGGER.trace("getMultiObject(): resultMap="+batchResultMap);

		if( batchResultMap==null ) {
			result = batchException;
		}
		else {
			// The key is the row's column 0 value, the same value collected in addArguments, so
			// the Map returned by the batch method must be keyed by those argument objects.
			Object key = argumentColumnDefinitions[0].getObject( row );
			result = batchResultMap.get( key );
			if (LOGGER.isDebugEnabled()) LOGGER.debug("getMultiObject(): key="+key+" result="+result);
		}

		return result;
	}

	private Object getSingleObject( Object[] row ) throws WTException {
		Object[] args = null;
		Object object = null;
		int i0 = 0;
		int nall = (argumentColumnDefinitions == null)
				? 0
				: argumentColumnDefinitions.length;
		int nargs = nall;
		// For an instance method, column 0 supplies the target and the remaining columns the
		// parameters. Example: three columns give the target from column 0 and args[0], args[1]
		// from columns 1 and 2.
		if( ! Modifier.isStatic( scriptMethod.getModifiers() ) ) {
			i0 = 1;
			object = argumentColumnDefinitions[0].getObject( row );
			nargs = nall - 1;
		}
		if( nargs > 0 ) {
			args = new Object[ nargs ];
			int j = 0;
			for( int i = i0; i < nall; i++ ) {
				args[ j ] = argumentColumnDefinitions[ i ].getObject( row );
				j++;
			}
		}

		// now make sure that the arguments are an appropriate type
		Class[] parameterTypes = scriptMethod.getParameterTypes();
		// Coercion: String parameters receive toString() of any value; a String value is parsed
		// into a primitive parameter, e.g. "42" into Integer 42 for an int; a parse failure
		// becomes a WTException. Null values are passed unchanged.
		for( int i = 0; i < parameterTypes.length; i++ ) {
			if( args[ i ] == null ) {
				continue;
			}
			if( parameterTypes[ i ].equals( String.class ) ) {
				args[ i ] = args[ i ].toString();
			}
			else if( args[ i ].getClass() == String.class ) {
				if (LOGGER.isInfoEnabled()) LOGGER.info("Coercing "+args[ i ]+" to "+parameterTypes[i]);
				try {
					if( parameterTypes[ i ].equals( Byte.TYPE ) ) {
						args[ i ] = Byte.parseByte( (String)args[ i ] );
					}
					else if( parameterTypes[ i ].equals( Short.TYPE ) ) {
						args[ i ] = Short.parseShort( (String)args[ i ] );
					}
					else if( parameterTypes[ i ].equals( Integer.TYPE ) ) {
						args[ i ] = Integer.parseInt( (String)args[ i ] );
					}
					else if( parameterTypes[ i ].equals( Long.TYPE ) ) {
						args[ i ] = Long.parseLong( (String)args[ i ] );
					}
					else if( parameterTypes[ i ].equals( Float.TYPE ) ) {
						args[ i ] = Float.parseFloat( (String)args[ i ] );
					}
					else if( parameterTypes[ i ].equals( Double.TYPE ) ) {
						args[ i ] = Double.parseDouble( (String)args[ i ] );
					}
					else if( parameterTypes[ i ].equals( Character.TYPE ) ) {
						args[ i ] = ( (String)args[ i ] ).charAt( 0 );
					}
					else if( parameterTypes[ i ].equals( Boolean.TYPE ) ) {
						args[ i ] = Boolean.parseBoolean( (String)args[ i ] );
					}
				}
				catch( NumberFormatException nfe ) {
					throw new WTException( nfe );
				}
			}
			else if( parameterTypes[ i ].equals( Long.TYPE ) && args[ i ] instanceof BigDecimal ) {
				// longValue drops the fraction, e.g. 12.7 becomes 12.
				args[ i ] = ( (BigDecimal)args[ i ] ).longValue();
			}
		}

		try {
			if (LOGGER.isTraceEnabled()) LOGGER.trace("ScriptColumnDef.getObject(): method="+scriptMethod+" arguments="+Arrays.toString(args));
			// String instance methods are invoked on the string form of the object
			if (scriptMethod.getDeclaringClass() == String.class && ! Modifier.isStatic(scriptMethod.getModifiers())) {
				if (object==null) {
					LOGGER.trace("ScriptColumnDef.getObject() returning null since object is null");
					return null;
				} else return scriptMethod.invoke(
					object.toString(),
					args
				);
			} else return scriptMethod.invoke(
					object,
					args
			);

		}
		catch( IllegalAccessException iae ) {
			// Each of the three reflection failures is logged and rethrown wrapped in WTException.
			LOGGER.warn("Exception during script method invocation",iae);
			throw new WTException( iae );
		}
		catch( IllegalArgumentException iae ) {
			LOGGER.warn("Exception during script method invocation",iae);
			throw new WTException( iae );
		}
		catch( InvocationTargetException ite ) {
			LOGGER.warn("Exception during script method invocation",ite);
			throw new WTException( ite );
		}
	}

	/**
	 * The single-object form is not supported here and always yields null; the -1 result index
	 * below likewise means no query column backs this definition.
	 */
	@Override
	protected Object getObject( Object row ) throws WTException { return null; }

	@Override
	public int getResultIndex() { return -1; }

	@Override
	public boolean isBatch() {
		// A column counts as batch when it is batch itself or any argument column is, so callers
		// also run the batch steps for nested scripts.
		boolean result = batch;
		if( ! result ) {
			int nargs = (argumentColumnDefinitions==null) ? 0 : argumentColumnDefinitions.length;
			for( int i=0; i<nargs; i++ ) {
				if( argumentColumnDefinitions[i].isBatch() ) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public void addArguments( Object[] row ) throws WTException {
		// Collects the column 0 value, grouped under the column 1 value in map mode; the list and
		// map are created on first use.
		if( batch ) {
			Object argument = argumentColumnDefinitions[0].getObject( row );
			Object key = (batchArgumentUseMap) ? argumentColumnDefinitions[ 1 ].getObject( row ) : null;
			if (LOGGER.isDebugEnabled()) LOGGER.debug("addArguments(): key="+key+" argument="+argument);
			if( batchArgumentUseMap ) {
				if( batchArgumentMap==null ) batchArgumentMap = new HashMap<Object,WTArrayList>();
				WTArrayList argumentList = batchArgumentMap.get( key );
				if( argumentList==null ) {
					argumentList = new WTArrayList();
					batchArgumentMap.put( key, argumentList );
				}
				argumentList.add( argument );
			}
			else {
				if( batchArgumentList==null ) batchArgumentList = new WTArrayList();
				batchArgumentList.add( argument );
			}
		}
		// Rows are forwarded to batch argument columns in both modes, so nested scripts collect
		// their own arguments.
		int nargs = (argumentColumnDefinitions==null) ? 0 : argumentColumnDefinitions.length;
		for( int i=0; i<nargs; i++ ) {
			if( argumentColumnDefinitions[i].isBatch() ) {
				argumentColumnDefinitions[i].addArguments(row);
			}
		}
	}

	@Override
	public void processBatch() throws WTException {
		// process entries in batch list
		if( batch ) {
			// clear any old result
			batchResultMap = null;
			batchException = null;

			// now make the call
			try {
				if (LOGGER.isInfoEnabled()) LOGGER.info("processBatch(): method="+scriptMethod);

				// arguments grouped by key: one call per key
				if( batchArgumentUseMap ) {
					batchResultMap = new HashMap();
					for( Map.Entry me : batchArgumentMap.entrySet() ) {
						Object key = me.getKey();
						WTArrayList list = (WTArrayList)me.getValue();
						// One static call per key with (list, key), e.g. keys A and B with lists
						// [p1, p2] and [p3] make two calls; putAll merges the results, so a later
						// key's entry replaces an equal argument key.
						Map map = (Map)scriptMethod.invoke( null, list, key );
						batchResultMap.putAll(map);
						if (LOGGER.isTraceEnabled()) LOGGER.trace("processBatch(): argument="+batchArgumentList+" result="+batchResultMap);
					}
					batchArgumentMap = null;
				}
				else {
					// List mode makes a single static call with every collected argument.
					batchResultMap = (Map)scriptMethod.invoke( null, batchArgumentList );
					if (LOGGER.isTraceEnabled()) LOGGER.trace("processBatch(): argument="+batchArgumentList+" result="+batchResultMap);
					batchArgumentList = null;
				}
			}
			catch( IllegalAccessException iae ) {
				LOGGER.warn("IllegalAccessException during script method invocation",iae);
				// The cause is stored rather than thrown; rows then read it through getMultiObject
				// when the result map was never set.
				batchException = iae.getCause();
			}
			catch( InvocationTargetException ite ) {
				LOGGER.warn("InvocationTargetException during script method invocation",ite);
				batchException = ite.getCause();
			}
		}

		// call process on parameter definitions
		int nargs = (argumentColumnDefinitions==null) ? 0 : argumentColumnDefinitions.length;
		// Nested batch argument columns are processed after this column's own call.
		for( int i=0; i<nargs; i++ ) {
			if( argumentColumnDefinitions[i].isBatch() ) {
				argumentColumnDefinitions[i].processBatch();
			}
		}
	}

	private static void checkAllowed( String className, String methodName ) throws WTException {
		if( ! ScriptModel.isAllowed(className,methodName) ) {
			ScriptModel.NotAllowedReason r = ScriptModel.whyNotAllowed(className,methodName);
			// When ScriptModel gives any reason other than these two, no exception is thrown and
			// construction continues.
			if( r==ScriptModel.NotAllowedReason.CLASSNAME ) {
				throw new WTException( RESOURCE, "101", new Object[] { className } );
			}
			else if( r==ScriptModel.NotAllowedReason.METHODNAME ) {
				throw new WTException( RESOURCE, "102", new Object[] { className, methodName } );
			}
		}
	}

	/**
	 * Scans public methods with the given name. A static method must take nargs parameters and an
	 * instance method nargs-1. A later match overwrites an earlier one of the same kind.
	 */
	private void initializeMethod(String className, String methodName, int nargs) throws WTException {
		if (LOGGER.isInfoEnabled()) LOGGER.info("initializeMethod(): className="+className+" methodName="+methodName+" argumentCount="+nargs);

		Method m1 = null;
		Method m2 = null;
		try {
			Class clazz = Class.forName(className);
			Method[] methods = clazz.getMethods();
			for (int i = 0; i < methods.length; i++) {
				int modifiers = methods[i].getModifiers();
				// instance methods take their target object from the first argument,
				// so they have one parameter less
				int nclargs = Modifier.isStatic(modifiers) ? nargs : nargs-1;
				if(		Modifier.isPublic(modifiers) &&
						methods[i].getName().equals(methodName)) {

					// a static method with one or two parameters whose first parameter
					// accepts a WTArrayList and which returns a Map is a batch method
					Class[] types = methods[i].getParameterTypes();
					if (LOGGER.isDebugEnabled()) LOGGER.debug("initializeMethod(): argumentTypes="+Arrays.toString(types));
					if (types.length == nclargs) {
						if( Modifier.isStatic(modifiers) &&
								( types.length == 1 || types.length == 2 ) &&
								types[ 0 ].isAssignableFrom( WTArrayList.class ) ) {
							Class returnType = methods[ i ].getReturnType();
							if (LOGGER.isDebugEnabled()) LOGGER.debug("initializeMethod(): returnType="+returnType);
							if( Map.class.isAssignableFrom(returnType) ) {
								m2 = methods[ i ];
								// A two-parameter batch method switches addArguments to grouping
								// by column 1.
								batchArgumentUseMap = ( nclargs == 2 );
								// The type comes from ScriptModel rather than from the declared
								// Map return type.
								_type = ScriptModel.getActualReturnType(m2);
							}
							else {
								// A static method whose first parameter accepts a WTArrayList but
								// which does not return a Map is treated as a plain method.
								m1 = methods[ i ];
								_type = methods[ i ].getReturnType();
							}
						}
						else {
							m1 = methods[ i ];
							_type = methods[ i ].getReturnType();
						}
					}
				}
			}
		} catch (ClassNotFoundException cnfe) {
			throw new WTException(cnfe);
		}
		if (LOGGER.isInfoEnabled()) LOGGER.info("initializeMethod(): method="+m1+" batchMethod="+m2);
		// A batch method, when found, wins over a plain one and switches the column into batch
		// mode.
		if( m2==null ) {
			scriptMethod = m1;
		}
		else {
			scriptMethod = m2;
			batch = true;
		}
	}

}
