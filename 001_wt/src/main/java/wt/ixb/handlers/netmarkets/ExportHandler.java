package wt.ixb.handlers.netmarkets;

import wt.ixb.publicforapps.ApplicationExportHandlerTemplate;

/**
 * The export handler of container templates; it says which parts of a project plan go into the
 * template.
 */
public class ExportHandler extends ApplicationExportHandlerTemplate {

   private final boolean allPlanElements;
   private final boolean milestones;
   private final boolean projectActivities;

   /**
    * The three choices are fixed at construction and independent of each other; the handler only
    * reports them.
    */
   public ExportHandler(boolean allPlanElements, boolean milestones, boolean projectActivities) {
      this.allPlanElements = allPlanElements;
      this.milestones = milestones;
      this.projectActivities = projectActivities;
   }

   public boolean doAllPlanElements() {
      return allPlanElements;
   }

   public boolean doMilestones() {
      return milestones;
   }

   public boolean doProjectActivities() {
      return projectActivities;
   }
}
