package wt.workflow.definer;

import wt.container.batch.Assertion;
import wt.util.WTException;
import wt.workflow.WfException;

/**
 * Applies the assertions of a workflow template transaction (adds, removes and replaces of
 * templates, links and expressions) in four passes: each assertion is validated and processed,
 * then all are post-processed, then all are validated again. Looked up per target class through
 * WfDefinitionDelegateFactory.
 */
public interface WfDefinitionDelegate {

    /**
     * First pass, run on each assertion just before it is processed.
     */
    public void preValidateAssertion(Assertion assertion) throws WfException, WTException;

    public void processAssertion(Assertion assertion) throws WfException, WTException;

    /**
     * Last pass, run after post-processing.
     */
    public void postValidateAssertion(Assertion assertion) throws WfException, WTException;

    /**
     * Third pass, run on every assertion after all of them have been processed.
     */
    public void postProcessAssertion(Assertion assertion) throws WfException, WTException;
}
