package wt.phonehome;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.transport.Transport;
import wt.jmx.core.transport.TransportFactory;
import wt.jmx.core.transport.transportResource;
import wt.log4j.LogR;

public class ReportSender {

    private static final Logger logger = LogR.getLogger(ReportSender.class.getName());

    /**
     * Header key for the pre-shared authorization key.
     */
    private static final String PHONE_HOME_AUTH_HEADER_KEY = "PTC_PSK";

    /**
     * Defines the Customer App Key
     */

    private static final String APPKEY_HEADER_KEY = "CustomerAppKey";

    protected static final ResourceBundle RESOURCE = ResourceBundle.getBundle(phoneHomeResource.class.getName());

    /**
     * Key for the message value.
     */
    private static final String KEY_MESSAGE = "message";

    /**
     * Key for which boolean returned value represents success
     */
    private static final String KEY_SUCCESS = "success";

    /**
     * Key for the report location.
     */
    private static final String KEY_LOCATION = "location";

    /**
     * Get Key for returned value represents success
     */
    public static String getKeySuccess() {
        return KEY_SUCCESS;
    }

    /**
     * Gets the key for the message value.
     */
    public static String getKeyMessage() {
        return KEY_MESSAGE;
    }

    /**
     * Gets the key for the report location.
     */
    public static String getKeyLocation() {
        return KEY_LOCATION;
    }

    public Map<String, Object> sendReport(String name) {
        if (logger.isDebugEnabled())
            logger.debug("Sending the report in the path " + name);
        return sendPhoneHomeData(name);
    }

    /**
     * Generates the complete set of attributes to put into a Transport
     * instance. The attributes are built by delegating to helper methods to
     * generate specific groups of attributes and then merging them.
     *
     */
    protected Map<String, String> buildPhoneHomeTransportAttributes(String name) throws IllegalArgumentException {
        ReportReader reader = new ReportReader();
        Map<String, String> topLevelAttributes = reader.getTopLevelAttributes(name);
        Map<String, String> attributes = new HashMap<String, String>();
        // Headers go in first, then query attributes. Query keys carry the QUERY_ATTR_ prefix, so
        // the two groups cannot overwrite each other.
        attributes.putAll(getHeaderAttributeMap(topLevelAttributes));

        attributes.putAll(getQueryStringAttributeMap(topLevelAttributes));
        return attributes;
    }

    /**
     * Generates a map of transport attributes that are sent as headers in an
     * HTTP transport: the SCN, the description and the authorization key.
     *
     * @param topLevelAttributes
     * 		- this param is not used.
     * @return The System Quality Agent transport attributes sent as headers.
     */
    protected Map<String, String> getHeaderAttributeMap(Map<String, String> topLevelAttributes) {

        String scn = getSCNValue();
        String description = getDescriptionValue();

        Map<String, String> headerAttributeMap = new HashMap<String, String>(4);
        headerAttributeMap.put("SCN", scn);
        headerAttributeMap.put("Description", description);
        headerAttributeMap.put(PHONE_HOME_AUTH_HEADER_KEY, getPTCPSK());
        return headerAttributeMap;
    }

    /**
     * Generates a map of transport attributes that are sent as query string
     * parameters in an HTTP transport. Only the "guid" top level attribute is
     * included.
     *
     * @param topLevelAttributes
     *              Map of the top level report attributes.
     * @return A map of the transport attributes being sent as query
     *         string parameters in an HTTP transport.
     */
    protected Map<String, String> getQueryStringAttributeMap(Map<String, String> topLevelAttributes) {

        // build the query string transport attributes, need the QUERY_ATTR_ prefix
        final String[] includes = { "guid" };
        final String QUERY_STRING_ATTR_PREFIX = "QUERY_ATTR_";
        Map<String, String> queryStringAttributeMap = new HashMap<String, String>(2);
        for (String attr : includes) {
            if (logger.isTraceEnabled())
                logger.trace("Query string key=" + attr + ", value=" + topLevelAttributes.get(attr));
            // "guid" becomes key QUERY_ATTR_guid. A report without a guid attribute puts a null
            // value under that key.
            queryStringAttributeMap.put(QUERY_STRING_ATTR_PREFIX + attr, topLevelAttributes.get(attr));
        }
        return queryStringAttributeMap;
    }

    /**
     * Generates the default System Quality Agent description string.
     *
     * @return The default System Quality Agent description string.
     */
    protected String getDescriptionValue() {
        return "System Quality Agent Data Sent:" + ManagementFactory.getRuntimeMXBean().getName() + " at "
                + MBeanUtilities.renderAsTimestampPlusTimeZone(new Date());
    }

