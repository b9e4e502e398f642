/*
 * Binds JDBC parameters with Oracle-specific rules. Byte arrays and serialized objects above the
 * configured inline write threshold are bound as an empty BLOB, and their data is put in the lob
 * map under the full attribute name. Dates may be truncated, and SQLXML nulls are bound as VARCHAR
 * nulls. The byte and object setters look up the column with findColumn first, and bind nothing
 * when skip is set or the index is not positive.
 */
package wt.pds;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;

import wt.dataservice.DatastoreUtilities;
import wt.log4j.LogR;
import wt.pom.DBProperties;

/**
 * Oracle-specific implementation of WTPreparedStatement
**/
public class OracleWTPreparedStatement extends WTPreparedStatement
{
    private static final String RESOURCE = "wt.pds.pdsResource";
    /**
     * Lower and upper bounds, -1e-130 and 1e-130, handed to the base class through
     * getUnderflowValues.
     */
    private static final UnderflowValues UNDERFLOW_VALUES = new UnderflowValues(-1e-130,1e-130);

    /**
    * Streams of at least this many bytes are bound without a length.
    **/
    private static final long ORACLE_LOB_BINDING_THRESHOLD = 2147483648L ;

	private static final Logger LOGGER = LogR.getLogger("wt.pom.jdbc");



    /**
     * Constructor 
    **/
    public OracleWTPreparedStatement() {
    }
    
    /**
     * Constructor 
    **/
    public OracleWTPreparedStatement(PreparedStatement stmt, Hashtable pMap) {
        super(stmt,pMap);
    }

    /** 
     * This method binds a byte array to a preparedstatement.
     * Arrays above the inline write threshold are bound as an empty BLOB
     * and kept in the lob map to be written later.
    **/
    @Override
    public void setBytes(String n, byte[] x) throws SQLException
    {
        String attrName = getFullAttrName(n);
        // The column index comes from the full attribute name; an index of zero or less binds
        // nothing.
        idx = findColumn(attrName);   
        if (skip) {
            return;
        }
        if (idx > 0) {
            // An empty array is bound as a BLOB null just like a null array, so both become SQL
            // NULL.
            if ((x == null) || (x.length == 0))  { 
               stmt.setNull(idx, Types.BLOB); 
             }else if ( ( DBProperties.ORACLE_BLOB_INLINE_WRITE_THRESHOLD != 0 ) &&
                        ( x.length > DBProperties.ORACLE_BLOB_INLINE_WRITE_THRESHOLD ) ) {
               LOGGER.trace( "setBytes(): lobMap" ) ;
               BLOB blob = BLOB.empty_lob(); 
               stmt.setBlob(idx, blob);
               getLobMap().put(attrName, x);
            } else {
               LOGGER.trace( "setBytes(): setBytes" ) ;
                stmt.setBytes(idx, x);
            }
        }
    }


    /**
    * attempt to truncate the time portion.
    **/
    @Override
    public void setDate( String parameterName, Date x ) throws SQLException {
       if ( DBProperties.PDS_TRUNCATE_DATE ) {
          LOGGER.trace( "setDate() truncating" );
          // A null date is left null; otherwise its millisecond time goes through truncateToDate
          // and is wrapped in a new Date before delegating.
          if ( x != null ) { x = new java.sql.Date( DatastoreUtilities.truncateToDate( x.getTime())); }
       }
       super.setDate( parameterName, x );
    }




    /**
    * Binds SQLXML nulls as VARCHAR nulls.
    **/
    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
       if ( sqlType == Types.SQLXML ) { sqlType = Types.VARCHAR; }
       super.setNull( parameterIndex, sqlType );
   }


    /** 
     * This method binds a serializable data type to a preparedstatement.
     * The object is serialized and bound as a binary stream, or, above the
     * inline write threshold, kept in the lob map to be written later.
    **/
    @Override
    public void setObject(String n, Object x) throws SQLException {
        String attrName = getFullAttrName(n);
        idx = findColumn(attrName);   
        if (skip) {
            return;
        }
        if (idx > 0) {

            if (x == null)  { 
               stmt.setNull(idx, Types.BLOB); 
            } else {
         
                // A negative threshold skips serialization, so x stays non-null and the raw object
                // goes to the lob map below.
                if ( DBProperties.ORACLE_BLOB_INLINE_WRITE_THRESHOLD >= 0 ) {
    
                  ByteArrayInputOutputStream serializedStream = null ;
    
                  // The cast throws ClassCastException for an object that is not Serializable; an
                  // IOException from encoding is rethrown as SQLException with its message.
                  try { serializedStream = PDSEncoder.encodeAsStream((Serializable) x) ; }
                  catch (IOException e) {
                      throw new SQLException(e.getLocalizedMessage());
                  }
         
                  long byteCount = serializedStream.getByteCount() ;
         
                  // Zero means always inline. For example, with a threshold of 4000, a byteCount
                  // of 3000 is bound here, while 6000 leaves the encoded stream for the lob map.
                  if (    ( DBProperties.ORACLE_BLOB_INLINE_WRITE_THRESHOLD == 0 ) || 
                          ( byteCount <= DBProperties.ORACLE_BLOB_INLINE_WRITE_THRESHOLD ) ) {
            
                     // Counts below 2147483648 (2^31) are bound with an explicit long length;
                     // larger streams are bound without one.
                     if ( byteCount < ORACLE_LOB_BINDING_THRESHOLD ) {
                        LOGGER.trace( "setObject(): setBinaryStream with byte count" ); 
                        stmt.setBinaryStream(idx, serializedStream.getBytesAsStream(), byteCount);
                     } else {
                        LOGGER.trace( "setObject(): setBinaryStream" ); 
                        stmt.setBinaryStream(idx, serializedStream.getBytesAsStream());
                     }
            
                     // Setting x to null marks the value as written inline, which the lob-map
                     // check and the debug output below rely on.
                     x = null ;
    
                  } else {
                    // The encoded stream, not the original object, is what gets stored in the lob
                    // map.
                    x = serializedStream ;
                  }
                  if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug("setObject(): byteCount="+byteCount) ;
                  }
                }
         
                if ( LOGGER.isDebugEnabled() ) {
                   LOGGER.debug("setObject(): inlineWrite="+(x==null));
                }
    
                // x is still non-null here when the encoded size exceeds a positive threshold or
                // when the threshold is negative.
                if ( x != null ) {
                   LOGGER.trace( "setObject(): lobMap" ) ;
                   BLOB blob = BLOB.empty_lob();
                   stmt.setBlob(idx, blob);
                   getLobMap().put(attrName, x);
                } 
            }
        }
    }

    @Override
    protected UnderflowValues getUnderflowValues() {
        return UNDERFLOW_VALUES;
    }
}
