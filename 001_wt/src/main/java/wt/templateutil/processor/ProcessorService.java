package wt.templateutil.processor;

/**
 * A service whose methods a template's script calls (useProcessorService), working on the state
 * of the template processor that serves the request.
 */
public interface ProcessorService {

    HTTPState getState();

    /**
     * This is set before the script's calls, so they work on this request's state.
     */
    void setState(HTTPState state);
}
