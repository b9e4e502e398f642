package wt.step;

import wt.log4j.LogR;

/**
 * Debug messages of the STEP import and export, logged at debug level under the class of their
 * source (a Class or an object).
 */
public class Debug {

    public static void println(Object source, String message) {
        // Uses the same logger names as Message, so one category setting covers both levels.
        LogR.getLogger(Message.loggerName(source)).debug(message);
    }
}
