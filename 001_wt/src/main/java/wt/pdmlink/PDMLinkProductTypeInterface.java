package wt.pdmlink;

/**
 * Type interface of PDMLinkProduct: the supertype under which product subtypes are defined. It
 * carries the type information of the product.
 */
public interface PDMLinkProductTypeInterface {

	/**
	 * Type information of the product, under which its subtype is defined.
	 */
	public PDMLinkProductTypeInfo getTypeInfoPDMLinkProduct();

	public void setTypeInfoPDMLinkProduct(PDMLinkProductTypeInfo typeInfoPDMLinkProduct);
}
