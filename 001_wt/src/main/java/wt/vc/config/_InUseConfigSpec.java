/*
 * Gives an in-use config spec one boolean property, which defaults to true when the object is
 * constructed, and moves it through a versioned Java object stream and a named datastore column.
 * The setter passes each value through a validate hook before assigning it. On stream reads, a
 * leading version number decides whether the boolean is read or an InvalidClassException is
 * raised. toString and getClassInfo use the conceptual class name InUseConfigSpec.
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
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _InUseConfigSpec
    implements ConfigSpec, ObjectMappable, Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.config.configResource";
    static final String CLASSNAME = InUseConfigSpec.class.getName();

    public static final String IN_USE_BY_CURRENT_PRINCIPAL_INCLUDED = "inUseByCurrentPrincipalIncluded";
    /**
     * Holds true from construction onward unless a setter or a read replaces it; both readExternal
     * routes overwrite it without any check.
     */
    boolean inUseByCurrentPrincipalIncluded;
        
    public _InUseConfigSpec()
    {
        // Sets the default here because a plain field default would be false; an object that is
        // never set or read reports true.
        inUseByCurrentPrincipalIncluded = true;
    }
        
    // Property inUseByCurrentPrincipalIncluded
    public boolean isInUseByCurrentPrincipalIncluded()
    {
        return inUseByCurrentPrincipalIncluded;
    }
        
    public void setInUseByCurrentPrincipalIncluded(boolean _inUseByCurrentPrincipalIncluded)
        throws WTPropertyVetoException
    {
        inUseByCurrentPrincipalIncludedValidate(_inUseByCurrentPrincipalIncluded);
        this.inUseByCurrentPrincipalIncluded = _inUseByCurrentPrincipalIncluded;
    }
    
    /**
     * Has an empty body, so setInUseByCurrentPrincipalIncluded never vetoes either value.
     */
    void inUseByCurrentPrincipalIncludedValidate(boolean  _inUseByCurrentPrincipalIncluded)
        throws WTPropertyVetoException
       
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
        
    public static final long EXTERNALIZATION_VERSION_UID = 4282402626032281481L;
        
    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        output.writeLong(4282402626032281481L);
        // The boolean comes right after the version long; readVersion4282402626032281481L reads it
        // in the same position.
        output.writeBoolean(inUseByCurrentPrincipalIncluded);
    }
        
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long version = input.readLong();
        // The version is read before anything else, so a stream whose first long is not this
        // class's UID fails before the boolean is read.
        readVersion((InUseConfigSpec)this, input, version, false, false);
    }
        
    public void writeExternal(PersistentStoreIfc dataStoreIfc)
        throws SQLException, DatastoreException
    {
        // The column key is the public name constant, so the write and the read here match by
        // name.
        dataStoreIfc.setBoolean(IN_USE_BY_CURRENT_PRINCIPAL_INCLUDED, inUseByCurrentPrincipalIncluded);
    }
        
    public void readExternal(PersistentRetrieveIfc dataStoreIfc)
        throws SQLException, DatastoreException
    {
        inUseByCurrentPrincipalIncluded = dataStoreIfc.getBoolean(IN_USE_BY_CURRENT_PRINCIPAL_INCLUDED);
    }
        
    boolean readVersion4282402626032281481L(ObjectInput input, long classVersion, boolean previouslyRead)
        throws IOException, ClassNotFoundException
    {
        inUseByCurrentPrincipalIncluded = input.readBoolean();
        return true;
    }
        
    protected boolean readVersion(InUseConfigSpec instance, ObjectInput input, long classVersion, boolean output, boolean classInfoRead)
        throws IOException, ClassNotFoundException
    {
        int readCount = 1;
        // Only the version that writeExternal emits is read as the current layout; any other value
        // goes on to readOldVersion.
        if(classVersion == 4282402626032281481L)
            return readVersion4282402626032281481L(input, classVersion, classInfoRead);
        if(classVersion == 4282402626032281481L)
            return ((InUseConfigSpec)this).readVersion4282402626032281481L(input, classVersion, classInfoRead);
        // readOldVersion throws in this class, so the rewrite request for PDS input is reached
        // only if a subclass overrides it to return.
        boolean wasblobbed = readOldVersion(input, classVersion, output, classInfoRead);
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return wasblobbed;
    }
        
    boolean readOldVersion(ObjectInput input, long classVersion, boolean output, boolean classInfoRead)
        throws IOException, ClassNotFoundException
    {
        // The exception text gives the stream version and the local version for diagnosis.
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(classVersion).append(" local class externalizationVersionUID=").append(4282402626032281481L).toString());
    }
}
