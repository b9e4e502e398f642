package wt.part;

/**
 * Links a product instance master to its product instance iterations.
 */
public class ProductInstanceMasterProductInstance extends _ProductInstanceMasterProductInstance {
	/**
	 * Fixed at 1 so serialized links stay readable while the class keeps its shape.
	 */
	static final long serialVersionUID = 1;
}
