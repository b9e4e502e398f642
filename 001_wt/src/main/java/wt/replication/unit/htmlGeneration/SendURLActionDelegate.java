/*
 * Builds the link for a "SendUnit" action on a selected object, a gateway URL to URLProcessor
 * whose "oid" parameter is the object's reference string. Before building it, URL requires the
 * inherited enableable check to answer true and the object to be Persistable. The action name and
 * class URL are plain properties, each limited to 200 characters by a veto check that runs before
 * assignment.
 */
package wt.replication.unit.htmlGeneration;

import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import wt.enterprise.URLActionDelegate;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.httpgw.GatewayURL;
import wt.introspection.PropertyDisplayName;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class SendURLActionDelegate extends SendActionDelegate implements URLActionDelegate {
	// Assume the Error Message Resource is this one.
	private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";

	// Allow this class to print its' name to error messages.
	private static final String CLASSNAME = SendURLActionDelegate.class.getName();

	// Private variables
	private String actionName = null;
	private String classURL = null;

	// Version ID
	private static final String versionID = "$Header:$";

	public SendURLActionDelegate() {
		super();
	}

	// Get/Set Action name
	public String getActionName() {
		return actionName;
	}

	public void setActionName(String inActionName) throws WTPropertyVetoException {
		// Validation runs first, so an over-long value throws WTPropertyVetoException and the old
		// value stays in place; null is accepted.
		actionNameValidate(inActionName);
		actionName = inActionName;
	}

	private void actionNameValidate(String inActionName) throws WTPropertyVetoException {
		if ((inActionName != null) && (inActionName.length() > 200)) {
			Object pArgs[] = { new PropertyDisplayName(CLASSNAME, "actionName"), "200" };
			// The change event carries the old and the rejected value, and "200" in the arguments
			// matches the limit tested above.
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", pArgs, new PropertyChangeEvent(this, "actionName", actionName, inActionName));
		}
	}

	// Get/Set Class URL
	public String getClassURL() {
		return classURL;
	}

	public void setClassURL(String inClassURL) throws WTPropertyVetoException {
		classURLValidate(inClassURL);
		classURL = inClassURL;
	}

	private void classURLValidate(String inClassURL) throws WTPropertyVetoException {
		if ((inClassURL != null) && (inClassURL.length() > 200)) {
			Object pArgs[] = { new PropertyDisplayName(CLASSNAME, "classURL"), "200" };
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", pArgs, new PropertyChangeEvent(this, "classURL", classURL, inClassURL));
		}
	}

	// Interface operation
	public String URL(Object inObj) throws WTException {
		Object arg[] = { SendURLActionDelegate.class.getName() };

		// check if the action can perform on the object that user select
		Boolean isEnableTrue = enableable(inObj);

		// A null answer from enableable is treated like false, so the URL is refused unless the
		// check returns true.
		if ((isEnableTrue == null) || (!isEnableTrue.booleanValue()))
			throw new WTException(RESOURCE, "2", arg);

		// Needed because the reference lookup below casts the object to Persistable.
		if (!((inObj instanceof Persistable))) {
			throw new WTException(RESOURCE, "2", arg);
		}

		URL currURL = null;
		Properties urlProps;

		try {
			urlProps = new Properties();
			urlProps.put("action", "SendUnit");

			ReferenceFactory rf = new ReferenceFactory();
			urlProps.put("oid", rf.getReferenceString(rf.getReference((Persistable) inObj)));

			// A failed reference lookup and a URLProcessor class that cannot be loaded both end up
			// as a WTException with message key "2".
			currURL = GatewayURL.buildAuthenticatedURL(Class.forName("wt.enterprise.URLProcessor").getName(), "URLTemplateAction", urlProps);
		} // end try
		catch (WTException wte) {
			throw new WTException(wte, RESOURCE, "2", arg);
		} catch (ClassNotFoundException ce) {
			throw new WTException(ce, RESOURCE, "2", arg);
		}

		return currURL.toString();
	}

	public String getURLLabel(Locale l) {
		// No arguments are passed, so message key "3" is used as is in the given locale.
		return (WTMessage.getLocalizedMessage(RESOURCE, "3", null, l));
	}

}
