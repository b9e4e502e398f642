package wt.part;

/**
 * The type information of a part describe link.
 */
public interface WTPartDescribeLinkTypeInterface {

	public WTPartDescribeLinkTypeInfo getTypeInfoWTPartDescribeLink();

	public void setTypeInfoWTPartDescribeLink(WTPartDescribeLinkTypeInfo typeInfoWTPartDescribeLink);
}
