/*
 * Models a block of activities nested in a workflow process and drives its state changes.
 * changeState either defers a start to a queued time event or, in one transaction, locks the
 * block, applies the transition, saves it, passes the transition on to the contained activities
 * and notifies the requester. Creator, project, priority, context, key and team come from the
 * enclosing process rather than the block. getParentProcess finds that process by walking
 * requester and parent references up through any nested blocks. getName masks part of the name
 * when the session user cannot read the process's business object.
 */
package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.ObjectInput;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.fc.CachedObjectReference;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfExpression;
import wt.workflow.definer.WfTemplateObject;

@GenAsPersistable(superClass = WfContainer.class,
        versions = { 7530660080424764217L
})
public class WfBlock extends _WfBlock {
    static final long serialVersionUID = 1;
	
    private static final boolean VERBOSE;

    private static final Logger logger;
	static {
        logger = LogR.getLogger(CLASSNAME);
        // With the local property wt.workflow.engine.verbose set (default false), the logger is
        // forced to DEBUG. Any failure here is logged and rethrown as ExceptionInInitializerError,
        // so the class fails to load rather than run with an unset flag.
        try {
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.engine.verbose", false);
            if (VERBOSE && !logger.isDebugEnabled()) {
                logger.setLevel(org.apache.log4j.Level.DEBUG);
            }
        } catch (Throwable e5) {
            logger.error((new StringBuilder()).append("Error initializing ").append(wt.workflow.engine.WfBlock.class.getName()).toString(), e5);
            throw new ExceptionInInitializerError(e5);
        }
    }
	
    // Returns the saved block after the transition, or this unchanged instance when the start is
    // deferred or the transition is refused. A checked failure of START, RESUME or COMPLETE
    // reaches callers as CannotStartException, CannotResumeException or CannotCompleteException
    // wrapping the cause.
    @Override
    public WfExecutionObject changeState(wt.workflow.engine.WfTransition trans) throws WTException {
        if(logger.isDebugEnabled())
            logger.debug((new StringBuilder()).append("=> WfBlock.changeState - IN: block = ").append(getName()).append(", transition = ").append(trans).toString());
        wt.workflow.engine.WfBlock block = this;
        // Only a START whose start is not computed by the event configuration can be deferred. A
        // null time to start, or one not after now, falls through to the immediate transition.
        if(trans.equals(WfTransition.START))                {
        	boolean startCompute = block.getEventConfiguration().isStartComputed();
            if(!startCompute)                    {              
                long now = System.currentTimeMillis();
                if(logger.isDebugEnabled())
                    logger.debug((new StringBuilder()).append("   WfBlock.changeState - START: ").append(getName()).append(", time to start = ").append(getTimeToStart()).append(", now = ").append(new Timestamp(now)).toString());
                // A start time in the future defers the start to a queued time event
                if(block.getTimeToStart() != null && block.getTimeToStart().after(new Timestamp(now))) {
                    wt.workflow.engine.WfEngineServerHelper.service.queueTimeEvent(block, block.getTimeToStart(), WfTransition.START);
                    return block;
                }
            }
        }
        // Setting tx to null right after each commit tells the finally block not to roll back; any
        // exception before that leaves tx set, so the transaction is rolled back.
        wt.pom.Transaction tx = new wt.pom.Transaction();
			try {
				tx.start();

				block = (wt.workflow.engine.WfBlock) wt.workflow.engine.WfEngineServerHelper.lock(block);
				if (logger.isDebugEnabled())
					logger.debug((new StringBuilder()).append("   WfBlock.changeState: lock acquired on ").append(getName()).toString());

				// A null result means the transition was refused. The empty transaction is
				// committed and the original instance returned, with nothing saved, propagated or
				// sent to the requester.
				block = (WfBlock) block.changeStateAttributes(trans);
				if (block == null) {
					logger
							.debug("   WfBlock.changeState: transition not ok, returning...");
					tx.commit();
					tx = null;
					return this;
				}
				block = (wt.workflow.engine.WfBlock) PersistenceHelper.manager
						.save(block);
				// START fires the start connector, and both COMPLETE and TERMINATE terminate the
				// contained activities. DISABLE, SKIP and ENABLE only change the block's own saved
				// state.
				if (trans.equals(WfTransition.START))
					getStartConnector().fire(true);
				else if (trans.equals(WfTransition.COMPLETE))
					terminateContainedActivities();
				else if (trans.equals(WfTransition.SUSPEND))
					suspendContainedActivities();
				else if (trans.equals(WfTransition.RESUME))
					resumeContainedActivities();
				else if (trans.equals(WfTransition.TERMINATE))
					terminateContainedActivities();
				else if (trans.equals(WfTransition.ABORT))
					abortContainedActivities();
				else if (trans.equals(WfTransition.RESET))
					resetContainedActivities();
				else if (trans.equals(WfTransition.DISABLE))
					;
				else if (trans.equals(WfTransition.SKIP))
					;
				else if (trans.equals(WfTransition.ENABLE))
					;
				else {
					// An unknown transition raises an unchecked exception, which bypasses the
					// WTException mapping below and is rolled back in finally.
					throw new WTRuntimeException(
							"wt.workflow.engine.engineResource", "10",
							new Object[] { trans.getDisplay() });
				}
				block.sendEventToRequester(trans);

				tx.commit();
				tx = null;
				logger.debug("   WfBlock.change state - OUT");
				return block;
			} catch (WTException wte) {
				if (trans.equals(WfTransition.START))
					throw new CannotStartException(wte);
				if (trans.equals(WfTransition.RESUME))
					throw new CannotResumeException(wte);
				if (trans.equals(WfTransition.COMPLETE))
					throw new CannotCompleteException(wte);
				throw wte;
			} finally {
				if (tx != null)
					tx.rollback();
				if (logger.isDebugEnabled())
					logger.debug((new StringBuilder()).append("   WfBlock.changeState, lock released on block ").append(getName()).toString());
			}
    }

