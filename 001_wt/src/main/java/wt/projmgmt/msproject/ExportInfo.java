package wt.projmgmt.msproject;

/**
 * The settings of an export of a project plan file: whether it is written to be edited and read
 * back, rather than only to be viewed.
 */
public class ExportInfo extends ImportExportInfo {

    static final long serialVersionUID = 1L;

    /**
     * False unless set, so an export is only for viewing by default.
     */
    private boolean edit;

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}
