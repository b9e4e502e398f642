/*
 * A localizable resource bundle with one message key; its default text is given by the RBEntry
 * value.
 */
package com.ptc.wa.create;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("com.ptc.wa.create.createResource")
public class createResource extends WTListResourceBundle {

	@RBEntry("FAILED")
	public static final String COLLECT_EXECUTIONLOG_FAILED = "COLLECT_EXECUTIONLOG_FAILED";
}