    // Empty override: no deadline is computed for a block.
    @Override
    protected void computeDeadline(long TOffset) throws WTException {
    }

    // This getter and the others below that use the parent process throw an unchecked
    // WTRuntimeException in two cases. One is when the lookup fails. The other is when no parent
    // process exists, using engine resource message 14 with the block name.
    @Override
    public WTPrincipalReference getCreator() {
        WfProcess process;
        try {
            process = getParentProcess();
        } catch(WTException wte) {
            throw new WTRuntimeException(wte);
        }
        if(process == null) {                           
            throw new WTRuntimeException("wt.workflow.engine.engineResource", "14", new Object[] {
                getName()
            });
        } else {
            return process.getCreator();
        }
    }

    @Override
    public ObjectReference getProjectRef() {
        WfProcess process;
        try {
            process = getParentProcess();
        } catch(WTException wte) {
            throw new WTRuntimeException(wte);
        }
        if(process == null) {                           
            throw new WTRuntimeException("wt.workflow.engine.engineResource", "14", new Object[] {
                getName()
            });
        } else {
            return process.getProjectRef();
        }
    }

    @Override
    public long getPriority() {
        WfProcess process;
        try {
            process = getParentProcess();
        } catch(WTException wte) {
            throw new WTRuntimeException(wte);
        }
        if(process == null) {                           
            throw new WTRuntimeException("wt.workflow.engine.engineResource", "14", new Object[] {
                getName()
            });
        } else {
            return process.getPriority();
        }
    }

    // toString relies on this throwing a RuntimeException when no parent process can be found.
    @Override
    public ProcessData getContext() {
        WfProcess process;
        try {
            process = getParentProcess();
        } catch(WTException wte) {
            throw new WTRuntimeException(wte);
        }
        if(process == null) {                            
            throw new WTRuntimeException("wt.workflow.engine.engineResource", "14", new Object[] {
                getName()
            });
        } else {
            return process.getContext();
        }
    }

