package wt.project;

/**
 * An object that maps roles to principals and to actor roles.
 */
public interface ActorRoleHolder {
}
