package wt.sysadm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTProperties;

/**
 * Reads a web server access log and collects resources with the given extensions that were
 * requested after the last successful HttpRequestLogUtilStart.jsp request, optionally filtered to
 * one client address.
 */
public class HttpRequestLogUtil {

	private static final Logger logger = LogR
			.getLogger(HttpRequestLogUtil.class.getName());

	private static final String APACHE_ACCESS_LOG_PATH_PROP_NAME = "wt.apache.access.log.path";

	private static final String LOG_UTIL_RESOURCE_LINE = "wtcore/jsp/wt/sysadm/HttpRequestLogUtilStart.jsp";

	private static final String[] DEFAULT_FILE_EXTENTIONS = { ".class", ".ser",
			".properties" };

	/**
	 * These delimiters split the common log format on brackets, quotes and spaces, giving the
	 * token positions described in searchLog.
	 */
	private static final String DELIMS = "[]\" ";

	private static final WTProperties WT_PROPS;

	private static final List<String> DEFAULT_IGNORABLE_ERROR_CODES;

	private final List<String> ignorableErrorCodes;

	private final String webappName;

	private final String[] fileExtentions;

	private final String logFilePath;

	private final Set<String> resources = new TreeSet<>();

	static {
		try {
			WT_PROPS = WTProperties.getLocalProperties();
		} catch (IOException e) {
			logger.error("Failed to get wt.properties.", e);
			throw new ExceptionInInitializerError(e.getLocalizedMessage());
		}

		// The verbose flag sets this class's logger level for the whole JVM at class load time.
		if (WT_PROPS.getProperty("wt.sysadm.verbose", false)) {
			logger.setLevel(Level.TRACE);
		} else {
			logger.setLevel(Level.INFO);
		}

		List<String> defaultCodes = new ArrayList<String>(1);
		defaultCodes.add("404");
		DEFAULT_IGNORABLE_ERROR_CODES = Collections.unmodifiableList(defaultCodes);
	}

	public HttpRequestLogUtil(String[] fileExtentions, List<String> ignorableErrorCodes, String webappName)
			throws IllegalStateException {
		this(fileExtentions, ignorableErrorCodes, webappName, null);
	}
	
	public HttpRequestLogUtil(String[] fileExtentions, List<String> ignorableErrorCodes, String webappName, String logFilePath)
			throws IllegalStateException {

		// A null or empty extension array falls back to .class, .ser and .properties. A null
		// error-code list falls back to ignoring 404 only.
		if (fileExtentions == null || fileExtentions.length == 0) {
			fileExtentions = DEFAULT_FILE_EXTENTIONS;
		}
		this.fileExtentions = fileExtentions;

		if (ignorableErrorCodes == null) {
			ignorableErrorCodes = DEFAULT_IGNORABLE_ERROR_CODES;
		}
		this.ignorableErrorCodes = ignorableErrorCodes;

//		The webapp name is the last part of the code base, something like '/Windchill'.
		if (webappName != null) {
			this.webappName = webappName;
		} else {
			this.webappName = "";
		}
//		This should be the name of the apache web server log file. If not provided, we will try to get it from wt.properties
		if (logFilePath == null || logFilePath.length() == 0) {
			this.logFilePath = WT_PROPS.getProperty(APACHE_ACCESS_LOG_PATH_PROP_NAME);
		} else {
			this.logFilePath = logFilePath;
		}

		// A path is required, either passed in or taken from wt.properties; otherwise construction
		// fails.
		if (this.logFilePath == null || this.logFilePath.length() == 0) {
			throw new IllegalStateException("No log file was specified! Please provide one or define one in the " + APACHE_ACCESS_LOG_PATH_PROP_NAME + " property.");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("searching for the following file extentions: ");
			for (String ext : this.fileExtentions) {
				logger.debug(ext);
			}
			logger.debug("ignoring the following error codes: " + this.ignorableErrorCodes);
			logger.debug("webAppName = " + this.webappName);
			logger.debug("log file = " + this.logFilePath);
		}


	}

