/*
 * Supplies the link that starts a unit import. URL checks the object with enableable, then returns
 * an authenticated URLProcessor address with action ImportUnit and the object's reference string
 * as oid; getURLLabel gives its localized label. The actionName and classURL bean properties are
 * stored only after a length check that vetoes values over 200 characters.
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

public class ImportURLActionDelegate extends ImportActionDelegate implements URLActionDelegate {

	private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";
    private static final String CLASSNAME = ImportURLActionDelegate.class.getName();
	private String actionName = null;
    private String classURL = null;

    public String getActionName()
    {
        return actionName;
    }

    public void setActionName(String actionName)
        throws WTPropertyVetoException
    {
        actionNameValidate(actionName);
        this.actionName = actionName;
    }

    /**
     * null is accepted; a value of 201 or more characters throws a veto whose change event carries
     * the old and new values, and the field keeps its old value because the setter assigns only
     * after this returns.
     */
    private void actionNameValidate(String actionName)
        throws WTPropertyVetoException
    {
        if(actionName == null)
            return;
        if(actionName.length() > 200)
        {
            Object parms[] = {
                new PropertyDisplayName(CLASSNAME, "actionName"), "200"
            };
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", parms, new PropertyChangeEvent(this, "actionName", this.actionName, actionName));
        }

    }

    public String getClassURL()
    {
        return classURL;
    }

    public void setClassURL(String classURL)
        throws WTPropertyVetoException
    {
        classURLValidate(classURL);
        this.classURL = classURL;
    }

    /**
     * Same rule as actionNameValidate: null passes, and more than 200 characters is vetoed before
     * the field changes.
     */
    private void classURLValidate(String classURL)
        throws WTPropertyVetoException
    {
        if(classURL == null)
            return;
        if(classURL.length() > 200)
        {
            Object parms[] = {
                new PropertyDisplayName(CLASSNAME, "classURL"), "200"
            };
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", parms, new PropertyChangeEvent(this, "classURL", this.classURL, classURL));
        }
    }

	public String URL(Object obj)throws WTException {
		Object params[] = { ImportURLActionDelegate.class.getName() };
		// The enableable result must be a Boolean; null or false rejects the object before any URL
		// is built.
		Boolean test = (Boolean)enableable(obj);

		if (test == null || !test.booleanValue() )
			throw new WTException(RESOURCE, "2", params);

	    // Only a Persistable has a reference string to put in the oid parameter.
	    if (!(obj instanceof Persistable))
			throw new WTException(RESOURCE, "2", params);
		URL theURL = null;
		Properties props = null;

		try {
			props = new Properties();
			props.put("action", "ImportUnit");
			ReferenceFactory rf = new ReferenceFactory();
			String theOID    = rf.getReferenceString(rf.getReference((Persistable)obj));
			props.put("oid", theOID);
			theURL = GatewayURL.buildAuthenticatedURL( Class.forName( "wt.enterprise.URLProcessor" ).getName(), "URLTemplateAction", props );
		} catch (WTException wte) {
			// Failures are rethrown as one localized WTException that names this class.
			throw new WTException( wte, RESOURCE, "2", params );
		}catch (ClassNotFoundException cnf) {
			throw new WTException( cnf, RESOURCE, "2", params );
		}

		return theURL.toString();

	}
    public String getURLLabel(Locale locale) {
        // The label is message 24 with no arguments, in the given locale.
        return WTMessage.getLocalizedMessage( RESOURCE, "24" ,null,locale );
    }
}
