package wt.query;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.dataservice.DatastoreFunction;
import wt.dataservice.DatastoreUtilities;
import wt.dataservice.ReservedWords;
import wt.fc.EvolvableHelper;
import wt.introspection.PropertyDisplayName;
import wt.pds.DMLGenerator;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A SQL function call used as a column expression. It holds the function name, its argument
 * expressions, the argument count limits and the aggregate and user-defined flags. An instance
 * built with an unsupported name keeps a null name, false flags and zero counts.
 */
public class SQLFunction implements ColumnExpression, Externalizable 
{
	private static final String RESOURCE = "wt.query.queryResource";
	private static final String CLASSNAME = SQLFunction.class.getName();
    private String name;
    public static final String ABS = "ABS";
    public static final String UPPER = "UPPER";
    public static final String LOWER = "LOWER";
    public static final String TO_CHAR = "TO_CHAR";
    public static final String AVERAGE = "AVG";
    public static final String MAXIMUM = "MAX";
    public static final String MINIMUM = "MIN";
    public static final String SUM = "SUM";
    public static final String COUNT = "COUNT";
    private boolean aggregate;
    private int minimumArgumentCount;
    private int maximumArgumentCount;

    public static final String TO_DATE = "TO_DATE";
    public static final String TRUNCATE = "TRUNC";
    public static final String CEIL = "CEIL";
    public static final String FLOOR = "FLOOR";
    public static final String LOG = "LOG";
    public static final String MOD = "MOD";
    public static final String ROUND = "ROUND";
    public static final String SIGN = "SIGN";
    public static final String LTRIM = "LTRIM";
    public static final String RTRIM = "RTRIM";
    public static final String SOUNDEX = "SOUNDEX";
    public static final String LENGTH = "LENGTH";
    public static final String SYSDATE = "SYSDATE";
    public static final String TO_NUMBER = "TO_NUMBER";
    public static final String NLSSORT = "NLSSORT";
    public static final String ADD = "ADD";
    public static final String SUBTRACT = "SUBTRACT";
    public static final String DIVIDE = "DIVIDE";
    public static final String MULTIPLY = "MULTIPLY";
    public static final String GET_SECONDS = "GET_SECONDS";
    public static final String GET_MINUTES = "GET_MINUTES";
    public static final String GET_HOURS = "GET_HOURS";
    public static final String GET_DAY = "GET_DAY";
    public static final String GET_MONTH = "GET_MONTH";
    public static final String GET_YEAR = "GET_YEAR";
    public static final String CONCAT = "CONCAT";
    public static final String SUB_STRING = "SUB_STRING";
    public static final String STDDEV = "STDDEV";
    public static final String IN_STRING = "IN_STRING";
    public static final String NULL_VALUE = "NULL_VALUE";
    public static final String DECODE = "DECODE";
    public static final String BITAND = "BITAND";
    private boolean userDefined;
    private Vector arguments = new Vector();
    private String columnAlias;

    private transient boolean advancedQueryEnabled;

    static final long serialVersionUID = 1L;
	public static final long EXTERNALIZATION_VERSION_UID = 2320937971344916492L;
	protected static final long OLD_FORMAT_VERSION_UID   = 5435158968390164163L;
    
    public static final String MATCH_STRING = "MATCH_STRING";
    public static final String MATCH_NUMBER = "MATCH_NUMBER";
    public static final String MATCH_TIMESTAMP = "MATCH_TIMESTAMP";
    public static final String CONVERT = "CONVERT";
    public static final String DATEDIFF = "DATEDIFF";
    public static final String MINUTE_FMT = "MI";
    public static final String HOUR_FMT = "HH24";
    public static final String DAY_FMT = "DD";
    public static final String MONTH_FMT = "MM";
    public static final String YEAR_FMT = "YYYY";
    public static final int HOUR_PER_DAY = 24;
    public static final String TIME_DIFFERENCE_IN_DAY = "TIME_DIFFERENCE_IN_DAY";
    public static final String TIME_DIFFERENCE_IN_HOUR = "TIME_DIFFERENCE_IN_HOUR";
    public static final String TRUNC_FUNC = "TRUNC";
    public static final String TO_DATE_FUNCTION = "TO_DATE";
    public static final String UPPER_FUNCTION = "UPPER";
    /**
     * These formats are read once, when the class loads, from the default datastore. Loading this
     * class therefore needs the data service factory to return a datastore.
     */
    public static final Object DATE_SQL_FORMAT
			= DataServiceFactory.getDefault().getDatastore().getDateSQLFormat();
    public static final Object TIME_SQL_FORMAT= DataServiceFactory.getDefault().getDatastore().getTimeSQLFormat();

