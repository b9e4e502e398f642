package wt.pds.db2;

import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import wt.dataservice.DatastoreUtilities;
import wt.fc.DatastoreStruct;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pds.AbstractStructStatementParameter;
import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.util.DumpUtil;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A toolkit-specific implementation of StatementParameter for DB2.  This class
 * binds a wt.fc.DatastoreStruct to a datastore procedure argument by means of
 * separate insert, select and delete statements keyed by the argument index.
 */
public class DB2StructStatementParameter extends AbstractStructStatementParameter implements Externalizable {

	private static final String RESOURCE = "wt.pds.db2.db2Resource";
	private static final String CLASSNAME = DB2StructStatementParameter.class.getName();

	static final long serialVersionUID = 1;

	/**
	 * readExternal accepts only this exact UID. Any other value, including an older one, fails
	 * with InvalidClassException.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -3445059375161646462L;

	private static final Logger SQL_LOGGER = LogR.getLogger("wt.pom.sql");

	/**
	 * This method writes the current head Externalization VUID followed by all of the data
	 * of the superclass.
	 * @param output ObjectOutput interface used for store of data for externalization
	 * @throws IOException - Java defined exception
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		// The UID must precede the superclass data, since readExternal reads it first.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	/**
	 * This method reads the data from the stream and rebuilds the object. The method
	 * reads the externalization VUID and fails if it does not match this class.
	 * @param input ObjectInput interface used for retrieval of data for externalization
	 * @throws IOException - Java defined exception
	 * @throws ClassNotFoundException - Java defined exception
	 */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long streamVUID = input.readLong();
		if (streamVUID == EXTERNALIZATION_VERSION_UID) {
			super.readExternal(input);
		}
		else {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + streamVUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
	}
	
	/**
	 * Basic no-arg constructor.
	 */
	public DB2StructStatementParameter() {
		super();
	}

	/**
	 * Creates a DB2StructStatementParameter based on the specified name and
	 * value.
	 * @param name property for the attribute value this parameter represents
	 * @param value the attribute value this parameter represents
	 */
	public DB2StructStatementParameter(String name, Object value) throws WTPropertyVetoException {
		super(name, value);
	}

	/**
	 * Reads the struct value stored under the argument index, deletes it from the
	 * datastore and sets it as the value of this parameter.
	 * @param connection connection used for the select and delete statements
	 * @param callableStatement CallableStatement related to the retrieval
	 * @param statementIndex argument index in the statement
	 * @throws SQLException
	 * @throws WTException 
	 */
	public void getArgumentValue(WTConnection connection, CallableStatement callableStatement, int statementIndex)
		throws SQLException, WTException {
		// The struct travels through a side table keyed by the argument index, not through the
		// CallableStatement. The row is selected, then always deleted, and only then set as the
		// value.
		ClassInfo datastoreType = getDatastoreType();

		DB2StatementParameterFactory.TypeInfo typeInfo = DB2StatementParameterFactory.getTypeInfo(datastoreType);

		String sql = typeInfo.getReturnSQL();
		
		Method accessorMethods[] = typeInfo.getGetMethods();
		ResultSet resultSet = null;
		PreparedStatement selectStatement = null;
		Object data[] = null;
		try {
			selectStatement = connection.prepareStatement(sql);
			if (SQL_LOGGER.isInfoEnabled()) SQL_LOGGER.info("Query(wt.pds.sqlServer.DB2StructStatementParameter)=" + sql + "; Bind Parameters=[" + statementIndex + "]");
			// Parameter 1 is the index, matching the row that setArgumentValue inserted under it.
			selectStatement.setInt(1, statementIndex);
			resultSet = selectStatement.executeQuery();
			// With no row, data stays null and the parameter value becomes null.
			if (resultSet.next()) {
				Object rawdata[] = getArgumentStructValues(resultSet, accessorMethods);
				data = buildStructData(datastoreType, rawdata);
			}
		}
		finally {
			try {
				if (resultSet != null) resultSet.close();
			}
			finally {
				try {
					connection.freeStatement(sql, selectStatement, false);
				}
				finally {
					// The delete sits in the innermost finally, so the staged row is removed even
					// when the select, the close or the first freeStatement fails.
					sql = typeInfo.getDeleteSQL();
					try {
						selectStatement = connection.prepareStatement(sql);
						if (SQL_LOGGER.isInfoEnabled()) SQL_LOGGER.info("Delete=" + sql + "; Bind Parameters=[" + statementIndex + "]");
						selectStatement.setInt(1, statementIndex);
						selectStatement.executeUpdate();
					}
					finally {
						connection.freeStatement(sql, selectStatement, false);
					}
				}
			}
		}
		// Reached only when the select and the delete both succeeded. A veto is rethrown as
		// WTException.
		try {
			setValue(data);
		}
		catch (WTPropertyVetoException ex) {
			throw new WTException(ex);
		}
	}

