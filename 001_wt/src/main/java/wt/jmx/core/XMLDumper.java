package wt.jmx.core;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;

/**
 * XSL transformation support for the MBeans that render their data as XML.
 */
public final class XMLDumper
{
	private XMLDumper()
	{
	}

	/** A new transformer factory of the platform. */
	public static TransformerFactory getTransformerFactory()
	{
		return TransformerFactory.newInstance();
	}

	/**
	 * The MIME type of the transformer's output with its encoding, e.g. "text/html; charset=UTF-8":
	 * the media-type output property, else the one of the output method.
	 */
	public static String getOutputMimeTypeWithEncoding(Transformer transformer)
	{
		String mediaType = transformer.getOutputProperty(OutputKeys.MEDIA_TYPE);
		if (mediaType == null)
		{
			String method = transformer.getOutputProperty(OutputKeys.METHOD);
			// Without a media-type property, the html method gives text/html and text gives
			// text/plain. xml, or no method, gives text/xml.
			mediaType = "html".equals(method) ? "text/html" : "text".equals(method) ? "text/plain" : "text/xml";
		}
		String encoding = transformer.getOutputProperty(OutputKeys.ENCODING);
		// UTF-8 is used when no encoding is set. Method text with ISO-8859-1 gives "text/plain;
		// charset=ISO-8859-1".
		return mediaType + "; charset=" + ((encoding == null) ? "UTF-8" : encoding);
	}
}
