package wt.jmx.core.mbeans;

import java.io.IOException;

/**
 * Management interface of an MBean that shows, searches, mails and sends to support one file.
 */
public interface FileViewerMBean
{
	String getPath();

	/** The lines from line offset on (all when 0 or less), at most maxLines of the last ones (all when 0 or less). */
	String[] viewFile(long offset, long maxLines) throws IOException;

	/**
	 * The lines in which the regular expression is found anywhere; each line is a record of its
	 * own.
	 */
	String[] searchFile(String regex, boolean ignoreCase) throws IOException;

	/**
	 * Lines are chosen as in viewFile. A blank subject uses the file's path.
	 */
	void emailTextFile(String addresses, String subject, long offset, long maxLines) throws IOException;

	void sendFileToSupport(long caseNumber, String description) throws Exception;
}
