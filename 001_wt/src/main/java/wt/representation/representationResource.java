/*
 * Maps message keys to the localized texts of representation errors; in each text, {0} is replaced
 * by the first message argument.
 */
package wt.representation;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.representation.representationResource")
public class representationResource extends WTListResourceBundle {

   /**
    * The key values are short numeric strings looked up in the bundle, and code refers to them
    * through these constant names.
    */
   @RBEntry("More than one thumbnail was found for \"{0}\".")
   public static final String MULTIPLE_THUMBNAILS = "1";

   @RBEntry("You do not have read access to \"{0}\", so no representation can be stored for it.")
   public static final String NO_READ_ACCESS = "3";

   @RBEntry("\"{0}\" is the default representation and cannot be deleted while other representations exist.")
   public static final String DEFAULT_NOT_DELETABLE = "4";

   @RBEntry("More than one default representation was found for \"{0}\".")
   public static final String MULTIPLE_DEFAULTS = "5";
}
