/*
 * Drives the stored child nodes of a workflow container through state changes, and finds or
 * creates the container's start connector. The children come from one query on their parent
 * process key. Terminate, suspend, resume and abort each walk that result and send a transition
 * only to synchronous execution objects in a matching state. Reset sends RESET to every execution
 * object, then enables every process connector. Each WfActivity gets the two-argument changeState
 * with false, and other execution objects get the one-argument form. Events go to the requester
 * behind requesterRef, when one is set.
 */
package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Enumeration;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.team.TeamReference;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfDefinerHelper;

/**
 * Abstract superclass for workflow containers.
**/
@GenAsPersistable(
		superClass = WfExecutionObject.class ,
		properties = {
				@GeneratedProperty(name = "requesterRef", 
						type = ObjectReference.class, 
						javaDoc = "Reference to associated requester.  May be null if process is not embedded in another process or external application.", 
						accessors = {@PropertyAccessors(setExceptions = {})})}
		,versions = { 9049671009045377890L }
		)
public abstract class WfContainer extends _WfContainer
{
	static final long serialVersionUID = 1;

	// True when the local property wt.workflow.engine.verbose is set; it defaults to false, and
	// when true the logger is forced to DEBUG if it is not already there.
	private static final boolean VERBOSE ;

    /**
    *  Class to use for WfConnector querying.
    **/
    private static final String WF_CONNECTOR_CLASS_NAME =
	wt.workflow.engine.WfConnector.class.getName();

	/** 
	 * logging
	 * @see wt.log4j.LogR
	**/
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	static
	{
		try {
			VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.engine.verbose", false);
			if (VERBOSE && !logger.isDebugEnabled())
				logger.setLevel(Level.DEBUG);
		} 
		catch (Throwable t) {
			// A failure here is logged and rethrown as ExceptionInInitializerError, so the class
			// fails to load rather than running with VERBOSE unset.
			logger.error("Error initializing " + WfContainer.class.getName(), t);
			throw new ExceptionInInitializerError(t);
		}
	}


    //
    // publics
    //

