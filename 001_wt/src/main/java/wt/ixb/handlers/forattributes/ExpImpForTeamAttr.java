/*
 * Writes the team name of a team-managed object as teamName on export. Objects with no team name,
 * and all other objects, get no value, and this class overrides only the export step.
 */
package wt.ixb.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;
import wt.team.TeamManaged;

/**
 * Exports the name of the team of an object (teamName).
 */
public class ExpImpForTeamAttr extends AttributeExporterImporterTemplate {

   @Override
   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
      if (object instanceof TeamManaged && ((TeamManaged) object).getTeamName() != null)
         element.addValue("teamName", ((TeamManaged) object).getTeamName());
   }
}
