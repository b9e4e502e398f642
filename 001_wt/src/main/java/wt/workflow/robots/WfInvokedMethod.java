package wt.workflow.robots;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.workflow.definer.SignatureVector;
import wt.workflow.definer.WfInvokedMethodTemplate;
import wt.workflow.engine.FailedExpressionException;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfEngineServerHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfTransition;

/**
 * A robot that invokes a method when it starts. The arguments are the values of the process
 * variables the template's signature names, in order; when the template names a method return
 * variable, the result is stored in it. The robot then completes.
 */
@GenAsPersistable(superClass = WfRobotActivity.class)
public abstract class WfInvokedMethod extends _WfInvokedMethod {
    static final long serialVersionUID = 1;
    private static final Logger logger = LogR.getLogger(WfInvokedMethod.class.getName());

    /**
     * The robot is stored in the table of its own (concrete) class.
     */
    public String getConceptualClassname() {
        // Follows the runtime class, so subclasses need not override it.
        return getClass().getName();
    }

    /**
     * Invokes the method the template names with the given arguments and returns its result.
     */
    protected abstract Object invoke(WfInvokedMethodTemplate template, Object[] arguments) throws WTException;

    /**
     * Reads the arguments from a refreshed process, invokes the method, then stores the result and
     * queues completion in one transaction. An invocation failure throws
     * FailedExpressionException, and the process data stays unchanged.
     */
    public void run() throws WTException {
        WfInvokedMethodTemplate template = (WfInvokedMethodTemplate) getTemplate().getObject();
        WfProcess process = (WfProcess) PersistenceHelper.manager.refresh(getParentProcess());
        ProcessData context = process.getContext();
        SignatureVector signature = template.getSignature();
        // No signature means a call with no arguments. For example, signature [a, b] passes the
        // values of a and b in that order; an unset variable is passed as null.
        Object[] arguments = new Object[signature == null ? 0 : signature.size()];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = context.getValue((String) signature.elementAt(i));
        }
        if (logger.isDebugEnabled()) {
            logger.debug("WfInvokedMethod.run: " + template.getServiceName() + "." + template.getMethodName() + " with "
                + arguments.length + " argument(s)");
        }
        Object result;
        try {
            result = invoke(template, arguments);
        } catch (WTException e) {
            throw new FailedExpressionException(e);
        }
        Transaction transaction = new Transaction();
        try {
            transaction.start();
            String returnVariable = template.getMethodReturn();
            if (returnVariable != null && returnVariable.length() > 0) {
                WfProcess locked = (WfProcess) WfEngineServerHelper.lock(process);
                // Copied before setValue, so changeDataEvent receives the data as it was before
                // the result was stored.
                ProcessData oldData = locked.getContext().copy();
                locked.getContext().setValue(returnVariable, result);
                locked = (WfProcess) PersistenceHelper.manager.save(locked);
                WfEngineServerHelper.service.changeDataEvent(locked, oldData);
            }
            // Queued in the same transaction as the saved result, so the two are committed or
            // rolled back together.
            WfEngineServerHelper.service.queueStateChange(this, WfTransition.COMPLETE, false, true);
            transaction.commit();
            transaction = null;
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }
        }
    }
}
