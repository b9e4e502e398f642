package wt.step.processor;

/**
 * Listens to the events of a STEP import (see WTImportService.addListener).
 */
public interface WTImportEventListener {

    /** An instance was found, created or stored, or a warning or progress message came. */
    public void instanceUpdate(WTImportEvent event);

    /**
     * Called when the import meets an exception, rather than on a normal update.
     */
    public void exceptionThrown(WTImportEvent event);
}
