/*
 * Reads the attributes of the WindchillQualityAgentReport element from windchillQualityAgent.xml
 * in a named report directory under the report home, using a StAX stream reader.
 * getTopLevelAttributes builds the path, parses the file, and logs what it found. I/O, stream and
 * factory errors are logged, and the result is whatever was gathered before the error, often an
 * empty map.
 */
package wt.phonehome;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public class ReportReader {

    /**
     * Messages are logged under the ReportSender category, not this class's own name.
     */
    private static final Logger logger = LogR.getLogger( ReportSender.class.getName() );

    public Map<String,String> getTopLevelAttributes( String name ) {
        String fileName = getFilePath(name);
        if ( logger.isDebugEnabled() )
            logger.debug( "getting top level attributes for the report at: "+fileName );
        // The map is never null; it is empty when the file is missing or has no matching element.
        Map<String,String> attrs = parseXML( fileName );
        if ( logger.isDebugEnabled() ) {
                    if ( attrs.isEmpty() ) {
                        logger.debug( "No Top Level Attributes found" );
                    } else {
                        logger.debug( "Top Level Attributes found:" );
                        for ( String attr : attrs.keySet() )
                            logger.debug( "Attribute: "+attr+"="+attrs.get( attr ) );
                    }
        }
        return attrs;
    }

    private Map<String,String> parseXML(String ReportFilePath) throws FactoryConfigurationError {
        Map<String,String> attrs = new HashMap();
        try (FileInputStream in = new FileInputStream(new File(ReportFilePath))) {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // Turns off external entity resolution while the report is parsed.
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader xmlr = factory.createXMLStreamReader(in);
            try {

            // Scans the whole document rather than stopping at the first match, so the attributes
            // of any later element with the same name overwrite earlier keys.
            while(xmlr.hasNext()) {
                int event = xmlr.next();
                if ( event == XMLEvent.START_ELEMENT ) {
                    String name = xmlr.getLocalName();
                    if ( "WindchillQualityAgentReport".equals(name) ) {
                        for ( int i=0;i< xmlr.getAttributeCount(); i++ )
                            attrs.put( xmlr.getAttributeLocalName( i ), xmlr.getAttributeValue(i) );
                    }
                }
            }
            } finally {
                // Closes the stream reader, while the try-with-resources block closes the file
                // stream.
                xmlr.close();
            }
        } catch (javax.xml.parsers.FactoryConfigurationError e) {
            logger.error( "FactoryConfigurationError getting the top level attributes", e );
        } catch (XMLStreamException e) {
            logger.error( "XMLStreamException getting the top level attributes", e );
        } catch (IOException ioe) {
            logger.error( "IOException getting the top level attributes", ioe );
        }
        return attrs;
    }

    /**
     * For example, the name "r1" gives <report home>/r1/windchillQualityAgent.xml.
     */
    private String getFilePath(String name) {
        return PhoneHomeUtils.getPhoneHomeReportPath() + File.separator + name + File.separator
                       + "windchillQualityAgent.xml";
    }

}
