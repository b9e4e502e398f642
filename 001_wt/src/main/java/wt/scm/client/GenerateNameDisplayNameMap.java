/*
 * Implements the "getInternalNames" command, which writes InternalNameToDisplayNameMap.csv
 * containing display-name information for the object type given by -t in a chosen locale. execute
 * picks and checks the output directory, and generateFile validates the locale and writes the text
 * as UTF-8. generateInformation obtains that text by having MethodServerAccess invoke
 * generateInformation_Server on the method server with this object as the target, which is why the
 * class implements RemoteAccess and Serializable. On the server the WTContext locale is switched
 * for the delegate call and then restored. Failures are reported as a CommandException carrying
 * the innermost cause's message.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;
import com.ptc.windchill.bac.BACResource;
import com.ptc.windchill.bac.delegates.BACDisplayNameDelegate;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import wt.facade.cli.CommandAttribute;
import wt.facade.cli.CommandOption;
import wt.facade.cli.CommandPrinter;
import wt.facade.cli.MethodServerAccess;
import wt.facade.cli.OptionsAttribute;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.services.ac.DefaultServices;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * -t is the only required option; the output directory and locale have defaults in execute and
 * generateFile.
 */
@CommandAttribute(
	      description = "Generate display names for internal names For objects.",
	      name = "getInternalNames",
	      optionsAttribute = {
	         @OptionsAttribute(longName = "help", shortName = "h", description = "HELP_OPTION_DESCRIPTION", hasArg = false, isArgValueRequired = false, isRequired = false, rbName = "wt.facade.cli.WncCMDRB"),
	         @OptionsAttribute(longName = "user", shortName = "u", description = "USER_NAME", hasArg = true, isArgValueRequired = true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
	         @OptionsAttribute(longName = "password", shortName = "p", description = "USER_PWD", hasArg = true, isArgValueRequired = true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
	         @OptionsAttribute(longName = "locale", shortName = "l", description = "USER_LOCALE", hasArg = true, isArgValueRequired = true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
	         @OptionsAttribute(longName = "outputdir", shortName = "o", description = "OUTPUT_DIR_FOR_MAPPING_FILE", hasArg = true, isArgValueRequired = true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
	         @OptionsAttribute(longName = "objectType", shortName = "t", description = "OBJECT_TYPE_FOR_INTERNAL_NAME", hasArg = true, isArgValueRequired = true, isRequired = true, rbName = "wt.scm.client.SCMClientResource"),
       }	   
	)
public class GenerateNameDisplayNameMap extends AbstractBACCommand  implements RemoteAccess, Serializable {
     private static final long serialVersionUID = 1L;
     // invoke receives this class name to locate generateInformation_Server.
     private static final String CLASSNAME = GenerateNameDisplayNameMap.class.getName();
     private static Logger log = LogR.getLogger(GenerateNameDisplayNameMap.class.getName());
     // The file name is fixed, so each run rewrites the same file in the chosen directory.
     private static String FILE_NAME = "InternalNameToDisplayNameMap.csv";
     
     // generateInformation replaces server on every call, using the user resolved for that call.
     protected MethodServerAccess server = null;
     
     public GenerateNameDisplayNameMap() {
          this.COMMAND_NAME = "getInternalNames";
     }
     
     @Override
     public void prepareCommand(Object object) throws Exception {
     }
  
     @Override
	public Object execute() throws CommandException {
          try {
               SCMClientHelper.authenticate(this.definition);
               String outputDir = SCMClientHelper.getOptionValue("o", this.definition);
               
               // Without -o, the directory is the wt.temp local property plus "bac", and its last
               // level is created if missing. A directory given with -o must already exist and be
               // writable.
               if (outputDir == null) {
                   WTProperties localProps = WTProperties.getLocalProperties();
                   outputDir = localProps.getProperty("wt.temp") + File.separator + "bac";
                   File outputDirFile = new File(outputDir);
                   if (!outputDirFile.exists())
                   {
                     outputDirFile.mkdir();
                   }
               } else {
                    validatePath(outputDir);
               }
               
               generateFile (outputDir);
               System.out.println(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "NAME_MAPPING_FILE_GENERATED", new Object[]{outputDir + File.separator + FILE_NAME}));
          }
          catch (Exception ex) {
            // Unwraps to the root cause, so the CommandException shows the deepest message in the
            // chain.
            Throwable cause = ex;
            while (cause.getCause() != null) {
              cause = (Exception)cause.getCause();
            }
            log.debug("An exception occured while executing command definition.");
            throw new CommandException(cause.getLocalizedMessage());
          }
          return null;
     }

     
     private void generateFile (String outputDir) throws WTException {
          String localeStr = SCMClientHelper.getOptionValue("l",this.definition);
          String itemIdentifier = SCMClientHelper.getOptionValue("t",this.definition);
          // With no -l, the JVM default locale is used as a language tag without further checks. A
          // given tag must carry both language and country, so "en-US" passes while "en" raises
          // INVALID_LOCALE.
          if (localeStr == null) {
               localeStr = Locale.getDefault().toLanguageTag();
          }
          
          else {
               Locale locale = Locale.forLanguageTag(localeStr);
               if (locale.getLanguage() == null || "".equals(locale.getLanguage()) || locale.getCountry() == null || "".equals(locale.getCountry())) {
                    throw new WTException(SCMClientResource.class.getName(), "INVALID_LOCALE", new Object[]{localeStr});
               }
          }
          
          // The whole text is produced before the write, so a failed server call leaves any
          // existing file untouched.
          String filePathStr = outputDir + File.separator + FILE_NAME;
          File filePath = new File (filePathStr);
          String list = generateInformation(itemIdentifier, localeStr);
          
          try {
               // The file is written as UTF-8.
               FileUtils.writeStringToFile(filePath, list, "UTF-8");
          } catch (IOException e) {
               throw new WTException (e);
          }
     }
     private String  generateInformation(String itemIdentifier, String localeStr) throws WTException {
          // An absent or empty -u falls back to the session user, and the server call runs as that
          // user.
          String user = SCMClientHelper.getOptionValue("u",this.definition);
          if (user == null || user.isEmpty()) {
               user = SCMClientHelper.getSessionUser();
          }
          
          server = new MethodServerAccess(user);
          String list = "";
          
          try {
               // The method is called by name, with the class name, this as the target and two
               // String parameter types. The result is cast to String. Remote and invocation
               // failures are unwrapped to their root message.
               list = (String)this.server.invoke("generateInformation_Server", CLASSNAME, this,
                         new Class[] { String.class,String.class}, new Object[] { itemIdentifier, localeStr});
          }
          catch (RemoteException | InvocationTargetException e) {
               Throwable cause = e;
               while (cause.getCause() != null) {
                    cause = cause.getCause();
               }
               throw new CommandException(cause.getLocalizedMessage());
          }
          return list;
     }
     
     //Called remotely using this.server.invoke(methodName, delegateClass, objTosetContext, argoList, objList)
     @SuppressWarnings("unchecked")
     public String generateInformation_Server (String itemIdentifier, String localeStr) throws WTException {
          // Runs on the method server. The requested locale applies only while the delegate is
          // used, and finally restores the original locale even if the lookup or delegate throws.
          Locale locale = Locale.forLanguageTag(localeStr);
          Locale originalLocale = WTContext.getContext().getLocale();
          String list = "";
          try {
               WTContext.getContext().setLocale(locale);
               // The delegate is selected by the object type string. A null result means no
               // delegate is registered for it, which is reported as INVALID_OBJECT_TYPE from
               // BACResource.
               BACDisplayNameDelegate delegate = (BACDisplayNameDelegate) DefaultServices.getService(null, BACDisplayNameDelegate.class, itemIdentifier);
               
               if (delegate == null)  {
                    throw new WTException(BACResource.class.getName(), "INVALID_OBJECT_TYPE", new Object[]{itemIdentifier});
               }
               
               list = delegate.getDisplayNameInfo();
          } finally {
               WTContext.getContext().setLocale(originalLocale);
          }
          return list;
     }
           
     @Override
	public void showOutput(Object object) {
     }

     @Override
  public void showUsage(CommandPrinter printer) throws CommandException {
    System.out.println("Usage:");
    
    String out = "\t" + this.COMMAND_NAME + " [--user <user>] [--password <password>]" + " [--outputdir <outputdir>] [--locale <locale>]" + " [--objectType <objectType>] [--help]";
    
    System.out.println(out);
    printOptions();
  }
	  
	  // Prints the "Options:" header only when options exist. Each row pads the name to 30
	  // characters and the description to 100.
	  private void printOptions() {
	    System.out.println("");
	    Collection<CommandOption> c = getDefinition().getOptions().values();
	    Iterator<CommandOption> itr = c.iterator();
	    if (itr.hasNext()) {
	      System.out.println("Options:");
	    }
	    while (itr.hasNext()) {
	      CommandOption option = (CommandOption)itr.next();
	      String sName = "\t-" + option.getShortName() + " | --" + option.getLongName();
	      String sDesc = option.getDescription();
	      System.out.println(String.format("%-30s %-100s", new Object[] { sName, sDesc }));
	    }
	  }
	  
	  // Rejects a missing path or non-directory with INVALID_OUTPUT_DIR_PATH, and an unwritable
	  // directory with NO_WRITE_PERMISSION_ON_FILE.
	  private void validatePath(String filePath)
	    throws WTException
	  {
	    File file = new File(filePath);
	    boolean exists = file.exists();
	    
	    if ((!exists) || (!file.isDirectory())) { 
	      throw new WTException(SCMClientResource.class.getName(), "INVALID_OUTPUT_DIR_PATH", new Object[] { filePath });
	    }
	    
	    if (!file.canWrite()) {
	      throw new WTException(SCMClientResource.class.getName(), "NO_WRITE_PERMISSION_ON_FILE", new Object[] { filePath });
	    }
	  }

}
