/*
 * Links a Project2, held as role A, to its ProjectPlan, held as role B, through a foreign key
 * link. The role accessors cast the objects stored in the superclass, and the setters hand their
 * argument to it unchecked. Both externalized forms add nothing of their own: the object stream
 * gets a version number ahead of the superclass state, and the datastore form is the superclass
 * form. On reading, readVersion accepts only the current version.
 */
package wt.projmgmt.execution;

import java.io.IOException;
import java.io.ObjectInput;

import wt.pds.PDSObjectInput;

/**
 * A ForeignKeyLink for the relationship between a Project and its information
 * for the execution of a project called ProjectPlan.
 */
public abstract class _ProjectPlanLink extends wt.fc.ForeignKeyLink implements java.io.Externalizable {
   static final long serialVersionUID = 1L;

   static final String RESOURCE =  "wt.projmgmt.execution.executionResource";
   /**
    * This names the concrete ProjectPlanLink class, which introspection and the version error
    * message use.
    */
   static final String CLASSNAME = ProjectPlanLink.class.getName();


   public final static String PROJECT_ROLE = "project";

   public wt.projmgmt.admin.Project2 getProject() {
      // The role A object is cast to Project2, so an object of another type fails here with
      // ClassCastException.
      return (wt.projmgmt.admin.Project2)getRoleAObject();
   }

   public void setProject(wt.projmgmt.admin.Project2 project) throws wt.util.WTPropertyVetoException {
      // Any veto comes from setRoleAObject, since this method does no checking of its own.
      setRoleAObject(project);
   }

   public final static String PLAN_ROLE = "plan";

   public ProjectPlan getPlan() {
      return (ProjectPlan)getRoleBObject();
   }

   public void setPlan(ProjectPlan plan) throws wt.util.WTPropertyVetoException {
      setRoleBObject(plan);
   }




   @Override
   public String getConceptualClassname() {
      return CLASSNAME;
   }

   @Override
   public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
      return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
   }

   public String getType() {
      String classDisplayName;
      try {
         classDisplayName = getClassInfo().getDisplayName();
      } catch (wt.introspection.WTIntrospectionException wte) {
         // If introspection fails, the text after the last dot of the class name is used, giving
         // "ProjectPlanLink".
         classDisplayName = wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
      }
      return classDisplayName;
   }

   /**
    * Version of the externalized form of this class.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

   @Override
   public void writeExternal(java.io.ObjectOutput output) throws IOException {
      // The version precedes the superclass state, and the link writes no fields of its own.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
   }

   protected void super_writeExternal_ProjectPlanLink(java.io.ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   @Override
   public void readExternal(java.io.ObjectInput input) throws IOException, java.lang.ClassNotFoundException {
      long version = input.readLong();

      // With both flags false, readVersion makes the version reader read the superclass state.
      readVersion((ProjectPlanLink)this,input,version,false,false);
   }

   protected void super_readExternal_ProjectPlanLink(java.io.ObjectInput input) throws IOException, java.lang.ClassNotFoundException {
      super.readExternal(input);
   }

   @Override
   public void writeExternal(wt.pds.PersistentStoreIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
      // The datastore form holds only the superclass columns.
      super.writeExternal(input);
   }

   @Override
   public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
      super.readExternal(input);
   }

   /**
    * The link has no fields, so this reader only reads the superclass state, and only when
    * superAlreadyRead is false.
    */
   boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean superAlreadyRead) throws IOException, java.lang.ClassNotFoundException {
      if (!superAlreadyRead) {
         super.readExternal(input);
      }
      return true;
   }

   boolean readOldVersion(ObjectInput oldinput, long version, boolean superAlreadyRead, boolean secondTime) throws IOException, java.lang.ClassNotFoundException {
		// No older layout is accepted, so any other version fails with InvalidClassException
		// naming both version numbers.
		throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
	
	protected boolean readVersion(ProjectPlanLink self, ObjectInput oldinput, long version, boolean superAlreadyRead, boolean secondTime) throws IOException, java.lang.ClassNotFoundException {
		boolean needToBeRead = false;

		// secondTime is passed as the reader's superAlreadyRead flag, so it decides whether the
		// superclass state is read.
		if (version == EXTERNALIZATION_VERSION_UID) {
			needToBeRead = readVersion2454203546147727912L(oldinput, version, secondTime);
		} else {
			needToBeRead = readOldVersion(oldinput, version, superAlreadyRead, secondTime);
			// objects read from the datastore are queued for rewrite in the current form
			if(oldinput instanceof PDSObjectInput){
				wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return needToBeRead;
	}

	/**
	 * Forwards to the ForeignKeyLink readVersion with the same arguments, so a subclass can reach
	 * it directly.
	 */
	protected boolean super_readVersion_ProjectPlanLink(_ProjectPlanLink self, ObjectInput oldinput, long version, boolean superAlreadyRead, boolean asciiPersistenceMode) throws IOException, java.lang.ClassNotFoundException {
		return super.readVersion(self, oldinput, version, superAlreadyRead,
				asciiPersistenceMode);
	}
}
