/*
 * Imports BAC received-delivery packages from the client side. A jar or zip is validated and
 * uploaded into the inbox of the container that a cabinet path resolves to, and it is turned into
 * received-delivery objects. Each delivery is then imported on the server, and the latest import
 * report is written out. Methods ending in _server run in the method server; their client-side
 * partners reach them by name through server.invoke, with this instance as the target, so settings
 * stored in the fields are read there. Deliveries are imported oldest zip first. For each one,
 * optional mapping and conflict-resolution files are attached, the result is recorded in the
 * caller's flagValues map, and the import task is awaited by polling. Most failures are logged and
 * turned into null, empty or message results rather than thrown.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;
import com.ptc.core.task.TaskEvent;
import com.ptc.core.task.TaskStatus;
import com.ptc.windchill.bac.BACImportHelper;
import com.ptc.windchill.bac.delivery.BACReceivedDelivery;
import com.ptc.windchill.classproxy.ZipChunkInfo;
import com.ptc.windchill.enterprise.dataops.server.DataopsUtil;
import com.ptc.windchill.rd.Inbox;
import com.ptc.windchill.rd.ReceivedDeliveryImportState;
import com.ptc.windchill.rd.cli.AbstractClientRecievedDelivery;
import com.ptc.windchill.rd.cli.ClientReceivedDeliveryHelper;
import com.ptc.windchill.rd.cli.ClientReceivedDeliveryInfo;
import com.ptc.windchill.rd.exception.ReceivedDeliveryException;
import com.ptc.windchill.rd.service.ReceivedDeliveryHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipException;

import javax.activation.UnsupportedDataTypeException;
import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Category;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.ExternalStoredData;
import wt.facade.cli.CRLogger;
import wt.facade.cli.MethodServerAccess;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Specialises the generic received-delivery client for BACReceivedDelivery. The inherited members
 * used here (server, createContentSet, validateReceivedDeliveryState,
 * validateReceivedDeliveryForImport) come from the base class, while this class supplies the
 * BAC-specific create, lookup, validation and wait hooks through BACImportHelper.service.
 */
public class BACClientReceivedDelivery extends AbstractClientRecievedDelivery<BACReceivedDelivery> {

	private static final long serialVersionUID = -249392978796180053L;
	/**
	 * Resource bundle key source for every localized message built in this class.
	 */
	private static final String MESSAGE_RESOURCE = SCMClientResource.class.getName();
	private static final String CLASSNAME = BACClientReceivedDelivery.class.getName();
	/**
	 * Log4j logger used mainly on the server-side paths; its appender chain is also searched by
	 * getLogFileLocation_server.
	 */
	private static final Logger serverlogger = LogR.getLogger(CLASSNAME);
	/**
	 * Logger used mainly on the client-facing paths to report errors and results.
	 */
	private static final CRLogger logger = CRLogger.getInstance();
	private static final String LOG_EXTENSION = ".csv";
	/**
	 * Import reports are written with this extension by getRDlogs_server.
	 */
	private static final String IMPORT_LOG_EXTENSION = ".html";
	
	/**
	 * Target folder for report files built in getRDlogs_server; it is read when that method runs,
	 * so it must be set before importing.
	 */
	private String outputDirectory;
	/**
	 * Optional XSL mapping file; when non-empty, importPackages uploads it to each delivery under
	 * the XSL_MAPPING_FILE role and sets mappingXSLFilePresent.
	 */
	private String mappingFilePath;
	/**
	 * Sent as a string to createSingleReceivedDelivery_server, which places it in the
	 * MethodContext under IgnoreTargetCheck only while a delivery is created.
	 */
	private String ignoreTargetCheckforGUID; 
	/**
	 * Optional conflict resolution XML; importPackages validates it against the XSD before
	 * uploading it to each delivery.
	 */
	private String conflictResolutionFilePath;
	/**
	 * Every remote call in this class goes through this server handle.
	 */
	public BACClientReceivedDelivery(MethodServerAccess server) {
		this.server = server;
	}

