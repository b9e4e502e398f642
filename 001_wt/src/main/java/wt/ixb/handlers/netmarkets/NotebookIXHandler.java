/*
 * Writes a notebook's name, and its description when set, to an element. On import it creates a
 * notebook with that name on a deliverable, from the deliverable's default notebook template.
 */
package wt.ixb.handlers.netmarkets;

import wt.facade.ixb.IxbElement;
import wt.fc.WTObject;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.projmgmt.resource.Deliverable;
import wt.util.WTException;
import wt.workflow.notebook.Notebook;
import wt.workflow.notebook.NotebookHelper;
import wt.workflow.notebook.SubjectOfNotebook;

/**
 * Exports the notebooks of a deliverable (name and description) and makes them again on import.
 */
public class NotebookIXHandler {

   public void exportNotebook(Notebook notebook, IxbElement element, Exporter exporter) throws WTException {
      element.addValue("name", notebook.getName());
      if (notebook.getDescription() != null)
         element.addValue("description", notebook.getDescription());
   }

   public Notebook importNotebook(IxbElement element, Deliverable deliverable, Importer importer) throws WTException {
      String name = element.getValue("name");
      // Without a name nothing is created and null is returned; the description is not read on
      // import.
      if (name == null)
         return null;
      // The deliverable must also be a WTObject and a SubjectOfNotebook, or the casts fail.
      return NotebookHelper.service.createNotebook(NotebookHelper.service.getDefaultTemplate((WTObject) deliverable), name,
            (SubjectOfNotebook) deliverable);
   }
}
