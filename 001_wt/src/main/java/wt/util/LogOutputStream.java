/*
 * Turns a byte stream into timestamped log lines. Single bytes collect in inBuffer until a CR or
 * LF ends the line. The line is then built in outBuffer as date, optional thread name, optional
 * name, the text and the platform line separator, and written to the wrapped stream. Array writes
 * use one timestamp for the whole array and flush once at the end. An array write only flushes
 * earlier if the buffered output reaches 8192 bytes.
 */
package wt.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogOutputStream extends FilterOutputStream
{
	private static final String versionID =    "$Header: /Windchill/current/wt/util/LogOutputStream.java 7     12/11/98 11:23a Xqz $";

	private static final String DATE_FORMAT;
	/**
	 * If the property lookup fails, the class fails to initialize.
	 */
	static
	{
		try
		{
			DATE_FORMAT = WTProperties.getLocalProperties().getProperty ("wt.logs.dateFormat", "EEE M/d/yy HH:mm:ss");
		}
		catch (Throwable t)
		{
			System.err.println ("Error initializing "+LogOutputStream.class.getName ());
			t.printStackTrace (System.err);
			throw new ExceptionInInitializerError (t);
		}
	}
	private String name = null;
	private boolean addThreadNames = false;
	private final ByteArrayOutputStream inBuffer = new ByteArrayOutputStream ();
	private final ByteArrayOutputStream outBuffer = new ByteArrayOutputStream ();
	private OutputStreamWriter outWriter;
	/**
	 * Second of the last formatted date; dateBuffer is reused while lines keep arriving within
	 * that same second.
	 */
	private long previousTimeSec;
	private SimpleDateFormat dateFormat;
	private final ByteArrayOutputStream dateBuffer = new ByteArrayOutputStream ();
	private OutputStreamWriter dateWriter;
	private String lineSeparator;
	/**
	 * Set after a CR so that a directly following LF is dropped, making CRLF end just one line.
	 */
	private boolean skipLF = false;

	// State used to delay flushing while a byte array is being written
	private boolean delayFlush;
	/**
	 * True while outBuffer holds finished lines that an array write has not yet flushed.
	 */
	private boolean flushDelayed;
	private Long preSpecifiedCurrTime;

public LogOutputStream (OutputStream out, String name, boolean addThreadNames)
{
	super (out);
	this.name = name;
	this.addThreadNames = addThreadNames;
	outWriter = new OutputStreamWriter (outBuffer);
	dateWriter = new OutputStreamWriter (dateBuffer);
	lineSeparator = System.getProperties ().getProperty ("line.separator");
	// Locale and time zone come from the context current at construction, not at each write.
	dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance (SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, WTContext.getContext ().getLocale ());
	dateFormat.applyPattern (DATE_FORMAT);
	dateFormat.setTimeZone (WTContext.getContext ().getTimeZone ());
}
public LogOutputStream (OutputStream out, String name, boolean addThreadNames, String charset) throws UnsupportedEncodingException
{
	this (out, name, addThreadNames);
	// Replaces the default-charset writers set by the other constructor.
	outWriter = new OutputStreamWriter (outBuffer, charset);
	dateWriter = new OutputStreamWriter (dateBuffer, charset);
}
public synchronized void write (int b) throws IOException
{
	if (skipLF){
		skipLF = false;
		if (b == '\n'){
			return;
		}
	}
	if (b == '\n' || b == '\r'){
		try
		{
			long currentTime = preSpecifiedCurrTime != null ? preSpecifiedCurrTime.longValue() : System.currentTimeMillis();
			// For example, lines at 1500 ms and 1999 ms both give second 1 and share one formatted
			// date; a line at 2000 ms formats a new one.
			long currentTimeSec = currentTime / 1000;
			if (currentTimeSec != previousTimeSec)
			{
				dateBuffer.reset ();
				dateWriter.write (dateFormat.format (new Date (currentTime)));
				dateWriter.write (": ");
				dateWriter.flush ();
				previousTimeSec = currentTimeSec;
			}
			dateBuffer.writeTo (outBuffer);
			if (addThreadNames)
			{
				outWriter.write (Thread.currentThread ().getName ());
				outWriter.write (": ");
			}
			if (name != null)
			{
				outWriter.write (name);
				outWriter.write (": ");
			}
			outWriter.flush ();
			// Prefixes go through outWriter and must be flushed before the raw line bytes are
			// appended, or they would land after them.
			inBuffer.writeTo (outBuffer);
			outWriter.write (lineSeparator);
			outWriter.flush ();

			// Keep buffering while a byte array is being written, unless the buffer grows large
			if (delayFlush && outBuffer.size() < 8192) {
				flushDelayed = true;
			} else{
				flushDelayed = false;
				synchronized (out){
					outBuffer.writeTo (out);
					out.flush ();
				}
			}

		}
		finally
		{
			inBuffer.reset ();
			// Completed lines stay in outBuffer while flushing is delayed, so later lines append
			// after them.
			if (!flushDelayed) outBuffer.reset ();
			if (b == '\r'){
				skipLF = true;
			}
		}
	}
	else
	{
		inBuffer.write (b);
	}
}

// Writes the whole array with one timestamp and flushes once at the end
public synchronized void write(byte[] b, int off, int len) throws IOException {
	// FilterOutputStream writes the array one byte at a time through write(int), so every line
	// ended in this array gets this one time.
	preSpecifiedCurrTime = System.currentTimeMillis();
	// Holding the lock on out keeps another writer on the same stream from slipping output between
	// the delayed lines.
	synchronized (out){
		delayFlush = true;
		try{
			super.write( b, off, len );
		} finally{
			preSpecifiedCurrTime = null;
			delayFlush = false;
			if (flushDelayed) {
				flushDelayed = false;
				try{
					outBuffer.writeTo (out);
					out.flush();
				} finally{
					outBuffer.reset();
				}
			}
		}
	}
}

public static void main (String[] args) throws IOException
{
	String name = System.getProperties ().getProperty ("name");
	boolean addThreadNames = Boolean.getBoolean ("thread_names");
	LogOutputStream los = new LogOutputStream (System.out, name, addThreadNames);
	int b;
	while ((b = System.in.read ()) >= 0)
	{
		los.write (b);
	}
}
}
