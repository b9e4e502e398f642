/*
 * Keeps an item's administrative domain reference and whether that domain is inherited, and
 * carries both through two persistence paths. The object-stream path writes a version marker, then
 * the superclass state, then the domain reference and the flag. readExternal checks the marker and
 * reads these back in the same order. The datastore path writes and reads the same two values
 * under the DOMAIN_REF and INHERITED_DOMAIN names, after the superclass's own values. A field
 * added to the class must be written and read in the same position on each path.
 */
package wt.fc;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * The base class of independent business objects (principals, queues, markups, ...). An item
 * belongs to an administrative domain, either set on it or inherited.
 */
public abstract class Item extends WTObject implements DomainAdministered {

   static final long serialVersionUID = 1;
   static final String CLASSNAME = Item.class.getName();

   public static final String DOMAIN_REF = "domainRef";
   public static final String INHERITED_DOMAIN = "inheritedDomain";
   /**
    * Written first to the object stream; readVersion rejects any stream whose marker differs by
    * throwing InvalidClassException.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 5453327036568436357L;

   AdminDomainRef domainRef;
   boolean inheritedDomain;

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public AdminDomainRef getDomainRef() {
      return domainRef;
   }

   public void setDomainRef(AdminDomainRef domainRef) {
      this.domainRef = domainRef;
   }

   public boolean isInheritedDomain() {
      return inheritedDomain;
   }

   public void setInheritedDomain(boolean inheritedDomain) {
      this.inheritedDomain = inheritedDomain;
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeObject(domainRef);
      output.writeBoolean(inheritedDomain);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      readVersion(this, input, version, false, false);
   }

   /**
    * When superRead is true the superclass state is taken as already read and is skipped.
    * thisObject and inPlace are not used here.
    */
   protected boolean readVersion(Item thisObject, ObjectInput input, long version, boolean superRead, boolean inPlace)
         throws IOException, ClassNotFoundException {
      if (version != EXTERNALIZATION_VERSION_UID)
         throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
               + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      if (!superRead)
         super.readExternal(input);
      // Read in the order writeExternal wrote them: domain reference first, then the flag.
      domainRef = (AdminDomainRef) input.readObject();
      inheritedDomain = input.readBoolean();
      return true;
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
      output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
      inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
   }
}
