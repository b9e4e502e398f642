package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.ObjectInput;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfRequesterActivity;
import wt.workflow.engine.WfRouterType;

/**
 * Proxy template refers to an existing definition and
 * provides additional process dynamic information (such as escalation details) to the information in that process.
 * It is both used for creating simple activities in a process as well as associating
 * large processes in another process dynamically as subprocesses. In both cases a
 * WfProxyTemplate is created as a template object in the WfProcessTemplate also WfProcess
 * sub processes map to proxys.  
**/


@GenAsPersistable(
    superClass=WfTemplateObject.class,
    versions=952596482894644590L,
	foreignKeys={
        @GeneratedForeignKey(
			name="ProxyProcessDefinitionLink",
			foreignKeyRole=@ForeignKeyRole(
				name="definition",
				type=WfProcessDefinition.class,
				constraints=@PropertyConstraints(required=true)
			),		
			myRole=@MyRole(name="proxy")
        )

    }
)

public class WfProxyTemplate extends _WfProxyTemplate {
	
	// Template settings are passed on to the created activity, which is then saved.
	static final long serialVersionUID = 1;

    private static final Logger logger = LogR.getLogger(CLASSNAME);
    private static boolean VERBOSE;
	
	/**
     * * Initialization
     **/
    static {
        try {
            // The wt.workflow.definer.verbose property forces debug logging for this class when it
            // is not already on.
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.definer.verbose", false);
            if (VERBOSE && !logger.isDebugEnabled()) {
                	logger.setLevel(Level.DEBUG);
            }
        }
        catch(Throwable t) {
			logger.error("Error initializing " + WfProxyTemplate.class.getName(), t);
			// A failed property read stops class loading rather than leaving VERBOSE in an unknown
			// state.
			throw new ExceptionInInitializerError(t);
        }
    }	
	
	 // Asks the definition for its process template.
	 // If there's no definition then this proxy is invalid.
	 
	 public WfProcessTemplate getTargetTemplate() throws WTException
		{
		// A missing definition is rejected here, so every pass-through getter below fails the same
		// way instead of with a bare null.
		WfProcessDefinition pd = getDefinition();
		if (pd == null) {
			 throw new InvalidProxyException ("wt.workflow.definer.definerResource", "31", null);
		}
		return pd.getProcessTemplate();
	 }
	 
	 
	 /******************************************************************
	 *  LOCAL FUNCTIONALITY
	 ******************************************************************/
  	
	/**
	 * Creates, populates a copy of this
	**/
	@Override
	public WfTemplateObject copy() throws WTException {
		// The copy is created in this object's own container; copy(WTContainerRef) allows a
		// different one.
		WfProxyTemplate newObject = WfProxyTemplate.newWfProxyTemplate(getContainerReference());
		copyAttributes(newObject);
		return newObject;
	 }
	

	/**
	* Copies attribute level detail into the given object.
	* This is not a deep copy.
	**/
	@Override
	protected void copyAttributes (WfTemplateObject that) {
		// Rejects any other template object before the superclass copy, so nothing is half-copied.
		if (!(that instanceof WfProxyTemplate)) {
			throw new WTRuntimeException ( "must be a proxy template");
		}
		// Shares the same definition reference rather than cloning the definition.
		super.copyAttributes(that);
		try {
			((WfProxyTemplate)that).setDefinitionReference( getDefinitionReference());
		} catch (WTPropertyVetoException wtpex){
			throw new WTRuntimeException ( wtpex);
		}
	 }
	
	 /********** WfTemplateObject methods **********/
    /**
     * Creates the execution node for the target template and links it to this template node
     * @param process the container in which the node is created
     * @return the new, saved WfActivity.
     **/
	 
	@Override
	public WfNode createWfNode (WfContainer process) throws WTException
    {
        if (logger.isDebugEnabled())
            logger.debug("=> WfProxyTemplate.createWfNode - IN");

        // The target template builds the node, and this proxy is then recorded as its template, so
        // the activity refers back to the proxy and not to the target.
        WfActivity activity =(WfActivity) getTargetTemplate().createWfNode(process);
		activity.setTemplate(WfTemplateObjectReference.newWfTemplateObjectReference (this));

	
		// Router and variable mappings are set before the save so they are stored with the
		// activity.
		setRouterAttributes(activity);
		setVariableMapping (activity);
	 
	    // The saved instance returned by the manager is the one handed back, not the local
	    // activity.
	    WfActivity retval = (WfActivity) PersistenceHelper.manager.save (activity);

        if (logger.isDebugEnabled())
        {
            logger.debug("   WfProxyTemplate.createWfNode - OUT");
            logger.debug("   node, input mapping  = " + retval.getInputVariableMap());
            logger.debug("   node, output mapping = " + retval.getOutputVariableMap());
        }
        return retval;
    }
	


	/********** WfProxyTemplate-specific methods **********/
	 /**
	 *  These methods redispatch properties to the proxied template.
	 *  They all pass through to the proxied definitions process template.
	**/
	