    /**
    * Returns the StartConnector for this Container.
    * If one doesn't exist it will be created and saved first.
    * The lookup and creation run as the administrator.
    *
    * @return    WfConnector
    * @exception WTException
    **/
    protected WfConnector getStartConnector()
        throws WTException
    {
        if (logger.isDebugEnabled()) {
				logger.debug("=> getStartConnector: " + getId(this));
	    }

		
        // Switches the session to the administrator for both the query and the save; the caller's
        // principal is kept so the finally block can put it back, even when the lookup or the save
        // throws.
        WTPrincipal original = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
        try {
            WfConnector wfConnector = null;
            QuerySpec qs = new QuerySpec(WfConnector.class);
            // Matches connectors whose parent process key is this container's identifier and whose
            // type is START.
            qs.appendWhere(new SearchCondition(WfConnector.class,
                "parentProcessRef.key", "=", getId(this)));
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfConnector.class, "connectorType", "=", WfConnectorType.START));
            Enumeration e = PersistenceHelper.manager.find(qs);
            // Only the first match is used; any further matches are ignored.
            if (e.hasMoreElements()) {
                wfConnector = (WfConnector) e.nextElement();
            }
            else {
                // start connector not found in exec, so create one

                WfContainerTemplate wfContainerTemplate = (WfContainerTemplate)getTemplate().getObject();

                // With no stored start connector, the container's template supplies the start
                // connector template, which builds a node attached to this container.
                WfConnector wfConnectorNode = (WfConnector)
                WfDefinerHelper.service.getStartConnectorTemplate(wfContainerTemplate).createWfNode(this);

                // The instance returned by save, not the unsaved node, is the one that is logged
                // and returned.
                wfConnector = (WfConnector) PersistenceHelper.manager.save(wfConnectorNode);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("   getStartConnector - OUT: " + getId(wfConnector));
            }
            return wfConnector;
        } finally {
            // Restores the caller's principal on every exit path, normal or exceptional.
            SessionContext.setEffectivePrincipal(original);
        }
    }

    // Containers always report no creator, whatever the superclass would return.
    @Override
    public WTPrincipalReference getCreator()
    {
        return null;
    }


    public WfRequester getRequester()
    {
        // A container with no requester reference yields null, which sendEventToRequester treats
        // as nothing to notify.
        if (requesterRef == null)
        {
            return null;
        }

        return (WfRequester) requesterRef.getObject();
    }


    //
    // protected
    //

    /**
     * For container recovery - set all children in OPEN to TERMINATED
     */
    protected void  terminateContainedActivities()
		throws WTException
    {
		// Used for recovery: each execution child that is not run asynchronously and whose state
		// falls within OPEN gets the TERMINATE transition; nodes that are not execution objects
		// are passed over.
		for (Enumeration e = getContainerNodes(); e.hasMoreElements(); )
		{
		    WfNode node = (WfNode)e.nextElement();
	
		    if ( node instanceof WfExecutionObject )
		    {
		        // Asynchronously executed children are skipped here and in the suspend, resume and
		        // abort walks.
		        WfExecutionObject activity = (WfExecutionObject) node;
	
				// only children that are not executed asynchronously
				if (!activity.getEventConfiguration().isAsynchronousExecution() ) {
		            if ( WfState.OPEN.includes( activity.getState() ) ) {
		                // A WfActivity takes the two-argument changeState with false; any other
		                // execution object takes the single-argument form, and the other walks
		                // follow the same split.
		                if ( activity instanceof WfActivity ) {
		                    ((WfActivity)activity).changeState( WfTransition.TERMINATE, false );
		                }
		                else {
		                    activity.changeState( WfTransition.TERMINATE );
		                }
		            }
				}
		    }
		}
    }

    /**
     * Suspends all OPEN/RUNNING children
     */
    protected void suspendContainedActivities( )
		throws WTException
    {
		for (Enumeration e = getContainerNodes(); e.hasMoreElements(); )
		{
		    WfNode node = (WfNode)e.nextElement();
	
		    if ( node instanceof WfExecutionObject )
		    {
		        WfExecutionObject activity = (WfExecutionObject)node;
	
		        // only children that are not executed asynchronously
     			if (!activity.getEventConfiguration().isAsynchronousExecution() ) {
		            // Only the exact OPEN_RUNNING state matches, unlike terminate and abort, which
		            // accept any state within OPEN.
		            if (WfState.OPEN_RUNNING.equals( activity.getState())) {
		                if ( activity instanceof WfActivity ) {
		                    ((WfActivity)activity).changeState( WfTransition.SUSPEND, false );
		                }
		                else {
		                    activity.changeState( WfTransition.SUSPEND );
		                }
		            }
	    		}
		    }
		}
    }

    /**
     * Resumes all suspended children
     */
    protected void resumeContainedActivities()
		throws WTException
	{
    
		if (logger.isDebugEnabled()) {
		    logger.debug("=> resumeContainedActivities: " + getName());
		}
		for (Enumeration e = getContainerNodes(); e.hasMoreElements(); )
		{
		    WfNode node = (WfNode)e.nextElement();
	
		    if ( node instanceof WfExecutionObject )
		    {
		        WfExecutionObject activity = (WfExecutionObject)node;
		        if (logger.isDebugEnabled()) {
		            logger.debug("      resuming: " + activity.getName()
	                + ", state = " + activity.getState());
		        }
		        // only children that are not executed asynchronously
			   		if (!activity.getEventConfiguration().isAsynchronousExecution() ) {
			        // Only children in exactly OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED get RESUME;
			        // children in any other state, including other open states, are left as they
			        // are.
			        if ( WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED.equals(activity.getState()) ) {
			            if ( activity instanceof WfActivity ) {
			                ((WfActivity)activity).changeState( WfTransition.RESUME, false );
			            }
			            else {
			                activity.changeState( WfTransition.RESUME );
			            }
					}
				}
		    }
		}
		
		if (logger.isDebugEnabled()) {
		    logger.debug("   resumeContainedActivities - OUT");
		}
    }

    /**
     * Aborts all OPEN children
     */
    protected void abortContainedActivities( )
		throws WTException
    {
		for (Enumeration e = getContainerNodes(); e.hasMoreElements(); )
		{
		    WfNode node = (WfNode)e.nextElement();
	
		    if ( node instanceof WfExecutionObject )
		    {
		        WfExecutionObject activity = (WfExecutionObject)node;
	
		        // only children that are not executed asynchronously
			   		if (!activity.getEventConfiguration().isAsynchronousExecution() ) {
		            // Any state within OPEN qualifies, the same test terminateContainedActivities
		            // uses, but the transition sent is ABORT.
		            if ( WfState.OPEN.includes( activity.getState() ) )
		            {
		                if ( activity instanceof WfActivity)
		                {
		                    ((WfActivity)activity).changeState( WfTransition.ABORT, false );
		                }
		                else
		                {
		                    activity.changeState( WfTransition.ABORT );
		                }
		            }
	    		}
		    }
		}
    }

    /**
     * Resets all children, and enables all connectors of the process
     */
    protected void  resetContainedActivities( )
		throws WTException
    {
		// Unlike the other walks, every execution child gets RESET, with no asynchronous or state
		// filter; only after this loop ends are all process connectors sent ENABLE.
		for ( Enumeration e = getContainerNodes(); e.hasMoreElements(); )
		{
		    WfNode node = (WfNode)e.nextElement();
	
		    if ( node instanceof WfExecutionObject )
		    {
		        WfExecutionObject activity = (WfExecutionObject)node;
	
		        if(activity instanceof WfActivity )
		        {
		            ((WfActivity)activity).changeState( WfTransition.RESET, false );
		        }
		        else {
				    activity.changeState( WfTransition.RESET );
				}
		    }
		}
	
		// enable all connectors...
		for (Enumeration e = WfEngineHelper.service.getProcessConnectors(this); e.hasMoreElements(); )
		{
		    ((WfConnector)e.nextElement()).changeState( WfConnectorAction.ENABLE );
		}
    }


    /**
    * Method sends passed object to the requester if there is any
    *
    * @param     Object object
    * @exception WTException
    **/
    protected void sendEventToRequester(Object object)
        throws WTException
    {
        // With no requester the event is dropped without error.
        WfRequester requester = getRequester();

        if (requester == null)
        {
            return;
        }

        requester.receiveEvent(object);
    }



    //
    // abstracts
    //
    public abstract ObjectReference getProjectRef();
    public abstract TeamReference getTeamId();


    // Reads the fields in stream order: the superclass fields first unless the caller reports them
    // already read, then requesterRef; returning true marks this version as handled.
    @Override
    boolean readVersion9049671009045377890L(ObjectInput input, long readSerVersionUID, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        if (!superDone) {
            super_readExternal_WfContainer(input);
        }
        requesterRef = (ObjectReference) input.readObject();
        return true;
    }


    //
    // privates
    //

    private ObjectIdentifier getId( Object o )
    {
        // Null in gives null out, so the debug lines can log a missing connector without failing.
        if ( o == null )
            return null ;

        // Any non-null argument must be Persistable, or the cast throws ClassCastException.
        return PersistenceHelper.getObjectIdentifier( (Persistable) o );
    }

	// Returns every WfNode whose parent process key equals this container's identifier, connectors
	// included; each walk above runs this query afresh.
	public QueryResult getContainerNodes()
		throws WTException {

		 wt.query.QuerySpec qs = new wt.query.QuerySpec(WfNode.class);
		 		 qs.appendWhere(new wt.query.SearchCondition(WfNode.class, "parentProcessRef.key", "=", wt.fc.PersistenceHelper.getObjectIdentifier(this)));
		  return wt.fc.PersistenceHelper.manager.find(qs);
}
	}
