package wt.workflow.definer;

import java.beans.PropertyVetoException;
import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.container.batch.Assertion;
import wt.log4j.LogR;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.services.applicationcontext.implementation.UnableToLoadServiceProperties;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Gives out WfDefinitionDelegate implementations through the application context services. It is
 * Serializable so it can be passed together with its context.
 */
public class WfDefinitionDelegateFactory implements ApplicationContextChild, Serializable { 

    private static final String RESOURCE = "wt.workflow.definer.definerResource";
    private static final String CLASSNAME = WfDefinitionDelegateFactory.class.getName();
    private ApplicationContext applicationContext;
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    /**
     * Read once when the class loads. If it is true, this class's logger is forced to DEBUG.
     */
    private static final boolean VERBOSE;

    static {
	// A failure to read properties is turned into ExceptionInInitializerError. The class then
	// cannot be used at all, rather than running with the flag unset.
	try {
	    VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.verbose", false);
	    if (VERBOSE && (!logger.isDebugEnabled())) {
		logger.setLevel(Level.DEBUG);
	    }
	} catch (Throwable t) {
	    logger.error("Error reading wt.Workflow.* properties", t);
	    throw new ExceptionInInitializerError(t);
	}
    }
    /**
       Obtain an implementation of the WfDefinitionDelegate interface.

       @return an implementation of the WfDefinitionDelegate

       @exception wt.util.WTException thrown if there is an error obtaining the
       implementation
    */
    public WfDefinitionDelegate getWfDefinitionDelegate( Assertion ticket ) throws WTException,
									       PropertyVetoException {
        logger.debug("Enter getWfDefinitionDelegate"); 	
	// Looks up the delegate by interface name, scoped to the ticket's target. A null ticket fails
	// with a NullPointerException before the lookup. The cast throws ClassCastException if the
	// registered service is of another type.
	WfDefinitionDelegate obj = (WfDefinitionDelegate) getApplContextServices().getService( this,ticket.getTarget(),"wt.workflow.definer.WfDefinitionDelegate",null);
 
        logger.debug("Exit getWfDefinitionDelegate"); 	
	return obj;
    }
    /**
	   Creates a WfDefinitionDelegateFactory using the default
	   application context services.

	   @param ticket Used to scope what container this factory will contain, it
	   is not currently being used for anything;

	   @exception UnableToLoadServiceProperties If there is a problem
	   loading the default application context services
    */
    public WfDefinitionDelegateFactory(Assertion ticket)
	throws UnableToLoadServiceProperties
    {
        logger.debug("Enter getWfDefinitionFactory"); 	
	// The ticket is not read here. Every factory starts out with the default context services,
	// until setApplicationContext replaces them.
	this.applicationContext = ApplicationContextFactory.getDefaultApplicationContextServices();
             
        logger.debug("Exit getWfDefinitionFactory"); 	
    }

    /**
       Gets the application context for this factory.

       @return ApplicationContext the application context for this factory.
    */
    @Override
    public ApplicationContext getApplicationContext()	{
        return this.applicationContext;
    }
 
    /**
       This method sets the ApplicationContext for this factory.
       @param context The application context managing this class.

       @exception WTPropertyVetoException declared by the ApplicationContextChild interface.
        */ 
    @Override
    public void setApplicationContext(ApplicationContext context)
         throws WTPropertyVetoException
    {
        // No check is made on the type. getApplContextServices casts this value later, so a
        // context that is not ApplicationContextServices only fails at that point.
        applicationContext = context;
    }
 
    public ApplicationContextServices getApplContextServices()
    {
        // Throws ClassCastException if the context set earlier does not implement
        // ApplicationContextServices.
        return (ApplicationContextServices) applicationContext;
    }
}
