package wt.fc;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A binary link stored in a table of its own, holding a reference to each role object.
 */
public class ObjectToObjectLink extends AbstractBinaryLink {

   static final long serialVersionUID = 1;
   static final String CLASSNAME = ObjectToObjectLink.class.getName();

   public static final long EXTERNALIZATION_VERSION_UID = 6047217476427452816L;

   /** Sets role A; the generated setters of the link classes veto nothing. */
   public void setRoleAObject(Persistable obj) {
      // The signature declares no veto exception, unlike setters that may refuse.
      setRoleAObjectRef(reference(obj));
   }

   public void setRoleBObject(Persistable obj) {
      setRoleBObjectRef(reference(obj));
   }

   /** The link's own class, which names its table, for the link classes that do not name it themselves. */
   public String getConceptualClassname() {
      // Uses the runtime class, so each link subclass maps to its own table unless it overrides
      // this.
      return getClass().getName();
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      // Writes the version, then the superclass fields, then the roles. readVersion reads them in
      // the same order.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      writeRoles(output);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      readVersion(this, input, version, false, false);
   }

   protected boolean readVersion(ObjectToObjectLink thisObject, ObjectInput input, long version, boolean superRead, boolean inPlace)
         throws IOException, ClassNotFoundException {
      // A stream written under any other version is rejected.
      if (version != EXTERNALIZATION_VERSION_UID)
         throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
               + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      // superRead is true when the caller has already read the superclass fields.
      if (!superRead)
         super.readExternal(input);
      readRoles(input);
      return true;
   }
}
