package com.ptc.wa.create;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import wt.phonehome.PhoneHomeTuningParameters;
import wt.phonehome.queue.CreateQueueManager;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Creates the usage reports: the schedule queue calls generateReportFromQueue, and the reports
 * are written below the report home of the installation.
 */
public final class WAReportCreationManager {

	/** The report home, relative to the installation folder. */
	public static final String REPORT_HOME_RELT = PhoneHomeTuningParameters.REPORT_HOME;

	private WAReportCreationManager() {
	}

	/** The canonical path of the report home. */
	public static String getReportHomePath() {
		try {
			// The path is worked out again on every call. Reading the server properties and making
			// the path canonical can both throw IOException.
			return new File(WTProperties.getServerProperties().getProperty("wt.home"), REPORT_HOME_RELT).getCanonicalPath();
		} catch (IOException e) {
			// The IOException is rethrown unchecked, so callers need no throws clause for a path
			// lookup.
			throw new UncheckedIOException(e);
		}
	}

	/** Queue target: one attempt at creating the report. */
	public static void generateReportFromQueue(Integer retryCount) throws WTException {
		// The retry count is passed on unchanged, and a WTException from the queue manager reaches
		// the queue.
		CreateQueueManager.generateReportFromQueue(retryCount);
	}
}
