/*
 * Holds a component's placement as nine rotation values in row order plus three translation
 * values, starting at the identity, and turns them into a 4x4 matrix. Two storage paths share the
 * same arrays: Java externalization writes both arrays as objects, and the persistence store
 * writes twelve named double columns.
 */
package wt.epm.structure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import wt.fc.ObjectMappable;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * The placement of a component in its assembly: a 3x3 rotation (with any scale), row by row, and
 * a translation. Stored inline in the row of the object that holds it.
 */
public class Transform implements ObjectMappable, Externalizable {

   static final long serialVersionUID = 1;

   /**
    * Column names line up with the array indexes, e.g. "a12" holds rotation[5], row 1 and column
    * 2.
    */
   private static final String[] ROTATION = { "a00", "a01", "a02", "a10", "a11", "a12", "a20", "a21", "a22" };
   private static final String[] TRANSLATION = { "tx", "ty", "tz" };

   /**
    * The arrays are final and reads copy into them in place, so a new instance stays the identity
    * until one is read.
    */
   private final double[] rotation = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
   private final double[] translation = new double[3];

   /** The identity transform. */
   public Transform() {
   }

   public Matrix4d toMatrix4d() {
      // The rotation fills the upper-left 3x3 block, the translation the last column, and 1.0 is
      // the scale applied to the rotation.
      return new Matrix4d(new Matrix3d(rotation), new Vector3d(translation), 1.0);
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeObject(rotation.clone());
      output.writeObject(translation.clone());
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      // The arrays read back must hold at least 9 and 3 entries, or System.arraycopy throws an
      // IndexOutOfBoundsException.
      System.arraycopy((double[]) input.readObject(), 0, rotation, 0, 9);
      System.arraycopy((double[]) input.readObject(), 0, translation, 0, 3);
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      for (int i = 0; i < 9; i++)
         output.setDouble(ROTATION[i], rotation[i]);
      for (int i = 0; i < 3; i++)
         output.setDouble(TRANSLATION[i], translation[i]);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      for (int i = 0; i < 9; i++)
         rotation[i] = input.getDouble(ROTATION[i]);
      for (int i = 0; i < 3; i++)
         translation[i] = input.getDouble(TRANSLATION[i]);
   }
}
