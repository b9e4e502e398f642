/*
 * Writes the report lines of one debug log. setLogFile closes any open file and opens the new one.
 * report adds an optional timestamp and thread name to each line, prints it to the console when
 * teed or when no file is open, and appends it to the file with a flush. enter, exit and exception
 * only format their messages and pass them to report.
 */
package wt.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * A debug log named in debug.properties: writes its reports to a file (and to the console when
 * teed), each line stamped with the time and, if asked, the thread. After the given number of
 * lines (iterations, 0 for no limit) the file is started again.
 */
public class DebugWriter
{
	private static final Logger logger = LogR.getLogger(DebugWriter.class.getName());

	private String logFile;
	private boolean teeToConsole;
	private int iterations;
	private SimpleDateFormat timestampFormat;
	private boolean threadLog;
	private boolean verbose;
	private int lines;
	private PrintWriter out;

	public synchronized void setLogFile(String logFile, boolean append, boolean teeToConsole, int iterations,
			String timestampType, boolean threadLog, boolean verbose)
	{
		close();
		this.logFile = logFile;
		this.teeToConsole = teeToConsole;
		this.iterations = iterations;
		// A null or empty pattern turns the timestamp off; SimpleDateFormat is not thread-safe,
		// and here it is used only inside the synchronized report.
		this.timestampFormat = (timestampType == null || timestampType.length() == 0) ? null : new SimpleDateFormat(timestampType);
		this.threadLog = threadLog;
		this.verbose = verbose;
		open(append);
	}

	public synchronized void report(String message)
	{
		StringBuilder line = new StringBuilder();
		if (timestampFormat != null)
			line.append(timestampFormat.format(new Date())).append(' ');
		if (threadLog)
			line.append('[').append(Thread.currentThread().getName()).append("] ");
		line.append(message);
		// When no file is open, because no file was named or opening it failed, the line goes to
		// the console.
		if (teeToConsole || out == null)
			System.out.println(line);
		if (out != null)
		{
			// With iterations 3, the fourth report finds lines at 3, so it reopens the file with
			// append false; this empties the file, and that line becomes its first.
			if (iterations > 0 && lines >= iterations)
			{
				close();
				open(false);
			}
			out.println(line);
			out.flush();
			lines++;
		}
	}

	public void enter(String className, String methodName, Object[] args)
	{
		// The arguments are listed only when verbose is set and args is not null.
		report("ENTER " + className + "." + methodName.trim() + (verbose && args != null ? " args=" + Arrays.asList(args) : ""));
	}

	public void exit(String className, String methodName, Object result)
	{
		report("EXIT  " + className + "." + methodName.trim() + (verbose ? " result=" + result : ""));
	}

	public void exception(Throwable t)
	{
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		report("EXCEPTION " + trace);
	}

	private void open(boolean append)
	{
		// The count restarts on every open, so the limit counts lines since the file was last
		// started.
		lines = 0;
		if (logFile == null)
			return;
		try
		{
			out = new PrintWriter(new FileWriter(logFile, append));
		}
		catch (IOException e)
		{
			logger.error("Cannot open debug log " + logFile, e);
			// A failed open leaves out null, so report falls back to the console.
			out = null;
		}
	}

	private void close()
	{
		if (out != null)
			out.close();
		out = null;
	}
}
