package wt.templateutil.components;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import wt.util.HTMLEncoder;
import wt.templateutil.processor.HTTPState;

/**
 * The base of the HTML components: the HTML of a component is its start (startComponent), the
 * HTML of its children (showSubComponents) and its end (endComponent). The attributes of its
 * tag are set with setTagValue.
 */
public class DefaultHTMLComponent implements HTMLComponent {

    private String name;
    private Object targetedObject;
    private HTMLComponentFactory componentFactory;
    private String context;
    private Properties properties;
    private HTTPState state;
    private String serviceName;
    /**
     * This is the live list handed out by getHtmlComponents: callers add children to it, and init
     * empties it.
     */
    private final Vector htmlComponents = new Vector();
    /**
     * A LinkedHashMap keeps attributes in the order first set, so getTagAttributes writes them in
     * that order; setting a name again replaces its value but keeps its place.
     */
    private final Map<String, String> tagValues = new LinkedHashMap<String, String>();

    /** Sets the component up anew: its children and tag attributes of an earlier use are dropped. */
    public void init(String name, Object targetedObject, HTMLComponentFactory factory, String context, Properties props) {
        // A component may be set up again for another object; without clearing, the children and
        // attributes of the earlier use would be shown again.
        htmlComponents.removeAllElements();
        tagValues.clear();
        this.name = name;
        this.targetedObject = targetedObject;
        this.componentFactory = factory;
        this.context = context;
        this.properties = props;
        // getTag is overridden by subclasses, so each gets its own prefix: for tag "TD", the
        // property "TD.ALIGN=left" sets ALIGN="left". Properties of other tags are ignored, and
        // with no tag or no properties no attribute is set.
        String tag = getTag();
        if (tag != null && props != null) {
            String prefix = tag + ".";
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith(prefix)) {
                    setTagValue(key.substring(prefix.length()), props.getProperty(key));
                }
            }
        }
    }

    /**
     * The HTML tag of the component (for example "TD"); properties named "TAG.ATTRIBUTE" set the
     * attributes of the tag. None here.
     */
    public String getTag() {
        return null;
    }

    /** The id given to the component's tag in the properties ("TAG.ID"), or null. */
    public String getIdProp(Properties props) {
        return (getTag() == null || props == null) ? null : props.getProperty(getTag() + ".ID");
    }

    /**
     * The order start, children, end makes the nesting of the HTML. Each part is returned as a
     * String and only joined here; out is passed along, not written to.
     */
    public String show(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        StringBuffer html = new StringBuffer();
        html.append(startComponent(targetedObject, props, out, locale));
        html.append(showSubComponents(targetedObject, props, out, locale));
        html.append(endComponent(targetedObject, props, out, locale));
        return html.toString();
    }

    /** The opening HTML; none here. */
    public String startComponent(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        return "";
    }

    /** The HTML of the children, in order. */
    public String showSubComponents(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        StringBuffer html = new StringBuffer();
        for (int i = 0; i < htmlComponents.size(); i++) {
            html.append(((HTMLComponent) htmlComponents.elementAt(i)).show(targetedObject, props, out, locale));
        }
        return html.toString();
    }

    /** The closing HTML; none here. */
    public String endComponent(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        return "";
    }

    /** The attributes of the component's tag, as " NAME=\"value\"" pairs. */
    public String getTagAttributes() {
        StringBuffer html = new StringBuffer();
        for (Map.Entry<String, String> entry : tagValues.entrySet()) {
            html.append(' ').append(entry.getKey());
            // A null value writes the bare attribute name, such as NOWRAP; other values are
            // encoded for an attribute.
            if (entry.getValue() != null) {
                html.append("=\"").append(HTMLEncoder.encodeForHTMLAttribute(entry.getValue())).append('"');
            }
        }
        return html.toString();
    }

    public void setTagValue(String attribute, String value) {
        tagValues.put(attribute, value);
    }

    public String getTagValue(String attribute) {
        return tagValues.get(attribute);
    }

    public Vector getHtmlComponents() {
        return htmlComponents;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getTargetedObject() {
        return targetedObject;
    }

    public HTMLComponentFactory getComponentFactory() {
        return componentFactory;
    }

    public String getContext() {
        return context;
    }

    public Properties getProperties() {
        return properties;
    }

    public HTTPState getState() {
        return state;
    }

    public void setState(HTTPState state) {
        this.state = state;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
