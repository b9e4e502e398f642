/*
 * Holds the stored attributes of a project plan on top of the workflow process it extends: the
 * manager, phase, scope, project reference, deadlines, cost and work amounts, risk and status.
 * Setters for managerRef, phase, scope and projectReference first call a validate hook that can
 * throw WTPropertyVetoException before the field changes; all other setters assign directly. State
 * leaves the object in two forms. The object-stream pair writes a version number, then the
 * superclass state, then each of the 21 instance fields in a fixed order that
 * readVersion5965534347884278877L must read back in the same order. The datastore pair maps each
 * field to a named column, turning enumerated values into strings and numeric wrappers into long
 * or double. readVersion chooses the reader by stream version and rejects any version other than
 * the current one.
 */
package wt.projmgmt.execution;

import java.io.IOException;
import java.io.ObjectInput;
import java.sql.Timestamp;

import wt.fc.ObjectReference;
import wt.pds.PDSObjectInput;
import wt.projmgmt.admin.ProjectCategory;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectPhase;
import wt.projmgmt.admin.ProjectRiskValue;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.Work;

/**
 * Execution plan of a <code>Project2</code>, kept as a workflow process
 * that holds schedule, cost, risk and status information.
 */
public abstract class _ProjectPlan extends wt.workflow.engine.WfProcess implements wt.projmgmt.execution.ExecutionObject, wt.projmgmt.resource.ResourceHolder, java.io.Externalizable {
   /**
    * The class checks the version of its externalized form itself through
    * EXTERNALIZATION_VERSION_UID, which is written at the head of every object stream.
    */
   static final long serialVersionUID = 1L;

   static final String RESOURCE =  "wt.projmgmt.execution.executionResource";
   /**
    * This names the concrete ProjectPlan subclass, not this abstract class. Introspection lookups,
    * veto messages and getConceptualClassname all use it.
    */
   static final String CLASSNAME = ProjectPlan.class.getName();


   /**
    * Each attribute-name constant matches the string used in property-change events, introspection
    * lookups and datastore column names.
    */
   public final static String MANAGER_REF = "managerRef";
   wt.org.WTPrincipalReference managerRef;

   public wt.org.WTPrincipalReference getManagerRef() {
      return managerRef;
   }

   public void setManagerRef(wt.org.WTPrincipalReference managerRef) throws wt.util.WTPropertyVetoException {
      // Validation runs before the assignment, so a veto leaves the previous value in place.
      managerRefValidate(managerRef);
      this.managerRef = managerRef;
   }

   /**
    * The body is empty, so every value, null included, passes.
    */
   void managerRefValidate(wt.org.WTPrincipalReference managerRef) throws wt.util.WTPropertyVetoException {
   }

   public final static String PHASE = "phase";
   wt.projmgmt.admin.ProjectPhase phase;

   public wt.projmgmt.admin.ProjectPhase getPhase() {
      return phase;
   }

   public void setPhase(wt.projmgmt.admin.ProjectPhase phase) throws wt.util.WTPropertyVetoException {
      phaseValidate(phase);
      this.phase = phase;
   }

   void phaseValidate(wt.projmgmt.admin.ProjectPhase phase) throws wt.util.WTPropertyVetoException {
   }

   public final static String SCOPE = "scope";
   /**
    * Static and shared by all instances; -1 marks the limit as not yet loaded, and scopeValidate
    * fills it in on first use.
    */
   static int SCOPE_UPPER_LIMIT = -1;
   String scope;

   public String getScope() {
      return scope;
   }

   public void setScope(String scope) throws wt.util.WTPropertyVetoException {
      scopeValidate(scope);
      this.scope = scope;
   }

   void scopeValidate(String scope) throws wt.util.WTPropertyVetoException {
      // Any value below 1 counts as not loaded, so the lookup is repeated until a positive limit
      // is stored.
      if (SCOPE_UPPER_LIMIT < 1) {
         try {
            // Reads the UpperLimit value from the introspected "scope" property of the concrete
            // class.
            SCOPE_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("scope").getValue("UpperLimit")).intValue();
         } catch (wt.introspection.WTIntrospectionException wte1) {
            // If introspection fails, 4000 is stored. Because it is positive, later calls do not
            // retry the lookup.
            SCOPE_UPPER_LIMIT = 4000;
         }
      }

