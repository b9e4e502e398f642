/*
 * Holds the persisted attributes of a unit send record: receiver user and team template strings, a
 * required site reference, a lifecycle state, an access entry set, and team and team template
 * references. Each validating setter calls its own validate method before assigning, so a vetoed
 * value never reaches the field. The lifecycle and team getters delegate to the state or reference
 * and turn a missing link into null or false. Two serialization paths write the fields in one
 * fixed order: stream externalization, prefixed by a version number that reading dispatches on,
 * and column-based persistence through the store and retrieve interfaces.
 */
package wt.replication.sender;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.access.AclEntrySet;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleState;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.replication.unit.UnitOperationRecord;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;

@SuppressWarnings("serial")
public abstract class _UnitSendRecord extends UnitOperationRecord implements LifeCycleManaged, Externalizable {
   static final long serialVersionUID 	  = 1;
   static final String RESOURCE 		    = "wt.replication.sender.senderResource";
   /**
    * Names UnitSendRecord rather than this abstract class, so introspection lookups, veto messages
    * and getConceptualClassname all refer to the concrete class.
    */
   static final String CLASSNAME 		    = UnitSendRecord.class.getName();

   public static final
   String TO_USER = "toUser";
   /**
    * A value of -1 means not loaded yet; the first validation fills this static, which is shared
    * by every instance.
    */
   static int TO_USER_UPPER_LIMIT = -1;

   String toUser;

   public java.lang.String getToUser() {
      return this.toUser;
   }

   public void setToUser(java.lang.String value) throws wt.util.WTPropertyVetoException {
      toUserValidate(value);
      this.toUser = value;
   }

