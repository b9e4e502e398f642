package wt.part;

/**
 * The type information of a part usage link.
 */
public interface WTPartUsageLinkTypeInterface {

	public WTPartUsageLinkTypeInfo getTypeInfoWTPartUsageLink();

	public void setTypeInfoWTPartUsageLink(WTPartUsageLinkTypeInfo typeInfoWTPartUsageLink);
}