    @Override
    public WfEventConfiguration getEventConfiguration() {
        WfEventConfiguration config = super.getEventConfiguration();
        return config;
    }

    @Override
    public long getKey() {
        WfProcess process;
        try {
            process = getParentProcess();
        } catch(WTException wte) {
            throw new WTRuntimeException(wte);
        }
        if(process == null) {                            
            throw new WTRuntimeException("wt.workflow.engine.engineResource", "14", new Object[] {
                getName()
            });
        } else {
            return process.getKey();
        }
    }

    // The template's _BLOCK_EXPRESSION_ transition expression is used, falling back to the START
    // expression. With neither, or a blank body, the method returns true without touching the
    // process. Otherwise the expression runs against the parent process's context values, and its
    // result must be a Boolean or the cast fails.
    public boolean evaluateBlockExpression() throws WTException {
        logger.debug("=> WfBlock.evaluateBlockExpression - IN");
        WfTemplateObject template = (WfTemplateObject)getTemplate().getObject();
        WfExpression expr = WfDefinerHelper.service.getTransitionExpression(template, "_BLOCK_EXPRESSION_");
        if(expr == null)
            expr = WfDefinerHelper.service.getTransitionExpression(template, WfTransition.START);
        if(expr == null || expr.getExprBody() == null || expr.getExprBody().trim().length() == 0)
            return true;
        wt.pom.Transaction tx = new wt.pom.Transaction();
            try
            {
                tx.start();
                WfProcess process = getParentProcess();
                // The values are read from the locked process, and the same array, as changed by
                // the expression, is written back and saved. This keeps assignments made by the
                // expression once the transaction commits.
                process = (WfProcess)WfEngineServerHelper.lock(process);
                Object values[] = process.getContext().getObjects();
                boolean bool = ((Boolean)expr.execute(values)).booleanValue();
                process.getContext().setValues(values);
                if(logger.isDebugEnabled())
                    logger.debug((new StringBuilder()).append("   block: evaluate expression - context: ").append(process.getContext()).toString());
                PersistenceHelper.manager.save(process);
                tx.commit();
                tx = null;
                if(logger.isDebugEnabled())
                    logger.debug((new StringBuilder()).append("   evaluateBlockExpression - OUT: ").append(bool).toString());
                return bool;
            }
            finally
            {
                if(tx != null)
                    tx.rollback();
            }
    }

    // Empty override: resetting a block changes no values.
    @Override
    public void resetValues() throws WTException {
    }

    @Override
    public String toString() {
        StringBuffer toStringBuf = new StringBuffer((new StringBuilder()).append("BLOCK: ").append(getName()).toString());
        toStringBuf.append((new StringBuilder()).append("\n state = ").append(getState()).toString());
        // getContext throws when the block has no parent process. Catching that case lets a
        // detached block still be printed, with a placeholder and an error log.
        try
        {
            toStringBuf.append((new StringBuilder()).append("\n context = ").append(getContext()).toString());
        }
        catch(RuntimeException rte)
        {
            toStringBuf.append((new StringBuilder()).append("\n context = ").append("Error in getContext()").toString());
            logger.error("Error in getContext():: ", rte);
        }
        toStringBuf.append((new StringBuilder()).append("\n template = ").append(getTemplate()).toString());
        toStringBuf.append((new StringBuilder()).append("\n start time = ").append(getStartTime()).toString());
        toStringBuf.append((new StringBuilder()).append("\n end time = ").append(getEndTime()).toString());
        toStringBuf.append((new StringBuilder()).append("\n suspend time = ").append(getSuspendTime()).toString());
        toStringBuf.append((new StringBuilder()).append("\n alert time = ").append(getAlertTime()).toString());
        toStringBuf.append((new StringBuilder()).append("\n change state time = ").append(getChangeStateTime()).toString());
        toStringBuf.append((new StringBuilder()).append("\n requester = ").append(getRequesterRef()).toString());
        return toStringBuf.toString();
    }

