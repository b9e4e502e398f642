package wt.workflow.status;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.services.ServiceFactory;

/**
  * Gives access to the workflow status service.
  * This class assists in handling standard class Externalizable methods.
  */

public class WfWorkflowStatusHelper implements Externalizable
{
	private static final String CLASSNAME = WfWorkflowStatusHelper.class.getName();
	/**
	 * Resolved once when the class loads, so every caller shares the same service instance.
	 */
	public static final WfWorkflowStatusService service = ServiceFactory.getService(WfWorkflowStatusService.class);
	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
	protected static final long OLD_FORMAT_VERSION_UID = -4169063875202481090L;
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	/**
	  * Method for Externalizable support.
	  *
	  * @param output stream to write object contents to
	  * @exception java.io.IOException error writing to output stream
	  */
	public void writeExternal( ObjectOutput output )
		throws IOException
	{
		// Only the version marker is written. The helper has no fields of its own, so readExternal
		// reads back just this one long.
		output.writeLong (EXTERNALIZATION_VERSION_UID);
	}

	/**
	  * Method for Externalizable support.
	  *
	  * @param input stream to read object contents from
	  * @exception java.io.IOException error reading from input stream
	  */
	public void readExternal (ObjectInput input)
		throws IOException, ClassNotFoundException
	{
		long version = input.readLong ();
		readVersion (this, input, version, false, false);
	}

	protected boolean readVersion (WfWorkflowStatusHelper obj, ObjectInput input, long version, boolean calledExternally, boolean calledFromSuper)
		throws IOException, ClassNotFoundException
	{
		// The current format carries nothing after the marker. Any other marker goes to
		// readOldVersion, which accepts OLD_FORMAT_VERSION_UID and throws InvalidClassException
		// for everything else.
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion957977401221134810L(input, version, calledFromSuper);
		boolean success = readOldVersion(input, version, calledExternally, calledFromSuper);
		// an old format read from the datastore should be rewritten in the current format
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return success;
	}

	/**
	  * Method for Externalizable support.  Handles old version format.
	  */
	private boolean readOldVersion (ObjectInput input, long version, boolean calledExternally, boolean calledFromSuper)
		throws IOException, ClassNotFoundException
	{
		// The old format also carried no fields, so accepting it reads nothing further from the
		// stream.
		if (version == OLD_FORMAT_VERSION_UID)
		{
			return true;
		}
		else
			throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
	}

	/**
	  * Method for Externalizable support.  Handles current version format.
	  */
	private boolean readVersion957977401221134810L (ObjectInput input, long version, boolean calledFromSuper)
		throws IOException, ClassNotFoundException
	{
		return true;
	}

}
