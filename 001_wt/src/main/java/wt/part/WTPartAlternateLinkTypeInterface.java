package wt.part;

/**
 * The type information of a part alternate link.
 */
public interface WTPartAlternateLinkTypeInterface {

	/**
	 * Implemented by WTPartAlternateLink, which lists this interface in its link annotation.
	 */
	public WTPartAlternateLinkTypeInfo getTypeInfoWTPartAlternateLink();

	public void setTypeInfoWTPartAlternateLink(WTPartAlternateLinkTypeInfo typeInfoWTPartAlternateLink);
}
