package wt.rule.algorithm;

import wt.util.WTException;

/**
 * A rule algorithm was given the wrong number or kind of arguments.
 */
public class InvalidAlgorithmArgumentException extends WTException {

    static final long serialVersionUID = 1;

    /**
     * resource and key name a message bundle entry, and inserts fill its numbered placeholders.
     */
    public InvalidAlgorithmArgumentException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public InvalidAlgorithmArgumentException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
