package wt.workflow.externalize;

import java.util.HashMap;

import wt.util.WTException;
import wt.workflow.definer.WfProcessTemplate;

/**
 * Externalization of the expressions of workflow templates: their code is generated into Java
 * classes of a package, compiled, and the expressions replaced by calls into them.
 */
public interface WfExternalizeService {

    /**
     * Externalizes the expressions of the template (its latest iteration, or all iterations) into
     * the package, and returns the status of each generated class, keyed by class name.
     */
    public HashMap<String, String> executeExtern(WfProcessTemplate pt, boolean extLatest, boolean extAllIters, String packageName) throws WTException;

    /**
     * Tells whether the template can be externalized into the package.
     */
    public boolean validatePreconditionsForExtern(WfProcessTemplate pt, String packageName, boolean extAllIterations) throws WTException;
}
