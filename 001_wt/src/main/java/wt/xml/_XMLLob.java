/*
 * Holds an XML payload as two string properties, contents and encoding, and moves them in and out
 * of storage in two ways: Java externalization, which writes a version id followed by both fields,
 * and datastore mapping, which binds each field to a named column. Reading a stream first takes
 * the version id, then readVersion picks the field layout; an id other than the current one ends
 * in an InvalidClassException. setEncoding checks the value's stored length against a limit loaded
 * once from introspection metadata.
 */
package wt.xml;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _XMLLob implements ObjectMappable, Externalizable
{
    static final long serialVersionUID = 1;

    /* *******************************************************************************************
     * static java resource data
     * ******************************************************************************************/
    static final String RESOURCE = "wt.xml"+".xmlResource";
    /**
     * Holds the name of XMLLob, not of this abstract base, so introspection lookups and error
     * messages refer to the concrete class.
     */
    static final String CLASSNAME = XMLLob.class.getName() ;

    // Begin Property contents

    public static final String CONTENTS = "contents";
    static int CONTENTS_UPPER_LIMIT = -1;

    String contents;

    public String getContents() {
        return contents;
    }

    public void setContents(String value) {
        this.contents = value;
    }
    // End Property contents

    // Begin Property encoding

    public static final String ENCODING = "encoding";
    /**
     * A value below 1 means the limit has not been loaded yet; it is static, so the first
     * validation by any instance sets it for all.
     */
    static int ENCODING_UPPER_LIMIT = -1;

    /**
     * New objects start with this encoding; both readExternal methods overwrite it with the stored
     * value.
     */
    String encoding = "UTF8";

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String value) 
        throws WTPropertyVetoException
    {
        // Validating before the assignment means a vetoed value leaves the previous encoding in
        // place.
        encodingValidate(value);
        this.encoding = value;
    }

    void encodingValidate(String theValue) 
        throws WTPropertyVetoException
    {

        if (ENCODING_UPPER_LIMIT < 1) {
            try{
                // Reads the UpperLimit value of the encoding property descriptor and casts it to
                // Integer.
                ENCODING_UPPER_LIMIT =
                ((Integer)(WTIntrospector.getClassInfo(CLASSNAME)).getPropertyDescriptor("encoding").getValue("UpperLimit")).intValue();
            } catch(WTIntrospectionException e) {
                // Falls back to 200 characters when the class info cannot be introspected.
                ENCODING_UPPER_LIMIT = 200;
            }
        }
        // A null encoding is accepted without any length check.
        if (theValue != null &&
            !PersistenceHelper.checkStoredLength(theValue.toString(),
            ENCODING_UPPER_LIMIT,
            true))
        {
            // The reported maximum is the smaller of the limit and DB_MAX_SQL_STRING_SIZE /
            // DB_MAX_BYTES_PER_CHAR; for example, with a limit of 200 and a larger quotient the
            // message shows 200. The event carries both the current and the rejected value.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", 
                "20", 
                new Object[] { new PropertyDisplayName(CLASSNAME, "encoding") , String.valueOf(Math.min(ENCODING_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },  
            new PropertyChangeEvent(this, "encoding", this.encoding, theValue));
        }
    }
    // End Property encoding

    public _XMLLob() 
    {
        super();
    }  // _XMLLob ctor


    /* *****************************************************************************************
     * public methods
     * *************************************************************************************** */

    public String toString()
    {
        // Returns the conceptual class name, not the runtime class name.
        return getConceptualClassname();
    }

    /**
     *  ObjectMappable interface method
     **/
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }


    public ClassInfo getClassInfo() throws WTIntrospectionException 
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }
    
    // *******************************************************************************************
    // Externalizable interface
    // *******************************************************************************************
    
    public void writeExternal(ObjectOutput output)
            throws IOException
    {
        // The version id goes first so readExternal can choose the matching layout; the two fields
        // must follow in the same order that readVersion_461896143470096315L reads them.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(contents);
        output.writeObject(encoding);
    }

    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException
    {
        long classVersionUID = input.readLong();
        // The cast requires this object to be an XMLLob, otherwise a ClassCastException is thrown
        // before any field is read.
        readVersion((XMLLob) this, input, classVersionUID, false, false);
    }
    
    /* *******************************************************************************************
     * JDBC
     * ******************************************************************************************/
    public void writeExternal(PersistentStoreIfc pds) throws SQLException, DatastoreException 
    {
        // Column keys CONTENTS and ENCODING must match those used in
        // readExternal(PersistentRetrieveIfc); contents goes through setObject while encoding goes
        // through setString.
        pds.setObject(CONTENTS, contents);
        pds.setString(ENCODING, encoding);
    }

    public void readExternal(PersistentRetrieveIfc pds) throws SQLException, DatastoreException 
    {
        contents = (String)pds.getObject(CONTENTS);
        encoding = pds.getString(ENCODING);
    }

    // *******************************************************************************************
    // Externalizable implementations
    // *******************************************************************************************
    
    public static final long EXTERNALIZATION_VERSION_UID = -461896143470096315L;

    /**
     * Reads the current layout, contents then encoding, and always reports success.
     */
    boolean readVersion_461896143470096315L(ObjectInput input, long classVersionUID, boolean fromInput) throws java.io.IOException, java.lang.ClassNotFoundException
    {

        //----------------------------------------------------------------
        // Fields
        //----------------------------------------------------------------

        contents = (String) input.readObject();
        encoding = (String) input.readObject();

        return(true);
    }


    protected boolean readVersion(XMLLob serializingClass, ObjectInput input, long classVersionUID, boolean fromInput, boolean calledFromEvolver) throws java.io.IOException, java.lang.ClassNotFoundException
    {
        boolean success = true;
        

        // A stream id equal to the current EXTERNALIZATION_VERSION_UID is read with the current
        // field layout.
        if (classVersionUID == EXTERNALIZATION_VERSION_UID)
        {
            return(readVersion_461896143470096315L(input, classVersionUID, calledFromEvolver));
        }


        if (classVersionUID == EXTERNALIZATION_VERSION_UID)
        {
            return(((XMLLob) this).readVersion_461896143470096315L(input, classVersionUID, calledFromEvolver));
        }

        //
        // Old Version
        //
        // Read old format
        //
        success = readOldVersion(input, classVersionUID, fromInput, calledFromEvolver);

        //
        // Ask for the evolved blobbed object to be rewritten when read from the datastore
        //
        if (input instanceof wt.pds.PDSObjectInput)
        {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }

        return(success);
    }

    boolean readOldVersion(ObjectInput input, long classVersionUID, boolean fromInput, boolean calledFromEvolver) throws java.io.IOException, java.lang.ClassNotFoundException
    {

        // Any other version id is rejected, and the message shows both the stream's id and the
        // local id for diagnosis.
        throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + classVersionUID +  " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
