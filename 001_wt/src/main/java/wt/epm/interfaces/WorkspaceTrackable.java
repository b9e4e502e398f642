package wt.epm.interfaces;

/**
 * An object whose use in CAD workspaces is tracked.
 */
public interface WorkspaceTrackable {
}
