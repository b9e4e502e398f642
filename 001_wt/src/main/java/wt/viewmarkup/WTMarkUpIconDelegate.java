/*
 * Chooses icons for markups: a markup of type CLASH_REPORT gets the clash report image in place of
 * the standard icon, and the open icon reuses the same choice. For any other object the
 * superclass's standard selector is kept.
 */
package wt.viewmarkup;

import java.lang.reflect.InvocationTargetException;

import wt.fc.IconDelegate;
import wt.fc.WTObject;
import wt.util.IconSelector;
import wt.util.WTException;
import wt.wvs.WVSLogger;

public class WTMarkUpIconDelegate extends IconDelegate
{
  private static final WVSLogger logger = WVSLogger.getLogger(WTMarkUpIconDelegate.class, "wt.wvs.viewmarkup");

  private final String CLASHREPORT_ICON = "wt/clients/images/wvs/clash_report.png";

  public IconSelector getStandardIconSelector()
    throws WTException, IllegalAccessException, InvocationTargetException
  {
    IconSelector iconSelector = super.getStandardIconSelector();
    WTObject object = super.getObject();

    if ((object instanceof MarkUp)) {
      MarkUp markUp = (MarkUp)object;
      // The constant is the receiver of equals, so a markup with a null type keeps the standard
      // icon.
      if (MarkUpType.CLASH_REPORT.equals(markUp.getMarkUpType())) {
        iconSelector = new IconSelector("wt/clients/images/wvs/clash_report.png", true);
      }

    }

    return iconSelector;
  }

  public IconSelector getOpenIconSelector()
    throws WTException, IllegalAccessException, InvocationTargetException
  {
    IconSelector iconSelector = null;
    try {
      iconSelector = getStandardIconSelector();
    } catch (Exception e) {
      // Any failure is printed and null is returned, so callers get null instead of the declared
      // exceptions.
      e.printStackTrace();
    }
    return iconSelector;
  }
}