	/**
	 * Results accumulate in the instance's sorted set, so a second call returns the union of both
	 * searches. An empty or null address matches every client.
	 */
	public Object[] searchLog(String clientAddress) {
		if (clientAddress == null) {
			clientAddress = "";
		}

		if (logger.isDebugEnabled()) {
			logger.debug("searching for client ip address of '"
					+ clientAddress + "'.");
		}

		FileReader reader = null;
		BufferedReader lineReader = null;
		try {
			File logFile = new File(logFilePath);
//			Get our stream to the file
			reader = new FileReader(logFile);
			lineReader = new BufferedReader(reader);
			// The cast to int limits the mark read-ahead to logs under 2 GB. Byte counts from
			// getBytes use the default charset, and line terminators are not subtracted, so
			// logSize only shrinks.
			int logSize = (int) logFile.length();
//			mark start of log files; the read-ahead limit must exceed the whole file, or reaching its end invalidates the mark
			lineReader.mark(logSize + 1);
			String logLine = lineReader.readLine();

//			Find the start of the last run: the last LOG_UTIL_RESOURCE_LINE request with a 200 series code.
//			This can also be further qualified by a specific client ip address, but if the caller doesn't care,
//			they can just pass in null and we will check for all ip addresses.
			while (logLine != null) {
				logSize -= logLine.getBytes().length;
				StringTokenizer lineTokens = new StringTokenizer(logLine, DELIMS);
				// A blank or short line makes nextToken throw NoSuchElementException, which is not
				// caught here and propagates to the caller.
				String client = lineTokens.nextToken();
//				log line looks like this:
//				127.0.0.1 - - [03/Apr/2012:13:14:38 -0400] "GET /Windchill/wtcore/jsp/wt/sysadm/HttpRequestLogUtilStart.jsp HTTP/1.1" 200 121
//				so take the following tokens:
//				tok 1 = 127.0.0.1
//				tok 2 = -
//				tok 3 = -
//				tok 4 = 03/Apr/2012:13:14:38
//				tok 5 = -0400
//				tok 6 = GET
//				tok 7 = /Windchill/wtcore/jsp/wt/sysadm/HttpRequestLogUtilStart.jsp
//				tok 8 = HTTP/1.1
//				tok 9 = 200
//				tok 10 = 121
//				so first skip client to tok 2
				lineTokens.nextToken();
//				tok 3
				lineTokens.nextToken();
//				tok 4
				lineTokens.nextToken();
//				tok 5
				lineTokens.nextToken();
//				tok 6
				lineTokens.nextToken();
//				tok 7
				String resource = lineTokens.nextToken();
				if (resource.indexOf(LOG_UTIL_RESOURCE_LINE) != -1) {
					boolean shouldQuiteSearching200 = true;
					try {
//						skip the HTTP version
						lineTokens.nextToken();
//						grab the status code
						int statusCode = Integer.parseInt(lineTokens.nextToken());
//						check to see if the status code is in the 200 series. if not, we need to keep searching for a good 200
						if (statusCode / 100 != 2) {
							shouldQuiteSearching200 = false;
						}
					} catch (NumberFormatException e) {
						logger.error("Error checking status code for last HttpRequestLogUtil run.", e);
					}
					if (shouldQuiteSearching200) {
//						A LOG_UTIL_RESOURCE_LINE with a 200 status code from a given client ip address (or if they didn't provide one)
//						so this is going to be the start of our log file. Mark it and start looking for resources
						if (clientAddress.length() == 0 || clientAddress.equals(client)) {
							// Re-marking moves the start forward, so the last matching request
							// wins. The read-ahead limit must cover the rest of the file for reset
							// to work.
							lineReader.mark(logSize);
						}
					}
				}

//				Get the next line of the log
				logLine = lineReader.readLine();
			}
//			Moves to start of log lines that need to be searched
			lineReader.reset();
			logLine = lineReader.readLine();
//			Search all the lines to find resources that have one of the extensions we are looking for
			while (logLine != null) {
				boolean ignorableResponseCode = false;
				StringTokenizer lineTokens = new StringTokenizer(logLine, DELIMS);
				String client = lineTokens.nextToken();
				if (clientAddress.length() == 0 || client.equals(clientAddress)) {
					lineTokens.nextToken();
					lineTokens.nextToken();
					lineTokens.nextToken();
					lineTokens.nextToken();
					lineTokens.nextToken();
					String resource = lineTokens.nextToken();
//					Now we need the status code and version from the resource. Usually get the version right, then the code
//					but we will be safe and get all the remaining tokens.
					while (lineTokens.hasMoreTokens()) {
						String httpVerOrStatus = lineTokens.nextToken();
						// Any token after the resource that equals an ignorable code drops the
						// line, including the response size if it happens to match.
						if (ignorableErrorCodes.contains(httpVerOrStatus)) {
							ignorableResponseCode = true;
//							No need to check the remaining tokens
							break;
						}
					}

					if (!ignorableResponseCode) {
						for (String ext : fileExtentions) {
							if (resource.endsWith(ext)) {
//							Cut everything up to and including the webapp name and keep up to the extension,
//							e.g. /Windchill/netmarkets/extjs/ext-all-sandbox.js becomes netmarkets/extjs/ext-all-sandbox.js
								String trimmed = resource.substring(resource.indexOf(webappName) + webappName.length());
								// This keeps up to the first occurrence of the extension, e.g.
								// "/a.class/x.class" becomes "a.class".
								trimmed = trimmed.substring(0, trimmed.indexOf(ext) + ext.length());
								if (trimmed.startsWith("/"))
									trimmed = trimmed.substring(1);
								resources.add(trimmed);
								break;
							}
						}
					}
				}
				logLine = lineReader.readLine();
			}
		} catch (IOException e) {
			logger.debug(e.getLocalizedMessage(), e);
		} finally {
			if (lineReader != null) {
				try {
					lineReader.close();
				} catch (IOException e) {
					logger.debug(e.getLocalizedMessage(), e);
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.debug(e.getLocalizedMessage(), e);
				}
			}
		}

		return resources.toArray();
	}