	/**
	 * Runs on the server: finds deliveries whose number is in the given array, ordered by
	 * zipCreationTime ascending, with access enforcement switched off for the query. For example,
	 * {"RD2","RD1"} where RD1's zip is older returns [RD1, RD2]. A null or empty array returns
	 * null.
	 */
	public ArrayList<BACReceivedDelivery> getRDsSortedByCreateTimeStamp_server(String arrRdNumbers[]) {

		ArrayList<BACReceivedDelivery> arrRds = null;
		String rdNumber = "";
		// Because enforce is true, the call below passes false and disables access checks, so
		// deliveries the session user cannot read are still returned.
		boolean enforce = true;
		if (arrRdNumbers != null && arrRdNumbers.length > 0) {
			arrRds = new ArrayList<BACReceivedDelivery>();
			QueryResult qr = null;
			try {
				QuerySpec allRDNumberQuery = new QuerySpec(BACReceivedDelivery.class);
				SearchCondition sc = new SearchCondition(new ClassAttribute(BACReceivedDelivery.class, "number"), "IN",
						new ArrayExpression(arrRdNumbers));
				// The index array {0} points the condition at the first and only class in the
				// query.
				allRDNumberQuery.appendWhere(sc, new int[] { 0 });
				// The false flag means not descending, so the oldest zip comes first and
				// importPackages imports in that order.
				OrderBy orderBy = new OrderBy(new ClassAttribute(BACReceivedDelivery.class, "zipCreationTime"), false);
				allRDNumberQuery.appendOrderBy(orderBy, new int[] { 0 });
				if (serverlogger.isDebugEnabled())
					serverlogger.debug("Queryspec - " + allRDNumberQuery.toString());
				// The returned previous setting is restored in the finally block, so the session's
				// enforcement state is put back even if the query throws.
				boolean isEnabled = SessionServerHelper.manager.setAccessEnforced(!enforce);
				try {
					qr = PersistenceHelper.manager.find(allRDNumberQuery);
				} catch(QueryException e1) {
					serverlogger.error(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "NO_RD_FOUND_FOR_NUMBER", new Object[] {rdNumber}));	
				}
				finally {
					SessionServerHelper.manager.setAccessEnforced(isEnabled);
				}
				// Copies results in query order, which keeps the timestamp sort.
				while (qr.hasMoreElements()) {
					BACReceivedDelivery rd = (BACReceivedDelivery) qr.nextElement();
					arrRds.add(rd);
				}
			} catch (WTException e1) {
				serverlogger.error(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "NO_RD_FOUND_FOR_NUMBER", new Object[] {rdNumber}));
			}
		}
		return arrRds;

	}

	/**
	 * Method to fetch BACReceivedDelivery using input RD Numbers. These found
	 * Received Delivery are sorted on the basis of creation time stamp; the oldest
	 * packages come first.
	 * 
	 * @param arrRdNumbers
	 * @return
	 */
	public ArrayList<BACReceivedDelivery> getRDsSortedByCreateTimeStamp(String arrRdNumbers[]) {
		// Client wrapper for the server lookup. On a remote failure it logs and returns null,
		// which importPackages treats as no deliveries found.
		ArrayList<BACReceivedDelivery> arrRds = null;
		try {
			arrRds = (ArrayList<BACReceivedDelivery>) server.invoke("getRDsSortedByCreateTimeStamp_server", CLASSNAME,
					this, new Class[] { String[].class }, new Object[] { arrRdNumbers });
		} catch (RemoteException | InvocationTargetException e) {
			logger.error(e.getMessage());
		}
		return arrRds;
	}

	/**
	 * This is the base method which fetches the input jar file ( along with
	 * meta.xml) from client, uploads it to server Once the file is uploaded,
	 * these files are imported into Windchill. In the end,
	 * list of Inventory Reports generated by import process is returned which help
	 * in analyzing the issue in case of failed import.
	 * 
	 * @param filePath - Jar file path selected from file chooser
	 * @param cAbinetPath Part Cabinet path selected from directory browser
	 * @return - list of Inventory Reports generated by import process
	 * @throws CommandException 
	 */
	public ArrayList<String> executeActions(String filePath, String cAbinetPath, HashMap<String, Boolean>flagValues) throws CommandException {
		// Runs the whole pipeline in order: validate the files, resolve the container, build the
		// content set, upload it into deliveries, then import them. Any exception is logged and
		// null is returned.
		ArrayList<String> arrLogFile = null;
		boolean validated = false;
		try {
			// The helpers take a list of paths, so the single chosen file is wrapped in a
			// one-element array.
			String[] arrFilePaths = new String[1];
			arrFilePaths[0] = filePath;
			// Validating zip or jar files and quit in case of validation failure
			ClientReceivedDeliveryHelper.validateZIPFiles(filePath, arrFilePaths);
			// Set only after validation passes, so only later failures add the CREATE_RD_FAILED
			// message that points to the server log location.
			validated = true;
			// The cabinet path becomes the container reference whose inbox receives the upload and
			// the new deliveries.
			ObjectReference oref = ClientReceivedDeliveryHelper.getContainerRefByPath(cAbinetPath);
			Vector vUploadFiles = createContentSet(oref, arrFilePaths);
			ArrayList<ClientReceivedDeliveryInfo> vect = upload(oref, vUploadFiles, arrFilePaths);
			arrLogFile = importPackages(vect,flagValues);

		} catch (Exception e) {
			if (e instanceof WTException)
				logger.error(((WTException) e).getLocalizedMessage(false));
			else
				logger.error(e.getLocalizedMessage());
			if (validated)
				logger.error(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "CREATE_RD_FAILED",
						new Object[] { getLogFileLocation() }));
		}
		return arrLogFile;
	}

	/**
	 * Method to fetch Inventory Report generated by import process for packages
	 * which are in input HashSet of Received Delivery
	 * 
	 * @param singleRecivedSet
	 * @return
	 * @throws WTException 
	 * @throws IOException 
	 */
	public ArrayList<String> getRDlogs_server(WTHashSet singleRecivedSet) throws WTException, IOException {

		// Runs on the server. For each delivery, it scans the SECONDARY contents for items
		// described as BAC_IMPORT_REPORT, keeps the one with the newest modify stamp, and writes
		// it to a new file. It returns one path per delivery, in set iteration order.
		ArrayList<String> arrLogFile = new ArrayList<String>();
		Iterator iter = null;
		try {
			iter = singleRecivedSet.persistableIterator();
		} catch (WTException e) {
			serverlogger.error(e.getMessage());
		}
		while (iter.hasNext()) {

			BACReceivedDelivery rd = (BACReceivedDelivery) iter.next();
			QueryResult reportQR = ContentHelper.service.getContentsByRole(rd, ContentRoleType.SECONDARY);
			// For package "PKG" and delivery number "7" the path is
			// <outputDirectory>/PKG_7_<millis>.html; the millisecond suffix keeps repeated
			// downloads for the same delivery apart.
			String rdLogFile = getOutputDirectory() + File.separator + rd.getPackageName() + "_"
					+ rd.getDeliveryNumber() + "_" + System.currentTimeMillis() + IMPORT_LOG_EXTENSION;
			if (serverlogger.isDebugEnabled())
				serverlogger.debug("writing report file to  " + rdLogFile);
			ApplicationData latestAppDataFile = null;
			while (reportQR.hasMoreElements()) {
				ApplicationData appData = (ApplicationData) reportQR.nextElement();
				String rdName = appData.getDescription();
				if("BAC_IMPORT_REPORT".equals(rdName) ) {
					if (latestAppDataFile == null) {
						latestAppDataFile = appData;
					} else {
						Timestamp previousAppDataTimeStamp = latestAppDataFile.getPersistInfo().getModifyStamp();
						Timestamp currentAppDataTimeStamp = appData.getPersistInfo().getModifyStamp();
						// The comparison is strict, so when two reports share a stamp the one seen
						// first is kept.
						if (currentAppDataTimeStamp.after(previousAppDataTimeStamp)) {
							latestAppDataFile = appData;
						}
					}
				}
			}
			ContentServerHelper.service.writeContentStream(latestAppDataFile, rdLogFile);
			arrLogFile.add(rdLogFile);
			if (serverlogger.isDebugEnabled())
				serverlogger.debug("Report file generated at " + rdLogFile);
		}

		return arrLogFile;
	}

	/**
	 * Download the Inventory Reports from the server on the client to be used to
	 * analyze the status of import jobs. The files are downloaded on the path
	 * specified in 'outputDirectory' option
	 * 
	 * @param RDsToUpdate - HashSet of RD which needs to be downloaded
	 * @return - ArryList of file paths on the disc
	 */
	public ArrayList<String> getRDlogs(WTHashSet RDsToUpdate) {
		// Client wrapper. An empty set returns null without calling the server, while a remote
		// failure is logged and leaves the empty list it created first.
		ArrayList<String> arrLogFile = null;
		if (RDsToUpdate.size() > 0) {
			arrLogFile = new ArrayList<String>();
			try {
				arrLogFile = (ArrayList<String>) server.invoke("getRDlogs_server", CLASSNAME, this,
						new Class[] { WTHashSet.class }, new Object[] { RDsToUpdate });
			} catch (RemoteException e) {
				logger.error(e.getMessage());
			} catch (InvocationTargetException e) {
				logger.error(e.getMessage());
			}
		}
		return arrLogFile;
	}

	/**
	 * This method executes at the end of file upload routine. It imports the
	 * packages selected one by one, oldest first, waiting for each import task
	 * to finish, and collects the import reports of the successful imports.
	 * 
	 * @param vect
	 * @param flagValues 
	 * @return
	 * @throws WTException
	 */
	public ArrayList<String> importPackages(ArrayList<ClientReceivedDeliveryInfo> vect, HashMap<String, Boolean> flagValues) throws WTException {

		WTHashSet singleRecivedSet;
		String arrRDNumber = "";
		ArrayList<String> arrLogFile = new ArrayList<String>();
		// Joins the numbers into one string such as "RD1,RD2,", and the trailing comma is cut off.
		// The string is split back into an array for the sorted lookup.
		if (vect != null && vect.size() > 0 ) {
			for (ClientReceivedDeliveryInfo clientRD : vect) {
				String rdNumber = clientRD.getNumber();
				arrRDNumber = arrRDNumber + rdNumber + ",";
			}
			
			arrRDNumber = arrRDNumber.substring(0, arrRDNumber.length() - 1);
		}
		// No infos, or infos yielding no numbers, give an empty report list rather than an
		// exception.
		if (arrRDNumber.equals("")) {
			return arrLogFile;
		}
		ArrayList<BACReceivedDelivery> arrRds = getRDsSortedByCreateTimeStamp(arrRDNumber.split(","));
		if (arrRds == null || arrRds.size() == 0) {
			throw new CommandException(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "NO_RD_FOUND_FOR_NUMBER", new Object[] {arrRDNumber}));	
		}
		// Walks the deliveries oldest first, importing one at a time.
		for (int i = 0; i < arrRds.size(); i++) {
			BACReceivedDelivery rd = arrRds.get(i);
			if (rd == null)
				continue;
			String number = rd.getNumber();
			ObjectReference oRef = null;
			String msg = "";
			try {
				oRef = ObjectReference.newObjectReference(rd);
			} catch (WTException e) {
				logger.error(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "NO_RD_FOUND_FOR_NUMBER", new Object[] { number }));
				continue;
			}
			// An error from the inherited state check throws and ends the whole batch, so later
			// deliveries in the list are not imported.
			msg = validateReceivedDeliveryState(oRef);
			if(!msg.isEmpty()) {
				throw new CommandException(msg);
			}
			// The inherited import check receives the whole batch list alongside the current
			// delivery.
			validateReceivedDeliveryForImport(oRef, arrRds);
			// The flags go into the caller's map itself, so it is changed, and the same map is
			// passed to the server import for this delivery.
			String mappingFile = getMappingFilePath();
			if (mappingFile != null && !mappingFile.isEmpty()) {
				this.uploadFile(rd, mappingFile, "XSL_MAPPING_FILE",
						"XSL_FILE_UPLOAD_FAILED");
				flagValues.put("mappingXSLFilePresent", true);
			}
			else {
				flagValues.put("mappingXSLFilePresent", false);
			}
			String conflictResolutionFile = getConflictResolutionFilePath();
			if(conflictResolutionFile!=null && !conflictResolutionFile.isEmpty()) {
				// Validation runs before the upload, so an XML file that fails the XSD stops the
				// batch before anything is attached.
				validateConflictResolutionFilebyXSD(conflictResolutionFile);
				this.uploadFile(rd, conflictResolutionFile, "XML_CONFLICT_RESOLUTION_FILE_OID",
						"XML_FILE_UPLOAD_FAILED");
				flagValues.put("conflictResolutionXMLFilePresent", true);
			}
			else {
				flagValues.put("conflictResolutionXMLFilePresent", false);
			}
			String retStatus ="";
			try {
				retStatus = importSingleReceivedDelivery(rd,flagValues);
			} catch (WTException e) {
				logger.error(e.getLocalizedMessage());
			}
			// A non-empty status means this delivery failed; its message is logged and no report
			// is downloaded for it, but the loop moves on to the next delivery.
			if (!retStatus.isEmpty()) {
				logger.error(retStatus);
				continue;
			}

			// Now download the inventory report for the RD processed
			singleRecivedSet = new WTHashSet();
			singleRecivedSet.add(rd);
			ArrayList<String> arrRDLog = getRDlogs(singleRecivedSet);
			arrLogFile.addAll(arrRDLog);
		}
		return arrLogFile;
	}

	/**
	 * Validates the conflict resolution file against its XSD on the server.
	 */
	private void validateConflictResolutionFilebyXSD(String conflictResolutionFile) throws CommandException {
		
		try {
			server.invoke("validateConflictResolutionFilebyXSD_server", CLASSNAME, this, new Class[] { String.class },
					new Object[] { conflictResolutionFile });
		} catch (RemoteException | InvocationTargetException e) {
			serverlogger.error("An exception occured while validating conflict resolution file by xsd.",e);
			throw new CommandException(e.getLocalizedMessage());
		}
		
	}
	
	/**
	 * Runs on the server. It compiles ConflictResolutionInputValidation.xsd from
	 * wt.home/codebase/com/ptc/windchill/bac/schema and validates the given file against it.
	 * Parse, schema or IO errors become a WTException with INVALID_XML_FILE naming the file.
	 */
	public void validateConflictResolutionFilebyXSD_server(String conflictResolutionFile) throws WTException  {

		String xsdPath = "";
		File xmlFile = null;
		try {
			xmlFile = new File(conflictResolutionFile);
			SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			xsdPath = WTProperties.getLocalProperties().getProperty("wt.home") + File.separator + "codebase"
					+ File.separator + "com" + File.separator + "ptc" + File.separator + "windchill" + File.separator
					+ "bac" + File.separator + "schema" + File.separator + "ConflictResolutionInputValidation.xsd";
			Schema schema = schemaFactory.newSchema(new File(xsdPath));
			Validator validator = schema.newValidator();
			// Keep the validated file from pulling in external DTDs or schemas
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			validator.validate(new StreamSource(xmlFile));
		} catch (SAXException | IOException e) {
			serverlogger.error("An exception occured while validating conflict resolution file by xsd.",e);
			e.printStackTrace();
			throw new WTException(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "INVALID_XML_FILE",
					new Object[] { xmlFile.getName() }));
		}
		
	}

	/**
	 * Client wrapper for attaching a file to a delivery under the given content role. A remote
	 * failure is logged at debug level and rethrown as CommandException using the caller's message
	 * key, either XSL_FILE_UPLOAD_FAILED or XML_FILE_UPLOAD_FAILED.
	 */
	private void uploadFile(BACReceivedDelivery rd, String filePath, String contentRole, String exceptionPropertyKey)
			throws WTException {
		try {
			server.invoke("uploadFile_server", CLASSNAME, this, new Class[] { BACReceivedDelivery.class, String.class, String.class  },
					new Object[] { rd, filePath, contentRole });
		} catch (RemoteException | InvocationTargetException e) {
			serverlogger.debug("An exception occured while uploading the file.",e);
			throw new CommandException(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, exceptionPropertyKey,
					new Object[] {  }));
		}
		
	}
	
	/**
	 * Runs on the server and delegates the attach to BACImportHelper, wrapping any WTException in
	 * a new one.
	 */
	public void uploadFile_server(BACReceivedDelivery rd, String xslFilePath, String contentRole) throws WTException {
		try {
			BACImportHelper.uploadFileToRD(rd, xslFilePath, contentRole);
		} catch (WTException e) {
			serverlogger.error(e);
			throw new WTException(e);
		}
	}
	
	
	/**
	 * This method is invoked from importSingleReceivedDelivery(). It waits while
	 * the received delivery is still initial or preparing its files, then starts
	 * the import task and waits for it to finish.
	 * 
	 * @param rd
	 * @param flagValues
	 * @param number
	 * @return
	 * @throws WTException
	 */
	public String importSingleReceivedDelivery_server(BACReceivedDelivery rd, HashMap<String,Boolean> flagValues, String number) throws WTException {

		String retStatus = "";
		try {
			boolean bImportFailed = false;
			boolean bSyncMode = true;
			BACReceivedDelivery bacrd = rd;
			while (bacrd.getImportStatus() == ReceivedDeliveryImportState.INITIAL
					|| bacrd.getImportStatus() == ReceivedDeliveryImportState.PREPARING_FILES) {
				serverlogger.info(
						WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "WAIT_FOR_READY_OR_FAIL", new Object[] { number }));
				// The loop has no limit; it ends only when the status leaves the two waiting
				// states.
				Thread.sleep(2000);
				bacrd = (BACReceivedDelivery)PersistenceHelper.manager.refresh(bacrd);
			}
			if(ReceivedDeliveryImportState.PREPARING_FILES_FAILED.equals(bacrd.getImportStatus())){
				throw new WTException(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "PREPARATION_FAILED", new Object[] {number, getLogFileLocation_server() }));
			}
			BACImportHelper.service.importReceivedDelivery(bacrd, flagValues);
			// bSyncMode is true, so waitForCompletion always blocks here until the import task is
			// done.
			waitForCompletion(bacrd, bSyncMode);
			bacrd = (BACReceivedDelivery)PersistenceHelper.manager.refresh(bacrd);
			if (bacrd.getImportStatus() == ReceivedDeliveryImportState.SUCCEEDED) {
					bImportFailed = false;
			} else {
					bImportFailed = true;
			}
			
			if (bImportFailed) {
				// The log part is left empty here; the client-side caller rebuilds the message
				// with the downloaded report path.
				String log = "";
				String taskUrl = DataopsUtil.getTaskEventConsoleUrl(bacrd);
				retStatus = WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "RD_IMPORT_FAILED", new Object[] { number, log, taskUrl });
				serverlogger.error(retStatus);
			}
		} catch (WTException e1) {
			serverlogger.error(e1);
			throw e1;
			
		} catch (InterruptedException e2) {
			serverlogger.error(e2);
		}
		return retStatus;
	}

	/**
	 * This method is invoked for each RD underlying the jar file uploaded. It runs
	 * the import on the server and, if it fails, builds the error message with the
	 * import log and the task console URL.
	 * 
	 * @param rd
	 * @param flagValues
	 * @return
	 * @throws WTException
	 */
	public String importSingleReceivedDelivery(BACReceivedDelivery rd, HashMap<String,Boolean> flagValues) throws WTException {
		// Client wrapper for the server import. A non-empty message or a remote or invocation
		// failure marks the import failed; the report for this delivery is then fetched and the
		// message rebuilt. For example, a failed delivery RD1 gives RD_IMPORT_FAILED with RD1, the
		// local report path and the task URL. Success returns "".
		boolean importFailed = false;
		String rdNumber = rd.getNumber();
		String errMsg = "";
		try {

			// Invoking the single received delivery import on server.
			errMsg = (String)server.invoke("importSingleReceivedDelivery_server", CLASSNAME, this,
					new Class[] { BACReceivedDelivery.class, HashMap.class, String.class }, new Object[] { rd, flagValues, rdNumber });
			if(!errMsg.isEmpty()) {
				importFailed = true;
			}
		} catch (RemoteException | InvocationTargetException e1) {
			importFailed = true;
		} 
		
		if (importFailed) {
			WTHashSet singleRecivedSet = new WTHashSet();
			singleRecivedSet.add(rd);
			String rdLog ="";
			// The set holds one delivery, so the first path, when present, is its report.
			ArrayList<String> arrRdLog = getRDlogs(singleRecivedSet);
			if(arrRdLog!=null && !arrRdLog.isEmpty()) {
				rdLog = arrRdLog.get(0);
			} else {
				logger.error(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "FAILED_TO_GET_IMPORT_LOG", new Object[] {}));
			}
			String taskUrl = DataopsUtil.getTaskEventConsoleUrl(rd);
			errMsg = WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "RD_IMPORT_FAILED", new Object[] { rdNumber, rdLog, taskUrl});

		}
		return errMsg;
	}

	@Override
	protected BACReceivedDelivery createDelivery(Inbox inbox, ContentItem contentItem) throws WTException {
		BACReceivedDelivery createdDelivery = null;
		try {
			createdDelivery = (BACReceivedDelivery) BACImportHelper.service.create(inbox, contentItem);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return createdDelivery;
	}

	/**
	 * Lists every BAC delivery as client infos. A lookup failure, or an empty or null result,
	 * becomes a CommandException; the empty case uses NO_RD_PRESENT.
	 */
	public List<ClientReceivedDeliveryInfo> getReceivedDeliveries() throws CommandException {
		WTHashSet singleRecivedSetAll = null;
		ArrayList<ClientReceivedDeliveryInfo> vectClientRd = null;
		try {
			singleRecivedSetAll = BACImportHelper.service.getReceivedDeliveries();
		} catch (Exception e) {
			serverlogger.error("An exception occured while getting ReceivedDeliveries.", e);
			throw new CommandException(e.getLocalizedMessage());
		}
		if (singleRecivedSetAll == null || singleRecivedSetAll.isEmpty()) {
			String msg = WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "NO_RD_PRESENT", new Object[] {});
			throw new CommandException(msg);
		}
		vectClientRd = new ArrayList<ClientReceivedDeliveryInfo>();
		try {
			vectClientRd = createClientRDSet(singleRecivedSetAll);
		} catch (WTException e) {
			serverlogger.error("An exception occured while creating client ReceivedDelivery.", e);
			throw new CommandException(e.getLocalizedMessage());
		}
		return vectClientRd;
	}

	@Override
	protected BACReceivedDelivery getDelivery(String rdNumber, String rdContainer) throws WTException {
		return (BACReceivedDelivery) BACImportHelper.service.getReceivedDelivery(rdNumber, rdContainer);
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected WTArrayList getOlderUnImportedDeliveriesFromSameSource(BACReceivedDelivery receivedDelivery) throws WTException {
		return BACImportHelper.service.getOlderUnImportedDeliveriesFromSameSource(receivedDelivery);
	}

	@Override
	protected void _validateReceivedDeliveryForImport(BACReceivedDelivery delivery) throws WTException, ReceivedDeliveryException {
		BACImportHelper.service.validateReceivedDeliveryForImport(delivery);
	}

	/**
	 * Treats the reference as a container reference and asks the received-delivery service for
	 * that container's inbox.
	 */
	protected Inbox getInbox(ObjectReference objectReference) throws WTPropertyVetoException, WTException {
		try {
			return ReceivedDeliveryHelper.service.getInbox((WTContainerRef) objectReference);
		} catch (WTException e) {
			e.printStackTrace();
			throw new WTException(e);
		}
	}

	/**
	 * Copies each delivery's identifying data into a client info object, storing the reference as
	 * its string form and the import status as its name.
	 */
	protected ArrayList<ClientReceivedDeliveryInfo> createClientRDSet(WTHashSet singleRecivedSet) throws WTException {
		ArrayList<ClientReceivedDeliveryInfo> vectClientRd = new ArrayList<ClientReceivedDeliveryInfo>();
		Iterator iter = singleRecivedSet.persistableIterator();
		while (iter.hasNext()) {
			BACReceivedDelivery rd = (BACReceivedDelivery) iter.next();
			ClientReceivedDeliveryInfo clientRD = new ClientReceivedDeliveryInfo();
			WTReference wtr = (new ReferenceFactory()).getReference(rd);
			clientRD.setPackageUfid(rd.getPackageUfid());
			clientRD.setNumber(rd.getNumber());
			clientRD.setDeliveryUfid(rd.getDeliveryUFID());
			clientRD.setContainerName(rd.getContainerName());
			clientRD.setRdRef(wtr.toString());
			clientRD.setPackageName(rd.getPackageName());
			clientRD.setNumberOfChunks(rd.getNumberOfChunks());
			clientRD.setPackageRevision(rd.getPackageRevision());
			clientRD.setSourceRepository(rd.getSourceRepository());
			clientRD.setLastKnownDomain(rd.getCollaborationSourceInfo().getRepoLastKnownDomain());
			clientRD.setDeliveryNumber(rd.getDeliveryNumber());
			clientRD.setStatus(rd.getImportStatus().toString());
			clientRD.setApplicationContext(rd.getApplicationContext());
			vectClientRd.add(clientRD);
		}
		return vectClientRd;
	}

	/**
	 * Returns the chunk info for a zip file, or null when the file is null.
	 */
	public ZipChunkInfo getChunkInfo(File zipFile)
			throws ZipException, UnsupportedDataTypeException, FileNotFoundException, WTException {
		ZipChunkInfo zipChunkInfo = null;
		if (zipFile != null)
			zipChunkInfo = BACImportHelper.service.getZipChunkInfo(zipFile);
		return zipChunkInfo;
	}

	/**
	 * Looks up the delivery by number; a missing one gives RD_NOT_FOUND. It deletes the delivery
	 * through the service as a one-element set and logs success. Every failure surfaces as
	 * CommandException.
	 */
	public void deleteReceivedDelivery(String rdNumber) throws CommandException {
		BACReceivedDelivery rd;
		try {
			rd = BACImportHelper.service.getReceivedDelivery(rdNumber);
		} catch (Exception e) {
			serverlogger.error("An exception occured while getting ReceivedDelivery.", e);
			throw new CommandException(e.getLocalizedMessage());
		}
		if (rd == null) {
			String message = WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "RD_NOT_FOUND",
					new Object[] { rdNumber });
			throw new CommandException(message);
		}
		WTHashSet rdSet = new WTHashSet();
		rdSet.add(rd);
		try {
			BACImportHelper.service.deleteReceivedDelivery(rdSet);
		} catch (WTException e) {
			serverlogger.error("An exception occured while deleting Received Delivery.", e);
			throw new CommandException(e.getLocalizedMessage());
		}
		String message = WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "RD_DELETED_SUCCESSFULLY",
				new Object[] { rdNumber });
		logger.info(message);
	}

	@Override
	public BACReceivedDelivery createSingleReceivedDelivery(ObjectReference oRef, ContentItem contentItem)
			throws WTException {

		BACReceivedDelivery createdDelivery = null;
		try {
			createdDelivery = (BACReceivedDelivery) server.invoke("createSingleReceivedDelivery_server", CLASSNAME, this,
					new Class[] { ObjectReference.class, ContentItem.class, String.class }, new Object[] { oRef, contentItem, ignoreTargetCheckforGUID });
		} catch (InvocationTargetException e) {
			WTException wtEx = (WTException) e.getCause();
			WTException wtexReturned = null;
			if (wtEx != null && wtEx instanceof ReceivedDeliveryException) {
				Throwable cause = wtEx.getCause();
				if (cause == null) {
					wtexReturned = wtEx;
				} else {
					wtexReturned = (WTException) cause;
				}
			} else if (wtEx instanceof WTException) {
				wtexReturned = wtEx;
			} else if (wtEx != null) {
				wtexReturned = new WTException(wtEx);
			} else {
				wtexReturned = new WTException(e);
			}
			throw wtexReturned;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return createdDelivery;
	}

	/**
	 * Runs on the server. An existing, not-yet-imported delivery for this content is reused,
	 * unless its status is ADDITIONAL_FILE_REQUIRED, FAILED or PREPARING_FILES_FAILED; in those
	 * cases, or when none exists, a new delivery is created. The caller must be able to read the
	 * result.
	 */
	public BACReceivedDelivery createSingleReceivedDelivery_server(ObjectReference oRef, ContentItem contentItem,String igonreCheckForGUID)
			throws WTException {

		BACReceivedDelivery createdDelivery = null;
		Inbox inbox = null;
		try {
			inbox = getInbox(oRef);
			createdDelivery = (BACReceivedDelivery) getRDIfAlreadyExistsAndNotImported_server(contentItem);
			if (createdDelivery == null || createdDelivery.getImportStatus()
					.equals(ReceivedDeliveryImportState.ADDITIONAL_FILE_REQUIRED)
					|| createdDelivery.getImportStatus().equals(ReceivedDeliveryImportState.FAILED)
					|| createdDelivery.getImportStatus().equals(ReceivedDeliveryImportState.PREPARING_FILES_FAILED)) {
				// The GUID flag is visible to creation code only through the method context, and
				// the finally block removes it so it does not leak into later work on the same
				// context.
				MethodContext.getContext().put("IgnoreTargetCheck", igonreCheckForGUID);
				createdDelivery = createDelivery(inbox, contentItem);
			}
		} catch (WTException e) {
			serverlogger.error(e.getMessage());
			throw e;
		} catch (WTPropertyVetoException e) {
			serverlogger.error(e.getMessage());
		} finally {
			 try {
				MethodContext.getContext().remove("IgnoreTargetCheck");
			} catch (Exception e) {
				serverlogger.error(e);
			}
			try {
				// The uploaded content is removed from the inbox in every outcome; the delivery
				// already holds what it needs.
				ContentServerHelper.service.deleteContent(inbox, contentItem);
			} catch (WTPropertyVetoException e) {
				serverlogger.error(e);
			} catch (WTException e) {
				serverlogger.error(e);
				throw new WTException(e);
			}
		}

		// Deliveries found or created while access checks are on still need READ access before
		// they are handed back.
		if (!AccessControlHelper.manager.hasAccess(createdDelivery, AccessPermission.READ)) {
			throw new NotAuthorizedException(null, "wt.access.accessResource", "19", null);
		}
		return createdDelivery;
	}

	/**
	 * Builds deliveries from uploaded files. Only ExternalStoredData items create deliveries, and
	 * a WTException on any item aborts with CommandException. The collected deliveries become
	 * client infos, and a failure there is logged and returns null.
	 */
	public ArrayList<ClientReceivedDeliveryInfo> upload(ObjectReference objectReference, Vector vUploadFiles, String[] fileNames)
			throws CommandException {

		ArrayList<ClientReceivedDeliveryInfo> vectClientRd = null;
		WTHashSet singleRecivedSet = new WTHashSet();

		String strFilesList = "";
		if (vUploadFiles != null) {
			BACReceivedDelivery rd = null;
			// Get the most recent instance of each file which matches with name
			vUploadFiles = ClientReceivedDeliveryHelper.extractRecentJarContents(vUploadFiles, fileNames);

			for (int i = 0; i < vUploadFiles.size(); i++) {
				ContentItem ci = (ContentItem) vUploadFiles.elementAt(i);
				try {
					if (ci instanceof ExternalStoredData) {
						strFilesList = strFilesList + ((ExternalStoredData) ci).getExternalLocation() + ",";
						rd = createSingleReceivedDelivery(objectReference, ci);
						if (rd != null)
							singleRecivedSet.add(rd);
					}
				} catch (WTException e1) {
					serverlogger.debug("There is an error while creating single Received Delivery.",e1);
					throw new CommandException(e1.getLocalizedMessage(false));
				}
			}
			if (strFilesList.length() > 0)
				strFilesList.substring(0, strFilesList.length() - 1);
		}

		try {
			vectClientRd = createClientRDSet(singleRecivedSet);
		} catch (WTException we) {
			logger.error("There is an error while creating RD :" + we.getLocalizedMessage());
		}
		return vectClientRd;
	}

	@Override
	protected void waitForCompletion(BACReceivedDelivery createdDelivery, boolean isSyncMode)
			throws InterruptedException, ObjectNoLongerExistsException, WTException {
		BACReceivedDelivery lastUpdatedDeliveryDelivery = (BACReceivedDelivery) PersistenceHelper.manager
				.refresh(createdDelivery);

		if (isSyncMode) {
			String taskName = "RDImportTask-" + lastUpdatedDeliveryDelivery.getPackageName() + "_"
					+ lastUpdatedDeliveryDelivery.getNumber();
			TaskEvent taskEvent = getTask(taskName);
			if (taskEvent != null) {
				serverlogger.info("BACReceivedDelivery import task " + taskEvent.getName() + "found");
			} else {
				serverlogger.error("Import Task Was not created.");
				throw new WTException();
			}
			serverlogger.info("Waiting started for BACReceivedDelivery import task:" + taskEvent.getName()
					+ "to complete");

			while (!taskEvent.getStatus().equals(TaskStatus.DONE)
					&& !taskEvent.getStatus().equals(TaskStatus.DONE_WITH_ERRORS)) {
				try {
					Thread.sleep(4000);
				} catch (InterruptedException ex) {
					serverlogger.error("There was some error occured while waiting for import task to complete.");
					throw ex;
				}
				taskEvent = (TaskEvent) PersistenceServerHelper.manager.restore(taskEvent);
			}
			serverlogger.info("Waiting finished on BACReceivedDelivery import task:" + taskEvent.getName());
		}
	}

	/**
	 * Finds task events by exact name, ordered by object id ascending, and returns the first one
	 * or null when none match.
	 */
	public static TaskEvent getTask(String taskName) throws WTException {
		TaskEvent taskEvent = null;
		QuerySpec qs = new QuerySpec(TaskEvent.class);
		SearchCondition sc = new SearchCondition(TaskEvent.class, "name", "=", taskName);
		qs.appendWhere(sc, new int[] { 0 });
		ClassAttribute tca = new ClassAttribute(TaskEvent.class, "thePersistInfo.theObjectIdentifier.id");

		OrderBy orderBy = new OrderBy(tca, true);
		qs.appendOrderBy(orderBy, new int[] { 0 });

		QueryResult result = PersistenceServerHelper.manager.query(qs);
		// Returns inside the loop, so at most one element is read.
		while (result.hasMoreElements()) {
			taskEvent = (TaskEvent) result.nextElement();
			return taskEvent;
		}
		return taskEvent;
	}
	/*
	 * Method getLogFileLocation_server() Parameters: None Description: Method to get the
	 * file of the first file based appender found for this logger or its parents.
	 * Return:String Log file location Throws: None
	 */
	public String getLogFileLocation_server(){
		FileAppender logFileAppender = null;
		Category appenderCategory = serverlogger;
		serverlogger.info("Inside the GetlogFile_location method.");
		serverlogger.getAllAppenders();
		while (logFileAppender == null && appenderCategory != null) {

			serverlogger.info("Getting appenders for:" + appenderCategory.getName());
			Enumeration appenders = appenderCategory.getAllAppenders();
			while (appenders.hasMoreElements()) {
				Object obj = appenders.nextElement();
				if (obj instanceof FileAppender) {
					logFileAppender = (FileAppender) obj;
					break;
				}
			}
			appenderCategory = appenderCategory.getParent();
		}

		if (logFileAppender == null) {
			logger.error("Logging is not configured to use any file based appenders");
			return "";
		} else {
			return logFileAppender.getFile();
		}
	}
	
	/**
	 * Client wrapper: a remote failure is logged and "" is returned, so messages that embed the
	 * location still format.
	 */
	public String getLogFileLocation() {
		String logFileLocation ="";
		try {
			logFileLocation = (String) server.invoke("getLogFileLocation_server", CLASSNAME, this, new Class[] {  },
					new Object[] { });
		} catch (RemoteException | InvocationTargetException e) {
			serverlogger.error("There is an error while invoking Log file location from server.",e);
		} 
		return logFileLocation;
	}

	public String getOutputDirectory() {
		return outputDirectory;
	}

	/**
	 * Must be set before importing, since getRDlogs_server builds every report path from it.
	 */
	public void setOutputDirectory(String outputDirectory) {
		this.outputDirectory = outputDirectory;
	}

	/**
	 * A null or empty path makes importPackages skip the XSL upload and record
	 * mappingXSLFilePresent as false.
	 */
	public void setMappingFilePath(String filePath) {
		this.mappingFilePath = filePath;
		
	}
	public String getMappingFilePath () {
		return this.mappingFilePath;
	}

	public String getIgnoreTargetCheckforGUID() {
		return ignoreTargetCheckforGUID;
	}

	/**
	 * Sent as-is with every server-side delivery creation.
	 */
	public void setIgnoreTargetCheckforGUID(String ignoreTargetCheckforGUID) {
		this.ignoreTargetCheckforGUID = ignoreTargetCheckforGUID;
	}
	
	public String getConflictResolutionFilePath() {
		return conflictResolutionFilePath;
	}

	/**
	 * A null or empty path makes importPackages skip XSD validation and upload and record
	 * conflictResolutionXMLFilePresent as false.
	 */
	public void setConflictResolutionFilePath(String conflictResolutionFilePath) {
		this.conflictResolutionFilePath = conflictResolutionFilePath;
	}
	
}
