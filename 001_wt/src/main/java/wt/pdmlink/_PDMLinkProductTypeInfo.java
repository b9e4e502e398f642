package wt.pdmlink;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * Base for PDMLinkProductTypeInfo, which has no attributes of its own. The externalized form is
 * only the version UID, and nothing is written to or read from datastore columns.
 */
public abstract class _PDMLinkProductTypeInfo
    implements ObjectMappable, Externalizable
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.pdmlink.pdmlinkResource";
    static final String CLASSNAME = PDMLinkProductTypeInfo.class.getName();

    /**
     * Returns the String representation of this object, which is its conceptual class name.
     */
    public String toString()
    {
        return getConceptualClassname();
    }

    /**
     * Enables you to retrieve the full name of the class.
     * @return A String representation of the class name.
     */
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    /**
     * Retrieves class-level information for the class represented by this instance.
     * @return ClassInfo object based upon this PDMLinkProductTypeInfo.
     */
    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo( getConceptualClassname() );
    }

    /**
     * The custom externalization algorithm stream writer
     * @param output Object Output Stream
     * @exception IOException
     */
    public void writeExternal(ObjectOutput output) throws IOException
    {
        // readExternal reads this long back first to choose the reader, so the two must stay in
        // step.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

    }    

    /**
     * The custom externalization algorithm stream reader
     * @param input Object Input Stream
     * @exception IOException, ClassNotFoundException
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        long serialFormatVersion = input.readLong();

        readVersion((PDMLinkProductTypeInfo)this, input, serialFormatVersion, false, false);
    }    

    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
 
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {

    } 


    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {

    } 


    

    boolean readVersion957977401221134810L(ObjectInput input, long readSerialFormatVersion, boolean skipAttrReads) throws IOException, ClassNotFoundException 
    {
        return true;
    }

    protected boolean readVersion(PDMLinkProductTypeInfo tmpPDMLinkProductTypeInfo, ObjectInput input, long readSerialFormatVersion, boolean ignoreFields, boolean skipAttrReads) throws IOException, ClassNotFoundException
    {
        // A matching UID reads nothing further. Any other value goes to readOldVersion, which
        // throws InvalidClassException here.
        if (readSerialFormatVersion == EXTERNALIZATION_VERSION_UID) return readVersion957977401221134810L(input, readSerialFormatVersion, skipAttrReads);
        
        boolean retVal = readOldVersion(input, readSerialFormatVersion, ignoreFields, skipAttrReads);
        // Reached only when readOldVersion returns. An object loaded from the datastore in an
        // older format is then flagged so its blob is rewritten in the current one.
        if(input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return retVal;
    }

	boolean readOldVersion(ObjectInput input, long readSerialFormatVersion, boolean ignoreFields, boolean skipAttrReads) throws IOException, ClassNotFoundException
    {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialFormatVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
