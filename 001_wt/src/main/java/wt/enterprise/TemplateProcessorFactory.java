package wt.enterprise;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;

/**
 * Finds the template processor registered for an action and a context object (given as the
 * object or by its class name).
 */
public class TemplateProcessorFactory {

    public TemplateProcessor getTemplateProcessor(String action, Object contextObj) throws WTException {
        return (TemplateProcessor) DefaultServiceProvider.getService(TemplateProcessor.class, action, contextObj);
    }

    public TemplateProcessor getTemplateProcessor(String action, String contextClassName) throws WTException {
        Object requestor;
        try {
            requestor = Class.forName(contextClassName, false, TemplateProcessorFactory.class.getClassLoader());
        } catch (Exception e) {
            throw new WTException(e, "No context object of class " + contextClassName);
        }
        return getTemplateProcessor(action, requestor);
    }
}
