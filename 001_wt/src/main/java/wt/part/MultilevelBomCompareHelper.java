package wt.part;

import wt.configuration.BaselineConfigurationConfigSpec;
import wt.configuration.SerialNumberedConfiguredInstanceConfigSpec;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.org.WTUser;
import wt.preference.PreferenceHelper;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.vc.Mastered;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;

/**
 * This is a helper class for the multi-level BOM comparison utility.
 *
 */
public class MultilevelBomCompareHelper
{

    private static final String EXPANSION_CRITERIA_DISPLAY_LONG_FORMAT = "ExpansionCriteriaLongForm";

    /**
     * This method obtains the WTPartMaster from the passed-in "ref" obj ref
     * string.
     * @param ref String the "ref" input parameter specifying an object.
     * @return WTPartMaster the part master represented by the "ref" String.
     */
    public static WTPartMaster getPartMaster(String ref) throws WTException
    {

        // A null or empty ref returns null without a lookup. Lookup failures are printed and
        // rethrown wrapped in a new WTException.
        if (ref != null && ref.length() > 0)
        {
            try
            {
                ReferenceFactory rf = new ReferenceFactory();
                Object obj = rf.getReference(ref).getObject();
                return getPartMaster(obj);
            }
            catch (WTException wte)
            {
                wte.printStackTrace();
                throw new WTException(wte);
            }
        }
        return null;
    }

    /**
     * This method obtains the WTPartMaster from the passed-in "obj" Object.
     * @param obj Object the "obj" input parameter specifying an object.
     * @return WTPartMaster the part master represented by the "obj" Object.
     */
    public static WTPartMaster getPartMaster(Object obj) throws WTException
    {

        // Returns null for null input or for any type not listed below.
        if (obj != null)
        {
            if (obj instanceof WTPart)
            {
                return ((WTPart) obj).getMaster();
            }
            else if (obj instanceof WTPartMaster)
            {
                return (WTPartMaster) obj;
            }
            else if (obj instanceof WTProductConfiguration)
            {
                WTProductConfiguration config = (WTProductConfiguration) obj;
                WTProductConfigurationMaster configMaster =
                    (WTProductConfigurationMaster) config.getMaster();
                return (WTPartMaster) configMaster.getConfigurationFor();
            }
            else if (obj instanceof WTProductInstance2)
            {
                WTProductInstance2 instance = (WTProductInstance2) obj;
                WTProductConfiguration config =
                    (WTProductConfiguration) instance.getConfiguration();
                // A product instance with no configuration falls back to the part master its
                // instance master is an instance of.
                if (config == null)
                {
                    config = null;
                    WTProductInstanceMaster instMaster =
                        (WTProductInstanceMaster) instance.getMaster();
                    return (WTPartMaster) instMaster.getInstanceOf();
                }
                else
                {
                    WTProductConfigurationMaster configMaster =
                        (WTProductConfigurationMaster) config.getMaster();
                    return (WTPartMaster) configMaster.getConfigurationFor();
                }
            }
        }
        return null;
    }

    public static WTProductConfiguration getPartConfig(
        BaselineConfigurationConfigSpec spec)
    {
        WTProductConfiguration config =
            (WTProductConfiguration) spec.getConfiguration();
        return config;
    }

    public static WTProductInstance2 getPartInstance(
        SerialNumberedConfiguredInstanceConfigSpec spec)
    {
        WTProductInstance2 instance =
            (WTProductInstance2) spec.getInstance();
        return instance;
    }

    /**
     * This method obtains the WTPart version corresponding to a
     * WTPartMaster according to the criteria specified in the passed-in
     * ConfigSpec
     * @param master Mastered the "master" input parameter specifying the part
     * object.
     * @param spec ConfigSpec the "spec" input parameter specifying the criteria
     * for WTPart.
     * @return WTPart the part version represented.
     */
    public static WTPart getPartVersion(Mastered master,
        ConfigSpec spec)
            throws WTException
    {
        // Only the first iteration returned by the config spec filter is used. Returns null when
        // nothing matches.
        WTPart part = null;
        QueryResult qr = ConfigHelper.service.filteredIterationsOf(master,
            spec);
        if (qr.hasMoreElements())
        {
            part = (WTPart) qr.nextElement();
        }
        return part;
    }

    public static boolean getDisplayExpansionCriteriaInLongFormat()
    {
        // Defaults to long format when the preference is unset or cannot be read. Read errors are
        // logged, not thrown.
        boolean displayType = true;
        Boolean display = Boolean.valueOf(true);
        try
        {
            // The preference is read for the current session principal, which is cast to WTUser.
            display = (Boolean) PreferenceHelper.service
                .getValue((WTUser) SessionHelper.getPrincipal(),
                    EXPANSION_CRITERIA_DISPLAY_LONG_FORMAT, "WINDCHILL");
            if (display != null)
            {
                displayType = display.booleanValue();
            }

        }
        catch (Exception ex)
        {
            System.out.println("Exception while getting preference " +
                               EXPANSION_CRITERIA_DISPLAY_LONG_FORMAT);
            ex.printStackTrace();
        }
        return displayType;
    }
}
