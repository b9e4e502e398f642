/*
 * Defines the persistent link between two workflow connectors and passes the events that arrive on
 * it to the destination connector. newConnectorConnectorLink creates a link and initializes it
 * from a template link and two nodes. On each call, receiveEvent maps the event to a connector
 * action and reloads the destination connector. It resets reachable nodes when the link is a back
 * loop, then fires the connector, adjusts its threshold or changes its state. The static loop flag
 * is shared by all instances and is refreshed on every event.
 */
package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;

import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.NodeTemplateLink;

@GenAsBinaryLink(versions = -9108615245394687004L, tableProperties = @TableProperties(tableName = "ConnectorConnectorLink"), superClass = WfLink.class, roleA = @GeneratedRole(name = "source", type = wt.workflow.engine.WfConnector.class ), roleB = @GeneratedRole(name = "destination", type = wt.workflow.engine.WfConnector.class ))
public class ConnectorConnectorLink extends _ConnectorConnectorLink
{
	static final long serialVersionUID = 1;
	/**
	 * Shared by every instance and overwritten at the start of each receiveEvent call; true makes
	 * the back-loop reset start from the destination connector, false makes it start from this
	 * link.
	 */
	static boolean ignoreNewLoopLinkBehavior = true;

	public ConnectorConnectorLink()
	{
	}

	public static ConnectorConnectorLink newConnectorConnectorLink(NodeTemplateLink nodetemplatelink, WfNode wfnode, WfNode wfnode1) throws WTException
	{
		ConnectorConnectorLink connectorconnectorlink = new ConnectorConnectorLink();
		connectorconnectorlink.initialize(nodetemplatelink, wfnode, wfnode1);
		return connectorconnectorlink;
	}

	protected void initialize(NodeTemplateLink nodetemplatelink, WfNode wfnode, WfNode wfnode1) throws WTException
	{
		super.initialize(nodetemplatelink, wfnode, wfnode1);
	}

	public String toString()
	{
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("CONNECTOR-CONNECTOR LINK: " + super.toString());
		return stringbuffer.toString();
	}

	public void receiveEvent(Object event) throws WTException
	{
		ignoreNewLoopLinkBehavior = WfEngineHelper.loopLinkBehavior();
		// An event with no mapped action is ignored.
		Object action = getEventActionMap().getAction(event);
		if(action == null)
			return;
		// Any mapped action that is not a WfConnectorAction is reported as a runtime error that
		// names this method.
		if(!(action instanceof WfConnectorAction))
		{
			Object args[] = {
				"ConnectorConnectorLink.receiveEvent"
			};
			throw new WTRuntimeException("wt.workflow.engine.engineResource", "0", args);
		}
		WfConnector wfconnector = getDestination();
		// The destination is reloaded as its persistent copy so the action below works on stored
		// state; a back-loop reset may replace it again with the node that reset returns.
		wfconnector = (WfConnector)WfEngineServerHelper.service.getPersistentNode(wfconnector);
		if(isBackLoop())
			if(ignoreNewLoopLinkBehavior)
				wfconnector = (WfConnector)WfEngineServerHelper.service.resetReachableNodes(wfconnector);
			else
				wfconnector = (WfConnector)WfEngineServerHelper.service.resetReachableNodes(this);
		// FIRE passes this link's template to the connector, PLUS_ONE and MINUS_ONE move its
		// threshold, and every other connector action becomes a state change.
		if(action.equals(WfConnectorAction.FIRE))
			wfconnector.fireInput(getTemplate());
		else
		if(action.equals(WfConnectorAction.PLUS_ONE))
			wfconnector.addOneToThreshold();
		else
		if(action.equals(WfConnectorAction.MINUS_ONE))
			wfconnector.subtractOneFromThreshold();
		else
			wfconnector.changeState((WfConnectorAction)action);
	}

	boolean readVersion_9108615245394687004L(ObjectInput objectinput, long l, boolean flag) throws IOException, ClassNotFoundException
	{
		// The parent class's externalized fields are read only when the flag is false; the method
		// returns true in both cases.
		if(!flag)
			super_readExternal_ConnectorConnectorLink(objectinput);
		return true;
	}
}
