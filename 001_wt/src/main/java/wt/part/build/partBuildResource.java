/*
 * Declares two localizable lock error messages as a list resource bundle; each constant's value is
 * its own key, the annotation supplies the default text, and {0} receives the lock type.
 */
package wt.part.build;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/** Resource Bundle containing lock error messages.
 *
 *
 */
@RBUUID("wt.part.build.partBuildResource")
public final class partBuildResource extends WTListResourceBundle {
  @RBEntry("One or more objects are already administratively locked with lock type {0} and cannot be locked.")
  public static final String LOCK_ERROR_LOCKED_BY_ANOTHER_TYPE = "LOCK_ERROR_LOCKED_BY_ANOTHER_TYPE";

  @RBEntry("One or more objects are administratively locked with lock type {0} and cannot be unlocked.")
  public static final String UNLOCK_ERROR_LOCKED_BY_ANOTHER_TYPE = "UNLOCK_ERROR_LOCKED_BY_ANOTHER_TYPE";

}
