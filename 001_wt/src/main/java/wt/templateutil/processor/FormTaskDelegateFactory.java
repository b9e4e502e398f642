package wt.templateutil.processor;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;

/**
 * Finds the form task delegate registered for an action and a context object. The context object
 * may be given by its class name.
 */
public class FormTaskDelegateFactory {

	public FormTaskDelegate getFormTaskDelegate(Object contextObj, String action) throws WTException {
		Object requestor = contextObj;
		if (contextObj instanceof String) {
			try {
				// A class name is instantiated with its no-argument constructor, so the service
				// lookup is given an object of that class.
				requestor = Class.forName((String) contextObj).newInstance();
			} catch (Exception e) {
				// Any failure to find or construct the class surfaces as a WTException.
				throw new WTException(e, "No context object of class " + contextObj);
			}
		}
		return (FormTaskDelegate) DefaultServiceProvider.getService(FormTaskDelegate.class, action, requestor);
	}
}
