package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.util.Enumeration;

import wt.util.WTException;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfRouterType;

/**
 * The <code>WfNodeTemplate</code> interface represents nodes in a process
 * template.
 * <P>
 * The objects defined here represent the definition of nodes; the
 * corresponding runtime nodes are created with <code>createWfNode</code>.
 *
 **/
@GenAsPersistable(
  properties={
    @GeneratedProperty(name="xCoord",
                       type=long.class,
                       javaDoc="X coordinate of the template's position."),
    @GeneratedProperty(name="yCoord",
                       type=long.class,
                       javaDoc="Y coodinate of the template's position."),
    @GeneratedProperty(name="routerType",
                       type=WfRouterType.class,
                       javaDoc="Type of the router (NONE, MANUAL, or CONDITIONAL).",
                       accessors=@PropertyAccessors(setExceptions={})),
    @GeneratedProperty(name="userEventList",
                       type=UserEventVector.class,
                       javaDoc="Event list associated to the node. Makes sense only for router nodes.",
                       accessors=@PropertyAccessors(setExceptions={}),
                       constraints=@PropertyConstraints(upperLimit=4000)),
    @GeneratedProperty(name="parentTemplate",
		       type=WfContainerTemplateReference.class,
		       javaDoc="Reference to parent template.  Null if template has no parent.",
		       accessors=@PropertyAccessors(
					      setAccess=SetAccess.PUBLIC,
                                              setExceptions={}
                                              ),
		       constraints=@PropertyConstraints(required=true)
		      )
  }
)

public interface WfNodeTemplate extends _WfNodeTemplate {

   /**
     * Get an enumeration of successor templates.
     * If there are none, return an empty enumeration.
     *
     * @return Enumeration
     */
    public Enumeration getSuccessors() throws WTException;

    /**
     * Get an enumeration of predecessor templates.
     * If there are none, return an empty enumeration.
     *
     * @return Enumeration
     */
    public Enumeration getPredecessors() throws WTException;


    /**
     * Get an enumeration of templates upon which the source expression
     * of this template's conditional links depend.
     * If there are none, return an empty enumeration.
     *
     * @return Enumeration
     */
    public Enumeration getSourceEvents();

    /**
     * Get an enumeration of templates which depend upon this template
     * for the destination expressions of the templates which are in the
     * enumerations.
     * If there are none, return an empty enumeration.
     *
     * @return Enumeration
     */
    public Enumeration getDestinationActions();

    // Builds the runtime WfNode for this template inside the given runtime container.
    WfNode createWfNode(WfContainer container) throws WTException;

    /* methods supporting user events */
   /**
     * Given a user event instance, add this to that stored in the node template.
     * Returns true if successful, false otherwise.
     *
     * @param event user event to add
     *
     * @return boolean If successful, true, otherwise, false.
    */
    public boolean addUserEvent(Object event);
   /**
     * Given a user event, remove the first occurance of it from the list of user events.
     * Returns true if successful, false otherwise.
     *
     * @param event user event to remove
     *
     * @return boolean If successful, true, otherwise, false.
    */
    public boolean removeUserEvent(Object event);

    /**
     * Get an ordered array of user events.
     *
     * @return Object[]
    */
    public Object[] getUserEvents();

}
