/*
 * Supplies the worklist column that shows the team of a work item's process as a link. getValue
 * returns a non-breaking space when the activity sits in a Project2 container or no team resolves.
 * It returns a team link when the reference resolves to a team, and a localized resource message
 * when the lookup fails. getColumnName gives the localized header, and the static initializer
 * raises logging to debug when the verbose property is set.
 */
package wt.workflow.worklist;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.inf.container.WTContained;
import wt.log4j.LogR;
import wt.projmgmt.admin.Project2;
import wt.team.TeamReference;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.workflow.work.WfHtmlFormat;

public class Team extends WorkListField
{
    private static final String RESOURCE = "wt.workflow.worklist.worklistResource";
    private static boolean VERBOSE = false;
    private static final Logger logger = LogR.getLogger(Team.class.getName());

    static 
    {
        try
        {
            WTProperties wtproperties = WTProperties.getLocalProperties();
            // wt.workflow.verbose defaults to false; when it is true and debug is not already
            // enabled, the logger is forced to DEBUG.
            VERBOSE = wtproperties.getProperty("wt.workflow.verbose", false);
            if(VERBOSE && !logger.isDebugEnabled())
                logger.setLevel(Level.DEBUG);
        }
        catch(Throwable throwable)
        {
            throw new ExceptionInInitializerError(throwable);
        }
    }

    public String getValue()
    {
        try
        {
            // The default result, so the cell is never empty HTML when no team can be shown.
            String s = "&nbsp;";
            Persistable persistable = null;
            // The activity is cast to WTContained to reach its container; activities in a project
            // container show no team.
            if(((WTContained)getActivity()).getContainerReference().getContainer() instanceof Project2)
                return "&nbsp;";
	    TeamReference teamRef = getProcess().getTeamId();
            if(teamRef != null)
            {
                try
                {
                    // Resolving the reference can throw a runtime exception that wraps the real
                    // cause.
                    persistable = teamRef.getObject();
                }
                catch(WTRuntimeException wtruntimeexception)
                {
                    // A deleted team is only logged: persistable stays null, so the cell falls
                    // back to the non-breaking space.
                    if(wtruntimeexception.getNestedThrowable() instanceof ObjectNoLongerExistsException)
                    {
                        logger.error("teamRef's object not found - " + persistable);
                        logger.error("This process may need to be terminated manually.", wtruntimeexception);
                    } else
                    {
                        // Any other runtime failure is rewrapped and caught by the
                        // WTRuntimeException handler below, which returns the resource message.
                        throw new WTRuntimeException(wtruntimeexception);
                    }
                }

                // The reference is used only when it resolves to a wt.team.Team, the platform type
                // rather than this column class.
                if(persistable != null && (persistable instanceof wt.team.Team))
                    s = WfHtmlFormat.createObjectLink((wt.team.Team)persistable);
            }
            return s;
        }
        catch(WTException wtexception)
        {
            logger.error("Exception occurred getting the team of workitem: " + getWorkItem());
            logger.error("The workitem is part of process: " + getProcess(), wtexception);
            // The cell gets a localized message in place of the exception propagating to the
            // table.
            return (new WTMessage("wt.workflow.worklist.worklistResource", "79", null)).getLocalizedMessage(getLocale());
        }
	catch(WTRuntimeException wtruntimeexception)
	{
	    // Runtime failures are logged only at debug level before the same message is returned.
	    logger.debug("", wtruntimeexception);
	    return (new WTMessage("wt.workflow.worklist.worklistResource", "79", null)).getLocalizedMessage(getLocale());
	}
    }

    public String getColumnName()
    {
        return (new WTMessage("wt.workflow.worklist.worklistResource", "156", null)).getLocalizedMessage(getLocale());
    }
}
