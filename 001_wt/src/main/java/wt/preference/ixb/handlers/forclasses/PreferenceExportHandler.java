/*
 * Runs an export of a list of objects and keeps the resulting document so it can be written to a
 * file. doExport creates an exporter, exports each object with the given title and mechanism, and
 * then finalizes the export. storeDocument keeps the document it receives, and writeToFile saves
 * that document to the path given to the constructor.
 */
package wt.preference.ixb.handlers.forclasses;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainerRef;
import wt.ixb.impl.doc.IxbDomDocument;
import wt.ixb.publicforapps.ApplicationExportHandlerTemplate;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.IxbHelper;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * This handler exports preference objects and writes the resulting document to a file. 
 * 
 */

public class PreferenceExportHandler extends ApplicationExportHandlerTemplate {

	private String expFile = null;
	private static Logger logger = LogR.getLogger("wt.preference");
	
	private String version=null;
	private String userName=null;
	private static String eol =  System.getProperty("line.separator");
	
	IxbDomDocument prefDomDocument;

	public PreferenceExportHandler(String fileName, String version, String userName){		
		expFile = fileName;
		this.version = version;
		this.userName = userName;		
	}

	public void storeLogMessage(String resource, String message, Object[] params) throws WTException{
		String logMessage = new WTMessage(resource, message, params).getLocalizedMessage();
		logger.debug(logMessage);
	}

	public void doExport(Object objects, WTContainerRef context, String title, String mechanismForFinalObjectSet)
		throws WTException 
	{
		logger.debug("In PreferenceExportHandler:doExport");

		// objects must be an ArrayList; any other type makes this cast throw ClassCastException.
		ArrayList objectList = (ArrayList) objects; 

		logger.debug("In PreferenceExportHandler:doExport: Total number of objects to be exportes = "+objectList.size());

		// The exporter is created with this handler, the given context and title, and the action
		// name "Export_NoAction".
		Exporter exporter = IxbHelper.newExporter(this, context, title, null, null, "Export_NoAction");
		for ( Object object : objectList ) {
			exporter.doExport(object, title, mechanismForFinalObjectSet);
		}
		exporter.finalizeExport();
	}
	
	public String storeDocument(IxbDomDocument domDocument) throws WTException 
	{
		prefDomDocument =  domDocument; 
		// Keeps the document for writeToFile and returns its string form.
		return prefDomDocument.toString();
	}	
	
	public void writeToFile() throws WTException {
		// Needs storeDocument to have run first, otherwise prefDomDocument is null; the file is
		// stored with the DTD name standardX20.dtd.
		prefDomDocument.store(new File(expFile),"standardX20.dtd" );
	}
}
