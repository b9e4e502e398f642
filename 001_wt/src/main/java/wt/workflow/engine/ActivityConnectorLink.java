/*
 * Links a workflow activity to a connector and applies events reaching the link to that connector.
 * The static factory builds the link and initializes it through the parent class. receiveEvent
 * maps the event to a connector action, loads the persistent connector, resets reachable nodes
 * first when the link loops back, and then either fires the connector input, moves its threshold
 * up or down by one, or changes its state. A static flag, refreshed on every event, chooses the
 * reset form.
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

@GenAsBinaryLink(superClass=wt.workflow.engine.WfLink.class, versions=-9108615245394687004L, roleA=@GeneratedRole(name="source", type=wt.workflow.engine.WfActivity.class), roleB=@GeneratedRole(name="destination", type=wt.workflow.engine.WfConnector.class), tableProperties=@TableProperties(tableName="ActivityConnectorLink"))
public class ActivityConnectorLink extends _ActivityConnectorLink
{
  static final long serialVersionUID = 1L;
  /**
   * Shared by every instance and overwritten on each receiveEvent call, so the initial true only
   * holds until the first event.
   */
  static boolean ignoreNewLoopLinkBehavior = true;
  
  public static ActivityConnectorLink newActivityConnectorLink(NodeTemplateLink template, WfNode parentNode, WfNode successorNode)
    throws WTException
  {
    ActivityConnectorLink link = new ActivityConnectorLink();
    link.initialize(template, parentNode, successorNode);
    return link;
  }
  
  protected void initialize(NodeTemplateLink template, WfNode parentNode, WfNode successorNode) throws WTException
  {
    super.initialize(template, parentNode, successorNode);
  }
  
  public String toString()
  {
    StringBuffer buf = new StringBuffer("ACTIVITY-CONNECTOR LINK: " + super.toString());
    return buf.toString();
  }
  
  public void receiveEvent(Object event)
    throws WTException
  {
    ignoreNewLoopLinkBehavior = WfEngineHelper.loopLinkBehavior();
    Object action = getEventActionMap().getAction(event);
    // Events without a mapped action are ignored.
    if (action == null) {
      return;
    }
    // Only WfConnectorAction values are accepted; anything else raises message key "0" of the
    // engine resource bundle with the method name as its argument.
    if (!(action instanceof WfConnectorAction))
    {
      Object[] args = { "ActivityConnectorLink.receiveEvent"};
      throw new WTRuntimeException("wt.workflow.engine.engineResource", "0", args);
    }
    WfConnector connector = getDestination();
    // The cast assumes the engine service returns a connector for a connector node; the returned
    // object replaces the destination for all later steps.
    connector = (WfConnector)WfEngineServerHelper.service.getPersistentNode(connector);
    // With the flag set the reset starts from the connector, otherwise it is given this link;
    // either way it happens before the action is applied.
    if (isBackLoop()) {
      if (ignoreNewLoopLinkBehavior) {
        connector = (WfConnector)WfEngineServerHelper.service.resetReachableNodes(connector);
      } else {
        connector = (WfConnector)WfEngineServerHelper.service.resetReachableNodes(this);
      }
    }
    // FIRE passes this link's template to the connector, PLUS_ONE and MINUS_ONE adjust its
    // threshold, and any other connector action becomes a state change.
    if (action.equals(WfConnectorAction.FIRE)) {
      connector.fireInput(getTemplate());
    } else if (action.equals(WfConnectorAction.PLUS_ONE)) {
      connector.addOneToThreshold();
    } else if (action.equals(WfConnectorAction.MINUS_ONE)) {
      connector.subtractOneFromThreshold();
    } else {
      connector.changeState((WfConnectorAction)action);
    }
  }
  
  /**
   * Reads the parent's fields only when superDone is false and returns true to mark this version
   * handled.
   */
  boolean readVersion_9108615245394687004L(ObjectInput input, long theVersion, boolean superDone)
    throws IOException, ClassNotFoundException
  {
    if (!superDone) {
      super_readExternal_ActivityConnectorLink(input);
    }
    return true;
  }
}
