package wt.vc.config;

import wt.util.WTException;

/**
 * Raised when a config spec can not be applied, as when the queried class or the results are not
 * of the kind it handles.
 */
public class ConfigException extends WTException {
    static final long serialVersionUID = 1;

    /**
     * resource and key name the message, and inserts fill its placeholders, as in key "0" in
     * BaselineConfigSpec.
     */
    public ConfigException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public ConfigException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