    // The requester is a node whose parent may be a process or another block, and a block parent
    // recurses. For process P containing block A containing this block, the first step reaches A,
    // and A's own lookup returns P. Returns null when the requester or its parent reference is
    // missing.
    public wt.workflow.engine.WfProcess getParentProcess() throws WTException {
        WfProcess process = null;
        ObjectReference ref = getRequesterRef();
        if(ref == null)
            return null;
        WfNode node = (WfNode)ref.getObject();
        ref = node.getParentProcessRef();
        if(ref == null)
            return null;
        Persistable parent = ref.getObject();
        // Nested blocks delegate up to the enclosing process
        if(parent instanceof wt.workflow.engine.WfBlock)
            process = ((wt.workflow.engine.WfBlock)parent).getParentProcess();
        else
            process = (WfProcess)parent;
        return process;
    }

    // Uses the same lookup and blank test as evaluateBlockExpression. It is true exactly when that
    // method would run an expression instead of returning true by default.
    public boolean isIterated() throws WTException {
        WfTemplateObject template = (WfTemplateObject)getTemplate().getObject();
        WfExpression expr = WfDefinerHelper.service.getTransitionExpression(template, "_BLOCK_EXPRESSION_");
        if(expr == null)
            expr = WfDefinerHelper.service.getTransitionExpression(template, WfTransition.START);
        if(expr == null || expr.getExprBody() == null || expr.getExprBody().trim().length() == 0)
            return false;
        else
            return true;
    }

    @Override
    public wt.team.TeamReference getTeamId() {
        WfProcess process;
        try {
        	process = getParentProcess();
        } catch(WTException wte) {
            throw new WTRuntimeException(wte);
        }
        if(process == null) {                          
            throw new WTRuntimeException("wt.workflow.engine.engineResource", "14", new Object[] {
                getName()
            });
        }
        else
            return process.getTeamId();
    }


	
    // Both factories construct and then initialize, one without and one with a container.
    public static WfBlock newWfBlock() throws WTException {
        WfBlock block = new WfBlock();
        block.initialize();
        return block;
    }


    public static WfBlock newWfBlock(WTContainerRef ref) throws WTException {
        WfBlock block = new WfBlock();
        block.initialize(ref);
        return block;
    }


	@Override
	protected void initialize(WTContainerRef ref) throws WTException {
		super.initialize(ref);
	}
	
