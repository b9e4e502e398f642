/*
 * Implements the "export" command: it builds a BACSpec from the -s option, checks the output
 * directory and the optional modification time window, then calls BACHelper.service. With -v it
 * asks for an HTML preview report; otherwise it runs the export and prints a local download path
 * built from the returned URL. execute drives the whole flow, using validatePath, isValidFile and
 * getFileContents as helpers, while showUsage and printOptions print help taken from the command
 * definition. Any failure inside execute is unwrapped to its innermost cause and rethrown as a
 * CommandException that carries only that cause's message.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;
import com.ptc.windchill.bac.BACHelper;
import com.ptc.windchill.bac.BACSpec;
import com.ptc.windchill.bac.CollectionCategory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

import wt.facade.cli.CommandAttribute;
import wt.facade.cli.CommandOption;
import wt.facade.cli.CommandPrinter;
import wt.facade.cli.OptionsAttribute;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;

/**
 * -n and -t are the only required options, and the refresh option lists s in mutexOptions, so a
 * refresh run and an explicit object type or spec go together only if the CLI framework allows it.
 */
@CommandAttribute(
	      description = "Export a BACPackage",
	      name = "export",
	      optionsAttribute = {
	         @OptionsAttribute(longName = "help", shortName = "h", description = "HELP_OPTION_DESCRIPTION", hasArg = false, isArgValueRequired = false, isRequired = false, rbName = "wt.facade.cli.WncCMDRB"),
	         @OptionsAttribute(longName = "user", shortName = "u", description = "USER_NAME", hasArg = true, isArgValueRequired = true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
	         @OptionsAttribute(longName = "password", shortName = "p", description = "USER_PWD", hasArg = true, isArgValueRequired = true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
	         @OptionsAttribute(longName = "name", shortName = "n", description = "PACKAGE_NAME", hasArg = true, isArgValueRequired = true, isRequired = true, rbName = "wt.scm.client.SCMClientResource"),
	         @OptionsAttribute(longName = "description", shortName = "d", description = "PACKAGE_DESCRIPTION", hasArg = true, isArgValueRequired = true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
	         @OptionsAttribute(longName = "refresh", shortName = "r", description = "REFRESH_PACKAGE", hasArg = false, isArgValueRequired = false, isRequired = false, rbName = "wt.scm.client.SCMClientResource", mutexOptions="s"),
		     @OptionsAttribute(longName = "target", shortName = "t", description = "EXPORT_TARGET_FOR_DELIVERY", hasArg = true, isArgValueRequired = true, isRequired = true, rbName = "wt.scm.client.SCMClientResource"),
		     @OptionsAttribute(longName = "outputdir", shortName = "o", description = "OUTPUT_DIR", hasArg = true, isArgValueRequired = true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
		     @OptionsAttribute(longName = "objectType", shortName = "s", description = "OBJECT_TYPE", hasArg = true, isArgValueRequired = true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
		     @OptionsAttribute(longName = "previewOnly", shortName = "v", description = "PREVIEW_ONLY", hasArg = false, isArgValueRequired = false, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
		     @OptionsAttribute(longName = "modificationBeginTime", shortName = "b", description = "MODIFICATION_START_TIME", hasArg = true, isArgValueRequired = true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
		     @OptionsAttribute(longName = "modificationEndTime", shortName = "e", description = "MODIFICATION_END_TIME", hasArg = true, isArgValueRequired = true, isRequired = false, rbName = "wt.scm.client.SCMClientResource")
	      }	   
	)


public class ExportPackage extends AbstractBACCommand {
	  private static Logger log = LogR.getLogger(ExportPackage.class.getName());
	  
	  // showUsage prints COMMAND_NAME at the start of its usage line.
	  public ExportPackage() {
	    this.COMMAND_NAME = "export";
	  }
	  
	  public void prepareCommand(Object object) throws Exception {}
	  
	  public Logger getLogger() { return null; }
	  
	  public Object execute()
	     throws CommandException
	  {
	    try
	    {
	      SCMClientHelper.authenticate(this.definition);
	      String name = SCMClientHelper.getOptionValue("n", this.definition);
	      String description = SCMClientHelper.getOptionValue("d", this.definition);
	      String target = SCMClientHelper.getOptionValue("t", this.definition);
	      String outputDir = SCMClientHelper.getOptionValue("o", this.definition);
	      BACSpec spec = null;
	      // The definition is expected to hold CommandOption entries for r, v and s, because each
	      // lookup result is cast and dereferenced with no null check.
	      boolean refresh = ((CommandOption)this.definition.getOptions().get("r")).isPresent();
	      boolean printPreviewReport = ((CommandOption)this.definition.getOptions().get("v")).isPresent();
	      String modificationBeginTime = SCMClientHelper.getOptionValue("b", this.definition);
	      String modificationEndTime = SCMClientHelper.getOptionValue("e", this.definition);
	      
	      boolean isFileOrStr = false;
	      // A refresh run builds no spec, so spec reaches the service as null. Any other run must
	      // supply -s, or execution stops with BAC_SPEC_MISSING.
	      if (!refresh) {
			  if (((CommandOption)this.definition.getOptions().get("s")).isPresent()) {
	          String inputStr = SCMClientHelper.getOptionValue("s", this.definition);
	          
	          CollectionCategory category = null;
	          try {
	        	  
	        	    // When this feature check is off, -s must name a collection category. If it
	        	    // does not, toCollectionCategory throws WTInvalidParameterException, and the
	        	    // outer catch turns that into INVALID_OBJECT_TYPE listing every known
	        	    // category.
	        	    if (!BACHelper.isFeatureEnabled("2666518")) {
	        	        spec = BACSpec.newBACSpec(CollectionCategory.toCollectionCategory(inputStr)); //will throw error "INVALID_OBJECT_TYPE"if not found
	    			} else {
	    			     // When the feature check is on, a failed category lookup is only logged,
	    			     // so that the same input can be tried as a file path. isFileOrStr becomes
	    			     // true only when the input parsed as a category.
	    			     try {
	    			          category = CollectionCategory.toCollectionCategory(inputStr);
	    			          isFileOrStr = true;
	    			     }
	    			     catch (WTInvalidParameterException e) {
	    			          log.debug("invalid category ",e);
	    			     }

	    			     if (!isFileOrStr) { //inputStr is not a valid objectType/category, so check if its a spec file;
	                              // Input that is not a category must resolve to an existing,
	                              // readable regular file. Its UTF-8 text is then passed to
	                              // BACSpec.newBACSpec(String) in place of a category.
	                              Path path = isValidFile(inputStr); // returns null if its not a valid path of spec file
	                              if (path == null) {
	                                  WTMessage errMsg = new WTMessage(SCMClientResource.class.getName(), "INVALID_OBJECT_TYPE_OR_SPEC_FILE", null);
	                                  throw new WTException(errMsg);
	                              }
	                              String contents = getFileContents(path);
	                              spec = BACSpec.newBACSpec(contents);
	    			     }
	    			     else { // valid collection category/objectType was found. Fetch spec for that
	    			          spec = BACSpec.newBACSpec(category);
	    			     }
	    			}

	       
	          }
	          catch (WTInvalidParameterException e)
	          {
	            // Joins all categories with ", " and leaves no separator after the last one. For
	            // categories X, Y and Z the message argument is "X, Y, Z".
	            log.debug("An exception occured while getting spec file.", e);
	            CollectionCategory[] categoryArr = CollectionCategory.getCollectionCategorySet();
	            StringBuilder objTypes = new StringBuilder();
	            for (int i = 0; i < categoryArr.length; i++) {
	              objTypes.append(categoryArr[i]);
	              if (i != categoryArr.length - 1) {
	                objTypes.append(", ");
	              }
	            }
	            throw new WTException(SCMClientResource.class.getName(), "INVALID_OBJECT_TYPE", new Object[] { objTypes.toString() });
	          }
	        }
	        else
	        {
	          throw new WTException(SCMClientResource.class.getName(), "BAC_SPEC_MISSING", null);
	        }
	      }
	      
	      // The default output directory is the JVM's working directory. In both cases
	      // validatePath requires an existing, writable directory before anything is exported.
	      if (outputDir == null) {
	        outputDir = System.getProperty("user.dir");
	      }
	      validatePath(outputDir);
	      
	      // The pattern uses a 24-hour clock, and with leniency off, values such as month 13 or
	      // hour 25 are rejected instead of rolling over into the next field.
	      SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	      formatter.setLenient(false);
	      Date date = null;
	      Timestamp modifiedStartTime = null;
	      Timestamp modifiedEndTime = null;
	      try {
	        if (modificationBeginTime != null) {
	          date = formatter.parse(modificationBeginTime);
	          modifiedStartTime = new Timestamp(date.getTime());
	        }
	        if (modificationEndTime != null) {
	          date = formatter.parse(modificationEndTime);
	          modifiedEndTime = new Timestamp(date.getTime());
	        }
	      } catch (Exception ex) {
	        // A parse failure in either bound gives INVALID_DATE_FORMAT. A bound that was not
	        // supplied simply stays null and is passed on as null.
	        log.debug("An exception occured while formatting date(s).", ex);
	        throw new WTException(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "INVALID_DATE_FORMAT", null));
	      }
	      
	      // Only a start strictly after the end is rejected, so equal start and end times are
	      // accepted.
	      if ((modifiedStartTime != null) && (modifiedEndTime != null) && (modifiedStartTime
	        .after(modifiedEndTime))) {
	        throw new WTException(
	          WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "END_TIME_MUST_BE_GREATER_THAN_START_TIME", null));
	      }

	      
	      if (printPreviewReport) {
	        // The report goes straight into the output directory under the package name; for name
	        // pkg1 it is <outputDir>/pkg1_preview.html.
	        String previewReportLocation = outputDir + File.separator + name + "_preview.html";
	        // A false result means the user cannot read some or all objects. The warning is
	        // printed, but the report location is still announced.
	        boolean hasReadPermission = BACHelper.service.previewExport(name, description, target, previewReportLocation, spec, refresh, modifiedStartTime, modifiedEndTime);
	        if (!hasReadPermission) {
	          System.out.println(
	            WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "DO_NOT_HAVE_READ_PERMISSION_ON_SOME_OR_ALL", null));
	        }
	        System.out.println(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "REPORT_GENERATED", new Object[] {previewReportLocation }));
	      } else {
	        // Only the path of the returned URL is used, to name the file under outputDir. For a
	        // path "/d/My%20Pkg.zip", the decoded base name is "My Pkg", and the extension "zip"
	        // comes from the undecoded path, giving outputDir/My Pkg.zip.
	        String downloadURLString = BACHelper.service.export(name, description, target, refresh, outputDir, spec, modifiedStartTime, modifiedEndTime);
	        URL downloadURL = new URL(downloadURLString);
	        String fileName = URLDecoder.decode(downloadURL.getPath(), "UTF-8");
	        
	        String baseName = FilenameUtils.getBaseName(fileName);
	        String extenstion = FilenameUtils.getExtension(downloadURL.getPath());
	        String downloadPath = outputDir + File.separator + baseName + "." + extenstion;
	        System.out.println(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "EXPORTED_TO_DOWNLOAD_LOCATION", new Object[] { downloadPath }));
	      }
	      return null;
	    }
	    catch (Exception ex) {
	      // Follows getCause to the root, so the user sees the deepest message. A WTException
	      // wrapping an IOException, for example, reports the IOException's text.
	      Throwable cause = ex;
	      while (cause.getCause() != null) {
	        cause = cause.getCause();
	      }
	      log.debug("An exception occured while executing command definition.", cause);
	      throw new CommandException(cause.getLocalizedMessage());
	    }
	  }
	  
	  // A missing path, or one that is not a directory, gives INVALID_OUTPUT_DIR_PATH. An existing
	  // directory without write access gives NO_WRITE_PERMISSION_ON_FILE.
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
	  
	  // toRealPath resolves links and throws for paths that do not exist, so any exception yields
	  // null. A path is returned only if it is an existing, readable regular file.
	  private Path isValidFile(String input){
	       Path path = null;
	       try {
	            path = Paths.get(input).toRealPath();
	       } catch (Exception e) {
	            log.debug ("Failed to find file ", e);
	       }
	       return (path==null || !Files.exists(path) || !Files.isRegularFile(path) || !Files.isReadable(path)) ? null : path;
	  }
	  
	  // Reads the whole file as UTF-8. It returns null when the path is null or an IOException
	  // occurs.
	  private String getFileContents(Path path) {
	       String contents = null;
	       
	       if (path != null) {
	            try {
	                 byte[] fileBytes = Files.readAllBytes(path);
	                 contents = new String(fileBytes, StandardCharsets.UTF_8);
	            } catch (IOException e) {
	                 log.debug("failed to read file contents ", e);
	                 contents = null;
	            }
	       }
	       return contents; 
	  }
	  
	  public void showOutput(Object object) {}
	  
	  public void showUsage(CommandPrinter printer)
	    throws CommandException
	  {
	    System.out.println("Usage:");
	    
	    String out = "\t" + this.COMMAND_NAME + " [ --previewOnly] [--description <description>] [--user <user>]" + " [--password <password>] [--target <target>] [--objectType <objectType>] [--refresh]" + " " + " [--name <name>] [--outputdir <outputdir>] [--help]";
	    
	    System.out.println(out);
	    printOptions();
	  }
	  
	  // The "Options:" header is printed only when at least one option exists. Each row pads the
	  // "-s | --long" name to 30 characters and the description to 100.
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

}
