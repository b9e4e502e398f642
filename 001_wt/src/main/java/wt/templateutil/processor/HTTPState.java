package wt.templateutil.processor;

import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.URLFactory;
import wt.util.LocalizableMessage;

/**
 * The state of one HTTP request handled by the template processors: the object and action the
 * request is about, the submitted form data, properties set while handling it, and the response
 * headers to send.
 */
public class HTTPState implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object contextObj;
	private String contextClassName;
	private Properties queryData;
	private String contextAction;
	private Properties formData;
	private Properties contextProperties;
	/**
	 * The response vectors start empty and non-null. The getters hand out these live vectors, so
	 * callers add to the response through them.
	 */
	private Vector responseHeaders = new Vector();
	private String[] contextListOut;
	private Vector responseExceptions = new Vector();
	private Vector responseMessages = new Vector();
	private Vector responseFooters = new Vector();
	private String responseString;
	private int status;
	/**
	 * This is zero until setUpdateCount is called.
	 */
	private int updateCount;
	/**
	 * Transient: the request, response, URL factory and cookie manager are not serialized and are
	 * null in a deserialized state until set or rebuilt.
	 */
	private transient HTTPRequest requestObj;
	private transient HTTPResponse responseObj;
	private transient URLFactory urlFactory;
	private transient ServletSessionCookieManager cookieManager;

	public Object getContextObj() {
		return contextObj;
	}

	public void setContextObj(Object contextObj) {
		this.contextObj = contextObj;
	}

	public String getContextClassName() {
		return contextClassName;
	}

	public void setContextClassName(String contextClassName) {
		this.contextClassName = contextClassName;
	}

	/**
	 * The parameters of the query string of the request.
	 */
	public Properties getQueryData() {
		return queryData;
	}

	public void setQueryData(Properties queryData) {
		this.queryData = queryData;
	}

	public String getContextAction() {
		return contextAction;
	}

	public void setContextAction(String contextAction) {
		this.contextAction = contextAction;
	}

	public Properties getFormData() {
		return formData;
	}

	public void setFormData(Properties formData) {
		this.formData = formData;
	}

	public Properties getContextProperties() {
		return contextProperties;
	}

	public void setContextProperties(Properties contextProperties) {
		this.contextProperties = contextProperties;
	}

	/** The names of the context entries (ACTION, CLASS, OID, ...) that pages pass on. */
	public String[] getContextListOut() {
		return contextListOut;
	}

	public void setContextListOut(String[] contextListOut) {
		this.contextListOut = contextListOut;
	}

	public Vector getResponseHeaders() {
		return responseHeaders;
	}

	public void setResponseHeaders(Vector responseHeaders) {
		this.responseHeaders = responseHeaders;
	}

	/** The exceptions to report in the response. */
	public Vector getResponseExceptions() {
		return responseExceptions;
	}

	public void setResponseExceptions(Vector responseExceptions) {
		this.responseExceptions = responseExceptions;
	}

	/** The messages to show in the body of the response. */
	public Vector getResponseMessages() {
		return responseMessages;
	}

	public void setResponseMessages(Vector responseMessages) {
		this.responseMessages = responseMessages;
	}

	/** The messages to show at the foot of the response. */
	public Vector getResponseFooters() {
		return responseFooters;
	}

	public void setResponseFooters(Vector responseFooters) {
		this.responseFooters = responseFooters;
	}

	public String getResponseString() {
		return responseString;
	}

	public void setResponseString(String responseString) {
		this.responseString = responseString;
	}

	/** The status of the handling of the request, as the processor sets it. */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/** The update count of the context object when its form was made, to detect changes since. */
	public int getUpdateCount() {
		return updateCount;
	}

	public void setUpdateCount(int updateCount) {
		this.updateCount = updateCount;
	}

	/**
	 * Adds a message to show in the header of the response.
	 */
	public void addToResponseHeaders(LocalizableMessage message) {
		// This throws NullPointerException if setResponseHeaders was given null.
		responseHeaders.addElement(message);
	}

	public HTTPRequest getRequestObj() {
		return requestObj;
	}

	public void setRequestObj(HTTPRequest requestObj) {
		this.requestObj = requestObj;
	}

	public HTTPResponse getResponseObj() {
		return responseObj;
	}

	public void setResponseObj(HTTPResponse responseObj) {
		this.responseObj = responseObj;
	}

	/** The URL factory of the request; a new one when none was set. */
	public URLFactory getURLFactory() {
		// The factory is built lazily, so a deserialized state gets a fresh one. The constructor's
		// WTException is rethrown unchecked because this getter declares none.
		if (urlFactory == null) {
			try {
				urlFactory = new URLFactory();
			} catch (wt.util.WTException e) {
				throw new wt.util.WTRuntimeException(e);
			}
		}
		return urlFactory;
	}

	public void setURLFactory(URLFactory urlFactory) {
		this.urlFactory = urlFactory;
	}

	/** The cookie manager of the request's session, made from the request when first asked. */
	public ServletSessionCookieManager getCookieManager() {
		// This stays null while no request object is set. Once made, the manager is kept even if
		// setRequestObj later changes the request.
		if (cookieManager == null && requestObj != null) {
			cookieManager = new ServletSessionCookieManager(requestObj);
		}
		return cookieManager;
	}

	public void setCookieManager(ServletSessionCookieManager cookieManager) {
		this.cookieManager = cookieManager;
	}
}
