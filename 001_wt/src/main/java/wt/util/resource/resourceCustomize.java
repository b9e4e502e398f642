/*
 * Supplies the override entries WTListResourceBundle reads when its class initializes. Each key is
 * a bundle class name, a slash and a resource key; each value replaces that key's text in that
 * class, or adds the key.
 */
package wt.util.resource;

import java.util.ListResourceBundle;

public class resourceCustomize extends ListResourceBundle {
  static final Object[][] contents = {
    {"wt.util.resource.ValidResource/*/wt.vc.wip.WorkInProgressServiceEvent/POST_CHECKIN", "Default Overridden"},
    {"wt.util.resource.ValidResource/1", "Default Overridden (with Japanese character \u7231)"},
    {"wt.util.resource.ValidResource/NEW_KEY", "New value for new key"},
    
    //  Locale Specials
    {"wt.util.resource.ValidResource_la_IT/1", "Latin/Italy Overridden"},
    
    {"wt.util.resource.ValidResource_sa/1", "Sanskrit Overridden"}
  };

    @Override
    public Object[][] getContents() {
        return contents;
    }
}
