/*
 * Checks the XML files of a report directory against the XSD named in each file's root
 * xsi:noNamespaceSchemaLocation attribute. validateReportFiles collects failures keyed by file
 * base name and passes them to updateWAExecutionStatus. That method marks the matching entries in
 * WA-ExecutionStatus.xml as failed, records the reason, and calls moveFailedReports to move the
 * failing files into a failed folder. Each public instance method first checks with
 * isValidReportPath that the canonical path lies under the report home or the WT temp directory,
 * and stops when it does not. getFailedDir chooses where the failed folder goes based on the EMS
 * preference.
 */
package wt.phonehome;

import com.ptc.wa.create.WAReportCreationManager;
import com.ptc.wa.create.createResource;
import com.ptc.wa.util.WAUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import wt.log4j.LogR;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class ReportSenderValidator {

    protected static Logger logger = LogR.getLogger(ReportSenderValidator.class.getName());
    /**
     * A relative path, com/ptc/wa/xsd/, ending in a separator so that a schema file name can be
     * appended directly.
     */
    public static final String XSDPath = "com" + File.separator + "ptc" + File.separator + "wa" + File.separator + "xsd" + File.separator;
    private static final String FAILD_FOLDER_NAME = "failed";

    public static String getXSDReportPath() throws IOException {
        String wtHome = WTProperties.getServerProperties().getProperty("wt.home");
        // The relative XSD path is appended to wt.home, read from the server properties, with no
        // separator added in between.
        return wtHome + XSDPath;
    }

    /**
     * Returns false for a rejected path or when any XML file fails validation; otherwise it
     * returns true, including when the directory has no XML files.
     */
    public boolean validateReportFiles(String reportpath) {
        boolean isValid = false;
        try {
            isValid = isValidReportPath(reportpath);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (!isValid) {
            logger.error("None valid report path: " + reportpath);
            return false;
        }

        File file = new File(reportpath);
        File[] allFiles = file.listFiles();
        Map<String, String> failedWASet = new HashMap<>();
        for (File reportFile : allFiles) {

            // The suffix test has no dot, so any file name ending in the letters "xml" is
            // validated.
            if (!reportFile.getName().endsWith("xml")) {
                continue;
            }
            logger.debug("Start validate: " + reportFile.getName());
            Document doc = null;
            try {
                doc = XMLValidator.getXMLDocument(reportFile);
                String filename = doc.getDocumentElement().getAttribute("xsi:noNamespaceSchemaLocation");
                // A file without a schema location is skipped; the remaining files are still validated.
                if (filename == null || filename.equals("")) {
                    continue;
                }
                // The schema file named in the report is resolved under XSDPath.
                XMLValidator.validateXML(reportFile, XSDPath + filename, null, XSDPath);
                logger.debug("validateReportFiles succesfull: " + reportFile.getName() + " using " + filename);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("validateReportFiles failed " + e.getMessage());
                // This path appears only in the failure message and begins with the literal text
                // WT_HOME.
                String path = "WT_HOME" + File.separator + WAReportCreationManager.REPORT_HOME_RELT + File.separator
                        + FAILD_FOLDER_NAME + File.separator + reportFile.getParentFile().getName();
                // The key is the base name, so "Foo.xml" becomes "Foo"; updateWAExecutionStatus
                // matches it against ReportMBeanName, and moveFailedReports uses it to find
                // Foo.xml.
                failedWASet.put(FilenameUtils.getBaseName(reportFile.getName()),
                        "XML validation failed, report moved to the folder " + path + " . The reason:" + e.getMessage());
                // Once any file fails, the result stays false for the rest of the loop.
                isValid = false;
            }
        }
        if (!isValid) {
            try {
                // Errors while updating the status file are printed but do not change the returned
                // result.
                this.updateWAExecutionStatus(failedWASet, reportpath);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return isValid;
    }

    /**
     * The path is canonicalized before the prefix check, so ".." segments and links are resolved
     * first; for example, <report home>/../x is rejected.
     */
    public static boolean isValidReportPath(String reportPath) throws IOException {
        String newPath = new File(reportPath).getCanonicalPath();
        if (!newPath.startsWith(WAReportCreationManager.getReportHomePath()) && !newPath.startsWith(WAUtil.getWTTempDir()))
            return false;
        return true;
    }

    /**
     * Errors while reading the status file or writing it back are thrown to the caller.
     */
    public void updateWAExecutionStatus(Map<String, String> failedWASet, String reportpath) throws Exception {

        boolean isValid = false;
        try {
            isValid = isValidReportPath(reportpath);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (!isValid) {
            logger.error("None valid report path: " + reportpath);
            return;
        }

        String statusFilePath = reportpath + File.separator + "WA-ExecutionStatus.xml";
        Document doc = XMLValidator.getXMLDocument(new File(statusFilePath));
        failedWASet.forEach((k, v) -> {
            XPath xPath = XPathFactory.newInstance().newXPath();
            // the report name is bound as a variable rather than concatenated into the expression
            xPath.setXPathVariableResolver(variableName -> k);

            try {
                NodeList nodeList = (NodeList) xPath
                        .compile("/ExecutionStatus/ReportStatusInfo/ReportStatus[ReportMBeanName[text()=$reportName"
                                + "]and Status[text()='SUCCESSFUL']]")
                        .evaluate(doc, XPathConstants.NODESET);
                // Only the first ReportStatus that matches is updated, and only when it is
                // currently SUCCESSFUL; a failure with no such entry is neither recorded nor
                // moved.
                if (nodeList != null && nodeList.item(0) != null) {
                    NodeList waExecNodes = nodeList.item(0).getChildNodes();
                    for (int i = 0; i < waExecNodes.getLength(); i++) {
                        Node node = waExecNodes.item(i);
                        if (node.getNodeName().equals("Status")) {
                            node.setTextContent(WTMessage.getLocalizedMessage(createResource.class.getName(), "COLLECT_EXECUTIONLOG_FAILED"));
                        }
                        if (node.getNodeName().equals("Failure")) {
                            node.setTextContent(v);
                        }
                    }
                    // Moves every report in the map, not just this one; later calls skip files
                    // that are already gone because of the existence check.
                    this.moveFailedReports(failedWASet, reportpath);

                }
            } catch (Exception e1) {
                // An error for one entry, including a failed move, is printed, and the loop
                // continues with the next entry.
                e1.printStackTrace();
            }
        });
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The whole document is written back even when no entry matched.
        transformer.transform(new DOMSource(doc), new StreamResult(new File(statusFilePath)));
    }

    /**
     * Files already present in the failed folder are overwritten because REPLACE_EXISTING is set.
     */
    public void moveFailedReports(Map<String, String> failedWASet, String reportpath) {
        boolean isValid = false;
        try {
            isValid = isValidReportPath(reportpath);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (!isValid) {
            logger.error("None valid report path: " + reportpath);
            return;
        }

        String destPath = this.getFailedDir(new File(reportpath));

        new File(destPath).mkdirs();
        failedWASet.forEach((k, v) -> {
            Path source = FileSystems.getDefault().getPath(reportpath + File.separator + k + ".xml");
            Path target = FileSystems.getDefault().getPath(destPath + File.separator + k + ".xml");
            try {
                if (source.toFile().exists()) {
                    Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
                    logger.info("Report moved by path: " + target);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                // Rethrowing stops the forEach at the first failed move, so the remaining reports
                // stay where they are.
                throw new RuntimeException(e1);
            }
        });
    }

    /**
     * For example, with report directory /a/b/R, the result is <report home>/failed/R when EMS is
     * enabled and /a/failed/R otherwise, using the grandparent directory.
     */
    private String getFailedDir(File file) {
        PhoneHomePreferences phoneHomePreferences = new PhoneHomePreferences();
        boolean isEMSEnabled = phoneHomePreferences.isEMSEnabled();
        if (isEMSEnabled) {
            return WAReportCreationManager.getReportHomePath() + File.separator + FAILD_FOLDER_NAME + File.separator + file.getName();
        } else {

            return file.getParentFile().getParentFile().getAbsolutePath() + File.separator + FAILD_FOLDER_NAME + File.separator
                    + file.getName();
        }
    }
}
