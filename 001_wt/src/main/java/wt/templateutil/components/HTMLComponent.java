package wt.templateutil.components;

import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import wt.templateutil.processor.HTTPState;

/**
 * A piece of an HTML page that renders an object (a cell, a link, an icon, a select list ...),
 * made by an HTMLComponentFactory and possibly holding child components.
 */
public interface HTMLComponent {

    /**
     * Sets the component up for the object to render: its name, the factory its children come
     * from, the context (the index of the component) and the properties that configure it.
     */
    void init(String name, Object targetedObject, HTMLComponentFactory factory, String context, Properties props);

    /** The HTML of the component for the object. */
    String show(Object targetedObject, Properties props, OutputStream out, Locale locale);

    /**
     * The child components, shown in this order by show.
     */
    Vector getHtmlComponents();

    /**
     * The state of the request; link components take their URL factory from it when it has one.
     */
    HTTPState getState();

    void setState(HTTPState state);

    String getName();

    void setName(String name);

    String getServiceName();

    void setServiceName(String serviceName);
}
