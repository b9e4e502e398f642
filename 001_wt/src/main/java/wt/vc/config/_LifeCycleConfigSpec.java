/*
 * Gives a life-cycle config spec one State property and converts it to text for storage: the
 * stream holds the state's string value, and the datastore column holds its toString form. Readers
 * turn that text back into a State, first through an enumeration lookup and then through
 * State.toState as the fallback. The setter passes each value through a validate hook before
 * assigning it. Stream data starts with a version long, which readExternal checks before it reads
 * the state. toString and getClassInfo use the conceptual class name LifeCycleConfigSpec.
 */
package wt.vc.config;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.lifecycle.State;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public abstract class _LifeCycleConfigSpec
    implements ConfigSpec, ObjectMappable, Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.config.configResource";
    static final String CLASSNAME = LifeCycleConfigSpec.class.getName();

    public static final String LIFE_CYCLE_STATE = "lifeCycleState";
    /**
     * May be null; both writers turn null into a null string instead of calling a method on it.
     */
    State lifeCycleState;
        
    // Property lifeCycleState
    public State getLifeCycleState()
    {
        return lifeCycleState;
    }
        
    public void setLifeCycleState(State _lifeCycleState)
        throws WTPropertyVetoException
    {
        lifeCycleStateValidate(_lifeCycleState);
        this.lifeCycleState = _lifeCycleState;
    }
    
    void lifeCycleStateValidate(State  _lifeCycleState)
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
        
    public static final long EXTERNALIZATION_VERSION_UID = -8608192758237350146L;
        
    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        output.writeLong(-8608192758237350146L);
        // Writes the state's string value, not the State object, so reading back needs the
        // conversion done in readVersion_8608192758237350146L.
        output.writeObject(lifeCycleState == null ? null : lifeCycleState.getStringValue());
    }
        
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long version = input.readLong();
        readVersion((LifeCycleConfigSpec)this, input, version, false, false);
    }
        
    public void writeExternal(PersistentStoreIfc dataStoreIfc)
        throws SQLException, DatastoreException
    {
        // The datastore column gets toString, while the stream gets getStringValue; each reader
        // expects the form its own writer used.
        dataStoreIfc.setString(LIFE_CYCLE_STATE, lifeCycleState == null ? null : lifeCycleState.toString());
    }
        
    public void readExternal(PersistentRetrieveIfc dataStoreIfc)
        throws SQLException, DatastoreException
    {
        String value = dataStoreIfc.getString(LIFE_CYCLE_STATE);
        // A null column leaves lifeCycleState as it was before the read, not reset to null.
        if(value != null)
        {
            // Looks up the constrained enumeration for this property on the runtime class first;
            // if that yields null, State.toState converts the raw text instead.
            lifeCycleState = (State)wt.introspection.ClassInfo.getConstrainedEnum(getClass(), LIFE_CYCLE_STATE, value);
            if(lifeCycleState == null)
                lifeCycleState = State.toState(value);
        }
    }
        
    boolean readVersion_8608192758237350146L(ObjectInput input, long classVersion, boolean previouslyRead)
        throws IOException, ClassNotFoundException
    {
        String str = (String)input.readObject();
        try
        {
            // An invalid-parameter failure from the generic enumeration conversion is not passed
            // on; the same string is given to State.toState instead.
            lifeCycleState = (State)EnumeratedTypeUtil.toEnumeratedType(str);
        }
        catch(WTInvalidParameterException e)
        {
            lifeCycleState = State.toState(str);
        }
        return true;
    }
        
    protected boolean readVersion(LifeCycleConfigSpec instance, ObjectInput input, long classVersion, boolean output, boolean classInfoRead)
        throws IOException, ClassNotFoundException
    {
        int readCount = 1;
        // Only the version that writeExternal emits is read as the current string layout; any
        // other version goes to readOldVersion.
        if(classVersion == -8608192758237350146L)
            return readVersion_8608192758237350146L(input, classVersion, classInfoRead);
        if(classVersion == -8608192758237350146L)
            return ((LifeCycleConfigSpec)this).readVersion_8608192758237350146L(input, classVersion, classInfoRead);
        // readOldVersion throws here, so the rewrite request for PDS input runs only if a subclass
        // overrides readOldVersion to return.
        boolean wasblobbed = readOldVersion(input, classVersion, output, classInfoRead);
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return wasblobbed;
    }
        
    boolean readOldVersion(ObjectInput input, long classVersion, boolean output, boolean classInfoRead)
        throws IOException, ClassNotFoundException
    {
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(classVersion).append(" local class externalizationVersionUID=").append(-8608192758237350146L).toString());
    }
        
    public _LifeCycleConfigSpec()
    {
    }
}
