/*
 * Reads a comma-separated list of license group names from the local properties and returns the
 * entries trimmed, skipping blank ones. When the properties cannot be loaded or the key is absent,
 * it logs the cause and returns an empty list rather than null.
 */
package wt.phonehome.reports;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTProperties;

/**
 * Get the list of License groups configured for this Windchill instance
 * from the local wt.properties.
 * 
 */
public final class LicenseGroupLookup {

	private static final Logger logger = LogR.getLogger(LicenseGroupLookup.class.getName());
	private static final String GROUP_LIST_PROPERTY = "wt.qualityAgent.licenseGroups";
	
    /**
     * Get the list of License groups configured for this Windchill instance.
     * 
     * @return a list of zero or more license groups.
     */
    public static List<String> getListOfLicenseGroups() {
        List<String> licenseGroupList = new ArrayList<String>();
        WTProperties wtProperties = null;
        try {
            wtProperties = WTProperties.getLocalProperties();
        } catch (IOException e) {
            logger.error("Could not load wt.properties while trying to lookup the list of System Quality Agent license groups", e);
        }
        
        if (wtProperties != null) {
            String licenseGroups = wtProperties.getProperty(GROUP_LIST_PROPERTY);
            if (licenseGroups != null) {
            	// For example, "A, ,B " gives ["A", "B"]: the whitespace-only entry is skipped and
            	// the others are trimmed.
            	String[] groups = licenseGroups.split(",");
            	for (String curGroupString : groups) {
            		if (curGroupString.trim().length() > 0) {
            			try {
            				// The entry's characters are turned into ISO-8859-1 bytes and decoded
            				// again as UTF-8, so text whose UTF-8 bytes were read as Latin-1
            				// becomes the intended characters.
            				licenseGroupList.add(new String(curGroupString.getBytes("ISO-8859-1"), "UTF-8").trim());
            			} catch (UnsupportedEncodingException e) {
            				  // If either charset is unsupported, the trimmed entry is kept
            				  // unconverted, so no entry is lost.
            				  logger.error(e.getMessage());
            				  licenseGroupList.add(curGroupString.trim());			        				
            				  }
            			}
            			
            		}
                }
            }
        
        if (licenseGroupList.size() == 0) {
            logger.warn("Could not find any System Quality Agent license groups in " + GROUP_LIST_PROPERTY);
        }
        return licenseGroupList;
    }
            
    /**
     * The private constructor means the class is used only through its static method.
     */
    private LicenseGroupLookup() { } // can't externally be instantiated
    
}
