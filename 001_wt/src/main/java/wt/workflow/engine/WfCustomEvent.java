package wt.workflow.engine;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.events.KeyedEvent;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.workflow.WfException;

/**
 * A custom event emitted to workflows: its type is one of the custom event types named, separated
 * by commas, by the property wt.workflow.engine.WfCustomEvent.customTypes. It carries key value
 * pairs of context data and, optionally, the business object it is about.
 */
public class WfCustomEvent extends KeyedEvent {
    static final long serialVersionUID = 1;

    /**
     * The property is named after this class: wt.workflow.engine.WfCustomEvent.customTypes.
     */
    private static final String CUSTOM_TYPES = WfCustomEvent.class.getName() + ".customTypes";

    private static Vector customTypes;

    /**
     * Transient: the source is not serialized and is null in a deserialized event.
     */
    private final transient Object source;
    private final Object businessObject;
    private final Hashtable contextData;

    public WfCustomEvent(Object source, String customType, Hashtable contextData) {
        this(source, customType, null, contextData);
    }

    public WfCustomEvent(Object source, String customType, Object businessObject, Hashtable contextData) {
        super(customType, businessObject);
        this.source = source;
        this.businessObject = businessObject;
        this.contextData = contextData;
    }

    public Object getSource() {
        return source;
    }

    public Object getBusinessObject() {
        return businessObject;
    }

    public Hashtable getContextData() {
        return contextData;
    }

    /**
     * Returns the names of the custom event types.
     */
    public static synchronized Enumeration getCustomTypes() {
        // The property is read only once; later changes to it are not seen by this class.
        if (customTypes == null) {
            Vector types = new Vector();
            try {
                StringTokenizer names = new StringTokenizer(WTProperties.getLocalProperties().getProperty(CUSTOM_TYPES, ""), ",");
                while (names.hasMoreTokens()) {
                    String name = names.nextToken().trim();
                    // Empty names, such as those from ",," or a trailing comma, are skipped.
                    if (name.length() > 0) {
                        types.addElement(name);
                    }
                }
            } catch (IOException e) {
                // no custom types can be read: there are none
            }
            // Cached even when empty or unreadable, so a failed read is not retried.
            customTypes = types;
        }
        return customTypes.elements();
    }

    /**
     * Throws when the type is not one of the custom event types.
     */
    public static void checkCustomType(String customType) throws WTException {
        // Compared exactly, case included; a null type matches nothing and so throws.
        for (Enumeration types = getCustomTypes(); types.hasMoreElements();) {
            if (types.nextElement().equals(customType)) {
                return;
            }
        }
        throw new WfException("wt.workflow.engine.engineResource", "CUSTOM_TYPE_UNKNOWN", new Object[] { customType });
    }

    /**
     * The key is built from this class's name and the custom type.
     */
    public static String generateEventKey(String customType) throws WTException {
        return generateEventKey(WfCustomEvent.class.getName(), customType);
    }
}
