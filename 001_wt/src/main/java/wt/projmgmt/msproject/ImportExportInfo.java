package wt.projmgmt.msproject;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * The settings of an import or export of a project plan file: its character encoding (UTF-8 by
 * default), the time zone its dates are read and written in (GMT when none is set), whether a
 * written date carries its time zone, and the server action that reads an edited file back.
 */
public class ImportExportInfo implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * UTF-8 is used unless another encoding is set.
     */
    private String encoding = "UTF-8";
    /**
     * Null unless set, so anything that reads it must handle null.
     */
    private TimeZone timeZone;
    /**
     * True by default: written dates carry their time zone unless this is turned off.
     */
    private boolean includeTimeZone = true;
    /**
     * Null unless set.
     */
    private String importAction;

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isIncludeTimeZone() {
        return includeTimeZone;
    }

    public void setIncludeTimeZone(boolean includeTimeZone) {
        this.includeTimeZone = includeTimeZone;
    }

    public String getImportAction() {
        return importAction;
    }

    public void setImportAction(String importAction) {
        this.importAction = importAction;
    }
}
