/*
 * Prints a one-line usage synopsis for a command from its definition's options: the command name,
 * then each option as "--long <long>". Required options are printed bare and optional ones in
 * brackets. Options with mutually exclusive partners are printed as one group.
 */
package wt.scm.client;

import java.util.ArrayList;
import java.util.Iterator;

import wt.facade.cli.CLIPrinter;
import wt.facade.cli.CommandOption;

 public class BACCLIPrinter extends CLIPrinter {

	public BACCLIPrinter(CLIPrinter printer) {
		// Reuses the wrapped printer's command, lookup key and stream, so output goes to the same
		// place.
		super(printer.getCmd(), printer.getLookupKey(), printer.getStream());
	}
	
	protected void printCommandUsage() {
		getStream().println("Usage:");
		getStream().print("\t" + getCmd().getDefinition().getName());
		Iterator it = getCmd().getDefinition().getOptions().values().iterator();
		// Holds the short names already printed in a mutex group, so later partners from that
		// group are skipped.
		ArrayList<String> addedChars = new ArrayList<String>();
		while (it.hasNext()) {
			CommandOption cmdOpt = (CommandOption)it.next();
			if (addedChars.contains(cmdOpt.getShortName())) {
				continue;
			}
			//printing mutually exclusive options together
			if (cmdOpt.getMutexOptions() != null && cmdOpt.getMutexOptions().length > 0) {
				addToMeOptions(addedChars, cmdOpt.getMutexOptions());
				showMEOptionHelp(cmdOpt);
			} else if (cmdOpt.isRequired()) {
				// A required option with a value prints as " --number <number>", while an optional
				// flag prints as " [--force]".
				getStream().print(" --" + cmdOpt.getLongName());
				if (cmdOpt.hasArg()) {
					getStream().print(" <" + cmdOpt.getLongName() + ">");
				}//otherwise no value is required so the command is complete
			} else if (!cmdOpt.isRequired()) {
				getStream().print(" [--" + cmdOpt.getLongName());
				if (cmdOpt.hasArg()) {
					getStream().print(" <" + cmdOpt.getLongName() + ">");
				}//otherwise no value is required so the command is complete
				getStream().print("]");
			}
		}
	}

 	
 }
