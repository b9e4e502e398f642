/*
 * Builds a quality agent report object and writes it to a file as indented UTF-8 XML through
 * dom4j. The report holds the generation time, company name, SON, instance GUID, SCN and
 * preference values. createReport fills the shared reportWrapper field. writeReport calls
 * createReport only while that field is null; otherwise it reuses the earlier report, which keeps
 * its original timestamp. A company name, SON, GUID or SCN that cannot be found is recorded as
 * "Unknown" rather than causing a failure.
 */
package wt.phonehome.reports;

import com.ptc.wa.util.WAUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import wt.log4j.LogR;
import wt.phonehome.PhoneHomePreferences;
import wt.phonehome.reports.elements.InstanceID;
import wt.phonehome.reports.elements.WindchillConfiguration;
import wt.phonehome.reports.elements.WindchillQualityAgentReport;
import wt.util.WTException;

@SuppressWarnings("unused")
public class WindchillSimpleReport {

    private static final Logger logger = LogR.getLogger(WindchillSimpleReport.class.getName());

    /**
     * Null until createReport runs; createReportDocument dereferences it, so writeReport must make
     * sure it is set first.
     */
    private WindchillQualityAgentReport reportWrapper;

    public WindchillSimpleReport() {
    }

    /**
     * creates a wrapper that contains the Jaxb annotated classes for the quality agent report.
     * 
     * @return
     */
    public WindchillQualityAgentReport createReport() {

	// Each call replaces any earlier wrapper, so every call stamps a new generation time.
	reportWrapper = new WindchillQualityAgentReport();
	addAttributes();
	WindchillConfiguration windchillConfiguration = new WindchillConfiguration();
	BuildPreferenceElements preferenceElements = new BuildPreferenceElements();
	// fillInPreferenceElements populates windchillConfiguration, whose preferences are then copied
	// onto the report.
	preferenceElements.fillInPreferenceElements(windchillConfiguration);
	reportWrapper.setPreferences(windchillConfiguration.getPreferences());

	return reportWrapper;
    }

    /**
     * Writes a properly formatted XML report to the file specified. Logs an error if unable to write to the
     * file for any reason
     * 
     * @param outputFile
     *            - the file to which the report should be generated
     */
    public void writeReport(File outputFile) {
	// Builds the report lazily; if it already exists, later writes output the same contents and
	// timestamp.
	if (reportWrapper == null) {
	    createReport();
	}
	XMLWriter xmlWriter = null;
	try {
	    // The format uses a two-space indent with new lines enabled and UTF-8 encoding; the dom4j
	    // document is built only after the output stream opens.
	    xmlWriter = new XMLWriter(new FileOutputStream(outputFile), new OutputFormat("  ", true, "UTF-8")); //$NON-NLS-1$

	    xmlWriter.write(createReportDocument());
	    xmlWriter.flush();
	    xmlWriter.close();
	} catch (UnsupportedEncodingException e) {
	    logger.error("Error writing XML Document to: " + outputFile, e);
	} catch (FileNotFoundException e) {
	    logger.error("Error writing XML Document to: " + outputFile, e);
	} catch (IOException e) {
	    logger.error("Error writing XML Document to: " + outputFile, e);
	} finally {
	    // On success the writer was already closed above, so this repeats the flush and close; an
	    // IOException here is logged only at trace level.
	    if (xmlWriter != null) {
		try {
		    xmlWriter.flush();
		    xmlWriter.close();
		} catch (IOException e) {
		    if (logger.isTraceEnabled()) {
			logger.trace("Error closing streams. " + e);
		    }
		}
	    }
	}
    }

    private Document createReportDocument() {
	// Creates a Dom4j document to dump out from a single Jaxb object
	return DocumentFactory.getInstance().createDocument(reportWrapper.getSimpleElement());
    }

    private void addAttributes() {

	// Reads the phone home preferences afresh for each report that is built.
	PhoneHomePreferences phoneHomePrefs = new PhoneHomePreferences();

	reportWrapper.setGenerationDateTime(new Date());
	String companyName = phoneHomePrefs.getCompanyName();
	if (companyName == null) {
	    reportWrapper.setCompanyName("Unknown");
	} else {

	    reportWrapper.setCompanyName(companyName);
	}

	String son = phoneHomePrefs.getSONNumber();
	if (son == null) {

	    reportWrapper.setSon("Unknown");
	} else {

	    reportWrapper.setSon(son);
	}

	try {
	    // Any WTException from the instance lookup leaves the GUID as "Unknown".
	    reportWrapper.setGuid(wt.phonehome.reports.elements.InstanceID.getWidnchillInstanceID());
	} catch (WTException e) {
	    // Should never get here but just in case.
	    logger.warn("Could not find the instance ID for Windchill");
	    if (logger.isTraceEnabled()) {
		logger.trace(e.getLocalizedMessage(), e);
	    }
	    reportWrapper.setGuid("Unknown");
	}

	String scn;
	try {
	    // A null SCN and a failed lookup both record "Unknown".
	    scn = WAUtil.getSCNValue();
	    if (scn == null) {
		reportWrapper.setScn("Unknown");
	    } else {
		reportWrapper.setScn(scn);
	    }
	} catch (WTException e) {
	    logger.warn("Could not find the SCN");
	    if (logger.isTraceEnabled()) {
		logger.trace(e.getLocalizedMessage(), e);
	    }
	    reportWrapper.setScn("Unknown");
	}

    }
}