	@Override
	public WfRouterType getRouterType (){
	// A NullPointerException on the way to the router type is reported as a localized runtime
	// error.
	try { 
		return getTargetTemplate().getRouterType();
		 }
		catch (NullPointerException npex) {
			throw new WTRuntimeException( 
				WTMessage.getLocalizedMessage(
					"wt.workflow.definer.definerResource", "51", null));
		}  catch (wt.util.WTException  wtex) {
			throw  new WTRuntimeException(wtex);
	}
	}

	// Like all pass-throughs here, these values come from the target template, not from this
	// proxy's own fields.
	@Override
	public UserEventVector getUserEventList() {
		try { 
			return getTargetTemplate().getUserEventList();
		}  catch (wt.util.WTException wtex) {
			throw  new WTRuntimeException (wtex);
		}
	}

	// Overrides the stored name, so the "proxy" default set at initialization is never returned.
	@Override
	public String getName()  {
		try { 
			return getTargetTemplate().getName();
		}  catch (WTException wtex) {
			throw  new WTRuntimeException (wtex);
		}
	}

	@Override
	public String getDescription()  {
		try {
			return getTargetTemplate().getDescription();
		}
		catch (WTException wtex) {
			throw  new WTRuntimeException (wtex);
		}
	}
	
	@Override
	public  WfTemplateCategory getCategory() {
		try {
			return getTargetTemplate().getCategory();
		}
		catch (WTException wtex) {
			throw new WTRuntimeException (wtex);
		}
	}
	
	@Override
	public ProcessDataInfo getContextSignature() {
		try {
			return getTargetTemplate().getContextSignature();
		}
		catch (WTException wtex) {
			throw new WTRuntimeException(wtex);
		}
	}
	
	
		 /********** Object methods **********/
    /**
     * Returns a formatted string describing the contents of this
     * @return a formatted string describing the contents of this
     **/
    @Override
    public String toString() {
        // Throws if definitionReference is null, and also fails through getRouterType when there
        // is no definition.
        StringBuffer sb = new StringBuffer("Proxy: "+ definitionReference.getKey());
        sb.append("\n router type = "  + getRouterType().getDisplay());
        sb.append("\n event configuration = "  + getEventConfiguration());
        sb.append("\n duration = "  + getDuration());			
		sb.append("\n process duration = "  + getProcessDuration());
		sb.append("\n start delay = "  + getStartDelay());			
		sb.append("\n start process delay = "  + getStartProcessDelay());	
		sb.append("\n responsible role = "  + getResponsibleRole());		
		sb.append("\n overdue notification list = "  + getOverdueNotificationList());

        return sb.toString();
    }
	
	


    /********** WfProxyTemplate-specific methods *********/
 	public WfProxyType getProxyType () {
		// The proxy type depends on the kind of definition. A master means the latest iteration
		// (LATEST), a concrete template means that template (CURRENT), and no definition gives
		// null.
		WfProcessDefinition def = getDefinition(); 
		if (def == null) {
			return null;
		} else if (def instanceof WfProcessTemplateMaster) {
			return WfProxyType.LATEST;
		} else {  // is also WfProcessTemplate
			return WfProxyType.CURRENT;
		}
	}

	 // Nodes created from proxies run as requester activities.
	 @Override
	 public Class getExecObjClass(){
	   return WfRequesterActivity.class;
	}
	
	
	/**
	 * Creates a new WfProxyTemplate.
	**/
	
	public static WfProxyTemplate newWfProxyTemplate ()
		throws WTException {
		WfProxyTemplate instance = new WfProxyTemplate  ();
		instance.initialize ();
		return instance;
	}
	
	public static  WfProxyTemplate newWfProxyTemplate ( WTContainerRef ref)
		throws WTException {
		WfProxyTemplate instance = new WfProxyTemplate ();
		instance.initialize (ref);
		return instance;
	}


	@Override
	public WfTemplateObject copy ( WTContainerRef ref) throws WTException {
		WfProxyTemplate newObject = WfProxyTemplate.newWfProxyTemplate(ref);
		copyAttributes( newObject);
		return newObject;
	}
	
	/***************************************************************
	 * SERIALIZATION METHODS
	 ****************************************************************/
 
	 
    
		/**
	 * Reads this class's fields during externalization.
	**/
	@Override
	boolean readVersion952596482894644590L (ObjectInput inStream, long version,
			 boolean superHasAlreadyRead) throws IOException, ClassNotFoundException
	{
	 if(!superHasAlreadyRead){
		 super_readExternal_WfProxyTemplate(inStream);	
	 }
	 // Must match the order of the write side: superclass data first, then the definition
	 // reference.
	 definitionReference = (ObjectReference) inStream.readObject();
	return true;
	}
	
	/*****************************************************************
	 * INITIALIZATION
	 ******************************************************************/ 
   
    @Override
    protected void initialize() throws WTException {
        // With no container given, the exchange container is used.
        this.initialize(WTContainerHelper.service.getExchangeRef());
    }


    @Override
    protected void initialize(WTContainerRef containerref) throws WTException {
        // A placeholder name is stored; the visible name still comes from the target through
        // getName.
        super.initialize(containerref);
		// default name
		setName ("proxy");

    }



}
