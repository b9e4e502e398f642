package wt.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * A text file to write, in a chosen encoding (the platform's by default).
 */
public class OutputFile
{
	private final String path;
	private String encoding;
	private WriteMode writeMode = WriteMode.OVERWRITE;
	private PrintWriter writer;

	private OutputFile(String path)
	{
		this.path = path;
	}

	public static OutputFile get(String path)
	{
		return new OutputFile(path);
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	/**
	 * Opens the file for writing; false if it cannot be opened.
	 */
	public void setWriteMode(WriteMode writeMode)
	{
		this.writeMode = writeMode;
	}

	/**
	 * Truncates the file unless the mode is APPEND. Also false for an unknown encoding, which is
	 * an IOException.
	 */
	public boolean open()
	{
		try
		{
			// The mode is read only here; changing it afterwards does not affect the open file.
			FileOutputStream out = new FileOutputStream(path, writeMode == WriteMode.APPEND);
			// PrintWriter does not throw on write errors; they show only through checkError.
			writer = new PrintWriter(encoding != null ? new OutputStreamWriter(out, encoding) : new OutputStreamWriter(out));
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public PrintWriter getWriter()
	{
		return writer;
	}

	/**
	 * open must have succeeded first; until then writer is null.
	 */
	public void println(String line)
	{
		writer.println(line);
	}

	public void close()
	{
		writer.close();
	}
}
