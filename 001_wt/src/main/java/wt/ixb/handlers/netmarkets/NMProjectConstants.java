package wt.ixb.handlers.netmarkets;

/**
 * The parts of a container template (project, product or library configuration); the handlers
 * keep one holder of each part they read or write.
 */
public class NMProjectConstants {

   /**
    * These holders have no members; they serve only as distinct types.
    */
   public static class ProjectMemberInfo {
   }

   public static class PreferenceInstanceInfo {
   }

   public static class TypeBasedRuleInfo {
   }

   public static class TemplateDocInfo {
   }

   public static class SeedObjectRuleInfo {
   }

   public static class CollabTemplateInfo {
   }

   public static class DocTemplateInfo {
   }

   public static class EngineRuleInfo {
   }

   public static class ForumAndNotebookSpecInfo {
   }

   public static class IndexPolicyRulesInfo {
   }

   public static class ObjectIDInfo {
   }

   public static class OrgConfigInfo {
   }

   public static class OrgStructureInfo {
   }

   public static class ProjectEnumTypeInfo {
   }
}
