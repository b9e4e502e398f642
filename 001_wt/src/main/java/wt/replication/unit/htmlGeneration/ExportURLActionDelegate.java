/*
 * Builds the ExportUnit action link for a persistable object and supplies the link's label. URL
 * first consults the inherited enableable check, and only a true result for a Persistable yields a
 * URL. That URL carries action=ExportUnit and the object's reference string as oid, and targets
 * the URLProcessor's URLTemplateAction. actionName and classURL are plain bean properties whose
 * setters veto values longer than 200 characters.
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

/**
 *  URLActionDelegate implementation to export Unit objects.
 */
public class ExportURLActionDelegate extends ExportActionDelegate 
                                     implements URLActionDelegate
{
	/** Resource properties for this class */
	private static final String RESOURCE =
					"wt.replication.unit.htmlGeneration.htmlGenerationResource";
	/** The fully qualified classname of this class */
	private static final String CLASSNAME =
						ExportURLActionDelegate.class.getName();

	/** The actionName for this object. */
	private String actionName = null;

	/** The classURL for this object. */
	private String classURL = null;

	public String getActionName() {
		return actionName;
	}

	public void setActionName( String actionName )
			                               throws WTPropertyVetoException  {
		// Validation runs before assignment, so a vetoed name leaves the old value in place.
		actionNameValidate(actionName);
		this.actionName = actionName;
	}

	/**
     	 *  Basic validation for the actionName property.
	 */
	private void actionNameValidate(String actionName)
				throws WTPropertyVetoException {
		// null passes, and 200 characters are accepted while 201 are vetoed. The event carries the
		// current and the proposed value.
		if ( actionName != null && actionName.length() > 200  ) {
		Object[] args = {new PropertyDisplayName(CLASSNAME, "actionName"), "200"};
		throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
		args, new PropertyChangeEvent(this, "actionName", this.actionName, actionName));
		}
	}

	public String getClassURL() {
		return classURL;
	}

	public void setClassURL( String classURL )
		                                       throws WTPropertyVetoException {
		classURLValidate(classURL);
		this.classURL = classURL;
	}

	/**
	 * Basic validation for the classURL property.
	*/
	private void classURLValidate(String classURL) throws WTPropertyVetoException {
		// Same 200-character limit and veto as for actionName.
		if ( classURL != null && classURL.length() > 200  ) {
			Object[] args = {new PropertyDisplayName(CLASSNAME, "classURL"), "200"};
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
			args, new PropertyChangeEvent(this, "classURL", this.classURL, classURL));
		}
	}

	/**
	     *  Builds the ExportUnit link for the given object.
	     *
	     *  @return URL String
	     */
	public String URL(Object obj) throws WTException
	{
		Object[] args = {ExportURLActionDelegate.class.getName()};
		// A null or false result counts as disabled and ends in the WTException at the bottom.
		Boolean enabled = enableable(obj);
		if (enabled != null && enabled.booleanValue()) {
			// An enabled object that is not Persistable is rejected, since a reference string is
			// needed for oid.
			if ( !(obj instanceof Persistable) ) {
				throw new WTException(RESOURCE, "2", args);
			}
			Persistable persistable = (Persistable)obj;
			Properties p = null;
			URL ret = null;
			try 
			{
				p = new Properties();
				p.put("action", "ExportUnit");
				ReferenceFactory refFactory = new ReferenceFactory();
				String oid = refFactory.getReferenceString(refFactory.getReference(persistable));
				p.put("oid", oid);
				ret = GatewayURL.buildAuthenticatedURL(
						Class.forName("wt.enterprise.URLProcessor").getName(),
			    			"URLTemplateAction", p);
			}
    	  		catch(WTException e) {
				// Build failures are rewrapped with message 2, which names this class.
				throw new WTException(e, RESOURCE, "2", args);
			}
    	  		catch(ClassNotFoundException e) {
				throw new WTException(e, RESOURCE, "2", args);
    	  		}
			return  ret.toString();
		}
		throw new WTException(RESOURCE, "2", args);
	}

	public String getURLLabel(Locale browserLocale) {
		// The label is message 22 in the browser's locale.
		return WTMessage.getLocalizedMessage(RESOURCE, "22",
					                                    null, browserLocale);
	}

}
