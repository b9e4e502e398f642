package wt.pds;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;

import wt.fc.LobLocator;
import wt.fc.ObjectMappable;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pom.DBProperties;
import wt.pom.DatastoreException;

/** This is a decorator for the JDBC CallableStatement class.  The functional behavior of the following methods is to
 * make the appropriate call into the underlying JDBC CallableStatement.
 *
 * @see CallableStatement
 *
**/
public class WTCallableStatement extends WTPreparedStatement implements PersistentRetrieveIfc {

    private static final String BLOB_MARKER = "<BLOB>";

    /** Creates a WTCallableStatement Object **/
    public WTCallableStatement() {
        super();
    }

    /** Creates a WTCallableStatement Object using a Prepared Statement **/
    public WTCallableStatement( PreparedStatement stmt, Map names )
    {
        super( stmt, names );
    }


    /**
     *  immediate action --- end cursor
    **/
    @Override
    public boolean next() throws SQLException
    {
       // Returns false without touching the statement, so a caller looping on next() reads no
       // rows; the out parameters are read directly by name instead.
       return false;
    }

    /**
     * Gets a <code>BigDecimal</code> Object from the column whose name is equal to
     * <tt>column</tt>.
     **/
    public BigDecimal getBigDecimal( String column, int scale ) throws SQLException
    {
        // Unlike the one-argument getBigDecimal, an unknown column gives 0 here rather than null.
        BigDecimal dec = new BigDecimal("0");
        int index = findColumn( column );
        // findColumn returns an index of 0 or less when the name is not mapped; each getter then
        // skips the statement and returns its default.
        if ( index > 0 ) {
            dec = ( ( CallableStatement ) stmt ).getBigDecimal( index, scale );
        }
        return dec;
    }


    /**
     * Gets a primitive <tt>boolean</tt> from the  column whose name is equal to
     * <tt>column</tt>.
     * @return the primitive <tt>boolean</tt> value of this column, returns false if the value is false, or null
     **/
    @Override
    public boolean getBoolean( String column ) throws SQLException
    {
        boolean val = false;
        int index = findColumn( column );
        if ( index > 0 ) {
            val = ( ( CallableStatement ) stmt ).getBoolean( index );
        }
        return val;
    }


    /**
     * Gets a <tt>Boolean</tt> object from the column whose name is equal to
     * <tt>column</tt>.
     * @return the <tt>Boolean</tt> object of this column, returns a null if the value is null
     **/
    @Override
    public Boolean getBooleanObject( String column ) throws SQLException
    {
        // The primitive read collapses SQL NULL to false, so wasNull() must be asked right after,
        // before any other column is read, to tell NULL apart from a stored false.
        boolean val = getBoolean( column );
        // wasNull() is consulted only when the value is false, since a true value can never have
        // come from a NULL.
        return ( ( !val ) && ( wasNull() ) ) ? ( Boolean ) null : new Boolean( val );
    }


    /**
     * Gets a primitive <tt>byte</tt> from the column whose name is equal
     * to <tt>column</tt>.
     * @return the primitive <tt>byte</tt> value of this column, returns zero if null
     **/
    @Override
    public byte getByte( String column ) throws SQLException
    {
        byte val = 0;
        int index = findColumn( column );
        if ( index > 0 ) {
            // With PDS_HANDLE_BYTE_AS_SHORT set the column is read as a short and narrowed, so
            // only the low 8 bits are kept; 300 comes back as 44.
            val =  ( DBProperties.PDS_HANDLE_BYTE_AS_SHORT)?
                  ((byte)(( ( CallableStatement ) stmt ).getShort( index ))):
                  ((( CallableStatement ) stmt ).getByte( index ));
        }
        return val;
    }


    /**
     * Gets a <tt>Byte</tt> object from the column whose name is equal to
     * <tt>column</tt>.
     * @return the <tt>Byte</tt> object of this column, returns a null if the value is null
     **/
    @Override
    public Byte getByteObject( String column ) throws SQLException
    {
        byte val = getByte( column );
        // A nonzero byte cannot come from NULL, so wasNull() is only checked when the value read
        // is 0.
        return ( ( val == 0 ) && ( wasNull() ) ) ? ( Byte ) null : new Byte( val );
    }


