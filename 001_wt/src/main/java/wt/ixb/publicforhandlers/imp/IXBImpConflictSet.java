/*
 * Collects the conflicts of one import in arrival order: each addConflict wraps the conflict with
 * its type, element and inserts into a conflict element, appends it and writes a developer log
 * line. The current object identity is a separate slot that callers set and read themselves.
 */
package wt.ixb.publicforhandlers.imp;

import java.util.ArrayList;
import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictElement;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.LogHelper;

/**
 * The conflicts an import collects while its handlers check the imported elements; the
 * importer stops with them once the checks are done.
 */
public class IXBImpConflictSet {

   private final List<IXBConflictElement> conflicts = new ArrayList<IXBConflictElement>();
   private String currentObjectID;

   public void setCurrentObjectID(String id) {
      currentObjectID = id;
   }

   public String getCurrentObjectID() {
      return currentObjectID;
   }

   public void addConflict(IXBConflictType type, IXBImpConflict conflict, IxbElement element, Importer importer,
         Object[] params) {
      IXBConflictElement c = new IXBConflictElement(type, conflict, element, params);
      // Duplicates are kept; nothing checks whether an equal conflict is already listed.
      conflicts.add(c);
      LogHelper.devLog("Import conflict " + type + ": " + conflict);
   }

   public List<IXBConflictElement> getConflicts() {
      // Returns the list itself, so clear also empties a list obtained earlier.
      return conflicts;
   }

   public boolean isEmpty() {
      return conflicts.isEmpty();
   }

   public void clear() {
      conflicts.clear();
   }
}
