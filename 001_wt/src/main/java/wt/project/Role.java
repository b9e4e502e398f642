package wt.project;

/**
 * The role a participant plays in a team. The values are read from the role resource bundle.
 */
public class Role extends _Role {

    /**
     * Stream compatibility id; change it only when the serialized form changes incompatibly.
     */
    static final long serialVersionUID = 1L;
}