    /**
     * Gets a primitive <tt>byte[]</tt> from the  column whose name is equal to
     * <tt>column</tt>.
     * @return the primitive <tt>byte[]</tt> value of this column, returns null if null
     **/
    @Override
    public byte[] getBytes( String column ) throws SQLException
    {
        byte[] val = null;
        int index = findColumn( column );
        if ( index > 0 ) {
            val = ( ( CallableStatement ) stmt ).getBytes( index );
        }
        return val;
    }


    /**
     * Gets a primitive <tt>char</tt> from the column whose name is equal to
     * <tt>column</tt>.
     * @return the primitive <tt>char</tt> value of this column, returns ' ' if null or null string
     **/
    @Override
    public char getChar( String column ) throws SQLException
    {
        char val = ' ';
        int index = findColumn( column );
        if ( index > 0 ) {
            String str = ( ( CallableStatement ) stmt ).getString( index );
            if ( str != null && str.length() > 0 ) {
                val = str.charAt( 0 );
            }
        }
        return val;
    }


    /**
     * Gets a <tt>Character</tt> object from the column whose name is equal to
     * <tt>column</tt>.
     * @return the <tt>Character</tt> object of this column, returns a null if the value is null
     **/
    @Override
    public Character getCharObject( String column ) throws SQLException
    {
        char val = getChar( column );
        // Unlike the numeric wrappers this always asks wasNull(), because ' ' is also what a real
        // blank or empty string yields. When the column name is unknown no read happens, and
        // wasNull() then reflects whatever column was read before.
        return ( wasNull() ) ? ( Character ) null : new Character( val );
    }


    /**
     * Gets a <tt>Date</tt> object from the column whose name is equal to
     * <tt>column</tt>.
     */
        @Override
        public Date getDate( String column ) throws SQLException
        {
            Date date = null;
            int index = findColumn( column );
            if ( index > 0 ) {
                // A calendar, when set, is handed to the driver so the value is interpreted in
                // that calendar's time zone instead of the JVM default.
                if ( calendar == null ) {
                    date = ( ( CallableStatement ) stmt ).getDate( index );
                } else {
                    date = ( ( CallableStatement ) stmt ).getDate( index, calendar );
                }
            }
            return date;
        }


        /**
         * Gets a primitive <tt>double</tt> from the column whose name is equal to
         * <tt>column</tt>.
         * @return the primitive <tt>double</tt> value of this column, returns zero if null
         **/
        @Override
        public double getDouble( String column ) throws SQLException
        {
            double val = 0.0;
            int index = findColumn( column );
            if ( index > 0 ) {
                val = ( ( CallableStatement ) stmt ).getDouble( index );
            }
            return val;
        }


        /**
         * Gets a <tt>Double</tt> object from the column whose name is equal to
         * <tt>column</tt>.
         * @return the <tt>Double</tt> object of this column, returns a null if the value is null
         **/
        @Override
        public Double getDoubleObject( String column ) throws SQLException
        {
            double val = getDouble( column );
            return ( ( val == 0.0 ) && ( wasNull() ) ) ? ( Double ) null : new Double( val );
        }


        /**
         * Gets a primitive <tt>float</tt> from the column whose name is equal to
         * <tt>column</tt>.
         * @return the primitive <tt>float</tt> value of this column, returns 0 if null
         **/
        @Override
        public float getFloat( String column ) throws SQLException
        {
            float val = 0;
            int index = findColumn( column );
            if ( index > 0 ) {
                val = ( ( CallableStatement ) stmt ).getFloat( index );
            }
            return val;
        }


        /**
         * Gets a <tt>Float</tt> object from the column whose name is equal to
         * <tt>column</tt>.
         * @return the <tt>Float</tt> object of this column, returns a null if the value is null
         **/
        @Override
        public Float getFloatObject( String column ) throws SQLException
        {
            float val = getFloat( column );
            return ( ( val == 0 ) && ( wasNull() ) ) ? ( Float ) null : new Float( val );
        }


