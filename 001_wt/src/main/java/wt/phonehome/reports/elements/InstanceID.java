/*
 * Derives an instance identifier by querying Repository records whose display name is either
 * "PTC_WNC_Internal" or "Windchill" and hashing the chosen record's GUID with SHA-1 into 40 hex
 * characters. The result is null when no record qualifies.
 */
package wt.phonehome.reports.elements;

import org.apache.commons.codec.digest.DigestUtils;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.ufid.Repository;
import wt.util.WTException;

public class InstanceID {
    public static final String PTC_WNC_INTERNAL = "PTC_WNC_Internal";
	public static final String WINDCHILL = "Windchill";
	
	public static String getWidnchillInstanceID() throws WTException {
		QuerySpec qs = new QuerySpec(Repository.class);
		SearchCondition sc1=new SearchCondition(Repository.class, "displayName", SearchCondition.EQUAL, PTC_WNC_INTERNAL);
		SearchCondition sc2=new SearchCondition(Repository.class, "displayName", SearchCondition.EQUAL, WINDCHILL);
		qs.appendOpenParen();
		qs.appendWhere(sc1,new int[] { 0 });
		qs.appendOr();
		qs.appendWhere(sc2,new int[] { 0 });
		qs.appendCloseParen();
		
		String instanceID = null;
		// The query returns both kinds of records in one pass. The loop chooses among them rather
		// than relying on the order of the result.
		for(QueryResult result = PersistenceHelper.manager.find((StatementSpec) qs); result.hasMoreElements(); ) {
			Repository r = (Repository)result.nextElement();
			String displayName = r.getDisplayName();
		
			// A "PTC_WNC_Internal" record wins outright: the loop stops here, even if a local
			// "Windchill" record was already hashed.
			if (PTC_WNC_INTERNAL.equals(displayName)) {
				instanceID = DigestUtils.sha1Hex(r.getGuid());
				break;
			}
			
			// Only local "Windchill" records count, and the loop keeps going. A later
			// "PTC_WNC_Internal" record still overrides this one, and among several local records
			// the last one seen is used.
			if (WINDCHILL.equals(displayName) && r.isLocal() == true) {
				instanceID = DigestUtils.sha1Hex(r.getGuid());
			}
		}
		
		return instanceID;
	}	

}
