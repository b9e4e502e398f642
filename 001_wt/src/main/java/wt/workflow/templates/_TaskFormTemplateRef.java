/*
 * Implements versioned externalization for an abstract cached reference to a task form template,
 * and names the concrete subclass as its conceptual class. writeExternal puts a version long ahead
 * of the superclass state. readExternal reads that long and passes it to readVersion, which loads
 * the superclass state when the value matches the local constant and otherwise calls
 * readOldVersion, which throws InvalidClassException. The PersistentStoreIfc and
 * PersistentRetrieveIfc overloads write no version and just delegate to the superclass.
 */
package wt.workflow.templates;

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
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.Evolvable;

public abstract class _TaskFormTemplateRef
    extends CachedObjectReference implements Evolvable
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.workflow.templates.templatesResource";
    /**
     * Names TaskFormTemplateRef, so introspection resolves the concrete class, not this base.
     */
    static final String CLASSNAME = TaskFormTemplateRef.class.getName();

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(ObjectOutput output) throws IOException
    {
		// Must come first: readExternal consumes this long before it delegates the rest of the
		// stream.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    protected void super_writeExternal_TaskFormTemplateRef( ObjectOutput output ) throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
		long ver = input.readLong();
		// Passing false as passThru makes the version reader call super.readExternal, so the
		// superclass fields are loaded exactly once.
		readVersion((TaskFormTemplateRef)this,input,ver,false,false); 
    }

    protected void super_readExternal_TaskFormTemplateRef( ObjectInput input )
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc theStoreIfc)
        throws SQLException, DatastoreException
    {
        super.writeExternal(theStoreIfc);
    }

    public void readExternal(PersistentRetrieveIfc theRetrieveIfc)
        throws SQLException, DatastoreException
    {
        super.readExternal(theRetrieveIfc);
    }

    /**
     * Returns true whether or not the superclass state is read; skipSuper only controls that read.
     */
    boolean readVersion474185184433863156L( ObjectInput input,long ver,boolean skipSuper)
        throws IOException, ClassNotFoundException
    {
        if (!skipSuper) 
        {
            super.readExternal(input);
        }
		return true;
    }

    static public final long EXTERNALIZATION_VERSION_UID = 474185184433863156L;

    protected boolean readVersion(TaskFormTemplateRef original,ObjectInput input,long ver,boolean superAlreadyRead,boolean passThru) throws IOException, ClassNotFoundException
{
		if ( ver == EXTERNALIZATION_VERSION_UID ) {
			return readVersion474185184433863156L(input, ver, passThru);
		}

		if (ver == 474185184433863156L)
		{
			return ((TaskFormTemplateRef)this).readVersion474185184433863156L( input, ver, passThru);
		}

		// Reached for versions other than the local constant; readOldVersion as shown always
		// throws, so the stream fails to load.
		boolean flag = readOldVersion(input, ver, superAlreadyRead, passThru);
		if(input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		
		return flag;
	}

    protected boolean super_readVersion_TaskFormTemplateRef (_TaskFormTemplateRef original, ObjectInput input,
			long ver,boolean superAlreadyRead,boolean passThru) throws IOException, ClassNotFoundException
    {
		return super.readVersion(original,input,ver,superAlreadyRead,passThru);
	}

    boolean readOldVersion( ObjectInput input,long ver, boolean skipSuper, boolean passThru)
        throws IOException, ClassNotFoundException {

		throw new InvalidClassException(CLASSNAME,
			"Local class not compatible: " + "stream classdesc externalizationVersionUID="+ ver + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

}
