package wt.queue;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfBlock;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfProcess;

/**
* Queue Object hyper linker. This finds the workflow process for queue
* arguments and returns an object reference string for the process.
**/

public class QueueHyperLinker
{
	public static final String Q_HYPERLINK_LOGGER = "wt.queue.hyperlink.logger";
	private final Logger logger = LogR.getLogger(Q_HYPERLINK_LOGGER);

	 /**
	  * References are dereferenced and resolved recursively. Activities and blocks give their
	  * parent process, and connectors give the process behind their parent reference. Any other
	  * object, including null, yields null.
	  */
	 protected WfProcess getProcess(Object obj) throws WTException
	 {
                 WfProcess process = null;

		 if (obj instanceof WfProcess)
		 {
			 process = (WfProcess) obj;
		 }
		 else if (obj instanceof ObjectReference )
		 {
			 process = getProcess(((ObjectReference) obj).getObject());
		 }
		 else if (obj instanceof WfActivity )
                 {
                         WfActivity activity = (WfActivity) obj;
                         process = activity.getParentProcess();
                 }
                 else if (obj instanceof WfBlock )
                 {
                         WfBlock block = (WfBlock) obj;
                         process = block.getParentProcess();
                 }
                 else if (obj instanceof WfConnector )
                 {
                         WfConnector conn = (WfConnector) obj;
                         process = getProcess(conn.getParentProcessRef().getObject());
                 }

		 return process;
	 }

	/**
	* checkQueueEntryArg locates the corresponding workflow process. The objectRef is returned as a string
        * based on a queue argument.
	*
	* @param obj - The queue entry argument.
	* @return the "OR:" reference string of the process, or null if none is found
        * @exception WTException
	**/

	public String checkQueueEntryArg(Object obj) throws WTException
	{
		String url = null;
                WfProcess process = null;
		// The value wrapped in a MethodArgument is examined. A bare ObjectIdentifier is first
		// turned into an ObjectReference so that getProcess can resolve it.
		if (obj instanceof MethodArgument)
                {
                        MethodArgument ma = (MethodArgument) obj;
                        obj = ma.getObject();
			if (obj instanceof ObjectIdentifier)
			{
				obj = ObjectReference.newObjectReference((ObjectIdentifier)obj);
			}
			logger.debug(">> QueueHyperLinker.checkQueueEntryArg MethodArgument object: " + obj);
                }

                process = getProcess(obj);

		if (process != null) {
			// The result is built from the process's persisted identifier with "OR:" prepended. An
			// unpersisted process has no identifier to use.
			ObjectReference ref = ObjectReference.newObjectReference(process.getPersistInfo().getObjectIdentifier());
				url = "OR:"+ref.toString();
				logger.debug(">> QueueHyperLinker.checkQueueEntryArg Workflow process : "+process);
		}
		else
		{
			logger.debug(">> QueueHyperLinker.checkQueueEntryArg Non-Worflow item: "+obj);
		}
		logger.debug(">> QueueHyperLinker.checkQueueEntryArg returning obj ref : " + url);

		return url;
	}
}
