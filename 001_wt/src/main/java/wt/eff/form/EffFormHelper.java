package wt.eff.form;

import wt.util.WTMessage;

/**
 * Helps with the form interfaces of the effectivity statements.
 */
public class EffFormHelper {

    private static final String RESOURCE = "wt.eff.form.formResource";

    /**
     * Returns the localized display name of a form interface (such as DateEffForm), found in the
     * form resource under the short class name.
     */
    public static String getFormDisplayName(Class formClass) {
        if (formClass == null) {
            return null;
        }
        String name = formClass.getName();
        // Example: wt.eff.form.DateEffForm gives the key DateEffForm. A class with no package has
        // no dot, and then its whole name is the key.
        return WTMessage.getLocalizedMessage(RESOURCE, name.substring(name.lastIndexOf('.') + 1));
    }
}
