package wt.workflow.utility;

/**
 * Receives the progress lines the workflow utilities print while they run, so a caller can send
 * them to a console, a file or a log.
 */
public interface WfLogger {

    /**
     * Prints one line of progress output.
     */
    public void print(String out);
}