	/**
	 * Admins come from a comma-separated wt.sysadm.administrators list. Only when that yields no
	 * names is the default administrator name used. Matching is exact and case-sensitive.
	 */
	public static boolean isSysadmAdmin(String userName) {
		String sysadmAdmins = WT_PROPS.getProperty("wt.sysadm.administrators", "");
		StringTokenizer namesToks = new StringTokenizer(sysadmAdmins, ",");
		List<String> admins = new ArrayList<String>();
		while (namesToks.hasMoreTokens()) {
			String token = namesToks.nextToken().trim();
			admins.add(token);
		}

		if (admins.isEmpty()) {
			String defaultAdmin = WT_PROPS.getProperty("wt.admin.defaultAdministratorName");
			if (defaultAdmin != null) {
				admins.add(defaultAdmin.trim());
			}
		}

		return !admins.isEmpty() && admins.contains(userName);
	}
	
	public static void main(String[] args) {

		try {
			if (args.length < 1) {
				logger.warn("No log file specified.  Will attempt to use wt.properties.");
			}

			String webappName = null;
			String logPath = args.length > 0 ? args[0] : null;

			String clientIp = args.length > 1 ? args[1] : "";
			if (clientIp == null || clientIp.length() == 0) {
				logger.warn("No client IP specified.  Searching for all users.");
			}

			// The last path segment of the codebase, including its leading slash, becomes the
			// webapp name, e.g. ".../Windchill" gives "/Windchill". A codebase with no slash
			// throws.
			String codebase = WT_PROPS.getProperty("wt.server.codebase", null);
			if (codebase != null) {
//				keep only the last path segment of the codebase, e.g. '/Windchill'
				codebase = codebase.substring(codebase.lastIndexOf("/"));
				webappName = codebase;
			}

			HttpRequestLogUtil logUtil = new HttpRequestLogUtil(HttpRequestLogUtil.DEFAULT_FILE_EXTENTIONS, HttpRequestLogUtil.DEFAULT_IGNORABLE_ERROR_CODES, webappName, logPath);
			Object[] resources = logUtil.searchLog(clientIp);
			if (resources != null) {
				for (Object object : resources) {
					logger.info(object.toString());
				}
			}
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}
}
