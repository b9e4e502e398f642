/*
 * Binds an MBean to one file given at construction and offers it over JMX as lines, search hits,
 * mail or a support upload. Each read opens a new UTF-8 reader over the file and hands it to
 * MBeanUtilities, which does the slicing or matching; try-with-resources closes the reader when
 * that call returns. Mailing reuses viewFile, and the support upload copies the raw bytes into the
 * stream of the support transport.
 */
package wt.jmx.core.mbeans;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.transport.Transport;
import wt.jmx.core.transport.TransportFactory;

/**
 * An MBean that shows, searches, mails and sends to support one file.
 */
public abstract class FileViewer extends SelfAwareMBean implements FileViewerMBean
{
	/**
	 * Fixed for the life of the viewer, but every operation reopens it, so changes on disk show up
	 * in the next call.
	 */
	private final File file;

	protected FileViewer(Class mbeanInterface, File file) throws NotCompliantMBeanException
	{
		super(mbeanInterface);
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}

	@Override
	public String getPath()
	{
		return file.getPath();
	}

	/** All lines of the file. */
	public String[] viewFile() throws IOException
	{
		// Passes -1 for both bounds, which the FileViewerMBean doc treats as taking every line.
		return viewFile(-1, -1);
	}

	@Override
	public String[] viewFile(long offset, long maxLines) throws IOException
	{
		try (BufferedReader reader = openReader())
		{
			return MBeanUtilities.tail(reader, offset, maxLines, true);
		}
	}

	@Override
	public String[] searchFile(String regex, boolean ignoreCase) throws IOException
	{
		try (BufferedReader reader = openReader())
		{
			return MBeanUtilities.searchText(reader, regex, ignoreCase);
		}
	}

	@Override
	public void emailTextFile(String addresses, String subject, long offset, long maxLines) throws IOException
	{
		String subj = MBeanUtilities.cleanupString(subject, null);
		// A null or blank subject falls back to the file's path.
		if (subj == null)
			subj = file.toString();
		// The emailer is fetched before the arguments are evaluated, so with no mail host the
		// IllegalStateException comes before the file is read.
		Emailer.getInstance(this, true).sendEmail(addresses, subj, new Emailer.SimpleTextProvider(String.join("\r\n", viewFile(offset, maxLines))));
	}

	@Override
	public void sendFileToSupport(long caseNumber, String description) throws Exception
	{
		Map<String, Object> attributes = Transport.createAttributes(caseNumber, description);
		// Transport keeps only the last name component, so the copy lands in the case folder under
		// the file's bare name.
		attributes.put(Transport.FILENAME, file.getName());
		try (OutputStream out = TransportFactory.getSupportTransport().getOutputStream(attributes))
		{
			// Copies bytes unchanged, unlike viewFile, which decodes them as UTF-8.
			Files.copy(file.toPath(), out);
		}
	}

	/** Deregisters this viewer; it is not used after. */
	public void destroy()
	{
		deregister();
	}

	private BufferedReader openReader() throws IOException
	{
		InputStream in = new FileInputStream(file);
		return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	}
}
