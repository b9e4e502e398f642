package wt.pds.sqlServer;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;

import wt.pds.ConversionHelper;
import wt.pds.WTPreparedStatement;

/**
 * <B>SQLServerWTPreparedStatement</B> extends WTPreparedStatement for SQLServer data type
 * and exception handling.
 * @see 		WTPreparedStatement
 */
public class SQLServerWTPreparedStatement extends WTPreparedStatement {

	/** Scale for float. */
	private static final int FLOAT_SCALE_MAX = 38;

	/** Underflow values to screen out for doubles and floats. */
	private static final UnderflowValues UNDERFLOW_VALUES = new UnderflowValues(-2.23e-308,
			2.23e-308);

	/**
	 * Constructs an empty instance of <code>SQLServerWTPreparedStatement</code>.
	 */
	public SQLServerWTPreparedStatement() {
	}

	/**
	 * Constructs an new instance of <code>WTPreparedStatement</code>.
	 *
	 * @param statement The underlying SQL statement.
	 * @param parameters The mapping of attributes to their parameters within the SQL statement.
	 */
	public SQLServerWTPreparedStatement(PreparedStatement statement, Hashtable parameters) {
		super(statement, parameters);
	}

	/**
	 * Sets the designated parameter with the given BigDecimal value.
	 *
	 * @param key Any name that uniquely identifies the parameter within the statement
	 * @param value set to the given parameter represented as an instance of BigDecimal
	 * @throws SQLException Should the attempt to set the parameter fail.
	 */
	public void setBigDecimal(String key, BigDecimal value) throws SQLException {
		// The parameter index is looked up before the skip check, so idx is updated even when the
		// parameter is skipped.
		idx = indexOf(key);
		if (skip) {
			return;
		}

		if (idx > 0) {
			if (value == null) {
				// A null value is bound as a NUMERIC null.
				setNull(idx, Types.NUMERIC);

			} else if (value.scale() >= FLOAT_SCALE_MAX) {

				// 4 is BigDecimal.ROUND_HALF_UP
				stmt.setBigDecimal(idx, value.setScale(FLOAT_SCALE_MAX, 4));

			} else {

				// Values with a scale below 38 are passed through unchanged. Larger scales are
				// rounded half-up to 38, so 0.1 with scale 40 becomes scale 38.
				stmt.setBigDecimal(idx, value);
			}
		}
	}

	/**
	 * Sets the designated parameter with the given Byte value.
	 *
	 * @param key Parameter key used for lookup.
	 * @param value set to the given parameter represented as an instance of Byte
	 * @throws SQLException Should the attempt to set the parameter fail.
	 */
	public void setByteObject(String key, Byte value) throws SQLException {
		if (value == null) {
			// SMALLINT is used as the null type for a Byte.
			setNull(key, Types.SMALLINT);
		} else {
			setByte(key, value);
		}
	}

	/**
	 * Sets the designated parameter to the given byte array.
	 *
	 * @param idx The index of parameter.
	 * @param value The byte array
	 */
	protected void setBytes(int idx, byte[] value) throws SQLException {
		// The bytes are bound as a LONGVARBINARY stream instead of through setBytes.
		stmt.setObject(idx, new ByteArrayInputStream(value), Types.LONGVARBINARY);
	}

	/**
	 * SQL Server specific override
	 *
	 * @return UnderflowValues.
	 */
	protected UnderflowValues getUnderflowValues() {
		// Doubles and floats whose magnitude is below 2.23e-308 fall in this screened underflow
		// range.
		return SQLServerWTPreparedStatement.UNDERFLOW_VALUES;
	}

	/**
	 * Removes the <code>?xml</code> encoding from the result of
	 * {@link WTPreparedStatement#convertToDatastoreXml(String)
	 * WTPreparedStatement.convertToDatastoreXml(String)}.
	 *
	 * @param xml The <code>xml</code> string
	 * @return The XML string
	 */
	protected String convertToDatastoreXml(String xml) {
		// The XML declaration's encoding is stripped after the base class conversion.
		return ConversionHelper.convertXmlRemoveEncoding(super.convertToDatastoreXml(xml));
	}

}
