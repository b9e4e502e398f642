package com.ptc.core.task;

/**
 * The states of a background task: waiting, running, done, done with errors.
 */
public enum TaskStatus {
    /**
     * The constant names are what TaskEvent stores, so renaming one breaks reading existing
     * events.
     */
    NEW, RUNNING, DONE, DONE_WITH_ERRORS
}
