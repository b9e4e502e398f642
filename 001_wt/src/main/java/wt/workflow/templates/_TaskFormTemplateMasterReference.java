/*
 * Implements versioned externalization for an abstract cached reference to a task form template
 * master, and reports the concrete subclass as its conceptual class. Stream writes emit a version
 * long and then the superclass state. Stream reads take that long first and pass it to
 * readVersion, which reads the superclass state for the current version and sends any other value
 * to readOldVersion, which throws. Database store and retrieve calls skip the version header and
 * delegate straight to the superclass.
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

public abstract class _TaskFormTemplateMasterReference
    extends CachedObjectReference implements Evolvable
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.workflow.templates.templatesResource";
    /**
     * Resolves to the concrete subclass, so getClassInfo looks up TaskFormTemplateMasterReference
     * rather than this abstract base.
     */
    static final String CLASSNAME = TaskFormTemplateMasterReference.class.getName();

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
		// The version must go out before the superclass data, because readExternal reads exactly
		// one long before anything else.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    protected void super_writeExternal_TaskFormTemplateMasterReference( ObjectOutput output ) throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
		long ver = input.readLong();
		// Both flags are false here, so the matching version branch reads the superclass state
		// itself.
		readVersion((TaskFormTemplateMasterReference)this,input,ver,false,false); 
    }

    protected void super_readExternal_TaskFormTemplateMasterReference( ObjectInput input )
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
     * With skipSuper true the caller has already consumed the superclass state, so nothing is
     * read, but true is still returned.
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

    protected boolean readVersion(TaskFormTemplateMasterReference original,ObjectInput input,long ver,boolean superAlreadyRead,boolean passThru) throws IOException, ClassNotFoundException
{
		if ( ver == EXTERNALIZATION_VERSION_UID ) {
			return readVersion474185184433863156L(input, ver, passThru);
		}

		if (ver == 474185184433863156L)
		{
			return ((TaskFormTemplateMasterReference)this).readVersion474185184433863156L( input, ver, passThru);
		}

		// Any other version ends here; as written readOldVersion throws, so the rewrite request is
		// reached only if it returns.
		boolean flag = readOldVersion(input, ver, superAlreadyRead, passThru);
		if(input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		
		return flag;
	}

    protected boolean super_readVersion_TaskFormTemplateMasterReference (_TaskFormTemplateMasterReference original, ObjectInput input,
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
