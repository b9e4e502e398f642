/*
 * Declares the persistable contract of a workflow node template: x and y coordinates, a router
 * type, a user event list and a reference to its parent container template. The string constants
 * hold the attribute names of those properties. Only the two coordinate setters declare
 * WTPropertyVetoException, so only they may reject a value.
 */
package wt.workflow.definer;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.WfRouterType;

public abstract interface _WfNodeTemplate extends Persistable
{
  public static final String X_COORD = "xCoord";
  public static final String Y_COORD = "yCoord";
  public static final String ROUTER_TYPE = "routerType";
  public static final String USER_EVENT_LIST = "userEventList";
  public static final String PARENT_TEMPLATE = "parentTemplate";

  public abstract long getXCoord();

  public abstract void setXCoord(long xCoord)
    throws WTPropertyVetoException;

  public abstract long getYCoord();

  public abstract void setYCoord(long yCoord)
    throws WTPropertyVetoException;

  public abstract WfRouterType getRouterType();

  public abstract void setRouterType(WfRouterType routerType);

  public abstract UserEventVector getUserEventList();

  public abstract void setUserEventList(UserEventVector userEventList);

  public abstract WfContainerTemplateReference getParentTemplate();

  public abstract void setParentTemplate(WfContainerTemplateReference parentTemplate);
}
