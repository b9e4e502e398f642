/*
 * Builds an authenticated gateway URL for the URLTemplateAction processor that carries action
 * ReceiveUnit and the object's reference string, but only after the inherited enableable check
 * returns TRUE for a persistable object. actionName and classURL are simple bean properties whose
 * setters validate the length before storing. getURLLabel supplies the localized link text.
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

public class ReceiveURLActionDelegate
		extends wt.replication.unit.htmlGeneration.ReceiveActionDelegate
		implements URLActionDelegate {

	private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";
	/**
	 * Used with PropertyDisplayName so that a setter's veto names this class and the rejected
	 * property.
	 */
	private static final String CLASSNAME =
			wt.replication.unit.htmlGeneration.ReceiveURLActionDelegate.class
					.getName();

	public ReceiveURLActionDelegate() {
	}

	//Property override

	@Override
	public String getActionName() {
		return actionName;
	}

	@Override
	public void setActionName(String s) throws wt.util.WTPropertyVetoException {
		// Validation runs before assignment, so a rejected value leaves the previous actionName in
		// place.
		actionNameValidate(s);
		this.actionName = s;
	}

	private void actionNameValidate(String s)
			throws wt.util.WTPropertyVetoException {
		if (s != null) {
			// Null passes, and 200 characters are accepted while 201 are rejected; the veto event
			// carries both the current and the proposed value.
			if (s.length() > 200) {
				Object objs[] = new Object[2];
				objs[0] = new PropertyDisplayName(CLASSNAME, "actionName");
				objs[1] = "200";
				throw new WTPropertyVetoException(
						"wt.introspection.introspectionResource", "20", objs,
						new PropertyChangeEvent(this, "actionName", actionName,
								s));
			}
		}
	}

	@Override
	public String getClassURL() {
		return classURL;
	}

	@Override
	public void setClassURL(String s) throws wt.util.WTPropertyVetoException {
		// As with actionName, a rejected value never overwrites the stored one.
		classURLValidate(s);
		this.classURL = s;
	}

	private void classURLValidate(String s)
			throws wt.util.WTPropertyVetoException {
		if (s != null) {
			if (s.length() > 200) {
				Object objs[] = new Object[2];
				objs[0] = new PropertyDisplayName(CLASSNAME, "classURL");
				objs[1] = "200";
				throw new WTPropertyVetoException(
						"wt.introspection.introspectionResource", "20", objs,
						new PropertyChangeEvent(this, "classURL", classURL, s));
			}
		}
	}
	// End Property override

	@Override
	public String URL(Object obj) throws WTException {
		Object args[] = { ReceiveURLActionDelegate.class.getName() };
		// A null result counts as false, so the URL is built only when enableable returns TRUE.
		Boolean enableFlag = enableable(obj);
		if ((enableFlag == null) || (enableFlag == false)) {
			throw new WTException(RESOURCE, "2", args);
		}
		URL url = null;
		if (obj instanceof Persistable) {
			try {
				Properties props = new Properties();
				props.put("action", "ReceiveUnit");
				ReferenceFactory rf = new ReferenceFactory();
				// The oid property holds the object's reference string, which the receive page
				// later reads back to look up the unit.
				props.put("oid", rf.getReferenceString(
						rf.getReference((Persistable) obj)));
				// A failure to load this class is wrapped with message "2", the same way gateway
				// errors are.
				String urlProcessor =
						Class.forName("wt.enterprise.URLProcessor").getName();
				url = GatewayURL.buildAuthenticatedURL(urlProcessor,
						"URLTemplateAction", props);
			} catch (WTException e) {
				throw new WTException(e, RESOURCE, "2", args);
			} catch (ClassNotFoundException e) {
				throw new WTException(e, RESOURCE, "2", args);
			}
		} else {
			throw new WTException(RESOURCE, "2", args);
		}
		// url cannot be null here, because every path that leaves it unset has already thrown.
		return url.toString();
	}

	@Override
	public String getURLLabel(Locale locale) {
		// No arguments are substituted into the label text.
		return WTMessage.getLocalizedMessage(RESOURCE, "26", null, locale);

	}

	private String actionName = null;
	private String classURL = null;

}