      // A null scope is accepted without any length check.
      if (scope != null) {
         if (!wt.fc.PersistenceHelper.checkStoredLength(scope.toString(), SCOPE_UPPER_LIMIT, true)) {
            // The reported limit is the smaller of the configured limit and the database string
            // size divided by the maximum bytes per character. For example, if the column allowed
            // 4000 bytes at up to 2 bytes per character, a limit of 4000 would be reported as
            // 2000. The event carries both the old and the proposed value.
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new java.lang.Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "scope"), String.valueOf(java.lang.Math.min(SCOPE_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, "scope", this.scope, scope));
         }
      }
   }

   /**
    * Convenience accessor resolving <code>getProjectReference().getObject()</code>.
    * 
    * @return the referenced project, or null when no project reference is set.
    */
   public wt.projmgmt.admin.Project2 getProject() {
      // When no reference is set, this returns null without resolving anything. Otherwise the
      // resolved object is cast to Project2.
      return (wt.projmgmt.admin.Project2)(projectReference != null? projectReference.getObject() : null);
   }

   public final static String PROJECT = "project";
   public final static String PROJECT_REFERENCE = "projectReference";
   ObjectReference projectReference;

   public ObjectReference getProjectReference() {
      return projectReference;
   }

   /**
    * Sets the project of this plan through
    * <code>setProjectReference(ObjectReference projectRef)</code>.
    * 
    * @param aProject the project to set, or null to clear the reference.
    * @exception wt.util.WTException
    *   cause: All exceptions thrown by ObjectReference.newObjectReference(Object) method.
    */
   public void setProject(wt.projmgmt.admin.Project2 aProject) throws wt.util.WTPropertyVetoException, wt.util.WTException {
      // A non-null project is wrapped in a new ObjectReference, and null clears the reference.
      // Failures from newObjectReference propagate as WTException.
      this.setProjectReference(aProject == null? null : wt.fc.ObjectReference.newObjectReference(aProject));
   }

   public void setProjectReference(ObjectReference projectReference) throws wt.util.WTPropertyVetoException {
      projectReferenceValidate(projectReference);
      this.projectReference = projectReference;
   }

   void projectReferenceValidate(ObjectReference projectReference) throws wt.util.WTPropertyVetoException {
      // Null is accepted, and so is a reference whose referenced class is unknown. Only a known
      // class that is not a Project2 is vetoed.
      if (projectReference != null) {
         if (projectReference.getReferencedClass() != null) {
            if (!(wt.projmgmt.admin.Project2.class.isAssignableFrom(projectReference.getReferencedClass()))) {
               throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "35", new java.lang.Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "projectReference"), "ObjectReference" }, new java.beans.PropertyChangeEvent(this, "projectReference", this.projectReference, projectReference));
            }
         }
      }
   }


   /**
    * From here on, setters store their argument with no veto check. Every one of these fields is
    * still written in both externalized forms.
    */
   wt.workflow.definer.TimeToElapse afterDeadline;

   public wt.workflow.definer.TimeToElapse getAfterDeadline() {
      return afterDeadline;
   }

   public void setAfterDeadline(wt.workflow.definer.TimeToElapse afterDeadline) {
      this.afterDeadline = afterDeadline;
   }


   wt.workflow.definer.TimeToElapse beforeDeadline;

   public wt.workflow.definer.TimeToElapse getBeforeDeadline() {
      return beforeDeadline;
   }

   public void setBeforeDeadline(wt.workflow.definer.TimeToElapse beforeDeadline) {
      this.beforeDeadline = beforeDeadline;
   }


   ExecutionConfiguration configuration;

   public ExecutionConfiguration getConfiguration() {
      return configuration;
   }

   public void setConfiguration(ExecutionConfiguration configuration) {
      this.configuration = configuration;
   }


   Currency currentWorkCost;

   public Currency getCurrentWorkCost() {
      return currentWorkCost;
   }

   public void setCurrentWorkCost(Currency currentWorkCost) {
      this.currentWorkCost = currentWorkCost;
   }


   /**
    * A new plan starts enabled. Both readExternal methods overwrite this with the stored value.
    */
   boolean enabled = true;

   public boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }


   Timestamp estimatedFinishDate;

   public Timestamp getEstimatedFinishDate() {
      return estimatedFinishDate;
   }

   public void setEstimatedFinishDate(Timestamp estimatedFinishDate) {
      this.estimatedFinishDate = estimatedFinishDate;
   }


   ProjectHealthStatus healthStatus;

   public ProjectHealthStatus getHealthStatus() {
      return healthStatus;
   }

   public void setHealthStatus(ProjectHealthStatus healthStatus) {
      this.healthStatus = healthStatus;
   }


   Timestamp inheritedDeadline;

   public Timestamp getInheritedDeadline() {
      return inheritedDeadline;
   }

   public void setInheritedDeadline(Timestamp inheritedDeadline) {
      this.inheritedDeadline = inheritedDeadline;
   }


   /**
    * Starts at 0, and setPercentComplete stores any int without a range check.
    */
   int percentComplete = 0;

   public int getPercentComplete() {
      return percentComplete;
   }

   public void setPercentComplete(int percentComplete) {
      this.percentComplete = percentComplete;
   }


   Work performedWork;

   public Work getPerformedWork() {
      return performedWork;
   }

   public void setPerformedWork(Work performedWork) {
      this.performedWork = performedWork;
   }


   /**
    * Starts at the default category rather than null. A datastore row whose category column is
    * null leaves this default in place.
    */
   ProjectCategory projectCategory = ProjectCategory.getProjectCategoryDefault();

   public ProjectCategory getProjectCategory() {
      return projectCategory;
   }

   public void setProjectCategory(ProjectCategory projectCategory) {
      this.projectCategory = projectCategory;
   }


   static int RISK_DESCRIPTION_UPPER_LIMIT = -1;
   String riskDescription;

   public String getRiskDescription() {
      return riskDescription;
   }

   public void setRiskDescription(String riskDescription) {
      this.riskDescription = riskDescription;
   }


   ProjectRiskValue riskValue;

   public ProjectRiskValue getRiskValue() {
      return riskValue;
   }

   public void setRiskValue(ProjectRiskValue riskValue) {
      this.riskValue = riskValue;
   }


   static int STATUS_DESCRIPTION_UPPER_LIMIT = -1;
   String statusDescription;

   public String getStatusDescription() {
      return statusDescription;
   }

   public void setStatusDescription(String statusDescription) {
      this.statusDescription = statusDescription;
   }


   Work totalWork;

   public Work getTotalWork() {
      return totalWork;
   }

   public void setTotalWork(Work totalWork) {
      this.totalWork = totalWork;
   }


   Currency totalWorkCost;

   public Currency getTotalWorkCost() {
      return totalWorkCost;
   }

   public void setTotalWorkCost(Currency totalWorkCost) {
      this.totalWorkCost = totalWorkCost;
   }


   static int INDEXER_SET_UPPER_LIMIT = -1;
   wt.index.IndexerSet indexerSet;

   public wt.index.IndexerSet getIndexerSet() {
      return indexerSet;
   }

   public void setIndexerSet(wt.index.IndexerSet indexerSet) {
      this.indexerSet = indexerSet;
   }



   /**
    * Reports the concrete ProjectPlan name, so introspection and getType describe that class.
    */
   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
      return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
   }

   public String getType() {
      String classDisplayName;
      try {
         classDisplayName = getClassInfo().getDisplayName();
      } catch (wt.introspection.WTIntrospectionException wte) {
         // If introspection fails, the display name falls back to the text after the last dot. For
         // example, "wt.projmgmt.execution.ProjectPlan" becomes "ProjectPlan".
         classDisplayName = wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
      }
      return classDisplayName;
   }

   /**
    * Version of the externalized form of this class.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 5965534347884278877L;

   public void writeExternal(java.io.ObjectOutput output) throws IOException {
      // The version goes first so readExternal can read it before anything else and pick the
      // matching reader.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      // Superclass state comes next, then this class's fields in this exact order.
      // readVersion5965534347884278877L reads them in the same sequence, so any change of order
      // here must be made there too.
      super.writeExternal(output);
      output.writeObject(afterDeadline);
      output.writeObject(beforeDeadline);
      output.writeObject(configuration);
      output.writeObject(currentWorkCost);
      output.writeBoolean(enabled);
      output.writeObject(estimatedFinishDate);
      // Enumerated values travel as their string value, and a null value as a null String. The
      // reader turns them back into enumerated types.
      output.writeObject(healthStatus == null? (String) null : healthStatus.getStringValue());
      output.writeObject(indexerSet);
      output.writeObject(inheritedDeadline);
      output.writeObject(managerRef);
      output.writeInt(percentComplete);
      output.writeObject(performedWork);
      output.writeObject(phase == null? (String) null : phase.getStringValue());
      output.writeObject(projectCategory == null? (String) null : projectCategory.getStringValue());
      output.writeObject(projectReference);
      output.writeObject(riskDescription);
      output.writeObject(riskValue == null? (String) null : riskValue.getStringValue());
      output.writeObject(scope);
      output.writeObject(statusDescription);
      output.writeObject(totalWork);
      output.writeObject(totalWorkCost);
   }

   /**
    * Lets a subclass write only the WfProcess state, without this class's fields.
    */
   protected void super_writeExternal_ProjectPlan(java.io.ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   public void readExternal(java.io.ObjectInput input) throws IOException, java.lang.ClassNotFoundException {
      long version = input.readLong();

      // Both flags are false. readVersion passes secondTime as the version reader's
      // superAlreadyRead argument, so the superclass state is read first.
      readVersion((ProjectPlan)this,input,version,false,false);
   }

   protected void super_readExternal_ProjectPlan(java.io.ObjectInput input) throws IOException, java.lang.ClassNotFoundException {
      super.readExternal(input);
   }

   /**
    * Superclass columns are written first, then one named column per field.
    */
   public void writeExternal(wt.pds.PersistentStoreIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
      super.writeExternal(input);
      // A null numeric wrapper is stored as 0. readExternal always builds a new wrapper from the
      // column, so such a field comes back as a wrapper holding 0 rather than null.
      input.setLong("afterDeadline", afterDeadline == null? 0L : afterDeadline.longValue());
      input.setLong("beforeDeadline", beforeDeadline == null? 0L : beforeDeadline.longValue());
      input.setLong("configuration", configuration == null? 0L : configuration.longValue());
      input.setDouble("currentWorkCost", currentWorkCost == null? 0D : currentWorkCost.doubleValue());
      input.setBoolean("enabled", enabled);
      input.setTimestamp("estimatedFinishDate", estimatedFinishDate);
      // Enumerated values are stored through toString, and null stays a null column.
      input.setString("healthStatus", healthStatus == null? (String) null : healthStatus.toString());
      input.setString("indexerSet", indexerSet == null? (String) null : indexerSet.toString());
      input.setTimestamp("inheritedDeadline", inheritedDeadline);
      // The reference is written with its declared class and a flag: false here and true for
      // projectReference. readExternal passes the same class and flag back.
      input.writeObject("managerRef",managerRef,wt.org.WTPrincipalReference.class,false);
      input.setInt("percentComplete", percentComplete);
      input.setDouble("performedWork", performedWork == null? 0D : performedWork.doubleValue());
      input.setString("phase", phase == null? (String) null : phase.toString());
      input.setString("projectCategory", projectCategory == null? (String) null : projectCategory.toString());
      input.writeObject("projectReference",projectReference,wt.fc.ObjectReference.class,true);
      input.setString("riskDescription", riskDescription);
      input.setString("riskValue", riskValue == null? (String) null : riskValue.toString());
      input.setString("scope", scope);
      input.setString("statusDescription", statusDescription);
      input.setDouble("totalWork", totalWork == null? 0D : totalWork.doubleValue());
      input.setDouble("totalWorkCost", totalWorkCost == null? 0D : totalWorkCost.doubleValue());
   }

   public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
      // The superclass is read first, mirroring the order in which writeExternal stored the
      // columns.
      super.readExternal(input);
      afterDeadline = new wt.workflow.definer.TimeToElapse(input.getLong("afterDeadline"));
      beforeDeadline = new wt.workflow.definer.TimeToElapse(input.getLong("beforeDeadline"));
      configuration = new ExecutionConfiguration(input.getLong("configuration"));
      currentWorkCost = new Currency(input.getDouble("currentWorkCost"));
      enabled = input.getBoolean("enabled");
      estimatedFinishDate = input.getTimestamp("estimatedFinishDate");
      String healthStatusName = input.getString("healthStatus");
      if (healthStatusName != null) {
         // The stored name is first resolved as a constrained enumeration for this class's
         // attribute. If that yields nothing, toProjectHealthStatus parses the name. A null column
         // leaves the field as it was.
         healthStatus = (ProjectHealthStatus) wt.introspection.ClassInfo.getConstrainedEnum(this.getClass(),
		               "healthStatus", healthStatusName);
	       if(healthStatus == null)
	          healthStatus = ProjectHealthStatus.toProjectHealthStatus(healthStatusName);
      }
      
      String indexerSetName = input.getString("indexerSet");
      // The IndexerSet is rebuilt from the stored string whether or not the column was null,
      // unlike the enumerated fields.
      indexerSet = new wt.index.IndexerSet(indexerSetName);

      inheritedDeadline = input.getTimestamp("inheritedDeadline");
      // The current field value is handed to readObject together with the same class and flag used
      // when writing.
      managerRef = (wt.org.WTPrincipalReference)input.readObject("managerRef", managerRef, wt.org.WTPrincipalReference.class, false);
      percentComplete = input.getInt("percentComplete");
      performedWork = new Work(input.getDouble("performedWork"));
      
      String phaseName = input.getString("phase");
      if (phaseName != null) {
          // Same two-step lookup as healthStatus, keyed by the PHASE attribute name.
          phase = (ProjectPhase) wt.introspection.ClassInfo.getConstrainedEnum(this.getClass(),
				                ProjectPlan.PHASE, phaseName);
	       if(phase == null)
	          phase = ProjectPhase.toProjectPhase(phaseName);
      }
            
      String projectCategoryName = input.getString("projectCategory");
      if (projectCategoryName != null) {
         // A null column skips this block, so the category initialised at construction remains.
         projectCategory = (ProjectCategory) wt.introspection.ClassInfo.getConstrainedEnum(this.getClass(),
		               "projectCategory", projectCategoryName);
	       if(projectCategory == null)
	          projectCategory = ProjectCategory.toProjectCategory(projectCategoryName);
      }
            
      // The project reference is read with the same class and flag used when it was stored.
      projectReference = (wt.fc.ObjectReference)input.readObject("projectReference", projectReference, wt.fc.ObjectReference.class, true);
      riskDescription = input.getString("riskDescription");
      String riskValueName = input.getString("riskValue");
      if (riskValueName != null) {
         riskValue = (ProjectRiskValue) wt.introspection.ClassInfo.getConstrainedEnum(this.getClass(),
		               "riskValue", riskValueName);
         if(riskValue == null)
            riskValue = ProjectRiskValue.toProjectRiskValue(riskValueName);
      }

      scope = input.getString("scope");
      statusDescription = input.getString("statusDescription");
      totalWork = new Work(input.getDouble("totalWork"));
      totalWorkCost = new Currency(input.getDouble("totalWorkCost"));
   }

   /**
    * Reads the current stream layout field by field, in the order writeExternal(ObjectOutput)
    * wrote it. The superclass state is skipped when superAlreadyRead is true.
    */
   boolean readVersion5965534347884278877L(ObjectInput input, long version, boolean superAlreadyRead) throws IOException, java.lang.ClassNotFoundException {
      if (!superAlreadyRead) {
         super.readExternal(input);
      }
      afterDeadline = (wt.workflow.definer.TimeToElapse)input.readObject();
      beforeDeadline = (wt.workflow.definer.TimeToElapse)input.readObject();
      configuration = (ExecutionConfiguration)input.readObject();
      currentWorkCost = (Currency)input.readObject();
      enabled = input.readBoolean();
      estimatedFinishDate = (Timestamp)input.readObject();
      String healthStatusString = (String)input.readObject();
      try {
         // The string is converted through EnumeratedTypeUtil first. If that throws
         // WTInvalidParameterException, toProjectHealthStatus parses it instead.
         healthStatus = (ProjectHealthStatus)wt.fc.EnumeratedTypeUtil.toEnumeratedType(healthStatusString);
      } catch (wt.util.WTInvalidParameterException localWTInvalidParameterException) {
         healthStatus = ProjectHealthStatus.toProjectHealthStatus(healthStatusString);
      }
      indexerSet = (wt.index.IndexerSet)input.readObject();
      inheritedDeadline = (Timestamp)input.readObject();
      managerRef = (wt.org.WTPrincipalReference)input.readObject();
      percentComplete = input.readInt();
      performedWork = (Work)input.readObject();
      
      // Phase, category and risk value follow the same string-then-fallback conversion as the
      // health status.
      String phaseString = (String)input.readObject();
      try {
         phase = (ProjectPhase)wt.fc.EnumeratedTypeUtil.toEnumeratedType(phaseString);
      } catch (wt.util.WTInvalidParameterException e) {
         phase = ProjectPhase.toProjectPhase(phaseString);
      }
      
      String projectCategoryString = (String)input.readObject();
      try {
         projectCategory = (ProjectCategory)wt.fc.EnumeratedTypeUtil.toEnumeratedType(projectCategoryString);
      } catch (wt.util.WTInvalidParameterException e) {
         projectCategory = ProjectCategory.toProjectCategory(projectCategoryString);
      }
      
      projectReference = (wt.fc.ObjectReference)input.readObject();
      riskDescription = (String)input.readObject();
      
      String riskValueString = (String)input.readObject();
      try {
         riskValue = (ProjectRiskValue)wt.fc.EnumeratedTypeUtil.toEnumeratedType(riskValueString);
      } catch (wt.util.WTInvalidParameterException e) {
         riskValue = ProjectRiskValue.toProjectRiskValue(riskValueString);
      }
      
      scope = (String)input.readObject();
      statusDescription = (String)input.readObject();
      totalWork = (Work)input.readObject();
      totalWorkCost = (Currency)input.readObject();
      // True tells readVersion that this layout was recognised and read.
      return true;
   }

   boolean readOldVersion(ObjectInput oldinput, long version, boolean superAlreadyRead, boolean secondTime) throws IOException, java.lang.ClassNotFoundException {
		// This class accepts no older layout, so any other version fails with
		// InvalidClassException naming both version numbers.
		throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
	
	protected boolean readVersion(ProjectPlan self, ObjectInput oldinput, long version, boolean superAlreadyRead, boolean secondTime) throws IOException, java.lang.ClassNotFoundException {
		boolean needToBeRead = false;

		// The current version is read by the matching reader, with secondTime passed as its
		// superAlreadyRead flag.
		if (version == EXTERNALIZATION_VERSION_UID) {
			needToBeRead = readVersion5965534347884278877L(oldinput, version, secondTime);
		} else if (version == EXTERNALIZATION_VERSION_UID) {
			needToBeRead = ((ProjectPlan) this).readVersion5965534347884278877L(oldinput, version, secondTime);
		} else {
			// Any other version goes to readOldVersion, which in this class throws.
			needToBeRead = readOldVersion(oldinput, version, superAlreadyRead, secondTime);
			// objects read from the datastore are queued for rewrite in the current form
			if(oldinput instanceof PDSObjectInput){
				wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return needToBeRead;
	}	

	/**
	 * Forwards to WfProcess's readVersion with the same arguments, so a subclass can reach it
	 * directly.
	 */
	protected boolean super_readVersion_ProjectPlan(_ProjectPlan self, ObjectInput oldinput, long version, boolean superAlreadyRead, boolean asciiPersistenceMode) throws IOException, java.lang.ClassNotFoundException {
		return super.readVersion(self, oldinput, version, superAlreadyRead,
				asciiPersistenceMode);
	}
}