	/**
	 * Binds the argument index itself as the value of the parameter; the struct
	 * data is later read back under that index.
	 * @param callableStatement CallableStatement for this procedure
	 * @param index the argument number
	 * @throws SQLException
	 */
	public void registerOutput(CallableStatement callableStatement, int index)
			throws SQLException {
		// The procedure receives the index itself, which keys the row that getArgumentValue later
		// reads back.
		callableStatement.setInt(index, index);
	}

	/**
	 * Binds the argument index to the statement and inserts the struct value
	 * of this parameter under that index.  Nothing is done for a null value.
	 * @param connection connection used for the insert statement
	 * @param preparedStatement statement to which to set a value
	 * @param statementIndex argument position
	 * @throws SQLException
	 * @throws WTException 
	 */
	public void setArgumentValue(WTConnection connection, PreparedStatement preparedStatement,
            int statementIndex) throws SQLException, WTException {
		Object userData = getValue();
		if (userData != null) {
			// The struct row is inserted under this same index, bound as parameter 1 of the
			// insert.
			preparedStatement.setInt(statementIndex, statementIndex);
			ClassInfo info = getDatastoreType();
			DB2StatementParameterFactory.TypeInfo typeInfo = DB2StatementParameterFactory.getTypeInfo(info);
			String sqlInsert = typeInfo.getArgumentSQL();
			Method mutatorMethods[] = typeInfo.getSetMethods();

			PreparedStatement ps = null;

			try {
				ps = connection.prepareStatement(sqlInsert);
				ps.setInt(1, statementIndex);
				// Nested structs are flattened so the values line up one-to-one with the setter
				// methods.
				Object argValues[] = flattenStructData(info, (Object[]) userData);
				setArgumentStructValues(ps, mutatorMethods, argValues);
				String sqlStr = sqlInsert;
				// Bind values are added only at debug level; at info the SQL is logged alone.
				if (SQL_LOGGER.isDebugEnabled()) sqlStr += ";Bind Parameters=" + DumpUtil.convertArray((Object[])userData);
				if (SQL_LOGGER.isInfoEnabled()) SQL_LOGGER.info("Insert(Batch) Statement=" + sqlStr);
				// Exactly one staged row is required. Zero or several rows fail with
				// PersistenceException.
				int insertCount = ps.executeUpdate();
				if (insertCount != 1)
					throw new PersistenceException(RESOURCE, "0", null);

			}
			finally {
				connection.freeStatement(sqlInsert, ps, false);
			}
		}
	}

	/**
	 * This method runs all the appropriate mutator method calls (in order) that
	 * were determined for the PreparedStatement, starting at parameter 2.
	 * @param preparedStatement statement passed into the execution
	 * @param mutatorMethods the methods that will be called
	 * @param data the data values corresponding to mutatorMethods
	 * @throws WTException 
	 */
	static void setArgumentStructValues(PreparedStatement preparedStatement,
									Method mutatorMethods[],
									Object data[]) throws WTException {
		// Parameter 1 holds the index, so value i binds at position i + 2: three values fill
		// parameters 2, 3 and 4. data must have at least as many entries as mutatorMethods.
		for (int i = 0; i < mutatorMethods.length; i++) {
			Object args[] = new Object[2];
			args[0] = new Integer(i + 2);
			args[1] = data[i];
			try {
				mutatorMethods[i].invoke(preparedStatement, args);
			}
			catch (IllegalAccessException ex) {
				throw new WTException(ex);
			}
			catch (InvocationTargetException ex) {
				throw new WTException(ex);
			}
		}
	}

