package wt.fv.uploadtocache;

import java.util.Hashtable;

import wt.httpgw.HTTPResponse;
import wt.util.WTException;

/**
 * Writes the page that returns the values of an upload form (and the descriptors of the files
 * cached by the upload) to the application that asked for the upload.
 */
public interface FormGeneratorDelegate {

	/**
	 * Implementations write the whole page to the response and report a failure as WTException.
	 */
	public void generateForm(HTTPResponse response, Hashtable formValues, Hashtable hiddenValues) throws WTException;
}
