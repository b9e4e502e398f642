package wt.step;

import wt.log4j.LogR;

/**
 * Progress and information messages of the STEP import and export, logged under the class of
 * their source (a Class or an object).
 */
public class Message {

    public static void println(Object source, String message) {
        LogR.getLogger(loggerName(source)).info(message);
    }

    /**
     * Null gives "wt.step", a Class its own name, and any other object its class's name. Example:
     * Message.class gives "wt.step.Message".
     */
    static String loggerName(Object source) {
        if (source == null)
            return "wt.step";
        return source instanceof Class ? ((Class) source).getName() : source.getClass().getName();
    }
}
