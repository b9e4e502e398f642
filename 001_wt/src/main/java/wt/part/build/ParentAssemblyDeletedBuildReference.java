package wt.part.build;

/**
 * The link between a parent assembly and a deleted build reference of its structure.
 */
public class ParentAssemblyDeletedBuildReference extends _ParentAssemblyDeletedBuildReference {
	/**
	 * Kept fixed so serialized links stay readable after the class is recompiled.
	 */
	static final long serialVersionUID = 1;
}
