/*
 * Applies an initialization rule's results to a new object. It checks whether a number attribute
 * value is defined for the object, and it sets folder, life cycle and team template from a map of
 * attribute values keyed by their XML names. Each setter does nothing when its key is absent;
 * otherwise it trims the value, looks the target up in the given container and assigns it through
 * the matching helper.
 */
package wt.rule.util;

import java.util.Map;

import org.apache.log4j.Logger;

import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.log4j.LogR;
import wt.rule.RuleException;
import wt.team.TeamHelper;
import wt.team.TeamManaged;
import wt.team.TeamTemplate;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 *  Helper methods for initialization rules.
 *  <P>
 *
 */
public class InitRuleHelper {

    private static final String   RESOURCE              = "wt.rule.ruleResource";

    /**
     * The logical id looked up in the init rule to decide automatic numbering.
     */
    public static final String   NUMBER_LOGICAL_ID     = "number";
    public static final String   MANUAL_NUMBER_MODE    = "MANUAL";

    public static final String XML_LIFECYCLE = "lifecycleTemplateName";
    public static final String XML_FOLDER = "folderPath";
    public static final String XML_TEAM_TEMPLATE = "teamTemplate";

    public static boolean isAutoNumber( Object obj )
    throws WTException {
        // Uses the classic container reference from WTContainerHelper when the caller supplies
        // none.
        return isAutoNumber(obj, WTContainerHelper.service.getClassicRef());
    }

    public static boolean isAutoNumber( Object obj, WTContainerRef container ) 
    throws WTException {
        // A null container is rejected with a resource-keyed WTException before any rule lookup.
        if (container == null)
            throw new WTException(RESOURCE, "272", null);
        // Auto-numbering here means that the rule for obj in this container has an attribute value
        // under the id number.
        return wt.rule.init.InitRuleHelper.hasAttrValue(NUMBER_LOGICAL_ID, obj, container);
    }

    public static FolderEntry setFolder( FolderEntry entry, Map attrValues,
                                         WTContainerRef container )
    throws WTException {
        // The map value must be a String; any other type fails the cast with ClassCastException.
        String path = (String) attrValues.get( XML_FOLDER );
        if (logger.isDebugEnabled())
            logger.debug("FOLDER:   " + path);
        if (path != null) {
            // Trimming removes surrounding whitespace, so " /Default " is looked up as "/Default".
            path = path.trim();
            Folder folder = FolderHelper.service.getFolder( path, container );
            FolderHelper.assignLocation( entry, folder );
        }
        return entry;
    }

    public static LifeCycleManaged setLifeCycle( LifeCycleManaged managed,
                                                 Map attrValues,
                                                 WTContainerRef container )
    throws WTException, WTPropertyVetoException {
        String templateName = (String) attrValues.get( XML_LIFECYCLE );
        if (logger.isDebugEnabled())
            logger.debug("LIFECYCLE:" + templateName);
        if (templateName != null) {
            templateName = templateName.trim();
            LifeCycleTemplateReference templateRef
                    = LifeCycleHelper.service.
                                getLifeCycleTemplateReference( templateName,
                                                               container );
            // A template name that matches nothing is an error, reported as a RuleException
            // carrying that name.
            if (templateRef == null) {
                Object[] args = { templateName };
                throw new RuleException(RESOURCE, "270", args);
            }

            // The helper's return value replaces managed, so callers need to use the returned
            // object.
            managed = LifeCycleHelper.setLifeCycle( managed, templateRef );
        }
        return managed;
    }

    public static TeamManaged setTeamTemplate( TeamManaged managed,
                                               Map attrValues,
                                               WTContainerRef container )
    throws WTException, WTPropertyVetoException {
        String teamName = (String) attrValues.get( XML_TEAM_TEMPLATE );
        if (logger.isDebugEnabled())
            logger.debug("TEAM TEMPLATE:     " + teamName);
        if (teamName != null) {
            teamName = teamName.trim();
            TeamTemplate team
                    = TeamHelper.service.getTeamTemplate( container, teamName );
            if (logger.isDebugEnabled()) {
                if (team == null)
                    logger.debug("InitRuleHelper.setTeamTemplate: did not find team template");
                else
                    logger.debug("InitRuleHelper.setTeamTemplate: found: " + team);
            }
            // Whatever the lookup returned, found or not, is passed on; only the debug log tells
            // the two cases apart.
            managed = TeamHelper.setTeamTemplate( managed, team );
        }
        return managed;
    }

    protected static final String   CLASSNAME           = InitRuleHelper.class.getName();
    
    /**
     * Declared after the methods, but initialized during class loading, before any static method
     * can run.
     */
    private static Logger           logger              = LogR.getLogger( CLASSNAME );
    
}  // end of wt.rule.util.InitRuleHelper
