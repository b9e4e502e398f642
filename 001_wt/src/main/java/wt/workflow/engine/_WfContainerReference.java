/*
 * Adds a name field and versioned externalization to a cached object reference. writeExternal
 * writes a version number first, then the superclass data, then name. readExternal reads that
 * number back, and readVersion routes it: the current number goes to
 * readVersion474185184433863156L, and any other number goes to readOldVersion, which throws
 * InvalidClassException. name is skipped on both write and read when the stream is a PDS stream,
 * so writer and reader must use the same kind of stream. The database forms of writeExternal and
 * readExternal only delegate to the superclass.
 */
package wt.workflow.engine;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.CachedObjectReference;
import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.Evolvable;

public abstract class _WfContainerReference extends CachedObjectReference implements Evolvable {
	
	static final long serialVersionUID = 1;
	
    static final String RESOURCE = "wt.workflow.engine.engineResource";
	static final String CLASSNAME = WfContainerReference.class.getName();
	
    public static final String NAME = "name";
    public String getName() {
        return name;
    }
    
    static int NAME_UPPER_LIMIT = -1;
	String name;
	
    public static final long EXTERNALIZATION_VERSION_UID = 474185184433863156L;
	
	public String getConceptualClassname() { 
		return CLASSNAME; 
	}
	
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}
	
    public void writeExternal(ObjectOutput objectoutput)
        throws IOException
    {
        // The version must come first because readExternal reads it before anything else to choose
        // the reader.
        objectoutput.writeLong(474185184433863156L);
        super.writeExternal(objectoutput);
        // Written only for plain object streams; readVersion474185184433863156L skips the matching
        // read for PDSObjectInput, which keeps the two sides in step.
        if(!(objectoutput instanceof PDSObjectOutput)) {
			objectoutput.writeObject(name);
		}
    }
	
    /**
     * Lets subclasses call the cached-reference write directly, without the version number and
     * name that this class adds.
     */
    protected void super_writeExternal_WfContainerReference(ObjectOutput objectoutput)
        throws IOException
    {
        super.writeExternal(objectoutput);
    }
	
    public void readExternal(ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
        long l = objectinput.readLong();
        readVersion((WfContainerReference)this, objectinput, l, false, false);
    }
	
    protected void super_readExternal_WfContainerReference(ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(objectinput);
    }
	
    public void writeExternal(PersistentStoreIfc persistentstoreifc)
        throws SQLException, DatastoreException
    {
        super.writeExternal(persistentstoreifc);
    }
	
    public void readExternal(PersistentRetrieveIfc persistentretrieveifc)
        throws SQLException, DatastoreException
    {
        super.readExternal(persistentretrieveifc);
    }
	
    /**
     * When superDone is true, the caller has already read the superclass fields, so they must not
     * be read again here; returns true once name has been handled.
     */
    boolean readVersion474185184433863156L(ObjectInput objectinput, long l, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        if(!superDone) {
			super.readExternal(objectinput);
		}
        if(!(objectinput instanceof PDSObjectInput)) {
			name = (String)objectinput.readObject();
		}
        return true;
    }
	
    protected boolean readVersion(WfContainerReference wfcontainerreference, ObjectInput objectinput, long l, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
		int marker = 1;
        if(l == 474185184433863156L) {
			return readVersion474185184433863156L(objectinput, l, superDone);
		}
		if(l == 474185184433863156L) {
			return ((WfContainerReference)this).readVersion474185184433863156L(objectinput, l, superDone);
		}
		// Any version number other than the current one lands here; because readOldVersion throws,
		// the rewrite request below runs only if readOldVersion returns normally.
		boolean result = readOldVersion(objectinput, l, passThrough, superDone);
        if(objectinput instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return result;
    }
	
    protected boolean super_readVersion_WfContainerReference(_WfContainerReference wfcontainerreference, ObjectInput objectinput, long l, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        return super.readVersion(wfcontainerreference, objectinput, l, passThrough, superDone);
    }
	
    boolean readOldVersion(ObjectInput objectinput, long l, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        // For example, a stream carrying version 1 produces "...stream classdesc
        // externalizationVersionUID=1 local class externalizationVersionUID=474185184433863156".
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(l).append(" local class externalizationVersionUID=").append(474185184433863156L).toString());
    }
	
}