	// This layout stores no fields of WfBlock itself: beyond the superclass state nothing is read,
	// and with skipSuper set nothing at all.
	@Override
	boolean readVersion7530660080424764217L(ObjectInput input, long version,
			boolean skipSuper) throws IOException, ClassNotFoundException {
		if (!skipSuper)
			super_readExternal_WfBlock(input);
		return true;
    }
	
	
	// Same walk as getParentProcess, but the parent comes from the cached reference through
	// getReadOnlyObject, and the requester reference is deflated after a nested lookup.
	public wt.workflow.engine.WfProcess getParentProcessReadOnly() throws WTException {
		wt.workflow.engine.WfProcess process = null;
    
		ObjectReference ref = getRequesterRef();
		    
		if(ref == null) {
		    return null;
		}
		
		WfNode node = (wt.workflow.engine.WfNode)ref.getObject();
		CachedObjectReference parent_ref = node.getParentProcessRef();
		if (parent_ref == null)
		  return null;
		Persistable parent = parent_ref.getReadOnlyObject();  
		if(parent instanceof wt.workflow.engine.WfBlock) {
			process = ((wt.workflow.engine.WfBlock)parent).getParentProcessReadOnly();
			ref.deflate();
		}
		else
			process = (wt.workflow.engine.WfProcess)parent;
		
		return process;
	}
	
	
	// Starts from the stored name and masks it through getSecureBlockName when the session user
	// lacks READ on the business object the parent process names. With no parent process or no
	// business reference, the stored name is kept. A WTRuntimeException caused by
	// NotAuthorizedException also yields the masked name. Other WTRuntimeExceptions and any
	// WTException are printed, and the stored name is returned.
	public String getName()    {
		
		if (logger.isDebugEnabled()) {
			logger.debug("WfBlock : getName() : IN...");
		}
		
		String blockName = super.getName();
		
	
	try {
	  Persistable objContainedProcess = null;
	  ReferenceFactory refFactory=null;
		wt.workflow.engine.WfProcess objWfProcess=null;
		wt.org.WTUser objWtUser=null;
		String str_ProcessObjRef=null;
		refFactory = new ReferenceFactory();
		objWfProcess = getParentProcess();
		objWtUser = (wt.org.WTUser) SessionHelper.manager.getPrincipal();
		str_ProcessObjRef = objWfProcess == null ? null : objWfProcess.getBusinessObjReference();
		  
		if (str_ProcessObjRef != null) {
		 
		  // The business object reference is held as a string, so it is resolved through
		  // ReferenceFactory before the access check.
		  objContainedProcess = refFactory.getReference(
		    str_ProcessObjRef).getObject();

		  //If the user doesn't have access on the contained primary business
		  //object, just return the secure block name
		  if (!AccessControlHelper.manager
		    .hasAccess(
		      objWtUser,
		      objContainedProcess,
		      wt.access.AccessPermission.READ))
		  {
		    blockName = this.getSecureBlockName();
		  }
		  
		}
  }
  catch (WTRuntimeException e) {
    if (logger.isDebugEnabled()) {
			logger.debug("WfBlock : getName() :  WTRuntimeException ...");
		}
    if (e.getNestedThrowable() instanceof wt.access.NotAuthorizedException) {
      if (logger.isDebugEnabled()) {
    		logger.debug("WfBlock : getName() :  NotAuthorizedException ...");
    		e.printStackTrace();
    	}
      blockName = this.getSecureBlockName();
    }
    else {
      System.out.println(e);
      if (logger.isDebugEnabled()) {
        e.printStackTrace();
      }
    }
    return blockName;
  }
  catch (WTException e)  {
    logger.debug("WfBlock : getName() :  WTRuntimeException ...");
		e.printStackTrace();
    return blockName;
  }
		
		if (logger.isDebugEnabled()) {
			logger.debug("WfBlock : getName() : OUT...");
		}
  return blockName;
    }
	
	
	// Works from the stored name directly, with no access check of its own.
	private String getSecureBlockName()  {
		if (logger.isDebugEnabled()) {
			logger.debug("WfBlock: getSecureBlockName() : IN...");
		}
  String blockName = super.getName();
  
  if (logger.isDebugEnabled()) {
		logger.debug("WfBlock: getSecureBlockName() : Block name is..." + blockName);
	}
  
  try {
    // The second comma-separated component of the name is replaced by the localized secure text
    String str_blockNameComponents[] = blockName.split(",");
    String str_securePrefix = WTMessage.getLocalizedMessage("wt.access.accessResource",
                                                            "18",
                                                            null,
                                                            SessionHelper.getLocale());
    // Only names with more than two components change: "A,B,C" becomes "A,<secure text>,C", while
    // "A,B" or a name without commas is returned as is. String.split drops trailing empty
    // components, so a trailing comma is lost in the rebuilt name.
    if (str_blockNameComponents.length > 2) {
      str_blockNameComponents[1] = str_securePrefix;
      
      StringBuffer strbf = new StringBuffer();
      for (int i=0; i<str_blockNameComponents.length; i++) {
        strbf.append(str_blockNameComponents[i]);
        if (i<str_blockNameComponents.length-1) {
          strbf.append(",");
        }
      }
      
      blockName = strbf.toString();
    }
    
  } catch (WTException e) {
    if (logger.isDebugEnabled()) {
			logger.debug("WfBlock : getSecuredName() :  WTException ...");
		}
    e.printStackTrace();
    return blockName;
  }
  
  if (logger.isDebugEnabled()) {
		logger.debug("WfBlock: getSecureBlockName() : OUT..." + blockName);
	}
  return blockName;
    }	

}
