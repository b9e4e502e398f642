/*
 * Builds the gateway link for the import-status action on a persistable object and supplies its
 * localized label. It also adds bean-style actionName and classURL properties whose setters reject
 * strings over 200 characters. URL first asks the inherited enableable check, then puts the
 * object's reference string and the action name ImportUnitStatus into an authenticated URL aimed
 * at URLProcessor's URLTemplateAction method.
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

public class ImportStatusURLActionDelegate extends ImportStatusActionDelegate
                                           implements URLActionDelegate {
    private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";
    private static final String CLASSNAME = ImportStatusURLActionDelegate.class.getName();

    private String actionName = null;
    private String classURL = null;

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName)
        throws WTPropertyVetoException {
        // Validation runs before the assignment, so a rejected value leaves the previous
        // actionName in place.
        actionNameValidate(actionName);

        this.actionName = actionName;
    }

    /**
     * Null passes; a 201-character string throws a WTPropertyVetoException whose change event
     * carries the current and proposed values, with 200 passed as the message argument.
     */
    private void actionNameValidate(String an) throws WTPropertyVetoException {
        if((an != null) && (an.length() > 200)) {
            Object[] iArgs = new Object[2];

            iArgs[0] = new PropertyDisplayName(CLASSNAME, "actionName");
            iArgs[1] = "200";

            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                                              "20", iArgs,
                                              new PropertyChangeEvent(this,
                                                                      "actionName",
                                                                      this.actionName, an));
        }
    }


    public String getClassURL() {
        return classURL;
    }

    public void setClassURL(String classURL)
        throws WTPropertyVetoException {
        classURLValidate(classURL);

        this.classURL = classURL;
    }

    /**
     * Same 200-character rule as actionNameValidate, applied to classURL with its own property
     * name in the event.
     */
    private void classURLValidate(String cu) throws WTPropertyVetoException {
        if((cu != null) && (cu.length() > 200)) {
            Object[] iArgs = new Object[2];

            iArgs[0] = new PropertyDisplayName(CLASSNAME, "classURL");
            iArgs[1] = "200";

            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                                              "20", iArgs,
                                              new PropertyChangeEvent(this,
                                                                      "classURL",
                                                                      this.classURL, cu));
        }
    }


    /**
     * Both a disabled object and a non-persistable object raise the same message "2" with this
     * class name as its argument.
     */
    public String URL(Object contextObject) throws WTException {
        Object[] args = new Object[1];
            args[0] = ImportStatusURLActionDelegate.class.getName();

        // A null result from enableable counts as disabled.
        Boolean enabled = enableable(contextObject);
            if ((enabled == null) || !enabled.booleanValue()) {
                throw new WTException(RESOURCE, "2", args);
            }

            if (!(contextObject instanceof Persistable)) {
                throw new WTException(RESOURCE, "2", args);
            }

        URL actionURL = null;

        try {
            // get our own properties
            Properties delegateProps = new Properties();
            delegateProps.put("action", "ImportUnitStatus");
            ReferenceFactory rf = new ReferenceFactory();
            // The oid parameter carries the object's reference string, which
            // ReferenceFactory.getReference can turn back into the object, as ExportUnitProcessor
            // does with its oid parameter.
            delegateProps.put("oid", rf.getReferenceString(rf.getReference((Persistable) contextObject)));

            // let's compute the full URL out to the URL processor
            Class urlClass = Class.forName("wt.enterprise.URLProcessor");
            // Only the class name is used; the lookup can fail only with ClassNotFoundException,
            // wrapped below.
            String UserProcessor = urlClass.getName();

            actionURL = GatewayURL.buildAuthenticatedURL(UserProcessor, "URLTemplateAction", delegateProps);
        } catch (WTException wte) {
            // Reference or URL-building failures are rethrown under message "2", keeping the
            // original exception as the cause.
            throw new WTException(wte, RESOURCE, "2", args);
        } catch (java.lang.ClassNotFoundException cnfe) {
            throw new WTException(cnfe, RESOURCE, "2", args);
        }

        return(actionURL.toString());
    }

    public String getURLLabel(java.util.Locale locale) {
        // The label is message "75" of the package resource, formatted for the caller's locale
        // with no arguments.
        return(WTMessage.getLocalizedMessage(RESOURCE,"75", null,locale));
    }
}
