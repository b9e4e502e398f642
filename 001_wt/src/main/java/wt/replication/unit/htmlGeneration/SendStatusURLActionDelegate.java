/*
 * Supplies a URL action that links a persistable object to its send status page, adding two
 * length-checked string properties to the inherited send-status delegate. URL first asks the
 * inherited enableable check whether the action applies. It then builds an authenticated gateway
 * URL to the URL processor, with action SendUnitStatus and the object's reference string as oid.
 * Any failure is reported with message key 2 naming this class. getURLLabel supplies the link text
 * from message key 62, the same key showStatus uses to label the send status cell.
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

public class SendStatusURLActionDelegate extends SendStatusActionDelegate
    implements URLActionDelegate
{
    private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";
    /**
     * Holds the fully qualified class name, set in the static block at the end of the class and
     * used to name properties in veto messages.
     */
    private static final String CLASSNAME;
    private String actionName;
    private String classURL;

    public SendStatusURLActionDelegate()
    {
        actionName = null;
        classURL = null;
    }

    public String getActionName()
    {
        return actionName;
    }

    /**
     * Validation runs before assignment, so a rejected value leaves the old one in place.
     */
    public void setActionName(String s)
        throws WTPropertyVetoException
    {
        actionNameValidate(s);
        actionName = s;
    }

    /**
     * Accepts null and strings of up to 200 characters. A 201-character value is vetoed with an
     * event carrying both the current and the proposed value.
     */
    private void actionNameValidate(String s)
        throws WTPropertyVetoException
    {
        if(s != null && s.length() > 200)
        {
            Object args[] = new Object[2];
            args[0] = new PropertyDisplayName(CLASSNAME, "actionName");
            args[1] = "200";
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", args, new PropertyChangeEvent(this, "actionName", actionName, s));
        } else
        {
            return;
        }
    }

    public String getClassURL()
    {
        return classURL;
    }

    public void setClassURL(String s)
        throws WTPropertyVetoException
    {
        classURLValidate(s);
        classURL = s;
    }

    /**
     * Applies the same 200-character rule as actionNameValidate, reported against the classURL
     * property.
     */
    private void classURLValidate(String s)
        throws WTPropertyVetoException
    {
        if(s != null && s.length() > 200)
        {
            Object args[] = new Object[2];
            args[0] = new PropertyDisplayName(CLASSNAME, "classURL");
            args[1] = "200";
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", args, new PropertyChangeEvent(this, "classURL", classURL, s));
        } else
        {
            return;
        }
    }

    /**
     * A null or false result from enableable is treated as disabled and throws.
     */
    public String URL(Object obj)
        throws WTException
    {
        Object args[] = new Object[1];
        args[0] = wt.replication.unit.htmlGeneration.SendStatusURLActionDelegate.class.getName();
        Boolean enabled = enableable(obj);
        if(enabled == null || !enabled.booleanValue())
            throw new WTException("wt.replication.unit.htmlGeneration.htmlGenerationResource", "2", args);
        if(obj instanceof Persistable)
        {
            URL url = null;
            try
            {
                Properties properties = new Properties();
                properties.put("action", "SendUnitStatus");
                ReferenceFactory referencefactory = new ReferenceFactory();
                properties.put("oid", referencefactory.getReferenceString(referencefactory.getReference((Persistable)obj)));
                // Class.forName checks that the URL processor class can be loaded before its name
                // is used as the target. A lookup failure is wrapped with the same message key as
                // the other failures.
                url = GatewayURL.buildAuthenticatedURL(Class.forName("wt.enterprise.URLProcessor").getName(), "URLTemplateAction", properties);
            }
            catch(WTException wtexception)
            {
                throw new WTException(wtexception, "wt.replication.unit.htmlGeneration.htmlGenerationResource", "2", args);
            }
            catch(ClassNotFoundException classnotfoundexception)
            {
                throw new WTException(classnotfoundexception, "wt.replication.unit.htmlGeneration.htmlGenerationResource", "2", args);
            }
            return url.toString();
        } else
        {
            // Objects that are not Persistable cannot be turned into a reference string, so they
            // are rejected.
            throw new WTException("wt.replication.unit.htmlGeneration.htmlGenerationResource", "2", args);
        }
    }

    public String getURLLabel(Locale locale)
    {
        return WTMessage.getLocalizedMessage("wt.replication.unit.htmlGeneration.htmlGenerationResource", "62", null, locale);
    }

    static 
    {
        CLASSNAME = wt.replication.unit.htmlGeneration.SendStatusURLActionDelegate.class.getName();
    }
}
