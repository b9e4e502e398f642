package wt.fc;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

/**
 * A binary link stored as a foreign key: the link row is the role A object's row, which refers to the role B object.
 */
public abstract class ForeignKeyLink extends AbstractBinaryLink {

   static final long serialVersionUID = 1;
   static final String CLASSNAME = ForeignKeyLink.class.getName();

   /**
    * Written first by writeExternal and checked by readVersion; changing it makes streams written
    * earlier fail with InvalidClassException.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -2736498470932357154L;

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   /** Sets role A, the object whose row holds the foreign key; the change is not vetoed. */
   public void setRoleAObject(Persistable obj) {
      setRoleAObjectRef(reference(obj));
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      // The order is version, superclass state, then roles, and readVersion reads them in the same
      // order.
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
      // superRead means the caller has already read the superclass state, so only the roles are
      // read here.
      if (!superRead)
         super.readExternal(input);
      readRoles(input);
      return true;
   }

   /**
    * The row read is that of the object that holds the key: that object plays its role, and the
    * reference named by the key's query name plays the other.
    */
   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      try {
         LinkInfo info = WTIntrospector.getLinkInfo(getClass());
         // The key column names one role, so the row read belongs to the object in the other role.
         boolean keyIsRoleA = info.isRoleA(info.getReferenceName());
         Object queryName = info.getPropertyDescriptor(keyIsRoleA ? ROLE_AOBJECT_REF : ROLE_BOBJECT_REF).getValue("QueryName");
         WTReference key = (WTReference) input.readObject(String.valueOf(queryName), null, ObjectReference.class, true);
         RoleDescriptor holder = keyIsRoleA ? info.getRoleB() : info.getRoleA();
         // The self reference uses this row's id with the holder role's class, because the link
         // row is the holder's row.
         WTReference self = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(holder.getValidClass(),
               getPersistInfo().getObjectIdentifier().getId()));
         setRoleAObjectRef(keyIsRoleA ? key : self);
         setRoleBObjectRef(keyIsRoleA ? self : key);
      }
      catch (WTException e) {
         // Wrapped because this method may throw only datastore and SQL exceptions.
         throw new DatastoreException(e);
      }
   }
}
