package wt.part;

/**
 * Links a ProductLotNumberEffectivity (role A) to its WTPartMaster context (role B).
 */
public class PPLotNumberEffectivity extends _PPLotNumberEffectivity {
	/**
	 * Fixed at 1 so serialized links stay readable while the class keeps its shape.
	 */
	static final long serialVersionUID = 1;
}
