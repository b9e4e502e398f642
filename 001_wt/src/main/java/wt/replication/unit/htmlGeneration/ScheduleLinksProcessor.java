/*
 * Handles a gateway request that names a unit by oid, plus link (an action code), item (an
 * operation record reference) and type (an operation kind). It stores these in instance fields,
 * resolves the context object and renders the Confirmation template. The methods the template
 * invokes read that shared state: processAction performs the action and records a numeric outcome
 * in iProcessStatus, confirmAction turns the outcome into a localized message, and showTitle picks
 * a heading from iOperationType. processAction must therefore run before confirmAction for its
 * outcome to be shown. Only action 3, which deletes a still-scheduled operation inside a
 * transaction, changes stored data.
 */
package wt.replication.unit.htmlGeneration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import wt.enterprise.BasicTemplateProcessor;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.htmlutil.HTMLTemplate;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.pom.Transaction;
import wt.replication.unit.UnitOperationRecord;
import wt.replication.unit.UnitReplicationStatus;
import wt.replication.unit.WTUnit;
import wt.replication.unit.WTUnitServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * Processes an action on a scheduled unit operation and shows a
 * confirmation page with the result.
 */
public class ScheduleLinksProcessor extends BasicTemplateProcessor {

	// Property file info
	private static WTProperties properties = null;
	/**
	 * Read once, from wt.replication.verbose, in the static initializer; it gates the console
	 * tracing in every method.
	 */
	private static boolean VERBOSE = false;
	private static String CODEBASE = "";

