/*
 * Builds the link for exporting a replication unit's status. URL returns an authenticated gateway
 * URL that asks wt.enterprise.URLProcessor to run the ExportUnitStatus action for the given
 * object's reference string. It throws WTException when enableable, inherited from
 * ExportStatusActionDelegate, returns null or false, or when the object is not Persistable.
 * actionName and classURL are bean properties whose setters check the length before assigning.
 */
package wt.replication.unit.htmlGeneration;

import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import wt.enterprise.URLActionDelegate;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.httpgw.GatewayURL;
import wt.introspection.PropertyDisplayName;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class ExportStatusURLActionDelegate extends ExportStatusActionDelegate implements URLActionDelegate {

  	private static final String RESOURCE =
    	  "wt.replication.unit.htmlGeneration.htmlGenerationResource";

    private static final String CLASSNAME = ExportStatusURLActionDelegate.class.getName();
    /**
     * Both string properties accept null or values of at most 200 characters.
     */
    private String actionName = null;
    /**
     * getActionName
     */
    public String getActionName() {
        return actionName;
    }

  /**
   * setActionName
   */
  public void setActionName(String s) throws WTPropertyVetoException {
     actionNameValidate(s);
     actionName=s;
  }

  /**
   * actionNameValidate
   */
  private void actionNameValidate(String s) throws WTPropertyVetoException {
    if (s != null) {

        // A 201-character value is refused with a veto carrying the old and new values; a value of
        // exactly 200 characters passes.
        if ( s.length() > (200)) {
            Object[] oa = { new PropertyDisplayName(CLASSNAME, "actionName"), "200" };
            throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "20", oa, new PropertyChangeEvent(this, "actionName", actionName, s) );
        }
    }
  }

  private String classURL = null;

  /**
   * getClassURL
   */
  public String getClassURL() {
    return classURL;
  }

  /**
   * setClassURL
   */
  public void setClassURL(String s) throws WTPropertyVetoException {
    classURLValidate(s);
    classURL = s;
  }

  /**
   * classURLValidate
   */
  private void classURLValidate(String s) throws WTPropertyVetoException {
    if (s != null) {
        if ( s.length() > (200)) {
            Object[] oa = { new PropertyDisplayName(CLASSNAME, "classURL"), "200" };
            throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "20", oa, new PropertyChangeEvent(this, "classURL", classURL, s) );
        }
    }
  }

  public String URL(Object objParam) throws WTException {

    Object[] args = { ExportStatusURLActionDelegate.class.getName() };

    // A null result from enableable is treated as disabled.
    Boolean enabled = enableable(objParam);
    if (enabled == null || enabled.booleanValue() == false)
      throw new WTException(
	      RESOURCE, "2",
	      args);

    if(objParam instanceof Persistable) {
        URL url = null;
        try {
            Properties properties = new Properties();
            properties.put("action", "ExportUnitStatus");
            ReferenceFactory rf = new ReferenceFactory();
            WTReference wtreference = rf.getReference((Persistable)objParam);
            // The oid parameter is the reference string of the object's WTReference.
            properties.put("oid", rf.getReferenceString(wtreference));
            url = GatewayURL.buildAuthenticatedURL(Class.forName("wt.enterprise.URLProcessor").getName(), "URLTemplateAction", properties);
        } catch(WTException ie) {
            // Failures while building the URL are rethrown with the same resource message used for
            // the disabled and non-Persistable cases.
            throw new WTException(ie, RESOURCE, "2", args);
        } catch(ClassNotFoundException cnfe) {
            throw new WTException(cnfe, RESOURCE, "2", args);
        }
        return url.toString();

    } else 
        throw new WTException(RESOURCE, "2", args);


  }

  /**
   * The label text comes from the shared resource bundle, in the locale passed by the caller.
   */
  public String getURLLabel(Locale locale) {
   return WTMessage.getLocalizedMessage ( RESOURCE, "33",null, locale);
  }
}