        /**
         * Gets an <tt>Object </tt> object stored inline from the column whose names are equal to
         * <tt>column</tt>. If the first column holds &lt;BLOB&gt; the value is read from the second
         * column, otherwise the String value is decoded.
         * @return the <tt>Object </tt> object of this column, returns a null if the value is null
         **/
        @Override
        public Object getInlineObject( String column, String column0 ) throws SQLException, DatastoreException
        {
            Object obj = null;
            String val = getString( column );
            if ( val != null ) {
                // The marker is compared case-insensitively, so "<blob>" also redirects the read
                // to column0; any other non-null text is decoded as an encoded object.
                if ( val.equalsIgnoreCase( BLOB_MARKER ) ) {
                    obj = getObject( column0 );
                } else
                    try {
                        obj = PDSEncoder.decode( val );
                    } catch ( Exception e ) {
                        // Any failure while decoding, including a bad format or a missing class,
                        // is wrapped so callers only need to handle DatastoreException.
                        throw new DatastoreException( e );
                    }
            }
            return obj;
        }


    /**
     * Gets a primitive <tt>int</tt> from the column whose name is equal to
     * <tt>column</tt>.
     * @return the primitive <tt>int</tt> value of this column, returns 0 if null
     **/
    @Override
    public int getInt( String column ) throws SQLException
    {
        int val = 0;
        int index = findColumn( column );
        if ( index > 0 ) {
            val = ( ( CallableStatement ) stmt ).getInt( index );
        }
        return val;
    }


    /**
     * Gets an <tt>Integer</tt> object from the column whose name is equal to
     * <tt>column</tt>.
     * @return the <tt>Integer</tt> object of this column, returns a null if the value is null
     **/
    @Override
    public Integer getIntObject( String column ) throws SQLException
    {
        int val = getInt( column );
        return ( ( val == 0 ) && ( wasNull() ) ) ? ( Integer ) null : new Integer( val );
    }


    /**
     * Gets a primitive <tt>long</tt> from the column whose name is equal to
     * <tt>column</tt>.
     * @return the primitive <tt>long</tt> value of this column, returns 0 if null
     **/
    @Override
    public long getLong( String column ) throws SQLException
    {
        long val = 0;
        int index = findColumn( column );
        if ( index > 0 ) {
            val = ( ( CallableStatement ) stmt ).getLong( index );
        }
        return val;
    }


    /**
     * Gets a <tt>Long</tt> object from the column whose name is equal to
     * <tt>column</tt>.
     * @return the <tt>Long</tt> object of this column, returns a null if the value is null
     **/
    @Override
    public Long getLongObject( String column ) throws SQLException
    {
        long val = getLong( column );
        return ( ( val == 0 ) && ( wasNull() ) ) ? ( Long ) null : new Long( val );
    }


    /**
     * Gets an <tt>Object </tt> object from the column whose names is equal to
     * <tt>column</tt>.
     * @return the <tt>Object </tt> object of this column, returns a null if the value is null
     **/
    @Override
    public Object getObject( String column ) throws SQLException
    {
        Object obj = null;
        int index = findColumn( column );
        if ( index > 0 ) {
            obj = ( ( CallableStatement ) stmt ).getObject( index );
        }
        return obj;
    }


    /**
     * Gets a small <tt>Object</tt> that has been stored as an encoded string
     * from a String column whose name is equal to
     * <tt>column</tt>.
     * @return the <tt>Serializable </tt> object of this column, returns a null if the value is null
     **/
    @Override
    public Object getSmallObject( String column ) throws SQLException, DatastoreException
    {
        Serializable obj = null;
        String val = getString( column );
        if ( val != null ) {
            try {
                // The decoded value must be Serializable; anything else fails the cast, and that
                // failure is wrapped into DatastoreException along with decode errors.
                obj = ( Serializable ) PDSEncoder.decode( val );
            } catch ( Exception e ) {
                throw new DatastoreException( e );
            }
        }
        return obj;
    }


    /**
     * Gets a primitive <tt>short</tt> from the column whose name is equal to
     * <tt>column</tt>.
     * @return the primitive <tt>short</tt> value of this column, returns 0 if null
     **/
    @Override
    public short getShort( String column ) throws SQLException
    {
        short val = 0;
        int index = findColumn( column );
        if ( index > 0 ) {
            val = ( ( CallableStatement ) stmt ).getShort( index );
        }
        return val;
    }


