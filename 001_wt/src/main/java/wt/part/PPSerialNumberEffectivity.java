package wt.part;

/**
 * Link whose role A is a ProductSerialNumberEffectivity and role B a WTPartMaster.
 */
public class PPSerialNumberEffectivity extends _PPSerialNumberEffectivity {
	/**
	 * Fixed at 1 so serialized links stay readable while the class keeps its shape.
	 */
	static final long serialVersionUID = 1;
}
