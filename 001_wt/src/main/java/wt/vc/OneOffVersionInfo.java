package wt.vc;

import wt.util.WTException;

/**
 * One-off version metadata of a OneOffVersioned object: its OneOffVersionIdentifier.
 */
public class OneOffVersionInfo extends _OneOffVersionInfo {
    static final long serialVersionUID = 1;

    public static OneOffVersionInfo newOneOffVersionInfo() throws WTException {
        OneOffVersionInfo info = new OneOffVersionInfo();
        // The identifier starts with no label, so its value is null until one is assigned.
        info.identifier = OneOffVersionIdentifier.newOneOffVersionIdentifier();
        return info;
    }
}
