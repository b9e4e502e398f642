/*
 * Declares a name-keyed setter for each Java and JDBC value kind, so callers can write values into
 * a store by name without knowing the underlying statement or record. Most primitive types come in
 * pairs: a primitive form, and an ...Object form that takes the boxed wrapper so a caller can pass
 * null. Every setter declares SQLException. The serialized-object and ObjectMappable writers also
 * declare DatastoreException.
 */
package wt.pds;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

import wt.fc.LobLocator;
import wt.fc.ObjectMappable;
import wt.pom.DatastoreException;

/**
 * Sets named values on a persistent store.
 */
public interface PersistentStoreIfc
{

    /**
     * The stream setters take an explicit int length along with the stream, matching the JDBC
     * stream setters they mirror.
     */
    public void setAsciiStream( String name , InputStream x , int length ) throws SQLException;


    public void setBigDecimal( String name , BigDecimal x ) throws SQLException;


    public void setBinaryStream( String name , InputStream x , int length ) throws SQLException;


    public void setBoolean( String name , boolean x ) throws SQLException;


    public void setBooleanObject( String name , Boolean x ) throws SQLException;


    public void setByte( String name , byte x ) throws SQLException;


    public void setByteObject( String name , Byte x ) throws SQLException;


    public void setBytes( String name , byte[] x ) throws SQLException;


    public void setChar( String name , char x ) throws SQLException;


    public void setCharObject( String name , Character x ) throws SQLException;


    public void setDate( String name , Date x ) throws SQLException;


    public void setDouble( String name , double x ) throws SQLException;


    public void setDoubleObject( String name , Double x ) throws SQLException;


    public void setFloat( String name , float x ) throws SQLException;


    public void setFloatObject( String name , Float x ) throws SQLException;


    /**
     * Unlike setSmallObject, this one also takes a type string alongside the Serializable value.
     */
    public void setInlineObject( String name , String type , Serializable x ) throws SQLException, DatastoreException;


    public void setInt( String name , int x ) throws SQLException;


    public void setIntObject( String name , Integer x ) throws SQLException;


    public void setLong( String name , long x ) throws SQLException;


    public void setLongObject( String name , Long x ) throws SQLException;


    /**
     * The sqlType argument is an int type code, mirroring the JDBC setNull signature, so the store
     * knows the column type even though no value is given.
     */
    public void setNull( String name , int sqlType ) throws SQLException;


    public void setObject( String name , Object x ) throws SQLException;


    public void setSmallObject( String name , Serializable x ) throws SQLException, DatastoreException;


    public void setShort( String name , short x ) throws SQLException;


    public void setShortObject( String name , Short x ) throws SQLException;


    public void setSQLXML( String name , String x ) throws SQLException;


    public void setString( String name , String x ) throws SQLException;


    public void setStringLargeObject( String name , String x ) throws SQLException;


    public void setTime( String name , Time x ) throws SQLException;


    public void setTimestamp( String name , Timestamp x ) throws SQLException;


    public void setUnicodeStream( String name , InputStream x , int length ) throws SQLException;


    public void setLobLocator( String name , LobLocator x ) throws SQLException;


    /**
     * The isInline flag and the Class argument are passed through with the ObjectMappable.
     */
    public void writeObject( String name , ObjectMappable x , Class type , boolean isInline ) throws SQLException, DatastoreException;


    /**
     * The only non-setter; it returns the container as a String.
     */
    public String getContainer();

}
