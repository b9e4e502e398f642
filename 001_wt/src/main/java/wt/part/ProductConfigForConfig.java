package wt.part;

/**
 * Link whose role A is a WTPartMaster (configurationFor) and role B a WTProductConfigurationMaster
 * (configuration).
 */
public class ProductConfigForConfig extends _ProductConfigForConfig {
	/**
	 * Fixed at 1 so serialized links stay readable while the class keeps its shape.
	 */
	static final long serialVersionUID = 1;
}
