package wt.part.build;

/**
 * Internal helper class to reconstruct relationship between WTPartMaster and DeletedBuldRef.
 */
public class ChildPartMasterDeletedBuildReference extends _ChildPartMasterDeletedBuildReference {
	/**
	 * Kept fixed so serialized links stay readable after the class is recompiled.
	 */
	static final long serialVersionUID = 1;
}
