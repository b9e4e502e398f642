package wt.pds;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import wt.fc.LobLocator;
import wt.fc.ObjectMappable;
import wt.fc.Persistable;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.DatastoreException;
import wt.pom.WTConnection;

/**
* An extension of the PersistentRetrieveIfc interface that consolidates some
* common functionality. In particular, it provides default implementations of
* the getInlineObject() method and several other less crucial methods, such as
* getLobsDisabled(), convertFromDatastoreXml() and getUserConnection(). Beyond
* that, it declares most methods abstract to force subclasses to define
* database-specific behavior.
*/

public abstract
class AbstractPersistentRetrieve
    implements PersistentRetrieveIfc
{
    private static final String RESOURCE = "wt.pds.pdsResource";
    private static final String BLOB_PREFIX = "blob$";

    /**
     * Holds a per-thread flag for whether LOB columns are skipped during reads. An unset value
     * counts as false; see getLobsDisabled.
     */
    protected final static ThreadLocal<Boolean> LOBS_DISABLED =
        new ThreadLocal<Boolean>();

    private static final Logger LOGGER = LogR.getLogger("wt.pom.blob");

/**
 * Used to include the result set field value into a domain object. This is
 * similar to the readObject method, except no de-marshaling is done on the
 * object.
 *
 * @param attrName  attribute to include marshalled byte array into
 * @exception SQLException      if an SQLException occurs
 * @return java.io.InputStream  value of field
 */
public abstract InputStream getAsciiStream (String attrName)
    throws SQLException;


/**
 * Used to include the result set field value into a domain object. This is
 * similar to the readObject method, except no de-marshaling is done on the
 * object.
 *
 * @param attrName  attribute to include marshalled byte array into
 * @exception SQLException      if an SQLException occurs
 * @return java.math.BigDecimal value of field
 */
public abstract BigDecimal getBigDecimal (String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object. This is
 * similar to the readObject method, except no de-marshaling is done on the
 * object.
 *
 * @param attrName  attribute to include marshalled byte array into
 * @exception SQLException                  if an SQLException occurs
 * @return java.io.InputStream  if an binary stream if successfully read
 */
public abstract InputStream getBinaryStream (String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object. This is
 * similar to the readObject method, except no de-marshaling is done on the
 * object
 *
 * @param attrName attribute to include boolean value into
 * @exception SQLException      if an SQLException occurs
 * @return boolean value of field
 */
public abstract boolean getBoolean (String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object.
 *
 * @param attrName attribute to include boolean value into
 * @exception SQLException      if an SQLException occurs
 * @return Boolean value of field
 */
public abstract Boolean getBooleanObject(String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object.
 *
 * @param attrName attribute to include byte value into
 * @exception SQLException  if an SQLException occurs
 * @return byte value of field
 */
public abstract byte getByte(String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object.
 *
 * @param attrName attribute to include boolean value into
 * @exception SQLException      if an SQLException occurs
 * @return Byte value of field
 */
public abstract Byte getByteObject(String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object.
 *
 * @param attrName attribute to include byte[] value into
 * @exception SQLException      if an SQLException occurs
 * @return byte[] value of field
 */
public abstract byte[] getBytes(String attrName)
    throws SQLException, DatastoreException;

/**
 * Used to include the result set field value into a domain object.  This
 * is similar to the readObject method although no de-marshaling is done on
 * the object.
 *
 * @param attrName attribute to include character value into
 *
 * @return char value of field
 *
 * @exception SQLException      if an SQLException occurs
 */
public abstract char getChar(String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object.
 *
 * @param attrName attribute to include character value into
 *
 * @return Character value of field
 *
 * @exception SQLException      if an SQLException occurs
 */
public abstract Character getCharObject(String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object. This is
 * similar to the readObject method, except no de-marshaling is done on the
 * object.
 *
 * @param attrName attribute to include date value into
 * @exception SQLException      if an SQLException occurs
 *
 * @return java.sql.Date value of field
 */
public abstract Date getDate(String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object.  This
 * is similar to the readObject method although no de-marshaling is done on
 * the object.
 *
 * @param attrName attribute to include double value into
 *
 * @return double value of field
 *
 * @exception SQLException      if an SQLException occurs
 */
public abstract double getDouble(String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object.
 *
 * @param attrName attribute to include double value into
 *
 * @return Double value of field
 *
 * @exception SQLException      if an SQLException occurs
 */
public abstract Double getDoubleObject(String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object.  This
 * is similar to the readObject method although no de-marshaling is done on
 * the object.
 *
 * @param attrName attribute to include float value into
 *
 * @return float value of field
 *
 * @exception SQLException      if an SQLException occurs
 */
public abstract float getFloat(String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object.
 *
 * @param attrName attribute to include float value into
 *
 * @return Float value of field
 *
 * @exception SQLException      if an SQLException occurs
 */
public abstract Float getFloatObject(String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object. If the
 * inline column holds the overflow place-holder, the object is read from the
 * BLOB column; otherwise the inline value is decoded.
 *
 * @param inlineColumnName name of inline column
 *
 * @param blobColumnName name of the BLOB column used on overflow
 *
 * @return Object representation of the field
 *
 * @exception DatastoreException  if an DatastoreException occurs
 */
public Object getInlineObject(String inlineColumnName, String blobColumnName)
    throws SQLException, DatastoreException
{
    // The inline column is read first because its value alone decides the path: null means nothing
    // was stored, the overflow place-holder means the value lives in the BLOB column, and any
    // other text is the encoded value itself.
    String blobValue = null;
    Object object = null;

    blobValue = getString(inlineColumnName);
    if (blobValue != null) {
        // The match ignores case, so a place-holder written in any letter case still selects the
        // BLOB column. An inline value that happened to equal the place-holder text could not be
        // told apart from an overflow, but the store never writes such text inline, since it only
        // writes the place-holder after encoding has produced something longer than the size
        // limit.
        if (blobValue.equalsIgnoreCase(
                AbstractPersistentStore.INLINE_BLOB_OVERFLOW)) {
            // LOB reads are switched on only for this one BLOB read, because the value cannot be
            // reached through the inline column. The earlier thread-local setting is restored in
            // the finally block, so a failed read does not leave LOBs enabled for later reads on
            // the same thread.
            boolean prevLobsDisabled = getLobsDisabled();
            try {
                WTResultSet.setLobsDisabled(false);
                object = getObject(blobColumnName);
            } finally {
                WTResultSet.setLobsDisabled(prevLobsDisabled);
            }
        } else {
            // The BLOB column name is passed as the column the value is moved to if a rewrite
            // makes it too large to stay inline.
            object = readBlobAndRewriteIfNecessary(inlineColumnName,
                blobColumnName, blobValue);
            // getFullAttrName is called for the BLOB column even though it is not read here; by
            // its contract it may set the buildMap flag, so the attribute map sees both columns
            // whichever path is taken.
            blobColumnName = getFullAttrName(blobColumnName);
        }
    } else {
        // With a null inline value the BLOB column is still named, for the same attribute-map
        // reason, and the method returns null.
        blobColumnName = getFullAttrName(blobColumnName);
    }

    // The kind is worked out again only when info logging is on. It uses the same case-insensitive
    // test as the branch above, so the label always matches the path that was taken.
    if (LOGGER.isInfoEnabled()) {
        String kind = (blobValue == null) ? "null" :
            blobValue.equalsIgnoreCase(AbstractPersistentStore.INLINE_BLOB_OVERFLOW) ?
            "overflow" : "inline";
        LOGGER.info("Read InlineBlob " + kind + ": " + inlineColumnName);
    }

    return object;
}

/**
 * Used to include the result set field value into a domain object.  This
 * is similar to the readObject method although no de-marshaling is done on
 * the object.
 *
 * @param attrName attribute to include int value into
 *
 * @return int value of field
 *
 * @exception SQLException      if an SQLException occurs
 */
public abstract int getInt(String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object.
 *
 * @param attrName attribute to include int value into
 *
 * @return Integer value of field
 *
 * @exception SQLException      if an SQLException occurs
 */
public abstract Integer getIntObject(String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object.  This
 * is similar to the readObject method although no de-marshaling is done on
 * the object.
 *
 * @param attrName attribute to include long value into
 *
 * @return long value of field
 *
 * @exception SQLException      if an SQLException occurs
 */
public abstract long getLong(String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object.
 *
 * @param attrName attribute to include long value into
 *
 * @return Long value of field
 *
 * @exception SQLException      if an SQLException occurs
 */
public abstract Long getLongObject(String attrName)
    throws SQLException;

/**
 * Used to include the object value of the underlying result set into a
 * Domain (persistable) object.
 *
 * @param attrName attribute to include Object value into
 * @exception SQLException      if an SQLException occurs
 * @exception DatastoreException  if an DatastoreException occurs
 * @return Object instantiation of data
 */
public abstract Object getObject(String attrName)
    throws SQLException, DatastoreException;

/**
 * Abstract counterpart of setSmallObject in the store; reads back a value written by that method.
 */
public abstract Object getSmallObject(String attrName)
    throws SQLException, DatastoreException;

/**
 * Used to include a short value into a persistable row
 *
 * @param attrName attribute to include short value into
 *
 * @return short value of field
 *
 * @exception SQLException      if an SQLException occurs
 */
public abstract short getShort(String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object.
 *
 * @param attrName attribute to include short value into
 *
 * @return Short value of field
 *
 * @exception SQLException      if an SQLException occurs
 */
public abstract Short getShortObject(String attrName)
    throws SQLException;

/**
 * Used to include the string value of the underlying result set into persistable
 * object.
 *
 * @param attrName attribute to include String value into
 *
 * @return String representation of the field
 *
 * @exception SQLException      if an SQLException occurs
 */
public abstract String getString(String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object.  This
 * is similar to the readObject method although no de-marshaling is done on
 * the object.
 *
 * @param attrName attribute to include time value into
 *
 * @return Time value of field
 *
 * @exception SQLException      if an SQLException occurs
 */
public abstract Time getTime(String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object.  This
 * is similar to the readObject method although no de-marshaling is done on
 * the object.
 *
 * @param attrName attribute to include timestamp value into
 *
 * @return timestamp value of filed
 *
 * @exception SQLException      if an SQLException occurs
 */
public abstract Timestamp getTimestamp(String attrName)
    throws SQLException;

/**
 * Used to include the result set field value into a domain object.  This
 * is similar to the readObject method although no de-marshaling is done on
 * the object.
 *
 * @param attrName attribute to include unicode stream into
 *
 * @return java.io.InputStream value of field
 *
 * @exception SQLException      if an SQLException occurs
 */
public abstract InputStream getUnicodeStream (String attrName)
    throws SQLException;

/**
* Reads an external object and copies the contents of the column specified in
* the column specified (which is a string instead of an index for purposes
* of compatibility with the property interface.)
*/
public abstract LobLocator getLobLocator(String colName)
    throws SQLException, DatastoreException;

/**
 * Uses the container to read the values associated with the object. If the
 * buildMap flag is true, has the container add the field to the object's
 * attribute map for later editing. This method throws a DatastoreException
 * as it intended for interactive (i.e. difficult to recover from) behaviors.
 *
 * @param columnName the name of a column in the container
 *
 * @param object the object into which the column is read
 *
 * @param clazz the class in which the given column is located
 *
 * @param buildMap the flag that indicates whether or not the read data
 *            should be placed in the attribute map (used for updating the
 *            persistence store)
 *
 * @return the row read from the container written into an object
 *
 * @exception SQLException if an SQLException occurs
 *
 * @exception DatastoreException if an DatastoreException occurs
 */
public abstract ObjectMappable readObject(String columnName,
    ObjectMappable object, Class clazz, boolean buildMap)
    throws SQLException, DatastoreException;

/**
 * Returns the container of the relation being read as a string.
 *
 * @return  the name of the container
 */
public abstract String getContainer();

/**
 * Moves to the next row and returns false when no rows remain; the getters read from the current
 * row.
 */
public abstract boolean next()
    throws SQLException;

/**
* Close the retrieve.
* @exception SQLException if an SQLException occurs
*/
public abstract void close()
    throws SQLException;

/**
 * A flag that indicates whether or not the last call to get an attribute
 * returned a null value or not. This is necessary for the PreparedStatementIfc
 * to handle null values correctly.
 * @return  a flag which is true iff the last call returns null.
 */
public abstract boolean wasNull()
    throws SQLException;

/**
 * Internal use only; returns top level object associated with the current row,
 * for purposes of rewrite determination.
 */
public abstract ObjectMappable getTopObject();

/**
 * When true, a decoded BLOB may be re-encoded and written back; readBlobAndRewriteIfNecessary
 * checks it both before and after decoding.
 */
public abstract boolean getBlobRewriteEnabled();

/**
 * Reads a treacle-encoded object.  May "rewrite" - potentially truncate, or
 * extraordinarily, move the BLOB out of this table into another, alternative
 * blob store table.
 * @param columnName the field in the row representing the treacled object to
 *                   be read
 * @param serializedBlob the treacled BLOB constituting the object to be read
 */
protected Object readBlobAndRewriteIfNecessary (String columnName,
    String serializedBlob)
    throws DatastoreException
{
    // Passing no inline column means a rewrite that encodes to more than the size limit raises a
    // DatastoreException instead of moving the value elsewhere.
    return readBlobAndRewriteIfNecessary (columnName, null, serializedBlob);
}

/**
 * Reads a serialized/treacle-encoded object.  May "rewrite" - potentially
 * truncate, or extraordinarily, move the BLOB out of this table into another,
 * alternative blob store table.
 * @param columnName        the field in the row representing the treacled
 *                          object to be read
 * @param inlineColumnName  the column the object is rewritten to when it is
 *                          too large to be stored inline
 * @param serializedBlob    the treacled BLOB constituting the object to be read
 */
protected Object readBlobAndRewriteIfNecessary (String columnName,
    String inlineColumnName, String serializedBlob )
    throws DatastoreException
{
    Object blob = null;
    try {
        PDSEncoder enc = null;
        ObjectInputStream ois = null;
        try {
            // The encoder is pooled: whatever happens, the finally block gives it back through
            // freeEncoder, and that call is reached even when getEncoder or setInput fails and enc
            // is still null.
            enc = PDSEncoder.getEncoder();
            ois = enc.setInput(serializedBlob);
            // preBlobDecode must run before readObject, so that anything noticed while decoding
            // can mark the value as needing a rewrite.
            if (getBlobRewriteEnabled()) {
                BlobRewriter.preBlobDecode(); // ensure ready for possible rewrite
            }
            blob = ois.readObject();
            if (getBlobRewriteEnabled() && BlobRewriter.isRewriteNeeded()) {
                String newText = PDSEncoder.encode((Serializable)blob);
                // A re-encoded value that fits within the limit is written back to the same
                // column. A larger one goes to the inline column when one was given. Otherwise
                // there is nowhere to put it, and error "26" is raised.
                if (newText.length() <= WTPreparedStatement.MAX_SQL_STRING_SIZE) {
                    BlobRewriter.rewrite(columnName, newText, (Persistable)getTopObject());
                } else if (inlineColumnName != null) {
                    BlobRewriter.rewrite(columnName, inlineColumnName,
                        (Serializable)blob, (Persistable)getTopObject());
                } else {
                    throw new DatastoreException(RESOURCE, "26", null);
                }
            }
        } finally {
            if (ois != null) {
                ois.close();
            }
            PDSEncoder.freeEncoder(enc);
        }
    } catch(IOException ex) {
        // The column name and the raw encoded text are attached to the error, so a stream that
        // cannot be decoded can be traced to its row value.
        throw new DatastoreException(ex,
            RESOURCE, "42", new Object[] { columnName, serializedBlob });
    } catch(ClassNotFoundException ex) {
        throw new DatastoreException(ex);
    }
    return blob;
}

/**
 * Gets user connection from MethodContext
 */
public WTConnection getUserConnection()
    throws DatastoreException
{
    WTConnection result = null;
    try {
        MethodContext mc = MethodContext.getContext();
        // Any failure to get the context or connection, including a runtime exception, is wrapped
        // as a DatastoreException.
        result = (WTConnection)mc.getConnection();
    } catch(Exception ex) {
        throw new DatastoreException(ex);
    }

    return result;
}

/**
 * Strips of prepended BLOB$ prefix, and if the given name of BLOB name
 * is the same as the prefixed name, sets the buildMap flag to true, indicating
 * that the construction of the attribute map is desired.
 */
public abstract String getFullAttrName(String attrAttrName);

public abstract boolean getBuildMaps();

protected String convertFromDatastoreXml(String value)
{
    return(ConversionHelper.convertXmlUncommentDoctype(value));
}

/**
 * An unset thread-local counts as not disabled, so threads that never set the flag read LOBs as
 * normal.
 */
protected static boolean getLobsDisabled()
{
    final Boolean flag = LOBS_DISABLED.get();
    // The Boolean is unboxed here; null is handled first, which avoids a NullPointerException.
    return flag == null ? false : flag;
}
}
