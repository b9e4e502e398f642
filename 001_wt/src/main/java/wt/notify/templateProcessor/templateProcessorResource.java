/*
 * Holds the messages for template processors; its identifier is the RESOURCE name that
 * BasicNotificationTemplateProcessor uses.
 */
package wt.notify.templateProcessor;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the notification template processors.
 */
@RBUUID("wt.notify.templateProcessor.templateProcessorResource")
public class templateProcessorResource extends WTListResourceBundle {

	/**
	 * The pattern passes its first insert through unchanged, so setSubject("Part 42 changed")
	 * yields that exact subject.
	 */
	@RBEntry("{0}")
	public static final String SUBJECT_TEXT = "0";
}
