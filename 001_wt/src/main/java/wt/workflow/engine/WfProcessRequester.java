package wt.workflow.engine;

/**
 * A requester outside the workflow engine, an application that starts a process and is told of
 * its events. The application id identifies it in the audit of the process creation.
 */
public interface WfProcessRequester extends WfRequester {

    /**
     * Returns the id recorded for the application when the process is created.
     */
    public String getApplicationId();
}