    /**
     * Gets a <tt>Short</tt> object from the column whose name is equal to
     * <tt>column</tt>.
     * @return the <tt>Short</tt> object of this column, returns a null if the value is null
     **/
    @Override
    public Short getShortObject( String column ) throws SQLException
    {
        short val = getShort( column );
        return ( ( val == 0 ) && ( wasNull() ) ) ? ( Short ) null : new Short( val );
    }


    /**
     * Gets a XmlSQL <tt>String</tt> object from the column whose name is equal to
     * <tt>column</tt>.
     * @return the <tt>String</tt> object of this column, returns a null if the value is null
     **/
    @Override
    public String getSQLXML( String column ) throws SQLException
    {
        String val = null;
        int index = findColumn( column );
        if ( index > 0 ) {
			SQLXML sql = ( ( CallableStatement ) stmt ).getSQLXML( index );
            val = ( sql == null ) ? null : sql.getString(); 
        }
        return val;
    }

    /**
     * Gets a <tt>String</tt> object from the column whose name is equal to
     * <tt>column</tt>.
     * @return the <tt>String</tt> object of this column, returns a null if the value is null
     **/
    @Override
    public String getString( String column ) throws SQLException
    {
        String val = null;
        int index = findColumn( column );
        if ( index > 0 ) {
            val = ( ( CallableStatement ) stmt ).getString( index );
        }
        return val;
    }

    /**
     * Gets a <tt>String</tt> object from the column whose name is equal to
     * <tt>column</tt>.
     * @return the <tt>String</tt> object of this column, returns a null if the value is null
     **/
    @Override
    public String getStringLargeObject( String column ) throws SQLException
    {
        String val = null;
        int index = findColumn( column );
        if ( index > 0 ) {
            Clob blob = ( ( CallableStatement ) stmt ).getClob( index );
            if ( blob != null) {
                // Clob positions start at 1. The length is cast to int, so a value longer than
                // Integer.MAX_VALUE characters cannot be read whole this way.
                val = blob.getSubString(1, (int)blob.length()); 
            }
        }
        return val;
    }


    /**
     * Gets a <tt>Time</tt> object from the column whose name is equal to
     * <tt>column</tt>.
     **/
    @Override
    public Time getTime( String column ) throws SQLException
    {
        Time date = null;
        int index = findColumn( column );
        if ( index > 0 ) {
            if ( calendar == null ) {
                date = ( ( CallableStatement ) stmt ).getTime( index );
            } else {
                date = ( ( CallableStatement ) stmt ).getTime( index, calendar );
            }
        }
        return date;
    }


    /**
     * Gets a <tt>Timestamp</tt> object from the column whose name is equal to
     * <tt>column</tt>.
     **/
    @Override
    public Timestamp getTimestamp( String column ) throws SQLException
    {
        Timestamp date = null;
        int index = findColumn( column );
        if ( index > 0 ) {
            ( ( CallableStatement ) stmt ).getTimestamp( index );
            if ( calendar == null ) {
                // The statement is read a second time here; the value from the earlier read is
                // discarded.
                date = ( ( CallableStatement ) stmt ).getTimestamp( index );
            } else {
                date = ( ( CallableStatement ) stmt ).getTimestamp( index, calendar );
            }
        }
        return date;
    }


    /**
     * Specifies the JDBC type of the given column, identified by
     * <tt>column</tt>. This column should be a out parameter.
     * @param column the name of the out parameter
     * @param type a JDBC type code defined by <code>java.sql.Types</code>.
     **/
    public void registerOutParameter( String column, int type ) throws SQLException {
        int index = findColumn( column );
        // An unmapped name is skipped silently, so that parameter is never registered and reading
        // it after execution falls to the driver.
        if ( index > 0 ) {
            ( ( CallableStatement ) stmt ).registerOutParameter( index, type );
        }
    }


    /**
     * Specifies the JDBC type of the given column, identified by
     * <tt>column</tt>. This column should be a out parameter.
     * @param column the name of the out parameter
     * @param type a JDBC type code defined by <code>java.sql.Types</code>.
     * @param scale The number of digits after the decimal point
     **/
    public void registerOutParameter( String column, int type, int scale ) throws SQLException {
        int index = findColumn( column );
        if ( index > 0 ) {
            ( ( CallableStatement ) stmt ).registerOutParameter( index, type, scale );
        }
    }


