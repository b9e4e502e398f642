package wt.fc;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A binary link stored as a foreign key: the link row is the role A object's row, which refers to the role B object.
 */
public abstract class ForeignKeyLink extends AbstractBinaryLink {

   static final long serialVersionUID = 1;
   static final String CLASSNAME = ForeignKeyLink.class.getName();

   public static final long EXTERNALIZATION_VERSION_UID = -2736498470932357154L;

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   /** Sets role A, the object whose row holds the foreign key; the change is not vetoed. */
   public void setRoleAObject(Persistable obj) {
      setRoleAObjectRef(reference(obj));
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      writeRoles(output);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      readVersion(this, input, version, false, false);
   }

   protected boolean readVersion(ForeignKeyLink thisObject, ObjectInput input, long version, boolean superRead, boolean inPlace)
         throws IOException, ClassNotFoundException {
      if (version != EXTERNALIZATION_VERSION_UID)
         throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
               + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      if (!superRead)
         super.readExternal(input);
      readRoles(input);
      return true;
   }
}
