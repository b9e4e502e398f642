package wt.pds.sqlServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;

import wt.fc.LobLocator;
import wt.pds.PDSEncoder;
import wt.pds.WTCallableStatement;
import wt.pom.DatastoreException;

/**
 * <B>SQLServerWTCallableStatement</B> supports to handle BLOB data. See other implementation
 * of <code>WTCallableStatement</code> to see an example.
 *
 * @see SQLServerWTPreparedStatement
 * @see WTCallableStatement
 */
public class SQLServerWTCallableStatement extends WTCallableStatement {

	private static final String RESOURCE = "wt.pds.pdsResource";

	/**
	 * Constructs a new empty <code>SQLServerWTCallableStatement</code>
	 */
	public SQLServerWTCallableStatement() {}

	/**
	 * Constructs a new <code>SQLServerWTCallableStatement</code> with
	 * the <code>statement</code> and <code>parameterAttributeMap</code>
	 */
	public SQLServerWTCallableStatement(PreparedStatement statement, Hashtable parameterAttributeMap) {
		super(statement, parameterAttributeMap);
	}

	/**
	 * Sets the designated parameter to the given input stream.
	 * @param attr The attribute name.
	 * @param x the array
	 */
	public void setBytes(String attr, byte[] x) throws SQLException {
		// The column index is resolved before the skip check, so idx is updated even when the
		// parameter is skipped.
		idx = findColumn(getFullAttrName(attr));
		if (skip) {
			return;
		}
		if (idx > 0) {
			// An empty array is stored as SQL NULL rather than as a zero-length binary value.
			if (x == null || x.length == 0) {
				stmt.setNull(idx, Types.LONGVARBINARY);
			} else {
				stmt.setBytes(idx, x);
			}
		}
	}

	/**
	 * Sets the designated parameter with the given object.
	 * @param attr The attribute name.
	 * @param x the object
	 */
	public void setObject(String attr, Object x) throws SQLException {
		idx = findColumn(getFullAttrName(attr));
		if (skip) {
			return;
		}
		if (idx > 0) {
			if (x == null) {
				stmt.setNull(idx, Types.LONGVARBINARY);
			} else if (x != null) {
				// Byte arrays are bound directly, with the same empty-as-NULL rule as setBytes.
				// Any other object is serialized through a pooled PDSEncoder.
				if (x instanceof byte[]) {
					byte[] bytes = (byte[]) x;
					if (bytes == null || bytes.length == 0) {
						stmt.setNull(idx, Types.LONGVARBINARY);
					} else {
						stmt.setBytes(idx, (byte[]) x);
					}
				} else {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PDSEncoder pdsEncoder = null;
					try {
						pdsEncoder = PDSEncoder.getEncoder();
						ObjectOutputStream oos = pdsEncoder.setOutput(baos);
						oos.writeObject(x);
						oos.flush();
					} catch (IOException e) {
						throw new SQLException(e.toString());
					} finally {
						// The encoder is returned to the pool whether or not serialization
						// succeeds.
						PDSEncoder.freeEncoder(pdsEncoder);
					}

					// ByteArrayOutputStream.size() returns an int, so this comparison can never be
					// true.
					if (baos.size() > Integer.MAX_VALUE) {
						throw new SQLException((new DatastoreException(RESOURCE, "24", null)).toString());
					}
					// The serialized bytes are bound as a BLOB stream.
					stmt.setObject(idx, new ByteArrayInputStream(baos.toByteArray()), Types.BLOB);
				}
			}
		}
	}

	/**
	 * Sets the designated parameter with the given locator.
	 * Does nothing for SQL Server.
	 * @param attr The attribute name.
	 * @param x the locator
	 */
	public void setLobLocator(String attr, LobLocator x) throws SQLException {
	}
}
