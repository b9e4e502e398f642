/*
 * Links a workflow connector to a successor activity and turns events reaching the link into state
 * changes on that activity. The static factory creates the link and initializes it through the
 * parent class. receiveEvent maps the event to an action, requires a WfTransition, loads the
 * persistent destination activity, resets reachable nodes first when the link is a back loop, and
 * then changes the node's state. A static flag, refreshed from the engine helper on every event,
 * selects the reset form.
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

@GenAsBinaryLink(superClass=wt.workflow.engine.WfLink.class, versions=-9108615245394687004L, roleA=@GeneratedRole(name="source", type=wt.workflow.engine.WfConnector.class), roleB=@GeneratedRole(name="destination", type=wt.workflow.engine.WfActivity.class), tableProperties=@TableProperties(tableName="ConnectorActivityLink"))
public class ConnectorActivityLink extends _ConnectorActivityLink
{
  static final long serialVersionUID = 1L;
  /**
   * Shared across instances and reassigned on each receiveEvent call, so its initial true lasts
   * only until the first event.
   */
  static boolean ignoreNewLoopLinkBehavior = true;
  
  public static ConnectorActivityLink newConnectorActivityLink(NodeTemplateLink template, WfNode parentNode, WfNode successorNode)
    throws WTException
  {
    ConnectorActivityLink link = new ConnectorActivityLink();
    link.initialize(template, parentNode, successorNode);
    return link;
  }
  
  protected void initialize(NodeTemplateLink template, WfNode parentNode, WfNode successorNode) throws WTException
  {
    super.initialize(template, parentNode, successorNode);
  }
  
  public String toString()
  {
    StringBuffer buf = new StringBuffer("CONNECTOR-ACTIVITY LINK: " + super.toString());
    return buf.toString();
  }
  
  public void receiveEvent(Object event)
    throws WTException
  {
    ignoreNewLoopLinkBehavior = WfEngineHelper.loopLinkBehavior();
    Object action = getEventActionMap().getAction(event);
    // Events with no mapped action are ignored.
    if (action == null) {
      return;
    }
    // Non-transition actions are rejected with message key "0" of the engine resource bundle,
    // naming this method.
    if (!(action instanceof WfTransition))
    {
      Object[] args = { "ConnectorActivityLink.receiveEvent"};
      throw new WTRuntimeException("wt.workflow.engine.engineResource", "0", args);
    }
    WfActivity activity = getDestination();
    WfNode node = WfEngineServerHelper.service.getPersistentNode(activity);
    // With the flag set the reset starts from the destination node, otherwise it is given this
    // link; it runs before the state change.
    if (isBackLoop()) {
      if (ignoreNewLoopLinkBehavior) {
        node = WfEngineServerHelper.service.resetReachableNodes(node);
      } else {
        node = WfEngineServerHelper.service.resetReachableNodes(this);
      }
    }
    // The transition is applied only when the returned node is a WfExecutionObject; otherwise
    // nothing further happens.
    if ((node instanceof WfExecutionObject)) {
      ((WfExecutionObject)node).changeState((WfTransition)action);
    }
  }
  
  /**
   * Reads the parent's fields only when superDone is false, then returns true to report this
   * version as handled.
   */
  boolean readVersion_9108615245394687004L(ObjectInput input, long theVersion, boolean superDone)
    throws IOException, ClassNotFoundException
  {
    if (!superDone) {
      super_readExternal_ConnectorActivityLink(input);
    }
    return true;
  }
}