   void toUserValidate(java.lang.String value) throws wt.util.WTPropertyVetoException {
      // Any limit below 1 triggers the lookup of the descriptor's "UpperLimit" value, and an
      // introspection failure falls back to 200; a looked-up value below 1 would be fetched again
      // on each call.
      if (TO_USER_UPPER_LIMIT < 1) {
         try {
            TO_USER_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(TO_USER).getValue("UpperLimit")).intValue();
         } catch (wt.introspection.WTIntrospectionException e) {
            TO_USER_UPPER_LIMIT = 200;
         }
      }
      // Null always passes. With a limit of 200, a value whose stored length exceeds 200 is
      // vetoed, and the message reports the smaller of the limit and DB_MAX_SQL_STRING_SIZE /
      // DB_MAX_BYTES_PER_CHAR.
      if (value != null && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(), TO_USER_UPPER_LIMIT, true)) {
         // The event carries the current field as old value; the field stays unchanged because the
         // setter assigns only after validation returns.
         throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",  new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, TO_USER), String.valueOf(Math.min(TO_USER_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new java.beans.PropertyChangeEvent(this, TO_USER, this.toUser, value));
      }
   }

   public static final
   String TO_TEAM_TEMPLATE = "toTeamTemplate";
   static int TO_TEAM_TEMPLATE_UPPER_LIMIT = -1;

   /**
    * the teamtemplate of which I am a receiver.;
    **/
   String toTeamTemplate;

   public java.lang.String getToTeamTemplate() {
      return this.toTeamTemplate;
   }

   public void setToTeamTemplate(java.lang.String value) throws wt.util.WTPropertyVetoException {
      toTeamTemplateValidate(value);
      this.toTeamTemplate = value;
   }

   void toTeamTemplateValidate(java.lang.String value) throws wt.util.WTPropertyVetoException {
      // Same lazy limit load and 200 fallback as for toUser, kept in a separate static so each
      // property has its own limit.
      if (TO_TEAM_TEMPLATE_UPPER_LIMIT < 1) {
         try {
            TO_TEAM_TEMPLATE_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(TO_TEAM_TEMPLATE).getValue("UpperLimit")).intValue();
         } catch (wt.introspection.WTIntrospectionException e) {
            TO_TEAM_TEMPLATE_UPPER_LIMIT = 200;
         }
      }
      if (value != null && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(), TO_TEAM_TEMPLATE_UPPER_LIMIT, true)) {
         throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",  new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, TO_TEAM_TEMPLATE), String.valueOf(Math.min(TO_TEAM_TEMPLATE_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new java.beans.PropertyChangeEvent(this, TO_TEAM_TEMPLATE, this.toTeamTemplate, value));
      }
   }


   /**
    * Reference to the site of this record; required and must refer to a Site.
    */
   public static final String SITE = "theSite";
   /**
    * SITE_REFERENCE names the stored reference property, while SITE names the dereferenced Site
    * exposed by getSite and setSite.
    */
   public static final String SITE_REFERENCE = "theSiteReference";
   ObjectReference theSiteReference;

   public wt.intersvrcom.Site getSite() {
      // Resolves the stored reference through getObject on each call; returns null only when no
      // reference has been set.
      return theSiteReference != null ? (wt.intersvrcom.Site) theSiteReference.getObject() : null;
   }

   public ObjectReference getSiteReference() {
      return theSiteReference;
   }

   public void setSite(wt.intersvrcom.Site value) throws wt.util.WTPropertyVetoException, wt.util.WTException {
      // A null Site becomes a null reference, which validation rejects, so the site cannot be
      // cleared once set.
      setSiteReference(value == null ? null : ObjectReference.newObjectReference(value));
   }

   public void setSiteReference(ObjectReference value) throws wt.util.WTPropertyVetoException {
      theSiteReferenceValidate(value);
      this.theSiteReference = value;
   }

   void theSiteReferenceValidate(ObjectReference value) throws wt.util.WTPropertyVetoException {
      // The site is required: a null reference, or one with no referenced class, is vetoed with
      // message key "22".
      if (value == null || value.getReferencedClass() == null) {
         throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "22",  new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, SITE_REFERENCE)}, new java.beans.PropertyChangeEvent(this, SITE_REFERENCE, this.theSiteReference, value));
      }
      // Reached only with a reference whose class is known; a class that is neither Site nor a
      // subclass is vetoed with key "35".
      if (value != null && value.getReferencedClass() != null && !wt.intersvrcom.Site.class.isAssignableFrom(value.getReferencedClass())) {
         throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "35",  new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, SITE_REFERENCE), "ObjectReference"}, new java.beans.PropertyChangeEvent(this, SITE_REFERENCE, this.theSiteReference, value));
      }
   }

   /**
    * state attribute
    *
    * @see wt.lifecycle.LifeCycleState
    */
   LifeCycleState state;

   public wt.lifecycle.LifeCycleState getState() {
      return this.state;
   }

   public void setState(wt.lifecycle.LifeCycleState value) throws wt.util.WTPropertyVetoException {
      stateValidate(value);
      this.state = value;
   }

   void stateValidate(wt.lifecycle.LifeCycleState value) throws wt.util.WTPropertyVetoException {
      // State is required, so setState never stores null; fields read from storage bypass this
      // check.
      if (value == null) {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22",  new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, "state")}, new java.beans.PropertyChangeEvent(this, "state", this.state, value));
      }
   }

   /**
    * A null state or a null lifecycle id raises the caught NullPointerException, and the method
    * then returns null instead of failing.
    */
   public String getLifeCycleName() {
      try {
         return this.getState().getLifeCycleId().getName();
      } catch (NullPointerException npe) {
         return null;
      }
   }

   public  wt.lifecycle.State getLifeCycleState() {
      try {
         return this.getState().getState();
      } catch (NullPointerException npe) {
         return null;
      }
   }

   /**
    * Without a state the record is reported as not at a gate.
    */
   public boolean isLifeCycleAtGate() {
      try {
         return this.getState().isAtGate();
      } catch (NullPointerException npe) {
         return false;
      }
   }

   public LifeCycleTemplateReference getLifeCycleTemplate() {
      try {
         return this.getState().getLifeCycleId();
      } catch (NullPointerException npe) {
         return null;
      }
   }

   public boolean isLifeCycleBasic() {
      try {
         return this.getState().getLifeCycleId().isBasic();
      } catch (NullPointerException npe) {
         return false;
      }
   }

   /**
    * entrySet attribute
    *
    * @see wt.access.AclEntrySet
    */
   AclEntrySet entrySet;

   public wt.access.AclEntrySet getEntrySet() {
      return this.entrySet;
   }

   /**
    * Assigned without validation, so any value, null included, is accepted.
    */
   public void setEntrySet(wt.access.AclEntrySet value) {
      this.entrySet = value;
   }

   /**
    * teamTemplateId attribute
    *
    * @see wt.team.TeamTemplate
    */
   TeamTemplateReference teamTemplateId;

   public wt.team.TeamTemplateReference getTeamTemplateId() {
      return this.teamTemplateId;
   }

   public void setTeamTemplateId(wt.team.TeamTemplateReference value) throws wt.util.WTPropertyVetoException {
      teamTemplateIdValidate(value);
      this.teamTemplateId = value;
   }

   /**
    * Has no checks, so every value, null included, is accepted; setTeamId behaves the same way.
    */
   void teamTemplateIdValidate(wt.team.TeamTemplateReference value) throws wt.util.WTPropertyVetoException {
   }

   /**
    * teamId attribute
    *
    * @see wt.team.Team
    */
   TeamReference teamId;

   public wt.team.TeamReference getTeamId() {
      return this.teamId;
   }

   public void setTeamId(wt.team.TeamReference value) throws wt.util.WTPropertyVetoException {
      teamIdValidate(value);
      this.teamId = value;
   }

   void teamIdValidate(wt.team.TeamReference value) throws wt.util.WTPropertyVetoException {
   }

   /**
    * This getter and the three after it return null when the team or team template reference is
    * unset.
    */
   public String getTeamName() {
      try {
         return this.getTeamId().getName();
      } catch (NullPointerException npe) {
         return null;
      }
   }

   public String getTeamIdentity() {
      try {
         return this.getTeamId().getIdentity();
      } catch (NullPointerException npe) {
         return null;
      }
   }

   public String getTeamTemplateName() {
      try {
         return this.getTeamTemplateId().getName();
      } catch (NullPointerException npe) {
         return null;
      }
   }

   public String getTeamTemplateIdentity() {
      try {
         return this.getTeamTemplateId().getIdentity();
      } catch (NullPointerException npe) {
         return null;
      }
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Uses the introspected display name; on an introspection failure it falls back to the tail of
    * the class name taken at '.'.
    */
   public String getType() {
      try {
         return getClassInfo().getDisplayName();
      } catch (wt.introspection.WTIntrospectionException wte) {
      }
      return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
   }

   public static
   final long EXTERNALIZATION_VERSION_UID = 7934572988745633506L;

   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);

      // Order is superclass data, then the seven fields; readVersion7934572988745633506L reads
      // them in exactly this order, so the two methods must change together.
      super.writeExternal(output);
      output.writeObject(entrySet);
      output.writeObject(state);
      output.writeObject(teamId);
      output.writeObject(teamTemplateId);
      output.writeObject(theSiteReference);
      output.writeObject(toTeamTemplate);
      output.writeObject(toUser);
   }

   /**
    * Lets subclasses write only the superclass part, without this class's fields.
    */
   protected void super_writeExternal_UnitSendRecord(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long readEVUID = input.readLong();
      // Both flags are false, so the chosen reader also consumes the superclass data that follows
      // the version number.
      readVersion((UnitSendRecord) this, input, readEVUID, false, false);
   }

   protected void super_readExternal_UnitSendRecord(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      // The entry set is stored inline in the "blob$entrySet" column; the boolean passed for state
      // and site differs from the one passed for the team references.
      output.setInlineObject("entrySet", "blob$entrySet", this.entrySet);
      output.writeObject("state", this.state, LifeCycleState.class, true);
      output.writeObject("teamId", this.teamId, TeamReference.class, false);
      output.writeObject("teamTemplateId", this.teamTemplateId, TeamTemplateReference.class, false);
      output.writeObject("theSiteReference", this.theSiteReference, ObjectReference.class, true);
      output.setString("toTeamTemplate", this.toTeamTemplate);
      output.setString("toUser", this.toUser);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      // Each read mirrors a write in writeExternal(PersistentStoreIfc) by column name and type, so
      // the two methods must stay aligned.
      this.entrySet = (AclEntrySet)input.getInlineObject("entrySet", "blob$entrySet");
      this.state = (LifeCycleState)input.readObject("state", this.state, LifeCycleState.class, true);
      this.teamId = (TeamReference)input.readObject("teamId", this.teamId, TeamReference.class, false);
      this.teamTemplateId = (TeamTemplateReference)input.readObject("teamTemplateId", this.teamTemplateId, TeamTemplateReference.class, false);
      this.theSiteReference = (ObjectReference)input.readObject("theSiteReference", this.theSiteReference, ObjectReference.class, true);
      this.toTeamTemplate = (String)input.getString("toTeamTemplate");
      this.toUser = (String)input.getString("toUser");
   }

	boolean readVersion7934572988745633506L(ObjectInput input, long readEVUID, boolean passThrough)
	throws IOException, ClassNotFoundException {
      // When passThrough is true the caller has already read the superclass part, so it is skipped
      // here to keep the stream position right.
      if (!passThrough) {
         super.readExternal(input);
      }
      this.entrySet = (AclEntrySet)input.readObject();
      this.state = (LifeCycleState)input.readObject();
      this.teamId = (TeamReference)input.readObject();
      this.teamTemplateId = (TeamTemplateReference)input.readObject();
      this.theSiteReference = (ObjectReference)input.readObject();
      this.toTeamTemplate = (String)input.readObject();
      this.toUser = (String)input.readObject();
      // Returning true tells the caller that this layout was read in full.
      return true;
   }

   protected boolean readVersion(UnitSendRecord thisObject, ObjectInput input, long readEVUID, boolean thinDateRead,
			boolean passThrough) throws IOException, ClassNotFoundException {

      // A stream written by the current writeExternal carries this number and is read by the
      // current layout.
      if (readEVUID == EXTERNALIZATION_VERSION_UID) {
         return readVersion7934572988745633506L(input, readEVUID, passThrough);
      }
      if (readEVUID == 7934572988745633506L) {
         return ((UnitSendRecord) this).readVersion7934572988745633506L(input, readEVUID, passThrough);
      }

      // Any other number goes to readOldVersion; if that returns and the data came from a
      // PDSObjectInput, a rewrite of the stored blob in the current layout is requested.
      boolean retVal = readOldVersion(input, readEVUID, thinDateRead, passThrough);
      if (input instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
      return retVal;
   }

   protected boolean super_readVersion_UnitSendRecord(_UnitSendRecord thisObject, ObjectInput input,
      long readEVUID, boolean thinDateRead, boolean passThrough)
      throws IOException, ClassNotFoundException {
      // Gives subclasses direct access to the superclass version dispatch.
      return super.readVersion(thisObject, input, readEVUID, thinDateRead, passThrough);
   }

   boolean readOldVersion(ObjectInput input, long readEVUID, boolean thinDateRead,
   boolean passThrough) throws IOException, ClassNotFoundException {
      // Every unknown version fails here; for example, a stream carrying version 5 raises
      // InvalidClassException naming both 5 and the local number.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readEVUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
