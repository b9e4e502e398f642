package wt.projmgmt.admin;

/**
 * The category of a project. The values are read from the project category resource bundle.
 */
public class ProjectCategory extends _ProjectCategory {

    /**
     * Kept fixed so serialized categories still read after compatible class changes.
     */
    static final long serialVersionUID = 1L;
}
