package com.ptc.wa.send;

import wt.phonehome.queue.SendQueueManager;
import wt.util.WTException;

/**
 * Sends the created usage reports: the schedule queue calls sendReportFromQueue with the report
 * folder. Sending goes through the transport of the installation.
 */
public final class WAReportSendManager {

	/**
	 * No instances are made; the class only offers a static queue target.
	 */
	private WAReportSendManager() {
	}

	/** Queue target: one attempt at sending the report of the given folder. */
	public static void sendReportFromQueue(Integer retryCount, String reportPath) throws WTException {
		// Both arguments are passed on unchanged, and a WTException from the queue manager reaches
		// the queue.
		SendQueueManager.sendReportFromQueue(retryCount, reportPath);
	}
}
