package wt.query.template;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import wt.jmx.core.MBeanUtilities;
import wt.util.WTException;
import wt.util.xml.xslt.XSLTransform;

public class XSLFOPostProcessor implements ReportPostProcessor {

	private final static String PDF_EXTENSION = ".pdf";
	private final static String PDF_MIME_TYPE = "application/pdf";
	/**
	 * Read once at class load, and used only when the transform supplies no base URI.
	 */
	private final static String SERVER_CODEBASE_LOCATION  = MBeanUtilities.getProperties().getProperty("wt.codebase.location");

	@Override
	public String getOutputMediaType() {
		return PDF_MIME_TYPE;
	}

	@Override
	public String getOutputEncoding() {
		return null;
	}

	@Override
	public String getFileExtension() {
		return PDF_EXTENSION;
	}

	@Override
	public void process(XSLTransform xslt, OutputStream outStream)
			throws WTException {
		// the FOUserAgent can be a per call variable, so don't
		// save it as part of the object's state
		try {
			URI  uri = null;
			String baseURI = xslt.getBaseURI();
			if ( baseURI == null ) {
				// Relative resources in the FO (images, fonts) resolve against the server codebase
				// directory when no base URI is given.
				File f = new File(SERVER_CODEBASE_LOCATION);
				uri = f.toURI();
			} else {
				uri = new URI( baseURI );
			}
			
			FopFactory fopFactory = FopFactory.newInstance( uri );
			// A new factory and user agent are built on every call, so no per-document state
			// crosses calls.
			FOUserAgent userAgent = fopFactory.newFOUserAgent();
			userAgent.setProducer("Windchill");
			userAgent.setCreationDate(new Date());

			Fop fop = fopFactory.newFop(PDF_MIME_TYPE,
					userAgent, outStream);

			DefaultHandler dh = fop.getDefaultHandler();
			// The FOP handler is passed as both content and DTD target (with no lexical handler) so
			// all transform output feeds the PDF renderer.
			xslt.produceEvents(dh, null, dh);
			// Flushing leaves closing the stream to the caller, which owns it.
			outStream.flush();
		} catch (IOException ioe) {
			throw new WTException(ioe);
		} catch (SAXException saxe) {
			throw new WTException(saxe);
		} catch (URISyntaxException urie) {
				throw new WTException(urie);
		}
	}

}
