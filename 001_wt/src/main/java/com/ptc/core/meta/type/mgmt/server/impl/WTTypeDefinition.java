/*
 * Keeps a persistable record of a name, a logical identifier and iteration info on top of
 * WTObject, with plain accessors and two pairs of serialization methods. The
 * ObjectOutput/ObjectInput pair streams the three fields in a fixed order after the superclass
 * state. The PersistentStoreIfc/PersistentRetrieveIfc pair stores them under the keys held in the
 * NAME, LOGICAL_IDENTIFIER and ITERATION_INFO constants. Each read method must mirror its write
 * method field for field, since only position or key ties a stored value to its field.
 */
package com.ptc.core.meta.type.mgmt.server.impl;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.vc.IterationInfo;

/**
 * A stored type definition: an iteration (its branch and whether it is the latest) of the
 * definition of a type, named by its internal name and its logical identifier. Typed objects
 * refer to it by the branch id of their TypeDefinitionReference.
 */
@GenAsPersistable(superClass = WTObject.class, properties = {
      @GeneratedProperty(name = "name", type = String.class, constraints = @PropertyConstraints(upperLimit = 200, required = true)),
      @GeneratedProperty(name = "logicalIdentifier", type = String.class, constraints = @PropertyConstraints(upperLimit = 200)),
      @GeneratedProperty(name = "iterationInfo", type = IterationInfo.class)
})
public class WTTypeDefinition extends WTObject {
   static final long serialVersionUID = 1;

   // These strings match the property names in the class annotation and are the keys the datastore
   // read and write methods use.
   public static final String NAME = "name";
   public static final String LOGICAL_IDENTIFIER = "logicalIdentifier";
   public static final String ITERATION_INFO = "iterationInfo";

   // The annotation declares name required and at most 200 characters; logicalIdentifier shares
   // the length limit but may be null.
   private String name;
   private String logicalIdentifier;
   private IterationInfo iterationInfo;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getLogicalIdentifier() {
      return logicalIdentifier;
   }

   public void setLogicalIdentifier(String logicalIdentifier) {
      this.logicalIdentifier = logicalIdentifier;
   }

   public IterationInfo getIterationInfo() {
      return iterationInfo;
   }

   public void setIterationInfo(IterationInfo iterationInfo) {
      this.iterationInfo = iterationInfo;
   }

   // Returns WTTypeDefinition even for a subclass instance, because it names the class literal
   // rather than calling getClass().
   public String getConceptualClassname() {
      return WTTypeDefinition.class.getName();
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      // Superclass state is written first and read first in readExternal; moving either call
      // shifts every field after it.
      super.writeExternal(output);
      output.writeObject(name);
      output.writeObject(logicalIdentifier);
      output.writeObject(iterationInfo);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
      name = (String) input.readObject();
      logicalIdentifier = (String) input.readObject();
      iterationInfo = (IterationInfo) input.readObject();
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      output.setString(NAME, name);
      output.setString(LOGICAL_IDENTIFIER, logicalIdentifier);
      // The class argument and the trailing flag are passed the same way in the matching
      // readExternal.
      output.writeObject(ITERATION_INFO, iterationInfo, IterationInfo.class, true);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      name = input.getString(NAME);
      logicalIdentifier = input.getString(LOGICAL_IDENTIFIER);
      // The current iterationInfo is handed in with the key, and the returned object replaces it.
      iterationInfo = (IterationInfo) input.readObject(ITERATION_INFO, iterationInfo, IterationInfo.class, true);
   }
}
