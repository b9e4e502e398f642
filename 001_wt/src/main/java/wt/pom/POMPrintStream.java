package wt.pom;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The print stream of the JDBC log. With a filter, only the lines that contain it are written.
 */
public class POMPrintStream extends PrintStream {

    private final String filter;

    public POMPrintStream(OutputStream out, boolean autoFlush, String filter) {
        super(out, autoFlush);
        this.filter = filter;
    }

    @Override
    public void println(String line) {
        // With no filter every line is written; with one, null lines are dropped. Only
        // println(String) is filtered.
        if (filter == null || (line != null && line.indexOf(filter) >= 0)) {
            super.println(line);
        }
    }
}
