/*
 * Declares six project risk levels, VERYHIGH through VERYLOW plus UNAVAILABLE, as shared constants
 * resolved by key through the generated superclass.
 */
package wt.projmgmt.admin;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

@GenAsEnumeratedType(supportedAPI=SupportedAPI.PUBLIC)
public class ProjectRiskValue extends wt.projmgmt.admin._ProjectRiskValue
{
   /**
    * All six lookups run during static initialization, so an exception from any of them stops the
    * class from initializing.
    */
   public static final ProjectRiskValue VERYHIGH = toProjectRiskValue("VERYHIGH");
   public static final ProjectRiskValue HIGH = toProjectRiskValue("HIGH");
   public static final ProjectRiskValue MEDIUM = toProjectRiskValue("MEDIUM");
   public static final ProjectRiskValue LOW = toProjectRiskValue("LOW");
   public static final ProjectRiskValue VERYLOW = toProjectRiskValue("VERYLOW");
   public static final ProjectRiskValue UNAVAILABLE = toProjectRiskValue("UNAVAILABLE");
}
