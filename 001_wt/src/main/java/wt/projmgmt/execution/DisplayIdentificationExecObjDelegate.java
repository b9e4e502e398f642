/*
 * Display-identification delegate whose identifier is the execution object's name, with a
 * versioned externalized form. writeExternal writes the current version number ahead of the
 * parent's data. readExternal reads that number back and passes it to readVersion. The current
 * version reads the parent's data directly. Any other version goes through readOldVersion, and
 * when the stream is a PDSObjectInput a blob rewrite is requested through EvolvableHelper.
 */
package wt.projmgmt.execution;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.identity.DisplayIdentificationPersistableDelegate;
import wt.pds.PDSObjectInput;

public class DisplayIdentificationExecObjDelegate extends DisplayIdentificationPersistableDelegate implements Externalizable 
{
	private static final String RESOURCE = "wt.projmgmt.execution.executionResource";
	private static final String CLASSNAME = DisplayIdentificationExecObjDelegate.class.getName();
	static final long serialVersionUID = 1;
	public static final long EXTERNALIZATION_VERSION_UID = -5038172578689360117L;
	protected static final long OLD_FORMAT_VERSION_UID = -340937965694198541L;

	public DisplayIdentificationExecObjDelegate() 
	{ 
		super();
	}

	/**
	 * Write this Externalizable object to the stream.
	 */
	public void writeExternal(ObjectOutput output) throws IOException 
	{
		// The version long must come first, because readExternal reads it before anything else to
		// choose a decoding path.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException 
	{
		long version = input.readLong();
		readVersion(this,input,version,false,false);
	}


	protected boolean readVersion(
	DisplayIdentificationExecObjDelegate thisObject,ObjectInput input,long version,boolean calledFromSuper,boolean isOldFormat)
	throws IOException, ClassNotFoundException 
	{
		boolean objectHandled = true;
		if (version == EXTERNALIZATION_VERSION_UID) 
		{
			objectHandled = readVersion_5038172578689360117L(input,version,isOldFormat);
		}
		else 
		{
			objectHandled = readOldVersion(input,version,calledFromSuper,isOldFormat);
			if (input instanceof PDSObjectInput) 
			{
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return objectHandled;
	}

	private boolean readOldVersion(ObjectInput input,long version,boolean calledFromSuper,boolean isOldFormat)
	throws IOException,ClassNotFoundException 
	{
		boolean objectHandled = true;
		// The old-format version reads no fields here and still reports the object as handled.
		if (version != OLD_FORMAT_VERSION_UID) 
		{
			if (isOldFormat) 
			{
				throw new InvalidClassException(CLASSNAME, "Local class not compatible: " +
					"stream classdesc externalizationVersionUID=" + version +
					" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
			}
			// An unknown version goes to the parent. If the parent accepted it on a top-level
			// read, another version long follows in the stream and is dispatched with isOldFormat
			// true, so a second unknown version throws InvalidClassException.
			objectHandled = super.readVersion(this,input,version,false,false);
			if (objectHandled && (!calledFromSuper) && 
				(version != -5846540355546890297L)) 
			{
				readVersion(this,input,
				input.readLong(),false,true);
			}
		}
		return objectHandled;
	}

	protected void initializeIdentifier( Object persistable ) 
	{
		// The cast is unchecked, so the persistable must be an ExecutionObject.
		setIdentifier(((ExecutionObject)persistable).getName());
	}

	private boolean readVersion_5038172578689360117L(ObjectInput input,long version,boolean calledFromSuper)
	throws IOException,ClassNotFoundException 
	{
		if (!calledFromSuper) 
		{
			super.readExternal(input);
		}
		return true;
	}
}
