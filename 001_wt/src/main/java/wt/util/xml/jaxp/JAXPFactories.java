/*
 * Returns new JAXP factories on each call: the DOM and SAX factories have namespace awareness
 * turned on, while the transformer factory keeps its defaults.
 */
package wt.util.xml.jaxp;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

/**
 * Creates the JAXP factories, namespace aware.
 */
public class JAXPFactories
{
	public DocumentBuilderFactory getDocumentBuilderFactory()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without this, parsed elements would carry no namespace URI or local name.
		factory.setNamespaceAware(true);
		return factory;
	}

	public SAXParserFactory getSAXParserFactory()
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory;
	}

	public TransformerFactory getTransformerFactory()
	{
		return TransformerFactory.newInstance();
	}
}
