package wt.part;

/**
 * Links a ProductBlockEffectivity (role A) to its WTPartMaster context (role B).
 */
public class PPBlockEffectivitiy extends _PPBlockEffectivitiy {
	/**
	 * Fixed at 1 so serialized links stay readable while the class keeps its shape.
	 */
	static final long serialVersionUID = 1;
}
