package wt.templateutil.processor;

/**
 * Base of the processor services: holds the state of the page (HTTPState) that the template
 * processor serving the request gives it, and reads the context object from it.
 */
public abstract class AbstractProcessorService implements ProcessorService {

    private HTTPState state;

    public HTTPState getState() {
        return state;
    }

    public void setState(HTTPState state) {
        this.state = state;
    }

    /** The context object of the page; null when no state is set. */
    public Object getContextObj() {
        // This is null-safe, unlike FormTaskDelegate, so a service can be asked before its state
        // is set.
        return (state == null) ? null : state.getContextObj();
    }
}
