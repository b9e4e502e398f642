/*
 * Builds the quality-agent XML report and writes it to a file. createReport makes a new wrapper,
 * fills its top-level attributes and attaches the configuration, usage and client-information
 * sub-reports. writeReport builds the report only if none exists yet, writes the wrapper's element
 * tree as indented UTF-8 XML, then checks the file against an XSD under wt.home. Because the
 * wrapper is kept in a field, repeated writeReport calls write the same report until createReport
 * runs again. Write and validation failures are logged, not thrown.
 */
package wt.phonehome.reports;

import com.ptc.wa.util.WAUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

import wt.log4j.LogR;
import wt.phonehome.PhoneHomePreferences;
import wt.phonehome.reports.elements.InstanceID;
import wt.phonehome.reports.elements.WindchillQualityAgentReport;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * The main XML report class.
 *
 */
public class WindchillReport {
    private static final Logger logger = LogR.getLogger(WindchillReport.class.getName());
    /**
     * Set by createReport and read by writeReport and createReportDocument; it is null until the
     * first report is built.
     */
    private WindchillQualityAgentReport reportWrapper;

    /**
     * Create the entire {@link WindchillQualityAgentReport XML Report} object.
     * 
     * @return report wrapper object
     */
    public WindchillQualityAgentReport createReport() {
        // Each call replaces the wrapper, so the generation time and all sub-reports are produced
        // fresh.
        this.reportWrapper = new WindchillQualityAgentReport();
        addAttributes();
        
        BasicConfigurationReport bcReport = new BasicConfigurationReport();
        reportWrapper.setWindchillConfiguration(bcReport.createReport());
        
        WindchillUsageReport wUsageReport = new WindchillUsageReport();
        reportWrapper.setWindchillUsage(wUsageReport.createReport());
        
        ClientInformationReport clientInfoReport = new ClientInformationReport();
        reportWrapper.setClientInformation(clientInfoReport.createReport());
        
        return this.reportWrapper;
    }
    
    /**
     * Create an XML report and write it to a file.
     * @param file file.
     */
    public void writeReport( File file ) {
        // An existing report is written as it stands, however long ago it was built.
        if( reportWrapper == null ) {
            createReport();
        }

        XMLWriter writer = null; 
        try {
            // Two-space indentation with new lines on; UTF-8 is both declared in the XML and used
            // for the bytes.
            writer = new XMLWriter(new FileOutputStream(file), new OutputFormat("  ", true, "UTF-8"));
            writer.write(createReportDocument());
            writer.flush();
            writer.close();
                        
            // Validation runs after close so the validator reads the complete file. A schema
            // mismatch is only logged, and the written file is kept.
            validateXML(file.toString()); // not throw Exception
        } catch (UnsupportedEncodingException e) {
            logger.error("Error writing XML Document to: " + file, e);
        } catch (FileNotFoundException e) {
            logger.error("Error writing XML Document to: " + file, e);
        } catch (IOException e) {
            logger.error("Error writing XML Document to: " + file, e);
        } finally {
            // Flushing and closing again here releases the stream when writing failed part way;
            // close errors are logged only at trace level.
            if( writer != null ) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    if ( logger.isTraceEnabled() ) {
                        logger.trace("Error closing streams. " + e);
                    }
                }
            }
        }
    }
    
    /**
     * Validate the xml file.
     * @param filename file path
     */
    private void validateXML( String filename ) {               
        try {
        	// get the home dir
			String wtHome = WTProperties.getServerProperties().getProperty("wt.home");
			// get the schema file's location below the home dir
			String schemaLocation = wtHome + "/utilities/qualityAgent/xsd/WindchillQualityAgentReport.xsd";
        	
			// new schema object
	        SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		    // A missing or unreadable schema file also lands in the catch blocks and is logged at
		    // info, just like a validation error.
		    Schema schema = schemaFactory.newSchema(new File(schemaLocation));
		    
		    // schema validate
		    Validator validator = schema.newValidator();
		    Source source = new StreamSource(filename);
		    // With no error handler set, the validator throws on the first schema error, so only
		    // that one message is logged.
		    validator.validate(source);
		}
        catch(SAXException e) {
        	logger.info("Validate error: " + e.getMessage());
		}
		catch(Exception e) {
			logger.info("Validate error: " + e.getMessage());
		}
    }

    
    
    /**
     * Create the XML document for use with the {@link XMLWriter}.
     * 
     * @return document
     */
    private Document createReportDocument() {
        // The wrapper's element becomes the document root.
        return DocumentFactory.getInstance().createDocument(this.reportWrapper.getElement());
    }
    
    /**
     * Set the report's top-level attributes.
     */
    private void addAttributes() {
        final PhoneHomePreferences pref = new PhoneHomePreferences();
        // The generation time records when the report object was built, not when it is written.
        this.reportWrapper.setGenerationDateTime(new Date());
        
        final String coName = pref.getCompanyName();
        // Each missing preference value is replaced with the Unknown constant, so a value is set
        // either way.
        if( coName == null ) {
        	reportWrapper.setCompanyName( PhoneHomeKeyConstants.UNKNONWN_ATTR );
        } else {
        	this.reportWrapper.setCompanyName(coName);
        }
        final String son = pref.getSONNumber();
        if( son == null ) {
        	reportWrapper.setSon( PhoneHomeKeyConstants.UNKNONWN_ATTR );
        } else {
        	this.reportWrapper.setSon(son);
        }
        final String email = pref.getEmailList();
        if( email == null ) {
        	reportWrapper.setEmail( PhoneHomeKeyConstants.UNKNONWN_ATTR );
        } else {
        	this.reportWrapper.setEmail(email);
        }
        
        try {
            // A failed lookup is logged as a warning, with the stack trace only at trace level,
            // and the GUID falls back to Unknown.
            this.reportWrapper.setGuid( InstanceID.getWidnchillInstanceID() );
        } catch (WTException e) {
            logger.warn("Could not find the instance ID for Windchill");
            if( logger.isTraceEnabled() ) {
                logger.trace(e.getLocalizedMessage(), e);
            }            
            this.reportWrapper.setGuid( PhoneHomeKeyConstants.UNKNONWN_ATTR );
        }
        
        try {
            final String scn = WAUtil.getSCNValue();
            // The SCN falls back to Unknown both when the lookup returns null and when it throws.
            if( scn == null ) {
                this.reportWrapper.setScn( PhoneHomeKeyConstants.UNKNONWN_ATTR );
            } else {
                this.reportWrapper.setScn( scn );
            }
        } catch (WTException e) {
            logger.warn("Could not find the SCN");
            if( logger.isTraceEnabled() ) {
                logger.trace(e.getLocalizedMessage(), e);
            }
            this.reportWrapper.setScn( PhoneHomeKeyConstants.UNKNONWN_ATTR );
        }
    }
}
