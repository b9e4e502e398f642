/*
 * Serializable value object for one log entry. The core fields are fixed at construction, while
 * the target class and version may be set afterwards. Further named properties accumulate in
 * insertion order, and LogFileWriter reads all of these to write a record element.
 */
package wt.wrmf.logs;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One record of an event log: who, the category and event, the target (name, URL, class,
 * version), a message and further named properties.
 */
public class LogRecord implements Serializable {

    static final long serialVersionUID = 1;

    private final String user;
    private final String category;
    private final String event;
    private final String targetName;
    private final String targetURL;
    private final String message;
    /**
     * The time is taken when the record is constructed, not when it is written to a log.
     */
    private final Timestamp time = new Timestamp(System.currentTimeMillis());
    private String targetClass;
    private String targetVersion;
    /**
     * A LinkedHashMap keeps the order in which properties are set. Setting an existing name again
     * replaces its value but keeps its first position.
     */
    private final LinkedHashMap properties = new LinkedHashMap();

    public LogRecord(String user, String category, String event, String targetName, String targetURL, String message) {
        this.user = user;
        this.category = category;
        this.event = event;
        this.targetName = targetName;
        this.targetURL = targetURL;
        this.message = message;
    }

    public String getUser() { return user; }
    public String getCategory() { return category; }
    public String getEvent() { return event; }
    public String getTargetName() { return targetName; }
    public String getTargetURL() { return targetURL; }
    public String getMessage() { return message; }
    public Timestamp getTime() { return time; }
    public String getTargetClass() { return targetClass; }
    public void setTargetClass(String targetClass) { this.targetClass = targetClass; }
    public String getTargetVersion() { return targetVersion; }
    public void setTargetVersion(String targetVersion) { this.targetVersion = targetVersion; }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public String getProperty(String name) {
        // This returns null both for an unset name and for a name set to null.
        return (String) properties.get(name);
    }

    /** The further properties, in the order they were set. */
    public Map getProperties() {
        // The live map is returned, so changes a caller makes to it alter the record.
        return properties;
    }
}
