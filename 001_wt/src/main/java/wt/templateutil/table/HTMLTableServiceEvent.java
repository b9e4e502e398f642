package wt.templateutil.table;

import java.io.OutputStream;
import java.util.EventObject;
import java.util.Locale;
import java.util.Properties;

import wt.templateutil.processor.HTTPState;

/**
 * A call of a template to a table service: the service (source), the state of the page, the
 * parameters of the script call, the locale and the output stream.
 */
public class HTMLTableServiceEvent extends EventObject {
    /**
     * Fixed so the serialized form does not change when the class is rebuilt.
     */
    private static final long serialVersionUID = 1L;

    /**
     * State and stream are not serialized; after deserialization these final fields are null.
     */
    private final transient HTTPState state;
    /**
     * Parameters and locale are serialized with the event.
     */
    private final Properties parameters;
    private final Locale locale;
    private final transient OutputStream outputStream;

    public HTMLTableServiceEvent(Object source, HTTPState state, Properties parameters, Locale locale, OutputStream outputStream) {
        super(source);
        this.state = state;
        this.parameters = parameters;
        this.locale = locale;
        this.outputStream = outputStream;
    }

    public HTTPState getState() {
        return state;
    }

    public Properties getParameters() {
        return parameters;
    }

    public Locale getLocale() {
        return locale;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
}
