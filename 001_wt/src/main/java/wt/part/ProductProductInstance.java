package wt.part;

/**
 * This relationship will represent the link between an ProductInstance and an Product.
 */
public class ProductProductInstance extends _ProductProductInstance {
	/**
	 * Fixed at 1 so serialized links stay readable while the class keeps its shape.
	 */
	static final long serialVersionUID = 1;
}
