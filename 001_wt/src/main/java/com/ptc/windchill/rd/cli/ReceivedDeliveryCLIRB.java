/*
 * A list resource bundle of the localizable help texts for the received delivery command options.
 * Each constant holds the lookup key, and the RBEntry annotation above it gives the text for that
 * key.
 */
package com.ptc.windchill.rd.cli;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Descriptions of the options of the received delivery commands.
 */
@RBUUID("com.ptc.windchill.rd.cli.ReceivedDeliveryCLIRB")
public class ReceivedDeliveryCLIRB extends WTListResourceBundle {

    /**
     * Each key string equals its constant's name. Callers that look up a text by the old string
     * would miss it if only one of the two were renamed.
     */
    @RBEntry("Path of the delivery zip file to import.")
    public static final String RD_LOCATION_OPTION_DESCRIPTION = "RD_LOCATION_OPTION_DESCRIPTION";

    @RBEntry("Save the conflict resolutions applied during this import.")
    public static final String SAVE_APPLIED_RESOLUTIONS_DESCRIPTION = "SAVE_APPLIED_RESOLUTIONS_DESCRIPTION";

    @RBEntry("Use the default resolutions of conflicts.")
    public static final String USE_DEFAULT_RESOLUTIONS_DESCRIPTION = "USE_DEFAULT_RESOLUTIONS_DESCRIPTION";

    @RBEntry("Use the conflict resolutions saved before.")
    public static final String USE_SAVED_RESOLUTIONS_DESCRIPTION = "USE_SAVED_RESOLUTIONS_DESCRIPTION";
}