	static {
		// If local properties cannot be loaded, the class fails to initialize after message "2"
		// and the stack trace are printed.
		try {
			properties = WTProperties.getLocalProperties();
			VERBOSE = properties.getProperty("wt.replication.verbose", false);
			CODEBASE = properties.getProperty("wt.server.codebase", "");
		} catch (Throwable t) {
			final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";
			Object[] objs = new Object[1];
			objs[0] = ScheduleLinksProcessor.class.getName();
			System.err.println(
					WTMessage.getLocalizedMessage(RESOURCE, "2", objs));
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}

	// Resource bundle name
	private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";
	/**
	 * The request parameters are kept in fields because the later template callbacks in the same
	 * request read them here rather than from their own properties argument.
	 */
	private String pOID = null;
	private String sAction = null;
	private String sItem = null;
	private String sOperationType = null;
	/**
	 * Stays -1 when type is missing or not an integer.
	 */
	private int iOperationType = -1;

	/**
	 * Outcome code written by processAction and read by confirmAction: 13 means generic failure,
	 * 14 means the item was deleted or could not be resolved, and 19 means the item is not
	 * SCHEDULED. confirmAction also maps the codes 15 to 18.
	 */
	private int iProcessStatus = -1;

	/**
	 * Handle a request to process an action on a scheduled operation.
	 *
	 *
	 * @param request
	 *            - HTTPRequest object containing info about the request
	 * @param response
	 *            - HTTPResponse object to collect the result
	 * @exception WTException
	 * @see BasicTemplateProcessor#handleRequest(HTTPRequest, HTTPResponse)
	 */
	public void handleRequest(HTTPRequest request, HTTPResponse response)
			throws WTException {
		if (VERBOSE)
			System.out.println(
					"Entering ScheduleLinksProcessor.handleRequest()...");

		// --start of processing -----------------------------------------------------------
		boolean okay = true;
		String errMsg = new String();

		// process the parameters
		Properties properties = request.splitQueryString();
		// Parsing type comes last, so a missing or non-numeric type leaves the earlier fields
		// assigned and only iOperationType at -1; the request is not aborted.
		try {
			pOID = parameterValue(properties, "oid");
			sAction = parameterValue(properties, "link");
			sItem = parameterValue(properties, "item");
			sOperationType = parameterValue(properties, "type");
			iOperationType = Integer.parseInt(sOperationType);
		} catch (Exception ex) {
		}

		if (VERBOSE) {
			System.out.println(" OID is: " + pOID);
			System.out.println(" link is: " + sAction);
			System.out.println(" item is: " + sItem);
			System.out.println(" type is: " + sOperationType);

		}

		// Check to make sure we received all the necessary parameters
		if ((pOID == null) && (this.getContextObj() == null)) {
			okay = false;
			errMsg += " oid:" + pOID;
		}
		if (!okay) {
			// The 400 status is set before throwing so that the response reports a bad request.
			response.setStatus(400); // bad request
			Object[] args = new Object[1];
			args[0] = errMsg;
			String errMessage = WTMessage.getLocalizedMessage(RESOURCE, "4",
					args);
			System.out.println(errMessage);

			throw new WTException(errMessage);
		}

		// extract the reference to the business object
		if (this.getContextObj() == null) {

			ReferenceFactory rf = new ReferenceFactory();
			WTReference ref = rf.getReference(pOID);

			wt.fc.Persistable contextObject;
			contextObject = ref.getObject();
			this.setContextObj(contextObject);
		}

		/*
		 * Set the "expires" header from the wt.enterprise.objProps property
		 * when it is positive.
		 */
		try {
			// The static properties are reloaded only if the static initializer left them null.
			if (this.properties == null) {
				this.properties = WTProperties.getLocalProperties();
			}

			int objProps = this.properties.getProperty("wt.enterprise.objProps",
					0);
			// The value is added in milliseconds, so 60000 sets expires one minute from now. Zero
			// or a negative value adds no header, and any exception here is ignored.
			if (objProps > 0) {

				response.setDateHeader("expires",
						System.currentTimeMillis() + objProps);
			}
		} catch (Exception enterpriseProperties) {

		}

		Vector prefs = null;
		// The template language follows the browser's Accept-Language list. Any rendering failure
		// is wrapped, logged with message "5" and rethrown, so the exit trace below appears only
		// on success.
		try {
			String acceptedLanguages = request.getProperty("cgi.http_accept_language"); // in HTTPRequest
																						// Object
			prefs = LanguagePreference.getAcceptLanguagePreferences(acceptedLanguages);
			try {
				OutputStream out = response.getOutputStream();
				try {
					HTMLTemplate template = getTemplate(prefs);
					template.process(out, this);
				} catch (Exception e) {
					throw new WTException(e); // Chained Exception
				}
			} catch (IOException e) {
				throw new WTException(e);
			}
		} catch (WTException e) {
			// log the error to the console and rethrow
			Object[] args = new Object[1];
			args[0] = e.getLocalizedMessage();
			System.out.println(
					WTMessage.getLocalizedMessage(RESOURCE, "5", args));
			throw new WTException(e);
		}

		if (VERBOSE)
			System.out.println(
					"Exiting ScheduleLinksProcessor.handleRequest()...");
	}

	/**
	 * Loads and initializes the confirmation template.
	 *
	 * @param language
	 *            The localized language translation preference.
	 * @return HTMLTemplate The initialized template.
	 */
	public HTMLTemplate getTemplate(Vector language) throws WTException {

		HTMLTemplate template = null;
		String templateName = "templates/Replication/Confirmation";

		if (VERBOSE)
			System.out.println("TemplateName -> " + templateName);

		template = new HTMLTemplate(templateName);

		if (VERBOSE)
			System.out.println("template -> " + template);

		template.init(language);
		return template;
	}

	// Perform the requested action and record the result in iProcessStatus
	public void processAction(Properties properties, Locale locale,
			OutputStream out) throws WTException {
		if (VERBOSE) {
			System.out.println(
					"Entering ScheduleLinksProcessor.processAction()...");
		}

		UnitOperationRecord opRec = null;
		UnitOperationRecord rec = null;
		WTReference op = null;
		String result = "";

		// No message is written here; the status 13 is reported later by confirmAction.
		if (pOID == null) {
			System.out.println("The object ID is null - cannot continue!");
			iProcessStatus = 13;
			return;
		}

		ReferenceFactory factory = new ReferenceFactory();

		WTReference reference = factory.getReference(pOID);
		WTUnit wtUnit = (WTUnit) reference.getObject();

		// A record reference that cannot be resolved yields status 14 and skips the action
		// entirely.
		if (sItem != null) {
			try {
				op = factory.getReference(sItem);
				opRec = (UnitOperationRecord) op.getObject();
			} catch (WTRuntimeException e) {
				iProcessStatus = 14;
				return;
			}
		}

		// link carries the numeric action code. Only 3 is handled; any other value leaves
		// iProcessStatus unchanged.
		int action = Integer.valueOf(sAction).intValue();

		switch (action) {

		case 3: // we delete the item

			// Deletion is attempted only for operations that are still SCHEDULED; any other status
			// yields 19.
			if (opRec.getStatus() == UnitReplicationStatus.SCHEDULED) {
				result = "";
				Transaction transactn = new Transaction();

				// Setting the transaction to null after the commit is what tells the finally block
				// not to roll back. If the delete or the commit throws, the finally block rolls
				// back and sets status 13 before the exception propagates.
				try {
					transactn.start();

					WTUnitServerHelper.service.deleteScheduledOperation(opRec);
					// Status 14 is set before the commit, but it is replaced by 13 if the commit
					// fails.
					iProcessStatus = 14;

					transactn.commit();
					transactn = null;

				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				} finally {
					if (transactn != null) {
						transactn.rollback();
						if (VERBOSE) {
							System.out.println("Unable to set unit status");
						}
						iProcessStatus = 13;
					}
				}
			} else {
				iProcessStatus = 19;
			}
			break;

		default:
			break;
		}

		if (VERBOSE) {
			System.out.println(
					"Exiting ScheduleLinksProcessor.processAction()...");
		}
	}

	// Write the message matching the result of processAction
	public void confirmAction(Properties properties, Locale locale,
			OutputStream out) throws WTException {
		if (VERBOSE) {
			System.out.println(
					"Entering ScheduleLinksProcessor.confirmAction()...");
		}
		PrintWriter pw = getPrintWriter(out, locale);
		String msgNumber = "";
		String message = "";

		// If processAction never set a code, the status is still -1 and falls to the default
		// generic message.
		switch (iProcessStatus) {
		case 13:
			message = htmlGenUtil.getMessage("35", locale);
			break;

		case 14:
			message = htmlGenUtil.getMessage("58", locale);
			break;

		case 15:
			message = htmlGenUtil.getMessage("56", locale);
			break;

		case 16:
			message = htmlGenUtil.getMessage("51", locale);
			break;

		case 17:
			message = htmlGenUtil.getMessage("57", locale);
			break;

		case 18:
			message = htmlGenUtil.getMessage("52", locale);
			break;

		case 19:
			message = htmlGenUtil.getMessage("55", locale);
			break;

		default:
			// Something has gone wrong
			message = htmlGenUtil.getMessage("35", locale);
			if (VERBOSE) {
				System.out.println(
						"The process status flag has not been correctly set!");
			}
		}

		pw.println(message);
		pw.flush();

		if (VERBOSE) {
			System.out.println(
					"Exiting ScheduleLinksProcessor.confirmAction()...");
		}

	}

	public void showTitle(Properties properties, Locale locale,
			OutputStream out) throws WTException {
		PrintWriter pw = getPrintWriter(out, locale);

		String msgNumber = "";

		// Operation types 4 to 7 each select their own title message; any other value, including
		// -1, matches no branch and leaves msgNumber empty.
		if (iOperationType == 4) {
			msgNumber = "34";
		} else if (iOperationType == 5) {
			msgNumber = "63";
		}else if (iOperationType == 6) {
			msgNumber = "77";
		}else if (iOperationType == 7) {
			msgNumber = "76";
		}

		pw.println(htmlGenUtil.getMessage(msgNumber, locale));
		pw.flush();
	}
}
