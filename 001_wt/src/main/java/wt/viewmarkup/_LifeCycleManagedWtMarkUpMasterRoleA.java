/*
 * Models a foreign-key link whose role A slot holds a LifeCycleManagedWtMarkUp and whose role B
 * slot holds a Master, with typed getters and setters over the inherited role slots. An
 * Externalizable write puts a version long ahead of the superclass state. A read takes that long
 * back, checks it in readVersion and lets the superclass read the rest. Any other version goes to
 * readOldVersion, which throws here. Datastore store and retrieve pass straight to the superclass.
 */
package wt.viewmarkup;

import java.io.IOException;
import java.io.InvalidClassException;
import java.sql.SQLException;

import wt.enterprise.Master;
import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _LifeCycleManagedWtMarkUpMasterRoleA extends wt.fc.ForeignKeyLink implements java.io.Externalizable {
   /**
    * this class represents the model for master being linked to LifeCycleManaged WTMarkUp. 
    * 
    * @see LifeCycleManagedWtMarkUp
    * @see Master 
    * 
    */
   
    static final long serialVersionUID = 1L;
   static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";   
   /**
    * Taken from the concrete subclass, not this abstract class, so getConceptualClassname and
    * introspection report the LifeCycleManagedWtMarkUpMasterRoleA name.
    */
   static final String CLASSNAME = LifeCycleManagedWtMarkUpMasterRoleA.class.getName();
   public static final String LIFE_CYCLE_MANAGED_WT_MARK_UP_ROLE = "LifeCycleManagedWtMarkUp";
   public static final String MASTER_ROLE_AROLE = "masterRoleA";
   /**
    * Written at the head of each Externalizable stream and compared on read, so changing it makes
    * every stream written before the change fail in readOldVersion.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

   public LifeCycleManagedWtMarkUp getLifeCycleManagedWtMarkUp() {
      return(LifeCycleManagedWtMarkUp) getRoleAObject();
   }

   public void setLifeCycleManagedWtMarkUp(LifeCycleManagedWtMarkUp rComponent) throws WTPropertyVetoException {
      setRoleAObject(rComponent);
   }

   /**
    * Despite the accessor name, this reads the role B slot, because role A holds the markup. The
    * cast fails if role B holds something other than a Master.
    */
   public Master getMasterRoleA() {
      return(Master) getRoleBObject();
   }

   public void setMasterRoleA(Master rComponent) throws WTPropertyVetoException {
      setRoleBObject(rComponent);
   }

   public String getConceptualClassname() { 
      return CLASSNAME; 
   }

   public ClassInfo getClassInfo()
      throws WTIntrospectionException {
         return WTIntrospector.getClassInfo(getConceptualClassname());
      }

   /**
    * If introspection has no entry for the class, this falls back to the class name cut at '.' by
    * WTStringUtilities.tail, so callers still get a string.
    */
   public String getType() {
      try
         {
         return getClassInfo().getDisplayName();
         }
      catch(WTIntrospectionException wtie)
         {
         return WTStringUtilities.tail(getConceptualClassname(), '.');
         }
      }

   public void writeExternal(java.io.ObjectOutput output)
   throws IOException {
      // The version has to come before the superclass state, because readExternal reads exactly
      // one long first and treats the rest as superclass data.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      }

   protected void super_writeExternal_LifeCycleManagedWtMarkUpMasterRoleA(java.io.ObjectOutput output)
   throws IOException {
      super.writeExternal(output);
      }

   public void readExternal(java.io.ObjectInput input)
   throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // The runtime object must be a LifeCycleManagedWtMarkUpMasterRoleA for this cast. Both flags
      // start false, so the current-version path lets the superclass read its state. The boolean
      // result is discarded.
      readVersion((LifeCycleManagedWtMarkUpMasterRoleA)this, input, version, false, false);
      }

   protected void super_readExternal_LifeCycleManagedWtMarkUpMasterRoleA(java.io.ObjectInput input)
   throws IOException, ClassNotFoundException {
      super.readExternal(input);
      }

   /**
    * No version long goes to the datastore, so the row layout comes entirely from the superclass.
    */
   public void writeExternal(PersistentStoreIfc output)
   throws SQLException, DatastoreException {
      super.writeExternal(output);
      }

   public void readExternal(PersistentRetrieveIfc input)
   throws SQLException, DatastoreException {
      super.readExternal(input);
      }

   /**
    * Reads the current layout, which adds no fields beyond the superclass. When the flag is true,
    * the superclass read is skipped and the method just returns true.
    */
   boolean readVersion2454203546147727912L(java.io.ObjectInput input, long version, boolean superStalled)
   throws IOException, ClassNotFoundException {
      if (!superStalled)
         super.readExternal(input);
      return true;
      }

   protected boolean readVersion(LifeCycleManagedWtMarkUpMasterRoleA thisObject, java.io.ObjectInput input, long version, boolean superStalled, boolean rereading)
   throws IOException, ClassNotFoundException {
int runCount = 1;
      // A stream written by this class starts with EXTERNALIZATION_VERSION_UID and takes this
      // branch. The rereading argument is passed on as the skip flag.
      if (version == EXTERNALIZATION_VERSION_UID) {
         return readVersion2454203546147727912L(input, version, rereading);
         }
      boolean resaveTransaction = readOldVersion(input, version, superStalled, rereading);
      // Reached only if readOldVersion returns. For PDS input, it asks EvolvableHelper to rewrite
      // the stored blob.
      if (input instanceof PDSObjectInput)
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      return  resaveTransaction ;
      }

   protected boolean super_readVersion_LifeCycleManagedWtMarkUpMasterRoleA(_LifeCycleManagedWtMarkUpMasterRoleA thisObject, java.io.ObjectInput input, long version, boolean superStalled, boolean rereading)
   throws IOException, ClassNotFoundException {
      return super.readVersion(thisObject, input, version, superStalled, rereading);
      }

   /**
    * Package-private, so only a subclass in this package can override it to accept older versions.
    * As written, any other version ends in InvalidClassException naming both version numbers.
    */
   boolean readOldVersion(java.io.ObjectInput input, long version, boolean superStalled, boolean rereading)
   throws IOException, ClassNotFoundException {
      // disallow all previous versions unless readOldVersion superclass is overriden

      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      }

   }
