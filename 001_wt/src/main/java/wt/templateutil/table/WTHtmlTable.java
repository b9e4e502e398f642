package wt.templateutil.table;

/**
 * The HTML table of the object pages: an HTMLTable whose icon cells can leave out the link to the
 * object (suppress link) or the icon (suppress icon), and show the pending-change icon.
 */
public class WTHtmlTable extends HTMLTable {

    /**
     * All three flags start false, so icon cells show the link and the icon, without the
     * pending-change icon.
     */
    private boolean suppressLink;
    private boolean pendingIcon;
    private boolean suppressIcon;

    public WTHtmlTable() {
        // Every instance starts with this name.
        setName("WTHtmlTable");
    }

    public boolean isSuppressLink() {
        return suppressLink;
    }

    public void setSuppressLink(boolean suppressLink) {
        this.suppressLink = suppressLink;
    }

    public boolean isSuppressIcon() {
        return suppressIcon;
    }

    public void setSuppressIcon(boolean suppressIcon) {
        this.suppressIcon = suppressIcon;
    }

    public boolean isPendingIcon() {
        return pendingIcon;
    }

    public void setPendingIcon(boolean pendingIcon) {
        this.pendingIcon = pendingIcon;
    }
}
