package wt.part;

/**
 * Links a ProductMSNEffectivity (role A) to its WTPartMaster context (role B).
 */
public class PPMSNEffectivity extends _PPMSNEffectivity {
	/**
	 * Fixed at 1 so serialized links stay readable while the class keeps its shape.
	 */
	static final long serialVersionUID = 1;
}
