package wt.change2.process;

import java.io.IOException;

import wt.util.WTProperties;

/**
 * Settings of the change process: whether the closed-loop change process runs stand-alone
 * (property wt.change2.process.standAlone), in which case the classic pages leave out their
 * change parts.
 */
public class ProcessHelper {

    private ProcessHelper() {
    }

    public static boolean isCMIIStandAlone() {
        try {
            // False when the property is unset. A failure to read the local properties becomes an
            // unchecked IllegalStateException.
            return WTProperties.getLocalProperties().getProperty("wt.change2.process.standAlone", false);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
