/*
 * Links one workflow activity to a successor activity and turns events that reach the link into
 * state changes on that successor. The static factory builds the link and initializes it through
 * the parent class. receiveEvent maps the event to an action, requires a WfTransition, loads the
 * persistent destination, resets reachable nodes first when the link loops back, and then changes
 * the node's state. A static flag, refreshed on every event, picks which form of reset is used.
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

@GenAsBinaryLink(superClass=wt.workflow.engine.WfLink.class, versions=-9108615245394687004L, roleA=@GeneratedRole(name="source", type=wt.workflow.engine.WfActivity.class), roleB=@GeneratedRole(name="destination", type=wt.workflow.engine.WfActivity.class), tableProperties=@TableProperties(tableName="ActivityActivityLink"))
public class ActivityActivityLink extends _ActivityActivityLink
{
  static final long serialVersionUID = 1L;
  /**
   * Shared by all instances and overwritten at the start of each receiveEvent call, so the initial
   * true only holds until the first event arrives.
   */
  static boolean ignoreNewLoopLinkBehavior = true;
  
  public static ActivityActivityLink newActivityActivityLink(NodeTemplateLink template, WfNode parentNode, WfNode successorNode)
    throws WTException
  {
    ActivityActivityLink link = new ActivityActivityLink();
    link.initialize(template, parentNode, successorNode);
    return link;
  }
  
  protected void initialize(NodeTemplateLink template, WfNode parentNode, WfNode successorNode) throws WTException
  {
    super.initialize(template, parentNode, successorNode);
  }
  
  public String toString()
  {
    StringBuffer buf = new StringBuffer("ACTIVITY-ACTIVITY LINK: " + super.toString());
    return buf.toString();
  }
  
  public void receiveEvent(Object event)
    throws WTException
  {
    ignoreNewLoopLinkBehavior = WfEngineHelper.loopLinkBehavior();
    Object action = getEventActionMap().getAction(event);
    // An event with no entry in this link's action map is ignored.
    if (action == null) {
      return;
    }
    if (!(action instanceof WfTransition))
    {
      // Any other mapped action is an error; the method name is the argument for message key "0"
      // of the engine resource bundle.
      Object[] args = { "ActivityActivityLink.receiveEvent"};
      throw new WTRuntimeException("wt.workflow.engine.engineResource", "0", args);
    }
    WfActivity activity = getDestination();
    WfNode node = WfEngineServerHelper.service.getPersistentNode(activity);
    // For a back loop the reset runs before the transition: with the flag set it starts from the
    // destination node, otherwise it is given this link.
    if (isBackLoop()) {
      if (ignoreNewLoopLinkBehavior) {
        node = WfEngineServerHelper.service.resetReachableNodes(node);
      } else {
        node = WfEngineServerHelper.service.resetReachableNodes(this);
      }
    }
    if ((node instanceof WfExecutionObject)) {
      ((WfExecutionObject)node).changeState((WfTransition)action);
    }
  }
  
  /**
   * Reads the parent's fields only when superDone is false, and returns true to report this
   * version as handled.
   */
  boolean readVersion_9108615245394687004L(ObjectInput input, long theVersion, boolean superDone)
    throws IOException, ClassNotFoundException
  {
    if (!superDone) {
      super_readExternal_ActivityActivityLink(input);
    }
    return true;
  }
}
