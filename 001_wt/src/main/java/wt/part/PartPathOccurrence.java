/*
 * Represents one node of a part path: a persistable object that names one part uses occurrence and
 * may point through a subpath reference to the next node above it. A node is built either at the
 * top, from a uses occurrence plus a master context, or below an existing node whose context it
 * copies. The path id string and the occurrence id sequence are not persisted; their getters fill
 * them lazily by asking PartPathService about this one node. Deserialization restores them, along
 * with other cached fields, only when the stream is not a PDSObjectInput.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Vector;

import javax.vecmath.Matrix4d;

import wt.fc.InvalidAttributeException;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.fc.collections.CollectionsHelper;
import wt.occurrence.PathOccurrence;
import wt.occurrence.PathOccurrenceMasterContext;
import wt.occurrence.PathToOccurrence;
import wt.occurrence.UsesOccurrence;
import wt.occurrence.UsesOccurrenceForeignKey;
import wt.occurrence.UsesOccurrenceReference;
import wt.pds.PDSObjectInput;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

@GenAsPersistable(
       interfaces = {PathOccurrence.class},
       versions = {-5719362486591232042L},
       properties = {@GeneratedProperty(
       name = "pathIDString",
       type = String.class,
       accessors = @PropertyAccessors(
       setAccess = SetAccess.PACKAGE,
       getAccess = GetAccess.PRIVATE
),
       columnProperties = @ColumnProperties(
       persistent = false
)
), @GeneratedProperty(
       name = "occIDSequence",
       type = String[].class,
       accessors = @PropertyAccessors(
       setAccess = SetAccess.PACKAGE,
       getAccess = GetAccess.PRIVATE
),
       columnProperties = @ColumnProperties(
       persistent = false
)
)}
)
public final class PartPathOccurrence extends _PartPathOccurrence {
       static final long serialVersionUID = 1L;

       @Override
       public String toString() {
              StringBuilder sb = new StringBuilder();
              sb.append("<");
              sb.append("oid=");
              if (PersistenceHelper.isPersistent(this)) {
                     sb.append(PersistenceHelper.getObjectIdentifier(this).toString());
              } else {
                     sb.append(this.getClass().getCanonicalName());
              }

              sb.append(", subpath=" + this.getSubPathReference());
              sb.append(", name=" + this.getName());
              sb.append(">");
              return sb.toString();
       }

       // Creates a top node: no subpath is set, and the given context becomes its context.
       public static PartPathOccurrence newPartPathOccurrence(PartUsesOccurrence occ, PathOccurrenceMasterContext context) throws WTException, WTPropertyVetoException {
              PartPathOccurrence pathOcc = new PartPathOccurrence();
              pathOcc.initialize(occ, context);
              return pathOcc;
       }

       // Both arguments are required; a null one throws WTRuntimeException before any field is
       // set, so a failed call leaves the object unchanged.
       protected void initialize(PartUsesOccurrence occ, PathOccurrenceMasterContext context) throws WTException, WTPropertyVetoException {
              if (occ == null) {
                     throw new WTRuntimeException("A " + CLASSNAME + " object cannot be initialized with a null PartUsesOccurrence");
              } else if (context == null) {
                     throw new WTRuntimeException("A " + CLASSNAME + " object cannot be initialized with a null PathOccurrenceMasterContext");
              } else {
                     this.setUsesReference(UsesOccurrenceReference.newUsesOccurrenceReference(occ));
                     this.setContext(context);
              }
       }

       // Creates a node under the given parent: the parent becomes its subpath and its context is
       // copied, so all nodes built this way along one path share one context.
       public static PartPathOccurrence newPartPathOccurrence(PartUsesOccurrence occ, PartPathOccurrence parentPartPathOccurrence) throws WTException, WTPropertyVetoException {
              PartPathOccurrence pathOcc = new PartPathOccurrence();
              pathOcc.initialize(occ, parentPartPathOccurrence);
              return pathOcc;
       }

       // A null subPath is rejected before getContext is read from it.
       protected void initialize(PartUsesOccurrence occ, PartPathOccurrence subPath) throws WTException, WTPropertyVetoException {
              if (occ == null) {
                     throw new WTRuntimeException("A " + CLASSNAME + " object cannot be initialized with a null PartUsesOccurrence");
              } else if (subPath == null) {
                     throw new WTRuntimeException("A " + CLASSNAME + " object cannot be initialized with a null subPath PartPathOccurrence");
              } else {
                     this.setUsesReference(UsesOccurrenceReference.newUsesOccurrenceReference(occ));
                     this.setSubPath(subPath);
                     this.setContext(subPath.getContext());
              }
       }

       @Override
       public String getUsesName() {
              try {
                     return ((UsesOccurrence)this.getUsesReference().getObject()).getName();
              } catch (NullPointerException e) {
                     return null;
              }
       }

       // Unlike getUsesName this has no catch, so the uses reference must be set and resolvable;
       // the name changes on the uses occurrence, not on this path node.
       @Override
       public void setUsesName(String name) throws WTPropertyVetoException {
              ((UsesOccurrence)this.getUsesReference().getObject()).setName(name);
       }

       @Override
       public String getPathName() {
              try {
                     return this.getName();
              } catch (NullPointerException e) {
                     return null;
              }
       }

       @Override
       public void setPathName(String pathName) throws WTPropertyVetoException {
              this.setName(pathName);
       }

       @Override
       public boolean hasSubPath() {
              return false;
       }

       @Override
       public Vector getPathList() {
              return null;
       }

       @Override
       public void setSubPathReference(ObjectReference subPathRef) throws WTPropertyVetoException {
              this.subPathToOccurrence = null;
              this.subPathReferenceValidate(subPathRef);
              this.subPathReference = subPathRef;
       }

       @Override
       public String getIdentity() {
              return null;
       }

       @Override
       public String getType() {
              return null;
       }

       public void checkAttributes() throws InvalidAttributeException {
       }

       @Override
       public long getPathID() {
              return PersistenceHelper.getObjectIdentifier(this).getId();
       }

       @Override
       public String getOccID() {
              UsesOccurrenceForeignKey key = (UsesOccurrenceForeignKey)this.getUsesReference().getKey();
              return String.valueOf(key.getUsesId());
       }

       @Override
       public String[] getOccIDSequence() {
              if (this.occIDSequence == null) {
                     try {
                            PartPathService service = ServiceFactory.getService(PartPathService.class);
                            service.getPathIDs(CollectionsHelper.singletonWTList(this));
                     } catch (WTException e) {
                            throw new WTRuntimeException(e);
                     }
              }

              return this.occIDSequence;
       }

       @Override
       public String getPathIDString() {
              if (this.pathIDString == null) {
                     try {
                            PartPathService service = ServiceFactory.getService(PartPathService.class);
                            service.getPathIDs(CollectionsHelper.singletonWTList(this));
                     } catch (WTException e) {
                            throw new WTRuntimeException(e);
                     }
              }

              return this.pathIDString;
       }

       @Override
       public Matrix4d getTransform() {
              Matrix4d mtx4d = null;
              if (this.getUses() instanceof PartUsesOccurrence) {
                     PartUsesOccurrence puo = (PartUsesOccurrence)this.getUses();
                     mtx4d = puo.toMatrix4d();
              }

              return mtx4d;
       }

       @Override
       public PathToOccurrence getSubPathToOccurrence() {
              if (this.subPathToOccurrence == null) {
                     this.subPathToOccurrence = this.getSubPath();
              }

              return this.subPathToOccurrence;
       }

       @Override
       boolean readVersion_5719362486591232042L(ObjectInput input, long version, boolean thin) throws IOException, ClassNotFoundException {
              this.contextReference = (ObjectReference)input.readObject();
              this.name = (String)input.readObject();
              this.subPathReference = (ObjectReference)input.readObject();
              this.thePersistInfo = (PersistInfo)input.readObject();
              this.usesReference = (UsesOccurrenceReference)input.readObject();
              if (!(input instanceof PDSObjectInput)) {
                     this.combinedPathOccurrenceVector = (Vector)input.readObject();
                     // Read as a plain Object because the sequence may arrive as either of two
                     // array types.
                     Object sequence = input.readObject();
                     this.readOccSequence(sequence);
                     this.occurrenceDataVector = (Vector)input.readObject();
                     this.pathID = input.readLong();
                     this.pathIDString = (String)input.readObject();
                     this.subPathToOccurrence = (PathToOccurrence)input.readObject();
                     this.uses = (UsesOccurrence)input.readObject();
              }

              return true;
       }

       // the sequence may arrive either as long[] or as String[]
       private void readOccSequence(Object pSequence) {
              // A long[] is converted element by element to decimal strings, so {12, 34} becomes
              // {"12", "34"}; anything else is cast to String[], so null stays null and any other
              // type throws ClassCastException.
              if (pSequence instanceof long[]) {
                     long[] lSequence = (long[])pSequence;
                     this.occIDSequence = new String[lSequence.length];

                     for(int i = 0; i < lSequence.length; ++i) {
                            this.occIDSequence[i] = String.valueOf(lSequence[i]);
                     }
              } else {
                     String[] dbSeqStr = (String[])pSequence;
                     this.occIDSequence = dbSeqStr;
              }

       }
}
