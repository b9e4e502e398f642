package wt.part;

/**
 * Type interface of WTPart: the supertype under which part subtypes are defined. It carries the
 * type information of the part.
 */
public interface WTPartTypeInterface {

	public WTPartTypeInfo getTypeInfoWTPart();

	public void setTypeInfoWTPart(WTPartTypeInfo typeInfoWTPart);
}