    /**
     * Retrieves System Quality Agent SCN. This is called from getHeaderAttributeMap.
     *
     * @return The System Quality Agent SCN.
     */
    protected String getSCNValue() throws IllegalArgumentException {
        // Throws when the SCN is missing or blank. This happens before any try block in
        // sendPhoneHomeData, so it propagates out of sendReport instead of being returned in the
        // result map.
        String scn = Transport.getSCN();
        if (scn == null || scn.trim().length() == 0)
            throw new IllegalArgumentException(
                    new IllegalArgumentException(MBeanUtilities.formatMessage(ResourceBundle.getBundle(transportResource.class.getName()).getString("1"),
                            new Object[0])));
        return scn;
    }

    /**
     * Sends the files of the named report directory through the System Quality Agent
     * transport and deletes the directory afterwards.
     *
     * @return A map with the success flag, the message and the report location.
     */
    private Map<String, Object> sendPhoneHomeData(String name) throws IllegalArgumentException {
        // Every return path fills the success, message and location keys, with location always the
        // report name.
        Map<String, Object> result = new HashMap();
        Map<String, String> attributes = buildPhoneHomeTransportAttributes(name);
        Transport transport = null;
        try {
            transport = TransportFactory.getPhoneHomeTransport();
        } catch (Exception e) {
            logger.error(MBeanUtilities.formatMessage(RESOURCE.getString("20"), new Object[0]), e);
            result.put(KEY_SUCCESS, false);
            result.put(KEY_MESSAGE, e.getLocalizedMessage());
            result.put(KEY_LOCATION, name);
            return result;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Using System Quality Agent Transport: " + transport.getClass());
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                // The authorization and app-key headers are kept out of debug output.
                if ( !PHONE_HOME_AUTH_HEADER_KEY.equals(entry.getKey()) && !APPKEY_HEADER_KEY.equals(entry.getKey()) ) {
                    logger.debug("System Quality Agent " + entry.getKey() + ": " + entry.getValue());
                }
            }
        }

        File directory = null;
        try {
            directory = new File(PhoneHomeUtils.getPhoneHomeReportPath() + File.separator + name);
        } catch (NullPointerException npe) {
            logger.error(MBeanUtilities.formatMessage((RESOURCE.getString("10")), (Object[]) (new Object[] { directory })), npe);
            result.put(KEY_SUCCESS, false);
            result.put(KEY_MESSAGE, npe.getLocalizedMessage());
            result.put(KEY_LOCATION, name);
            return result;
        }

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Calling System Quality Agent send with directory: " + directory.getCanonicalPath());
            }

            // Files are sent one at a time. An IOException partway through returns early, and the
            // directory is then never deleted.
            Collection<File> files = getFilesRecusively(directory);
            for (File file : files) {
                transport.sendFile(attributes, file, false);
            }

        } catch (IOException e) {
            logger.error(MBeanUtilities.formatMessage(RESOURCE.getString("30"), new Object[] { e.getLocalizedMessage() }), e);
            result.put(KEY_SUCCESS, false);
            result.put(KEY_MESSAGE, e.getLocalizedMessage());
            result.put(KEY_LOCATION, name);
            return result;
        } catch (NullPointerException npe) {
            logger.error(npe.getLocalizedMessage(), npe);
            result.put(KEY_SUCCESS, false);
            result.put(KEY_MESSAGE, npe.getLocalizedMessage());
            result.put(KEY_LOCATION, name);
            return result;
        }
        // Deletion happens only after every file was sent. A failed deletion still reports
        // success, with a warning message.
        boolean allLocalFilesDeletedSuccessfully = PhoneHomeUtils.deleteFileOrDirectory(directory);
        if (!allLocalFilesDeletedSuccessfully) {
            String msg = MBeanUtilities.formatMessage(RESOURCE.getString("40"), new Object[0]);
            logger.warn(msg);
            result.put(KEY_SUCCESS, true);
            result.put(KEY_MESSAGE, msg);
            result.put(KEY_LOCATION, name);
            return result;
        }
        result.put(KEY_SUCCESS, true);
        result.put(KEY_MESSAGE, null);
        result.put(KEY_LOCATION, name);
        return result;
    }

    /**
     * Returns the files in this and any children directories.
     *
     * @param root
     *            The root directory for which to retrieve all the files.
     * @return The files in this and any children directories
     */
    private static Collection<File> getFilesRecusively(File root) {
        // A non-directory root gives an empty list. Nested directories are flattened into one list
        // of plain files.
        if (root.isDirectory()) {
            File[] files = root.listFiles();
            Collection<File> list = new ArrayList<File>(files.length);
            for (File file : files) {
                if (!file.isDirectory()) {
                    list.add(file);
                } else {
                    list.addAll(getFilesRecusively(file));
                }
            }
            return list;
        } else {
            return (new ArrayList<File>(0));
        }
    }

    /**
     * Decodes the authorization key sent in the PTC_PSK header.
     */
    private String getPTCPSK() {
        // Returns the decoded value sent under the PTC_PSK header.
        return new String(Base64.decodeBase64("Njk1YjgxN2FkYWI4NmRmNzNjYzQ3MTgzYWIyNzMyYzc2Y2VhN2YxMg=="));

    }

}
