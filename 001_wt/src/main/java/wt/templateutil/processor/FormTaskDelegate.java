package wt.templateutil.processor;

import java.util.Properties;

import wt.content.ContentHTTPStream;

/**
 * Handles the submission of one form: a subclass is registered for an action and a kind of
 * context object, and reads and updates the request state it is given.
 */
public abstract class FormTaskDelegate {

	/**
	 * This must be set before any accessor below is called. Each one dereferences it and throws
	 * NullPointerException while it is null.
	 */
	private HTTPState state;

	public HTTPState getState() {
		return state;
	}

	public void setState(HTTPState state) {
		this.state = state;
	}

	public Object getContextObj() {
		return state.getContextObj();
	}

	public void setContextObj(Object contextObj) {
		// This writes through to the shared state, so later steps of the same request see the new
		// context object.
		state.setContextObj(contextObj);
	}

	public String getContextAction() {
		return state.getContextAction();
	}

	public void setContextAction(String contextAction) {
		state.setContextAction(contextAction);
	}

	public Properties getFormData() {
		return state.getFormData();
	}

	public Properties getQueryData() {
		return state.getQueryData();
	}

	public Properties getContextProperties() {
		return state.getContextProperties();
	}

	public void setContextProperties(Properties contextProperties) {
		state.setContextProperties(contextProperties);
	}

	/**
	 * Adds a message to show in the header of the response.
	 */
	public void addToResponseHeaders(wt.util.LocalizableMessage message) {
		// The message goes into the state's live header vector.
		state.addToResponseHeaders(message);
	}

	/**
	 * Handles the submitted form, whose content comes in the stream.
	 */
	public abstract void processAction(ContentHTTPStream stream) throws Exception;
}
