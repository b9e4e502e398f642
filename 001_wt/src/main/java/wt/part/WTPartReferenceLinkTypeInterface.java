package wt.part;

/**
 * The type information of a part reference link.
 */
public interface WTPartReferenceLinkTypeInterface {

	public WTPartReferenceLinkTypeInfo getTypeInfoWTPartReferenceLink();

	public void setTypeInfoWTPartReferenceLink(WTPartReferenceLinkTypeInfo typeInfoWTPartReferenceLink);
}
