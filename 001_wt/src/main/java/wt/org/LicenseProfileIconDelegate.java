/*
 * Supplies a fixed license profile image as the standard icon; it still calls the superclass
 * lookup but returns its own selector.
 */
package wt.org;

import java.lang.reflect.InvocationTargetException;

import wt.fc.IconDelegate;
import wt.util.IconSelector;
import wt.util.WTException;

public class LicenseProfileIconDelegate extends IconDelegate {
    static final long serialVersionUID = 1L;

    @Override
    public IconSelector getStandardIconSelector() throws WTException, IllegalAccessException, InvocationTargetException {
        super.getStandardIconSelector();
        return new IconSelector("/netmarkets/images/license_profile.png");
    }

}
