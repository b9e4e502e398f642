package wt.projmgmt.admin;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

/**
 * Possible settings for <code>WTProject2.updateOption</code>
 * 
 **/
@GenAsEnumeratedType( supportedAPI = SupportedAPI.PUBLIC )
public class ProjectUpdateOption extends wt.projmgmt.admin._ProjectUpdateOption
{
   /**
    * The old project updater job should run for this project
    **/
   public static final ProjectUpdateOption SCHEDULED_SYNC = toProjectUpdateOption("SCHEDULED_SYNC");
   /**
    * The old project updater job should not run for this project.  A manual sync operation can still be initiated
    * to update this project.
    **/
   public static final ProjectUpdateOption MANUAL_SYNC_ONLY = toProjectUpdateOption("MANUAL_SYNC_ONLY");
   
   /**
    * Protected, so only this package and subclasses can create instances. Other callers use the
    * constants or toProjectUpdateOption.
    */
   protected ProjectUpdateOption() {}
}