    /**
     * Determines whether or not the last value read was null.
     * @return <tt>true</tt> if the value previously read from a column was null otherwise returns <tt>false</tt>
     **/
    @Override
    public boolean wasNull() throws SQLException
    {
        // This always delegates to the underlying statement, so it describes the most recent read
        // of any column, not a particular name.
        return ( ( CallableStatement ) stmt ).wasNull();
    }


    /**
     * Gets a <tt>InputStream </tt> object from the column whose names is equal to
     * <tt>column</tt>.
     * @return the <tt>InputStream </tt> object of this column, returns a null if the value is null
     **/
    @Override
    public InputStream getAsciiStream ( String column ) throws SQLException
    {
        InputStream obj = null;
        int index = findColumn( column );
        if ( index > 0 ) {
            // The ASCII stream is served from the column's Blob as raw bytes; no character
            // conversion is done here.
            Blob blob = ( ( CallableStatement ) stmt ).getBlob( index );
            if ( blob != null ) {
                obj = blob.getBinaryStream();
            }
        }
        return obj;
    }


    /**
     * Gets a <tt>InputStream </tt> object from the column whose names is equal to
     * <tt>column</tt>.
     * @return the <tt>InputStream </tt> object of this column, returns a null if the value is null
     **/
    @Override
    public InputStream getBinaryStream ( String column ) throws SQLException
    {
        InputStream obj = null;
        int index = findColumn( column );
        if ( index > 0 ) {
            Blob blob = ( ( CallableStatement ) stmt ).getBlob( index );
            if ( blob != null ) {
                obj = blob.getBinaryStream();
            }
        }
        return obj;
    }


    /**
     * Gets a <tt>BigDecimal</tt> object from the column whose name is equal to
     * <tt>column</tt>.
     **/
    @Override
    public BigDecimal getBigDecimal( String column ) throws SQLException
    {
        BigDecimal Decimal = null;
        int index = findColumn( column );
        if ( index > 0 ) {
            Decimal = ( ( CallableStatement ) stmt ).getBigDecimal( index );
        }
        return Decimal;
    }

    /**
     * Gets a <tt>InputStream </tt> object from the column whose names is equal to
     * <tt>column</tt>.
     * @return the <tt>InputStream </tt> object of this column, returns a null if the value is null
     **/
    @Override
    public InputStream getUnicodeStream ( String column ) throws SQLException
    {
        InputStream obj = null;
        int index = findColumn( column );
        if ( index > 0 ) {
            // Like the ASCII variant, this returns the Blob's raw byte stream and does no Unicode
            // decoding.
            Blob blob =( ( CallableStatement ) stmt ).getBlob( index );
            if ( blob != null ) {
                obj = blob.getBinaryStream();
            }
        }
        return obj;
    }

    @Override
	public LobLocator getLobLocator( String column ) throws SQLException, DatastoreException
	{
        // The column name is widened to the full table attribute name so that introspection can
        // locate the owning class.
        String tableAttrName = getFullAttrName( column );
        String descriptorName = "";
        LobLocator locator = null;
 
        try {
            ClassInfo classInfo = WTIntrospector.getClassInfoByAttribute( tableAttrName );
            descriptorName = getDescriptorName( classInfo, tableAttrName );
            // The locator gets its object identifier from topObject, which has to be a Persistable
            // by this point or the cast fails.
            locator = DatabaseInfoUtilities.getLobLocator( classInfo, descriptorName );
            locator.setObjectIdentifier(PersistenceHelper.getObjectIdentifier(( Persistable ) topObject ));
        } catch ( WTIntrospectionException e ) {
            throw new DatastoreException( e );
        }

        return locator;
    }

	
    @Override
	public ObjectMappable readObject(String column, ObjectMappable mapped_array, Class componentClass, boolean isLocked)
		throws SQLException, DatastoreException{
		// This statement type does not support reading mapped objects, so any call fails at
		// runtime.
		throw new UnsupportedOperationException();
	}


    @Override
    public void close() throws SQLException
    {
        // Only the wrapped statement is closed; nothing else is released here.
        stmt.close();
    }
}
