package wt.series;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import wt.util.WTException;

/**
 * Parses the xml of the file-based series into a DOM document.
 */
public class SeriesProcessor
{
	private Document document;

	public void parse(InputSource source) throws WTException
	{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The document is assigned only after a successful parse, so a failed parse leaves the
			// previous document in place.
			document = builder.parse(source);
		}
		catch (Exception e) {
			// Configuration and parse errors are wrapped alike, so callers see only WTException.
			throw new WTException(e);
		}
	}

	/** The document of the last parse. */
	public Document getDocument()
	{
		return document;
	}
}
