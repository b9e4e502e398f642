package wt.part;

/**
 * The type information of a part substitute link.
 */
public interface WTPartSubstituteLinkTypeInterface {

	public WTPartSubstituteLinkTypeInfo getTypeInfoWTPartSubstituteLink();

	public void setTypeInfoWTPartSubstituteLink(WTPartSubstituteLinkTypeInfo typeInfoWTPartSubstituteLink);
}