	public static final Object TIMESTAMP_SQL_FORMAT= DataServiceFactory.getDefault().getDatastore().getTimeStampSQLFormat();

	// shared by all SQLFunction instances, obtained lazily
	private static DMLGenerator dmlGenerator = null;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The version id is written first so readExternal can pick the matching layout. The field
		// order below must stay the same as in both readers, or every later field is read as the
		// wrong type.
		out.writeLong(EXTERNALIZATION_VERSION_UID);
		out.writeBoolean(this.aggregate);
        // The whole argument Vector is written as one object, so every argument expression in it
        // must itself be serializable.
        out.writeObject(this.arguments);
        out.writeObject(this.columnAlias);
        out.writeInt(this.maximumArgumentCount);
        out.writeInt(this.minimumArgumentCount);
        out.writeObject(this.name);
        out.writeBoolean(this.userDefined);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		long ver = in.readLong();	
		// The id read here selects the field layout that readVersion applies.
		readVersion(this, in, ver, false, false);
	}

	 
	/**
	 * Reads the externalized fields written for the given version.
	 * Reading an older version requests a rewrite of the blobbed object
	 * when the input is a PDSObjectInput.
	 *
	 */
	protected boolean readVersion( SQLFunction sqlf, ObjectInput in, long ver,
			                       boolean all, boolean readFromForm ) throws IOException, ClassNotFoundException
	{
		boolean reread = false;
				
		// Only the current id goes to the current reader. Any other id goes to readOldVersion,
		// which throws InvalidClassException unless the id is the old format id.
		if (ver == EXTERNALIZATION_VERSION_UID)  {
			reread = readVersion2320937971344916492L(in, ver, readFromForm);
		}
		else {
			reread=readOldVersion(in, ver, all, readFromForm);
			if (in instanceof PDSObjectInput)    {
				// The object was stored in an older layout, so when it comes from persistent
				// storage a rewrite is requested and it is stored again in the current layout.
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
				
		return reread;
	}

	private boolean readOldVersion( ObjectInput in, long ver,
			                        boolean all, boolean readFromForm ) throws IOException, ClassNotFoundException
	{
		// The old layout is accepted, and reread is reported as true.
		boolean reread = true;
			
		// The old format stores the same fields in the same order as the current one. Only the
		// leading id differs.
		if (ver == OLD_FORMAT_VERSION_UID) {
			this.aggregate =  in.readBoolean()   ;
			this.arguments =  (java.util.Vector)in.readObject() ;
			this.columnAlias  =  (java.lang.String)in.readObject() ;
			this.maximumArgumentCount     =  in.readInt()   ;
			this.minimumArgumentCount     =  in.readInt()   ;
			this.name     =  (java.lang.String)in.readObject() ;
			this.userDefined =  in.readBoolean()   ;
		}
		else
			throw new java.io.InvalidClassException(CLASSNAME,  "Local class not compatible: " +
					"stream classdesc externalizationVersionUID=" + ver +
					" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);

		 
		return reread;
	}

    public String getName()
    {
        return this.name;
    }

   /**
    * The result is true if this function is an aggregate or if any argument at any nesting depth
    * is an aggregate SQLFunction. For example, UPPER(MAX(x)) reports true although UPPER alone is
    * not an aggregate.
    */
   public boolean isAggregate()
    {
    	// Within a function, if among its parameters there is an aggregate SQLFunction,
    	// the function is also an aggregation.
	    
		return this.aggregate || containsAnyAggregateArgument(this);   
    }

    /**
     * This method returns the attribute defining the minimum
     * argument count of this function.
     *
     * @return         <em>int</em> value indicating minimum argument count.
     */
    public int getMinimumArgumentCount()
    {
        return this.minimumArgumentCount;
    }

    /**
     * This method returns the attribute defining the maximum
     * argument count of this function.
     *
     * @return         <em>int</em> value indicating maximum argument count.
     */
    public int getMaximumArgumentCount()
    {
        return this.maximumArgumentCount;
    }

    /**
     * This method returns the attribute containing a count of the
     * number of functions supported by the driver.
     *
     * @return         <em>int</em> value indicating the number of
     *                 functions supported.
     */
    public static int getFunctionCount()
    {
        return DatastoreFunction.getFunctionNames().size();
    }

    /**
     * This method returns the first argument of the function if it
     * is a class attribute.
     *
     * @return         <em>ClassAttribute</em> that is the first argument,
     *                 or null if there is none.
     */
    public ClassAttribute getClassAttribute()
    {
        // An empty argument list or a non-ClassAttribute first argument both yield null.
        Object arg0 = (this.arguments.size() > 0) ? this.arguments.elementAt(0):null;

        if(arg0 != null && (arg0 instanceof ClassAttribute))
        {
            return (ClassAttribute)arg0;
        }
        else
        {
            return null;
        }
    }

    /**
     * This method sets the class attribute as the first argument
     * of the function.
     *
     * @exception      wt.util.WTPropertyVetoException
     * @param          clsattr
     *                 <em>ClassAttribute</em> to set as first argument.
     */
    public void setClassAttribute(ClassAttribute clsattr)
        throws WTPropertyVetoException
    {
        // On an empty argument list this appends the attribute. Otherwise it replaces the current
        // first argument.
        setArgumentAt(clsattr, 0);
    }

    /**
     * This method returns a flag indicating whether this object
     * represents a built in function like SUM or a user defined
     * function created to access items which aren't represented
     * as standard database object.
     *
     * @return         <em>boolean</em> flag indicating if function is
     *                 user defined.
     */
    public boolean isUserDefined()
    {
        return this.userDefined;
    }

    /**
     * This method returns the collection of query predicates specified
     * as argument expressions of to a function.
     *
     * @return         <em>java.util.Vector</em> collection of predicates
     *                 provided as arguments to function.
     */
    public Vector getArguments()
    {
        return this.arguments;
    }

    /**
     * This method sets the collection of query predicates specified
     * as argument expressions of to a function.
     *
     * @exception      wt.util.WTPropertyVetoException
     * @param          arguments
     *                 <em>java.util.Vector</em> collection of predicates
     *                 provided as arguments to function.
     */
    public void setArguments(Vector arguments)
        throws WTPropertyVetoException
    {
        // A null Vector is rejected before assignment, so arguments is never set to null here. The
        // given Vector is stored itself, so later changes by the caller show up in this function.
        this.argumentsValidate(arguments);
        this.arguments = arguments;
    }

    private void argumentsValidate(Vector arguments)
        throws WTPropertyVetoException
    {
        if(arguments == null)
        {
            Object pdn[] = new Object[1];
            pdn[0] = new PropertyDisplayName(SQLFunction.CLASSNAME, "arguments");
            // The veto event carries the current arguments as the old value and null as the new
            // value.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", pdn, new PropertyChangeEvent(this, "arguments", this.arguments, arguments));
        }
        else
        {
            return;
        }
    }

    public SQLFunction()
    {
    }

    /**
     * This constructor registers the specified user defined or
     * predefined function.
     *
     * @param          name
     *                 Name of the function. If the specified name is
     *                 not a supported function, the function is left
     *                 without a name.
     */
    public SQLFunction(String name)
    {
        if(name != null)
        {
            // The name is normalized before lookup, so " sum " is registered as "SUM". A null name
            // is passed to the supported-function check unchanged.
            name = name.trim().toUpperCase();
         }
         // If the name is unsupported, no exception is thrown. The name stays null, both flags
         // stay false and both counts stay 0.
         if(DatastoreFunction.isSupportedFunction(name))
         {
             this.name = name;
             this.userDefined = DatastoreFunction.isUserDefined(this.name);
             this.aggregate = DatastoreFunction.isAggregate(this.name);
             this.minimumArgumentCount = DatastoreFunction.getMinArgCount(this.name);
             this.maximumArgumentCount = DatastoreFunction.getMaxArgCount(this.name);
         }
    }

    /**
     * This constructor registers the specified predefined function
     * and assigns the specified argument to it.
     *
     * @param          name
     *                 Name of the predefined SQL function to be created.
     * @param          arg1
     *                 Object containing first (and only) argument expression
     *                 for function.
     */
    public SQLFunction( String name, RelationalExpression arg1)
    {
        this(name);
        // The argument is appended after the name is registered. This happens even when the name
        // was unsupported, so the argument list can be filled while the name is null.
        arguments.addElement(arg1);
    }

    /**
     * This constructor registers the specified predefined function
     * and assigns the specified arguments to it.
     *
     * @param          name
     *                 Name of the predefined SQL function to be created.
     * @param          arg1
     *                 Object containing first argument expression for function.
     * @param          arg2
     *                 Object containing second argument expression for function.
     */
    public SQLFunction( String name, RelationalExpression arg1, RelationalExpression arg2)
    {
        this(name, arg1);
        arguments.addElement(arg2);
    }

    /**
     * This method creates and registers the specified predefined
     * SQL function.
     *
     * @exception      wt.query.QueryException
     * @param          name
     *                 Name of the predefined SQL function to be created.
     * @return         <em>SQLFunction</em> formed on the specified
     *                 function name.
     */
    public static SQLFunction newSQLFunction(String name)
        throws QueryException
    {
        // Unlike the constructor, this does not trim or uppercase the name. A lowercase or padded
        // name fails here with message key "400".
        if(!DatastoreFunction.isSupportedFunction(name))
        {

            throw new QueryException(RESOURCE, "400",
                          new Object[] { name });
        }
        else
        {
            return new SQLFunction(name,
                                   DatastoreFunction.isAggregate(name),
                                   DatastoreFunction.isUserDefined(name),
                                   DatastoreFunction.getMinArgCount(name),
                                   DatastoreFunction.getMaxArgCount(name));
        }
    }

    private SQLFunction(String name, boolean aggregate,
                        boolean userDefined, int minArgCount,
                        int maxArgCount)
    {
        this.name = name;
        this.aggregate = aggregate;
        this.userDefined = userDefined;
        this.minimumArgumentCount = minArgCount;
        this.maximumArgumentCount = maxArgCount;
    }

    /**
     * This method returns an enumeration of functions supported by the driver.
     *
     * @return        <em>java.util.Enumeration</em> containing string
     *                identifying the functions supported by the datastore.
     */
    public static Enumeration list()
    {
        // The names are copied into a new Vector, so the returned enumeration does not walk the
        // datastore's own name set.
        return new Vector(DatastoreFunction.getFunctionNames()).elements();
    }

    public void setArgumentAt(RelationalExpression argument, int index)
        throws WTPropertyVetoException
    {
        /**
         * Only an index within the list or one past its end is accepted;
         * growing the list further would leave null gaps that fail
         * when accessed.
         */

        if(this.arguments.size() == index)
        {
            this.arguments.setSize(index + 1);
        }

        this.arguments.setElementAt(argument, index);
    }

    public ColumnExpression getArgumentAt(int index)
    {
        // The element is cast to ColumnExpression. An index outside the list throws
        // ArrayIndexOutOfBoundsException.
        return (ColumnExpression)this.arguments.elementAt(index);
    }

    /**
     * This returns the supported function names that pass the aggregate and argument-count
     * filters. A negative limit leaves that bound unchecked, and a negative maximum count on a
     * function is treated as no upper limit. The result is null only when no function passes the
     * filters.
     */
    public static Vector list(boolean excludeAggregates, int minArgs, int maxArgs)
    {
        Datastore ds = DataServiceFactory.getDefault().getDatastore();

        Vector funcVect = null;
        String dsfunc = null;
        Set funcs = DatastoreFunction.getFunctionNames();
        Iterator i = funcs.iterator();
        while (i.hasNext())
        {
            dsfunc = (String)i.next();
            if (excludeAggregates && DatastoreFunction.isAggregate(dsfunc))
            {
                continue;
            }
            else if (minArgs >= 0 && DatastoreFunction.getMinArgCount(dsfunc) > minArgs)
            {
                continue;
            }
            else if (maxArgs < 0 &&
                     DatastoreFunction.getMaxArgCount(dsfunc) >= 0 &&
                     DatastoreFunction.getMaxArgCount(dsfunc) < minArgs)
            {
                continue;
            }
            else if (maxArgs >= 0 &&
                     DatastoreFunction.getMaxArgCount(dsfunc) >= 0 &&
                     DatastoreFunction.getMaxArgCount(dsfunc) < maxArgs)
            {
                continue;
            }
            // The Vector is created as soon as one function passes the filters. If none of those
            // functions has a datastore SQL name, an empty Vector is returned rather than null.
            if (funcVect == null)
                funcVect = new Vector();
            // Only functions the datastore can render as SQL are listed.
            if (ds.getSQLFunctionName(dsfunc) != null)
                funcVect.add(dsfunc);
        }
        return funcVect;
    }

    /**
     * This method returns an instance of SQLFunction class applied with
     * the specified expression as an argument.
     * This method first calls <B>newSQLFunction(String)</B> method to create the
     * function defined by the specified function name, then assigns the passed
     * expression as its argument with <B>setArgumentAt</B>.
     * This method is used when constructing a valid SQL expression to
     * manipulate both arithmatic and non-arithmatic operation.
     * @exception      wt.query.QueryException
     * @param          name
     *                 Name of the predefined SQL function to be created.
     * @param          arg
     *                 Object containing valid SQL expression.
     * @return         <em>SQLFunction</em> formed on the specified
     *                 function name with expression.
     */
    public static SQLFunction newSQLFunction(String name, ColumnExpression arg)
        throws QueryException
    {
        return newSQLFunction(name, new ColumnExpression[] {arg});
    }

    /**
     * This method returns an instance of SQLFunction class applied
     * with the specified expressions as arguments.
     * This method first calls <B>newSQLFunction(String)</B> method to create the
     * function defined by the specified function name, then assigns the passed
     * expressions as its arguments with <B>setArgumentAt</B>.
     * This method is used when constructing a valid SQL expression to
     * manipulate operations like
     * DATEDIFF(hh,MyObject.date1,MyObject.date2).
     * @exception      wt.query.QueryException
     * @param          name
     *                 Name of the predefined SQL function to be created.
     * @param          arg1
     *                 Object containing valid SQL expression for first argument.
     * @param          arg2
     *                 Object containing valid SQL expression for second argument.
     * @return         <em>SQLFunction</em> formed on the specified
     *                 function name with expression.
     */
    public static SQLFunction newSQLFunction(String name,
                                             ColumnExpression arg1,
                                             ColumnExpression arg2)
        throws QueryException
    {
        return newSQLFunction(name, new ColumnExpression[] {arg1, arg2});
    }

    /**
     * This method returns an instance of SQLFunction class applied with the specified
     * expressions as arguments.
     * This method first calls <B>newSQLFunction(String)</B> method to create the
     * function defined by the specified function name, then assigns the passed
     * expressions as its arguments with <B>setArgumentAt</B>.
     * This method is used when constructing a valid SQL expression to
     * manipulate operations like CONCAT(VEvent.eventName, '_', VEvent.priority).
     * @exception      wt.query.QueryException
     * @param          name
     *                 Name of the predefined SQL function to be created.
     * @param          arg1
     *                 Object containing valid SQL expression for first argument.
     * @param          arg2
     *                 Object containing valid SQL expression for second argument.
     * @param          arg3
     *                 Object containing valid SQL expression for third argument.
     * @return         <em>SQLFunction</em> formed on the specified
     *                 function name with expression.
     */
    public static SQLFunction newSQLFunction(String name,
                                             ColumnExpression arg1,
                                             ColumnExpression arg2,
                                             ColumnExpression arg3)
        throws QueryException
    {
        return newSQLFunction(name, new ColumnExpression[] {arg1, arg2, arg3 });
    }

    /**
     * This method returns an instance of SQLFunction class applied with the specified
     * expressions as arguments.
     * This method first calls <B>newSQLFunction(String)</B> method to create the
     * function defined by the specified function name, then assigns each passed
     * expression as an argument with <B>setArgumentAt</B>.  The calling method may
     * pass as many ColumnExpression objects as needed when constructing a valid SQL
     * expression to manipulate operations like TO_DATE(TO_CHAR(SYSDATE, 'YYYY-MM'),'YYYY-MM').
     * @param          name
     *                 Name of the predefined SQL function to be created.
     * @param          arg
     *                 Array of ColumnExpression instances created by the calling method
     * @return         <em>SQLFunction</em> formed on the specified
     *                 function name with expression.
     * @exception wt.query.QueryException
     */
    public static SQLFunction newSQLFunction(String name, ColumnExpression[] arg)
        throws QueryException
    {
        // An unsupported name throws QueryException here, before any argument is set.
        SQLFunction func =  newSQLFunction(name);
        try
        {
            // Arguments are set in index order, so each index is exactly one past the current end
            // and the list grows one slot at a time.
            for (int i = 0; i < arg.length; i++)
            {
                func.setArgumentAt(arg[i], i);
            }
        }
        catch (WTPropertyVetoException wte)
        {
            // A veto is rethrown as a QueryException, so callers of the factory methods only
            // handle QueryException.
            throw new QueryException(wte);
        }

        return func;
    }


    /**
     * This method is similar to <A HREF="#setArgumentAt(wt.query.RelationalExpression, int)">
     * <B>setArgumentAt(wt.query.RelationalExpression, int)</B></A> method except it takes
     * a <B>ColumnExpression</B> type as an argument rather than <B>RelationalExpression</B>
     * type.  This method can be considered as convenient method as one do not want to cast
     * argument before they call this method.
     * @exception      wt.util.WTPropertyVetoException
     * @param          arg
     *                 Object containing ColumnExpression data type.
     * @param          index
     *                 Integer representing the index of the argument list.
     */
    public void setArgumentAt(ColumnExpression arg, int index)
        throws WTPropertyVetoException
    {
        /**
         * Only an index within the list or one past its end is accepted;
         * growing the list further would leave null gaps that fail
         * when accessed.
         */

        if(this.arguments.size() == index)
        {
            this.arguments.setSize(index + 1);
        }

        this.arguments.setElementAt(arg, index);
    }

    @Override
    public String getColumnAlias()
    {
        return this.columnAlias;
    }

    @Override
    public void setColumnAlias(String alias)
        throws WTPropertyVetoException
    {
        // An alias is accepted only if it is not a reserved word and is a valid datastore
        // identifier. Otherwise the current alias stays unchanged and a veto with key "119" is
        // thrown.
        if(!ReservedWords.isReservedWord(alias) && DatastoreUtilities.isDatastoreIdentifier(alias))
        {
            this.columnAlias = alias;
        }
        else
        {
            Object pdn[] = new Object[1];
            pdn[0] = alias;
            throw new WTPropertyVetoException(RESOURCE, "119", pdn, new PropertyChangeEvent(this, "columnAlias", this.columnAlias, alias));
        }
    }


    @Override
    public Class getJavaType() throws WTException
    {
        Class functionRetType = DatastoreFunction.getJavaType(getName());
        // A declared return type of Object means the result type depends on the argument types, so
        // it is resolved from those types.
        if((functionRetType != null) && (functionRetType.equals(Object.class)))
        {
            // the result type depends on the argument types
            int argCount = (arguments == null) ? 0 : arguments.size();
            if(argCount > 0)
            {
                String[] argbasetypes = new String[argCount];
                for(int i = 0; i < argCount; i++)
                {
                    Object a = arguments.get(i);
                    Class cls = (a instanceof ColumnExpression) ? ((ColumnExpression)a).getJavaType() : null;
                    // An argument that is not a ColumnExpression, or whose type is unknown, is
                    // passed as java.lang.Object.
                    argbasetypes[i] = (cls == null) ? Object.class.getName() : cls.getName();
                }

                String resultjavatype = DatastoreFunction.getJavaType(getName(), argbasetypes, argCount);
                try
                {
                    // If the resolved class name cannot be loaded, the result stays Object.class.
                    functionRetType = Class.forName(resultjavatype);
                }
                catch(ClassNotFoundException exc)
                {
                }
            }
        }

        return functionRetType;
    }

    @Override
   public boolean isAdvancedQuery() throws WTException
    {
        if(!this.aggregate)
        {
            boolean advanced = false;
            // The loop stops at the first advanced argument. Each argument is cast to
            // ColumnExpression, so any other element type throws ClassCastException.
            for(int i = 0; i < this.arguments.size(); i++)
            {
                ColumnExpression expression = (ColumnExpression)this.arguments.elementAt(i);
                advanced = expression.isAdvancedQuery();
                if(advanced)
                {
                    break;
                }
            }
            return advanced;
        }
        else
        {
            return !this.advancedQueryEnabled;
        }
    }

    @Override
   public boolean isAdvancedQueryEnabled()
    {
        return this.advancedQueryEnabled;
    }

    @Override
   public void setAdvancedQueryEnabled(boolean state)
    {
        this.advancedQueryEnabled = state;
    }

    @Override
    public int getFromCount()
    {
        int count = 0;
        int args = this.arguments.size();
        for(int i = 0; i < args; i++)
        {
            // The result is the sum of the arguments' FROM counts. For example, two arguments that
            // each use one table give 2.
            count += ((ColumnExpression)this.arguments.elementAt(i)).getFromCount();
        }
        return count;
    }

    @Override
   public int validate(TableExpression[] fromArray, int offset)
        throws QueryException
    {
        int offsetUsed = 0;
        int args = this.arguments.size();
        for(int i = 0; i < args; i++)
        {
            ColumnExpression expression = (ColumnExpression)this.arguments.elementAt(i);
            // Each argument starts at the offset left by the arguments before it, so the arguments
            // claim consecutive FROM slots. For example, with offset 3, arg0 using 1 and arg1
            // using 2, arg1 starts at 4 and the method returns 3.
            int used = expression.validate(fromArray, offset);
            offsetUsed += used;
            offset += used;
        }
        return offsetUsed;
    }

    @Override
   public int setFromAlias(String[] aliases, int offset)
    {
        int offsetUsed = 0;
        int args = this.arguments.size();
        for(int i = 0; i < args; i++)
        {
            ColumnExpression expression = (ColumnExpression)this.arguments.elementAt(i);
            // Aliases are handed out in the same consecutive order as validate, so both walks must
            // visit the arguments in the same sequence.
            int used = expression.setFromAlias(aliases, offset);
            offsetUsed += used;
            offset += used;
        }
        return offsetUsed;
    }

    @Override
   public Object getBindParameter() throws WTException
    {
        Vector bindParameterList = null;

        // Argument bind values are collected only when the generator supports binding for this
        // function and no computed column name replaces it. In every other case the result is
        // null.
        if (getDMLGenerator().isFunctionExpressionBindSupported(name, arguments))
        {
           if (getDMLGenerator().getComputedColumnName(getName(), getArguments(), null, null)
                              == null)
           {
              int argCount = (arguments == null) ? 0 : arguments.size();
              for (int i = 0; i < argCount; i++)
              {
                  Object tempBindParameter = getArgumentAt(i).getBindParameter();
                  // Arguments without a bind value are skipped, so the list holds only the
                  // non-null values, in argument order.
                  if(tempBindParameter != null)
                  {
                      if(bindParameterList == null)
                      {
                          bindParameterList = new Vector();
                      }
                      bindParameterList.addElement(tempBindParameter);
                  }
              }
           }
        }

        return bindParameterList;
    }

    /**
     * Returns the SQL String for a function using the supplied parameter data
     * and the model in the SQLFunction to form an expression.  A computed column
     * name is used when the DML generator provides one; otherwise the DML generator
     * produces the function construct in syntax acceptable to the underlying database.
     * <p>
     * @param useBind Indicate if the bind parameter is used.
     * @param bindParameterList  collects the bind parameters
     * @param bindParameterClassList  collects the classes of the bind parameters
     * @param columnsAlias   indicates whether column aliases are used
     * @see DatastoreFunction
     * @see DMLGenerator
     * @exception wt.query.QueryException
     */
    @Override
    public String getExpression(boolean useBind, Vector bindParameterList,
                                Vector bindParameterClassList, boolean columnsAlias)
        throws QueryException
    {
        String myExpression = null;
        try
        {
            // A computed column name from the generator takes precedence over building the
            // function call syntax.
            myExpression = getDMLGenerator().getComputedColumnName(getName(), getArguments(),
                                                            bindParameterList, bindParameterClassList);
            if(myExpression == null)
            {
               myExpression = getDMLGenerator().getFunctionExpression(getName(), getArguments(),
                                                               useBind, bindParameterList,
                                                               bindParameterClassList, columnsAlias,
                                                               isUserDefined());
            }
            return myExpression;
        }
        catch(QueryException e)
        {
            // A QueryException is rethrown unchanged so that it is not wrapped a second time by
            // the handler below.
            throw e;
        }
        catch(WTException e)
        {
            throw new QueryException(e);
        }
    }

     /**
      * Returns the class attributes of all arguments, or null if there are none.
      * @see ColumnExpression
      */
    @Override
    public List getClassAttributes()
    {
        // The FROM count is only a capacity hint for the list.
        List retVal = new ArrayList(getFromCount());
        for (Enumeration e = arguments.elements(); e.hasMoreElements();)
        {
            List temp = ((RelationalExpression)e.nextElement()).getClassAttributes();
            if (temp != null)
                retVal.addAll(temp);
        }
        // Callers receive null rather than an empty list when no argument has class attributes.
        return (retVal.size() == 0) ? null : retVal;
    }

	 private boolean readVersion2320937971344916492L( ObjectInput in, long ver,
			                                         boolean readFromForm ) throws IOException, ClassNotFoundException
	{
	
		boolean reread = true;
			
			// These fields are read in the order writeExternal writes them.
			this.aggregate =  in.readBoolean()   ;
			this.arguments =  (java.util.Vector)in.readObject() ;
			this.columnAlias  =  (java.lang.String)in.readObject() ;
			this.maximumArgumentCount     =  in.readInt()   ;
			this.minimumArgumentCount     =  in.readInt()   ;
			this.name     =  (java.lang.String)in.readObject() ;
			this.userDefined =  in.readBoolean()   ;
			
		return reread;
	}

    // Tests whether any argument is itself an aggregate function.
    private static boolean containsAnyAggregateArgument( SQLFunction func)
    {
        List temp = func.getArguments();
        int argCount = (temp == null) ? 0 : temp.size();
        boolean isAnyAggregateArgument = false;
        for(int i = 0; i < argCount; i++)
        {
        	Object o = temp.get(i);
        	if (! (o instanceof SQLFunction) ){
        		continue;
        	}
        	else if (((SQLFunction) o).isAggregate()){
        		isAnyAggregateArgument=true;
        		break;
        	}
        }
        return isAnyAggregateArgument;
    }

    @Override
    public String toString()
    {
        String retVal = null;

        try
        {
            // When the expression cannot be built, the stack trace is printed and null is
            // returned.
            retVal = getExpression(false, null, null, false);
        }
        catch(QueryException e)
        {
            e.printStackTrace();
        }
        return retVal;
    }
	
    private DMLGenerator getDMLGenerator()
    {
        // The generator is looked up on first use and then shared by all instances through the
        // static field.
        if(dmlGenerator == null)
        {
            dmlGenerator = (DMLGenerator)DataServiceFactory.getDefault().get(DMLGenerator.class);
        }
        return dmlGenerator;
    }
}
