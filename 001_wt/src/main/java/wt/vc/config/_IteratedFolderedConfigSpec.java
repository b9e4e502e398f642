/*
 * Holds an object reference to a folder for an iterated, foldered config spec and moves it through
 * a versioned Java object stream and a named datastore field. The stream form is a version long
 * followed by the reference, and readExternal checks the version before it reads the reference.
 * toString and getClassInfo use the conceptual class name IteratedFolderedConfigSpec.
 */
package wt.vc.config;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _IteratedFolderedConfigSpec
    implements ConfigSpec, ObjectMappable, Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.config.configResource";
    static final String CLASSNAME = IteratedFolderedConfigSpec.class.getName();

    public static final String FOLDER_REF = "folderRef";
    /**
     * Has no accessor in this class; it is set only by the stream and datastore readers below.
     */
    ObjectReference folderRef;
        
    public _IteratedFolderedConfigSpec()
    {
    }
        
    public String toString()
    {
        return getConceptualClassname();
    }
        
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }
        
    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }
        
    public static final long EXTERNALIZATION_VERSION_UID = -5096810963115881746L;
        
    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // The version long must come before the reference, because readExternal reads the long
        // first to choose the reader.
        output.writeLong(-5096810963115881746L);
        output.writeObject(folderRef);
    }
        
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long version = input.readLong();
        // Delegates to readVersion with both flags false, so the stream's version alone decides
        // whether folderRef is read.
        readVersion((IteratedFolderedConfigSpec)this, input, version, false, false);
    }
        
    public void writeExternal(PersistentStoreIfc dataStoreIfc)
        throws SQLException, DatastoreException
    {
        // Written under FOLDER_REF with the same class and flag that
        // readExternal(PersistentRetrieveIfc) passes, so the two calls stay symmetric.
        dataStoreIfc.writeObject(FOLDER_REF, folderRef, ObjectReference.class, true);
    }
        
    public void readExternal(PersistentRetrieveIfc dataStoreIfc)
        throws SQLException, DatastoreException
    {
        // The current folderRef is passed in along with the key, and the cast result replaces the
        // field.
        folderRef = (ObjectReference)dataStoreIfc.readObject(FOLDER_REF, folderRef, ObjectReference.class, true);
    }
        
    boolean readVersion_5096810963115881746L(ObjectInput input, long classVersion, boolean previouslyRead)
        throws IOException, ClassNotFoundException
    {
        folderRef = (ObjectReference)input.readObject();
        return true;
    }
        
    protected boolean readVersion(IteratedFolderedConfigSpec instance, ObjectInput input, long classVersion, boolean output, boolean classInfoRead)
        throws IOException, ClassNotFoundException
    {
        int readCount = 1;
        // A match reads the single reference field; every other version goes on to readOldVersion.
        if(classVersion == -5096810963115881746L)
            return readVersion_5096810963115881746L(input, classVersion, classInfoRead);
        if(classVersion == -5096810963115881746L)
            return ((IteratedFolderedConfigSpec)this).readVersion_5096810963115881746L(input, classVersion, classInfoRead);
        // In this class readOldVersion throws InvalidClassException, so a mismatched stream never
        // reaches the PDS rewrite request below.
        boolean wasblobbed = readOldVersion(input, classVersion, output, classInfoRead);
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return wasblobbed;
    }
        
    boolean readOldVersion(ObjectInput input, long classVersion, boolean output, boolean classInfoRead)
        throws IOException, ClassNotFoundException
    {
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(classVersion).append(" local class externalizationVersionUID=").append(-5096810963115881746L).toString());
    }
}
