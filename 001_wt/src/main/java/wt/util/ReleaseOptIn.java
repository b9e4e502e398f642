/*
 * Decides whether release-gated features are turned on. It compares the installed release of the
 * "wnc" assembly with a target release and reads boolean flags from the local wt.properties.
 * atRelease compares major, then minor, then service pack. Only when the major and minor match the
 * target and the service pack is equal or later does the Release.optIn property decide; a later
 * release returns true and an earlier one returns false. notReady reads any named boolean property
 * through the same lookup, which turns read failures into WTException.
 */
package wt.util;

import com.ptc.windchill.instassm.ReleaseId;
import com.ptc.windchill.instassm.ReleaseIdException;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.version.WindchillVersion;

public class ReleaseOptIn {
    public static final String OPT_IN_PROPERTY = "Release.optIn";
    private static final String RELEASE_ASSM = "wnc";
    private static final Logger logger = LogR.getLogger (ReleaseOptIn.class.getName ());
    
    /**
     * Returns the named property's value directly, so the result is true only when the property is
     * set true; an absent property gives the default of false.
     */
    public static boolean notReady (String propertyName) throws WTException
    {
        return getWTProperty (propertyName);
    }
    
    public enum TargetRelease {
        RELEASE_10_2_30(10, 2, 30), 
        RELEASE_10_2_40(10, 2, 40),
        RELEASE_10_3(10, 3, 0),
        RELEASE_11_0_10(11, 0, 10),
        RELEASE_11_0_20(11, 0, 20),
        RELEASE_11_0_30(11, 0, 30);
        
        private ReleaseId targetReleaseId;
        /**
         * If ReleaseId construction throws, the error is only logged and targetReleaseId stays
         * null, so getTargetReleaseId returns null for that constant.
         */
        TargetRelease (int major, int minor, int sp)
        {
            try {
                targetReleaseId = new ReleaseId (RELEASE_ASSM, major, minor, sp, 0, 0);
            }
            catch (ReleaseIdException rie)
            {
                logger.error ("Error in creating TargetRelease : " + rie );
            }
        }
        
        public ReleaseId getTargetReleaseId ()
        {
            return targetReleaseId;
        }
        
    }

    public static boolean atRelease (TargetRelease targetRelEnum) throws WTException
    {
        if ( targetRelEnum == null )
        {
            throw new WTException (" TargetRelease cannot be null. Please provide a valid target ReleaseId ");
        }
        try 
        {
            ReleaseId curRelReleaseId = WindchillVersion.getInstalledAssemblyReleaseIdFor (RELEASE_ASSM);
            ReleaseId targetReleaseId = targetRelEnum.getTargetReleaseId ();
            
            logger.debug ("current release : " + curRelReleaseId.toString ());
            logger.debug ("target release : " + targetReleaseId.toString ());
            
            int curMajor = getMajorRelease (curRelReleaseId);
            int targetMajor = getMajorRelease (targetReleaseId);
            
            int curMinor = getMinorRelease (curRelReleaseId);
            int targetMinor = getMinorRelease (targetReleaseId);
            
            
            // Example: with 11.0 SP20 installed, target RELEASE_11_0_10 matches on major and minor
            // and 20 >= 10, so the Release.optIn value is returned; against RELEASE_11_0_30, 20 <
            // 30 gives false.
            if (curMajor == targetMajor && curMinor == targetMinor ) 
            {
                int curSP = getServicePack (curRelReleaseId);
                int targetSP = getServicePack (targetReleaseId);
                
                if (curSP < targetSP)
                {
                    logger.debug (" Current incremental release is smaller than the target incremental release. Returning FALSE");
                    return false;
                }
                
                logger.debug (" Current incremental release is equal or greater than the target incremental release. Returning the OPT_IN_PROPERTY set in wt.properties");
                return getWTProperty (OPT_IN_PROPERTY);
            }
            // when the current major release is equal to target release major number, but minor release is higher than target minor.
            else if (curMajor == targetMajor && curMinor > targetMinor)
            {
                logger.error (" Features added in previous release are making check for OPT IN. These checks should be removed");
                return true;
            }
            // when current major is higher than target major, that means all features targeted for that particular target have already been added.
            else if (curMajor > targetMajor) 
            {
                logger.error (" Features added in previous release are making check for OPT IN. These checks should be removed");
                return true;
            }
            
            // Reached when the installed major is lower than the target's, or the major matches
            // but the minor is lower, e.g. 10.2 installed against RELEASE_10_3.
            return false;
        } 
        catch (ReleaseIdException e) 
        {
            // A failure reading the installed version is treated as not being at the release.
            logger.error("Error getting Windchill version: " + e.getMessage());
            return false;
        }
    }

    
    private static boolean getWTProperty (String propertyName) throws WTException
    {
        boolean readyFlag = false;
        try 
        {
            // Any Throwable here, errors included, is logged and replaced by a WTException that
            // carries only the message, not the cause.
            readyFlag = WTProperties.getLocalProperties ().getProperty (propertyName, false);
        }
        catch (Throwable t)
        {
            logger.error (" Error in retrieving property " + propertyName + " from wt.properties " , t);
            throw new WTException (" Error in retrieving property " + propertyName + " from wt.properties ");
        }
        logger.debug (" Returning property : " + propertyName + " with value : "  + readyFlag);
        
        return readyFlag;
    }
    
    private static int getMajorRelease (ReleaseId releaseId)
    {
        return releaseId.getMajor ();
    }
    
    private static int getMinorRelease (ReleaseId releaseId)
    {
        return releaseId.getMinor ();
    }
    
    /**
     * The service pack is the third number given to each TargetRelease, e.g. 30 in
     * RELEASE_11_0_30.
     */
    private static int getServicePack (ReleaseId releaseId)
    {
        return releaseId.getServicePack ();
    }
}
