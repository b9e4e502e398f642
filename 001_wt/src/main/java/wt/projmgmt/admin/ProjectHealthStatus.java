package wt.projmgmt.admin;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

@GenAsEnumeratedType(supportedAPI=SupportedAPI.PUBLIC)
public class ProjectHealthStatus extends wt.projmgmt.admin._ProjectHealthStatus
{
   public static final ProjectHealthStatus GREEN = toProjectHealthStatus("GREEN");
   public static final ProjectHealthStatus YELLOW = toProjectHealthStatus("YELLOW");
   public static final ProjectHealthStatus RED = toProjectHealthStatus("RED");
   public static final ProjectHealthStatus UNAVAILABLE = toProjectHealthStatus("UNAVAILABLE");
   
   /**
    * True only when both statuses are non-null, they differ, and compare has the strictly lower
    * order value. Two different statuses with equal order values also give false.
    */
   public static boolean betterThan(ProjectHealthStatus compare, ProjectHealthStatus against) {
   	// nothing is better than a null or the same status
   	if (against == null || against.equals(compare)) {
   		return false;
   	}
   	// a null compare is never better than a non null against
   	if (compare == null) {
   		return false;
   	}
   	// smaller order value is better
   	return (compare.getOrder() < against.getOrder());
   }
   
}
