package wt.projmgmt.msproject;

/**
 * The settings of an import of a project plan file: how it is joined to the plan (replacing it by
 * default), which of its tasks are taken (all by default), and whether the file's start date is
 * taken.
 */
public class ImportInfo extends ImportExportInfo {

    static final long serialVersionUID = 1L;

    /**
     * Defaults: the plan is replaced, every task is taken, and the file's start date is taken.
     */
    private ImportMode importMode = ImportMode.REPLACE;
    private TaskScope taskScope = TaskScope.ALL;
    private boolean importStartDate = true;

    public ImportMode getImportMode() {
        return importMode;
    }

    public void setImportMode(ImportMode importMode) {
        this.importMode = importMode;
    }

    public TaskScope getTaskScope() {
        return taskScope;
    }

    public void setTaskScope(TaskScope taskScope) {
        this.taskScope = taskScope;
    }

    public boolean isImportStartDate() {
        return importStartDate;
    }

    public void setImportStartDate(boolean importStartDate) {
        this.importStartDate = importStartDate;
    }
}
