package wt.scm.client;

import com.ptc.core.command.common.CommandException;

import org.apache.log4j.Logger;

import wt.facade.cli.AbstractCommand;
import wt.facade.cli.CLIPrinter;
import wt.facade.cli.CRLogger;
import wt.facade.cli.CommandPrinter;

 /**
  * Base for BAC CLI commands. Subclasses supply the prepare, execute and output steps.
  */
 public abstract class AbstractBACCommand extends AbstractCommand {
 	
 	/**
 	 * Each command instance holds this logger. Subclasses may override getLogger to return null
 	 * instead.
 	 */
 	CRLogger logger = CRLogger.getInstance();
 	
 	/**
      * prepares specified command to be executed.
      */
 	abstract public void prepareCommand(Object cmd) throws Exception;

     /**
      * returns Logger instance that should be used for this command.
      * Two options:
      * a) the method returns server java logger (for logging on server side, command executed in the session of the user on server side)
      * b) the method returns null and thus logs to local disk (for "superusers" when command executed locally).
      */
 	public Logger getLogger() {
 		return logger.getLogger();
 	}
 	
     /**
      * executes command
      */
     abstract public Object execute()throws CommandException;

     abstract public void showOutput(Object result);	
	
     /**
      * Method shows the command usage.
      * can be overwritten to implement usage hooks
      * @param printer helper class to print the output
      * @throws CommandException
      */
 	public void showUsage(CommandPrinter printer) throws CommandException {
 		// The cast throws ClassCastException unless the printer is a CLIPrinter. Wrapping it gives
 		// the grouped usage layout.
 		BACCLIPrinter bacPrinter = new BACCLIPrinter( (CLIPrinter)printer );
 		bacPrinter.printUsage(System.out, this);
 	}
 }
