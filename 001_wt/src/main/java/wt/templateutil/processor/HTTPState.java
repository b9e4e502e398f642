package wt.templateutil.processor;

import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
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
	private Vector responseHeaders = new Vector();
	private transient HTTPRequest requestObj;
	private transient HTTPResponse responseObj;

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

	public Vector getResponseHeaders() {
		return responseHeaders;
	}

	/**
	 * Adds a message to show in the header of the response.
	 */
	public void addToResponseHeaders(LocalizableMessage message) {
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
}
