package wt.part;

/**
 * Links a ProductDateEffectivity (role A) to its WTPartMaster context (role B).
 */
public class PPDateEffectivity extends _PPDateEffectivity {
	/**
	 * Fixed at 1 so serialized links stay readable while the class keeps its shape.
	 */
	static final long serialVersionUID = 1;
}
