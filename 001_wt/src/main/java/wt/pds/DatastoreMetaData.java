package wt.pds;

import java.sql.Connection;
import java.sql.SQLException;

import wt.util.WTException;

/**
 * Interface DatastoreMetaData describes the methods used to reflect on
 * database-specific information.
 *
 */
public interface DatastoreMetaData
{
	/**
	 * Lists the kinds of computed prefix index. Each constant gives its prefix length and the
	 * database function name behind it.
	 */
	enum PrefixType
	{
		Prefix_200
		{
			public int getLength()
			{
				return 200;
			}

			public String getFunctionName()
			{
				return "PREFIX";
			}
		},

		Prefix_400
		{
			public int getLength()
			{
				return 400;
			}

			public String getFunctionName()
			{
				return "PREFIX400";
			};
		};

		/**
		 * The defaults of null and -1 apply only to constants that do not override these methods;
		 * both constants shown here override them.
		 */
		public String getFunctionName()
		{
			return null;
		}

		public int getLength()
		{
			return -1;
		}

	}

	/**
	 * Reflects the type of a computed index on a column
	 * @param connection the request connection
	 * @param type the class of the object to be asserted
	 * @param columnName the name of the columnDescriptor
	 * @return the PrefixType for the index, or <code>null</code> if no index
	 * exists
	 * @throws wt.util.WTException
	 * @throws java.sql.SQLException
	 */
	public PrefixType getIndexColumnPrefixType(Connection connection,
	        java.lang.Class type,
				String columnName) throws WTException, SQLException;

	/**
	 * Indicates whether a given index on a column is reverse.
	 * @param connection the request connection
	 * @param type the class of the object to be asserted
	 * @param columnName the name of the columnDescriptor
	 * @return <code>true</code> if the index is reverse,
	 * <code>false</code> if it is not reverse
	 * @throws wt.util.WTException
	 * @throws java.sql.SQLException
	 */
	public boolean isIndexColumnReverse(Connection connection,
				java.lang.Class type,
				String columnName) throws WTException, SQLException;
}
