package wt.jmx.core.transport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Carries files to technical support. Sending them to the support site of the product's maker
 * (an outside service) is not rebuilt: this transport stands in for it and writes each file into
 * a local folder, one subfolder per case number.
 */
public class Transport
{
	/** Attribute: the case (call) number. */
	public static final String CASE_NUMBER = "CaseNumber";
	/** Attribute: a description of the files. */
	public static final String DESCRIPTION = "Description";
	/** Attribute: the name of the file to send. */
	public static final String FILENAME = "Filename";

	private final File folder;

	public Transport(File folder)
	{
		this.folder = folder;
	}

	/** The attributes of a file sent for the case, with the description when not null. */
	public static <V> Map<String, V> createAttributes(long caseNumber, String description)
	{
		// Insertion order is kept, so the case number always comes before the description.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		// The case number is stored as text: 12345 becomes "12345", and that text later names the
		// case folder.
		attributes.put(CASE_NUMBER, String.valueOf(caseNumber));
		if (description != null)
			attributes.put(DESCRIPTION, description);
		// Every value put into the map is a String. Callers should ask for V as String or Object;
		// any other V fails with a ClassCastException when they read a value.
		@SuppressWarnings("unchecked")
		Map<String, V> result = (Map<String, V>) attributes;
		return result;
	}

	/**
	 * A stream to the file named by the "Filename" attribute, in the folder of the case;
	 * the description, if any, is written beside it.
	 */
	public OutputStream getOutputStream(Map<String, ?> attributes) throws IOException
	{
		Object name = attributes.get(FILENAME);
		if (name == null)
			throw new IllegalArgumentException("No " + FILENAME + " attribute");
		// When the map has no case number, String.valueOf gives the text "null", and that becomes
		// the folder name.
		File caseFolder = new File(folder, String.valueOf(attributes.get(CASE_NUMBER)));
		// The isDirectory test comes first because mkdirs returns false for a folder that already
		// exists.
		if (!caseFolder.isDirectory() && !caseFolder.mkdirs())
			throw new IOException("Cannot create " + caseFolder);
		Object description = attributes.get(DESCRIPTION);
		if (description != null)
		{
			// getName drops any directory part of the name, so "a/b/log.txt" is written as log.txt
			// in the case folder, with log.txt.description.txt beside it. Existing files of those
			// names are overwritten.
			try (OutputStream out = new FileOutputStream(new File(caseFolder, new File(name.toString()).getName() + ".description.txt")))
			{
				out.write(description.toString().getBytes("UTF-8"));
			}
		}
		// The caller owns the returned stream and must close it.
		return new FileOutputStream(new File(caseFolder, new File(name.toString()).getName()));
	}

	public File getFolder()
	{
		return folder;
	}

	/**
	 * The service contract number of the installation (the "wt.jmx.transport.scn" setting), or
	 * null when it is not set.
	 */
	public static String getSCN()
	{
		return wt.jmx.core.MBeanUtilities.getProperties().getProperty("wt.jmx.transport.scn");
	}

	/**
	 * Sends the file: copies it into the folder of the case (the "CaseNumber" attribute, else the
	 * "SCN" one), with the description beside it; the file is deleted afterwards if asked.
	 */
	public void sendFile(Map<String, String> attributes, File file, boolean deleteAfterSend) throws IOException
	{
		// The map is copied so the caller's attributes stay unchanged.
		Map<String, String> fileAttributes = new LinkedHashMap<String, String>(attributes);
		fileAttributes.put(FILENAME, file.getName());
		if (!fileAttributes.containsKey(CASE_NUMBER))
			fileAttributes.put(CASE_NUMBER, String.valueOf(attributes.get("SCN")));
		try (OutputStream out = getOutputStream(fileAttributes))
		{
			java.nio.file.Files.copy(file.toPath(), out);
		}
		// The file is deleted only after the copy has finished. A failed copy throws before this
		// point and leaves the file in place.
		if (deleteAfterSend && !file.delete())
			throw new IOException("Cannot delete " + file);
	}
}
