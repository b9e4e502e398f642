package wt.part;

/**
 * Type interface of WTProductInstance2: the supertype under which product instance subtypes are
 * defined. It carries the type information of the product instance.
 */
public interface WTProductInstance2TypeInterface {

	public WTProductInstance2TypeInfo getTypeInfoWTProductInstance2();

	public void setTypeInfoWTProductInstance2(WTProductInstance2TypeInfo typeInfoWTProductInstance2);
}
