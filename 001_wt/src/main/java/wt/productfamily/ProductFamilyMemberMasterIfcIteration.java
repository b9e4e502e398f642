package wt.productfamily;

/**
 * Link between a master (role A) and one of its iterations (role B).
 */
public class ProductFamilyMemberMasterIfcIteration extends _ProductFamilyMemberMasterIfcIteration {
	/**
	 * Stream compatibility id; change it only when the serialized form changes incompatibly.
	 */
	static final long serialVersionUID = 1;
}