	/**
	 * This method runs all the appropriate accessor method calls (in order) that
	 * were determined for the ResultSet.
	 * @param resultSet ResultSet passed into the execution
	 * @param accessorMethods the methods that will be called
	 * @return Object[] containing values from the ResultSet
	 * @throws wt.util.WTException 
	 */
	static Object[] getArgumentStructValues(ResultSet resultSet,
											Method accessorMethods[]) throws WTException{
		// JDBC columns are 1-based, so value i comes from column i + 1.
		Object data[] = new Object[accessorMethods.length];
		for (int i = 0; i < data.length; i++) {
			Object args[] = new Object[1];
			args[0] = new Integer(i + 1);
			try {
				data[i] = accessorMethods[i].invoke(resultSet, args);
			}
			catch (IllegalAccessException ex) {
				throw new WTException(ex);
			}
			catch (InvocationTargetException ex) {
				throw new WTException(ex);
			}
		}
		return data;
	}

	/**
	 * flattens datastore type object tree's data
	 * examines the tree of possibly nested classes to determine the workable list of data
	 * @param type Object used to get the classinfo
	 * @param objs Objects to fill the struct
	 * @return Object[]
	 * @throws WTException 
	 */
	static Object[] flattenStructData(Object type, Object[] objs) throws WTException {
		// Inverse of buildStructData. For properties (a, s, b) where s is a struct of (x, y), objs
		// {a, {x, y}, b} becomes {a, x, y, b}. A type with no ClassInfo returns objs unchanged.
		ClassInfo info = getClassInfo(type);
		Object result[] = objs;
		if (info != null) {
			List names = DatastoreUtilities.getOrderedPropertyNames(info);
			int length = names.size();
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < length; i ++) {
				Class propertyClass = info.getPropertyDescriptor(names.get(i).toString()).getPropertyType();
				if (DatastoreStruct.class.isAssignableFrom(propertyClass)) {
					// The entry for a nested struct must itself be an Object[], or the cast fails.
					Object someData[] = flattenStructData(propertyClass, (Object[]) objs[i]);
					for (int k = 0; k < someData.length; k++)
						list.add(someData[k]);
				}
				else
					list.add(objs[i]);
			}
			result = list.toArray();
		}
		return result;
	}
		

	/**
	 * fills struct with data from a datastore.
	 * examines the tree of possibly nested classes to determine the workable list of data
	 * @param struct Object used to get the classinfo
	 * @param objs Objects to fill the struct
	 * @return Object[]
	 * @throws WTException 
	 */
	static Object[] buildStructData(Object struct, Object objs[]) throws WTException {
		// Rebuilds the nesting from the flat column values, starting at offset 0.
		return  buildStructData(struct, objs, 0).data;
	}

	private static class StructData {
		public int rawDataCount;
		public Object data[];
	}

	/**
	 * offset is where this struct starts in the flat array, and rawDataCount is how many values it
	 * used. For (a, s(x, y), b) over {a, x, y, b}: a is at 0, s takes 1 and 2, b is at 3, and
	 * rawDataCount is 4.
	 */
	private static StructData buildStructData(Object struct, Object objs[], int offset) throws WTException {
		ClassInfo info = getClassInfo(struct);
		StructData result = new StructData();
		if (info == null) {
			// Without ClassInfo the type is treated as a single value and consumes one slot.
			result.data = new Object[] { objs[offset] };
			result.rawDataCount = 1;
		}
		else {
			List names = DatastoreUtilities.getOrderedPropertyNames(info);
			int length = names.size();
			result.data = new Object[length];
			result.rawDataCount = 0;
			for (int i = 0; i < length; i ++) {
				PropertyDescriptor descriptor = info.getPropertyDescriptor(names.get(i).toString());
				int myOffset = 1;
				Class propertyClass = descriptor.getPropertyType();
				if (DatastoreStruct.class.isAssignableFrom(propertyClass)) {
					StructData r = buildStructData(propertyClass, objs, offset);
					result.data[i] = r.data;
					myOffset = r.rawDataCount;
				}
				else {
					result.data[i] = objs[offset];
				}
				result.rawDataCount += myOffset;
				offset += myOffset;
			}
		}
		return result;
	}

	
	/**
	 * ClassInformation might be an object or a class depending on context
	 * @param struct the object
	 * @return ClassInfo for struct
	 */
	private static ClassInfo getClassInfo(Object struct) {
		// A Class is introspected directly and anything else by its toString(), so struct must not
		// be null. An introspection failure yields null, which callers take as a plain value.
		ClassInfo result = null;
		try {
			if (struct instanceof ClassInfo)
				result = (ClassInfo) struct;
			if (struct instanceof Class)
				result = WTIntrospector.getClassInfo((Class) struct);
			else
				result = WTIntrospector.getClassInfo(struct.toString());
		}
		catch (WTIntrospectionException e) {
			// its not a struct
		}
		return result;
	}
}
