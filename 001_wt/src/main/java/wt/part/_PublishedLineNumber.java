/*
 * Holds a published line number: a required LineNumber, a required reference to a WTPartMaster, an
 * optional view reference and persistence info. Setters validate first and throw
 * WTPropertyVetoException on a null line number or a missing or wrongly typed part reference,
 * leaving the field unchanged. State moves either as a stream headed by
 * EXTERNALIZATION_VERSION_UID and read back in the same field order, or as named columns through
 * PersistentStoreIfc and PersistentRetrieveIfc. Equality and hashing come from PersistenceHelper.
 */
package wt.part;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.views.ViewReference;

/**
 * Abstract; the stream readExternal casts this to PublishedLineNumber, so only instances of that
 * type can be restored from a stream.
 */
public abstract class _PublishedLineNumber implements Persistable, Externalizable {
   static final long serialVersionUID = 1L;
   static final String RESOURCE = "wt.part.partResource";
   static final String CLASSNAME = PublishedLineNumber.class.getName();

   /** The public static attribute name for the lineNumber property */
   public static final String LINE_NUMBER = "lineNumber";
   // -------------------------------------------------------------------------
   // Attribute: lineNumber
   // -------------------------------------------------------------------------

   LineNumber lineNumber;


   /**
    * Getting the line number of a published line number.
    * @return The line number entity.
    *
    **/
   public LineNumber getLineNumber() {
      // Null until set or read; the setter refuses null.
      return lineNumber;
   }

   /**
    * Sets the line number of the published line number.
    * @param newLineNumber the line number, must not be null.
    * @throws WTPropertyVetoException
    *
    **/
   public void setLineNumber(LineNumber newLineNumber)
         throws WTPropertyVetoException {
      lineNumberValidate( newLineNumber);
      this.lineNumber = newLineNumber;
   }

   void lineNumberValidate(LineNumber newLineNumber)
         throws WTPropertyVetoException {
      // Only null is refused; the event reports the current and the proposed value.
      if (newLineNumber == null)
         throw new WTPropertyVetoException("wt.fc.fcResource",
                            "22",
                            new Object[] { new PropertyDisplayName(CLASSNAME, "lineNumber") },
                            new PropertyChangeEvent(this, "lineNumber", lineNumber, newLineNumber));
   }

   // -------------------------------------------------------------------------
   // Attribute: view
   // -------------------------------------------------------------------------

   public static final String VIEW = "view";

   /**
    * Optional: the validator accepts anything, and the column is written and read with the flag
    * set to false, unlike the other attributes.
    */
   ViewReference view;


   /**
    * View the line number is tied to.
    * @return The view reference to the view.
    *
    **/
   public ViewReference getView() {
      return view;
   }

   /**
    * Sets the view the line number is tied to.
    * @param newView the view reference.
    * @throws WTPropertyVetoException
    *
    **/
   public void setView(ViewReference newView)
         throws WTPropertyVetoException {
      viewValidate( newView);
      this.view = newView;
   }

   /**
    * Empty body, so any view reference, null included, is stored.
    */
   void viewValidate(ViewReference newView)
         throws WTPropertyVetoException {
   }

   // -------------------------------------------------------------------------
   // Attribute: part
   // -------------------------------------------------------------------------

   public static final String PART = "part";

   /**
    * PART names the resolved part, PART_REFERENCE the stored reference field.
    */
   public static final String PART_REFERENCE = "partReference";

   ObjectReference partReference;


   /**
    * Getting the part that is published in the repository.
    * @return The part master object.
    *
    **/
   public WTPartMaster getPart() {
      // Resolves the reference on each call and casts to WTPartMaster; null when no part is set.
      return partReference != null ? (WTPartMaster)partReference.getObject() : null;
   }

   /**
    * Gets the reference to the published part.
    * @return The part reference.
    *
    **/
   public ObjectReference getPartReference() {
      return partReference;
   }

   /**
    * Sets the published part.
    * @param part the part master.
    * @throws WTPropertyVetoException
    *
    **/
   public void setPart(WTPartMaster part)
         throws WTPropertyVetoException, WTException {
      // Null reaches setPartReference as null and is vetoed there.
      setPartReference(part == null ? null : ObjectReference.newObjectReference(part));
   }

   /**
    * Sets the reference to the published part.
    * @param newPartReference reference to a part master, must not be null.
    * @throws WTPropertyVetoException
    *
    **/
   public void setPartReference(ObjectReference newPartReference)
         throws WTPropertyVetoException {
      // Validation precedes assignment, so a vetoed reference leaves the old one in place.
      partReferenceValidate( newPartReference);
      this.partReference = newPartReference;
   }

   void partReferenceValidate(ObjectReference newPartReference)
         throws WTPropertyVetoException {
      // A null reference or one with an unknown referenced class gets message key 22; the event
      // carries the current value as both old and new value.
      if (newPartReference == null || newPartReference.getReferencedClass() == null)
         throw new WTPropertyVetoException(
            "wt.introspection.introspectionResource", "22",
            new Object[] { new PropertyDisplayName(CLASSNAME, "partReference") },
            new PropertyChangeEvent(this, "partReference", partReference, partReference)
         );
      // With a known class, anything not assignable to WTPartMaster is rejected with key 35.
      if (newPartReference != null && newPartReference.getReferencedClass() != null && !WTPartMaster.class.isAssignableFrom(newPartReference.getReferencedClass()))
         throw new WTPropertyVetoException(
            "wt.introspection.introspectionResource", "35",
            new Object[] { new PropertyDisplayName(CLASSNAME, "partReference"),
                          "ObjectReference"},
            new PropertyChangeEvent(this, "partReference", partReference, partReference)
         );
   }

   // -------------------------------------------------------------------------
   // implementation of retrieval interface field #1:
   // -------------------------------------------------------------------------
   PersistInfo thePersistInfo = new PersistInfo();

   @Override
   public PersistInfo getPersistInfo() {
      return thePersistInfo;
   }

   @Override
   public void setPersistInfo(PersistInfo persistInfo) {
      // No validation here, so null is accepted.
      thePersistInfo = persistInfo;
   }

   // -------------------------------------------------------------------------
   // standard methods for every class
   // -------------------------------------------------------------------------
   @Override
   public String toString() {
      // Returns the class name, not identifying data for the instance.
      return getConceptualClassname();
   }

   @Override
   public String getConceptualClassname() {
      return CLASSNAME;
   }

   @Override
   public ClassInfo getClassInfo()
   throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Falls back to the text after the last dot when introspection fails, for example
    * wt.part.PublishedLineNumber gives PublishedLineNumber.
    */
   public String getType() {
        try {
            return getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException e) {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
   }

   @Override
   public boolean equals(Object t) {
      // Equality is decided by PersistenceHelper, and hashCode uses the same helper so the two
      // stay consistent.
      return PersistenceHelper.equals(this, t);
   }

   @Override
   public int hashCode() {
      return PersistenceHelper.hashCode(this);
   }

   /**
    * Written at the head of each stream; readVersion reads this exact value through
    * readVersion_4447588532229415671L.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -4447588532229415671L;

   /* custom save */
   @Override
   public void writeExternal(ObjectOutput output)
   throws IOException {
      // Field order here must match the reads in readVersion_4447588532229415671L; unlike the
      // effectivity class, nothing is left out for PDS streams.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      output.writeObject(lineNumber);
      output.writeObject(partReference);
      output.writeObject(thePersistInfo);
      output.writeObject(view);
   }

   /* custom restore */
   @Override
   public void readExternal(ObjectInput input)
   throws IOException, ClassNotFoundException {
      long readExternalizationVersion = input.readLong();
      // The version read just before picks the read routine; both flags are passed as false.
      readVersion((PublishedLineNumber) this, input, readExternalizationVersion, false, false);
   }

   @Override
   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
    // Named-column form; only view uses the false flag, matching its optional status.
    output.writeObject("lineNumber", lineNumber, LineNumber.class, true);
    output.writeObject("partReference", partReference, ObjectReference.class, true);
    output.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    output.writeObject("view", view, ViewReference.class, false);
  }

   @Override
   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
    // Each readObject gets the current value along with the column name, type and the flag used
    // when writing.
    lineNumber = (LineNumber) input.readObject("lineNumber", lineNumber, LineNumber.class, true);
    partReference = (ObjectReference) input.readObject("partReference", partReference, ObjectReference.class, true);
    thePersistInfo = (PersistInfo) input.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    view = (ViewReference) input.readObject("view", view, ViewReference.class, false);
  }

   // custom method
   boolean readVersion_4447588532229415671L(ObjectInput input, long readExternalizationVersion, boolean externalizableInUse)
   throws IOException, ClassNotFoundException {
      // Reads in writeExternal order: lineNumber, partReference, thePersistInfo, view.
      lineNumber = (LineNumber) input.readObject();
      partReference = (ObjectReference) input.readObject();
      thePersistInfo = (PersistInfo) input.readObject();
      view = (ViewReference) input.readObject();
      return true;
   }

   protected boolean readVersion(PublishedLineNumber thisObject, ObjectInput input, long readExternalizationVersion, boolean expectingConcreteExternalizableHeader, boolean isReading)
   throws IOException, ClassNotFoundException {
      int checkPointOffset = 1;

      // The current version goes straight to the field-reading routine.
      if (readExternalizationVersion == -4447588532229415671L) {
         return readVersion_4447588532229415671L(input, readExternalizationVersion, isReading);
      }

      if (readExternalizationVersion == -4447588532229415671L) {
         return ((PublishedLineNumber)this).readVersion_4447588532229415671L(input, readExternalizationVersion, isReading);
      }

      // unknown stream version: delegate, and have blobbed objects rewritten in the current format
      else {
         // Any other version goes to readOldVersion; a PDS input that comes back normally then
         // requests a rewrite in the current format.
         boolean ret = readOldVersion(input, readExternalizationVersion, expectingConcreteExternalizableHeader, isReading);
         if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }
         return ret;
      }
   }

   boolean readOldVersion(ObjectInput input, long readExternalizationVersion, boolean expectingConcreteExternalizableHeader, boolean isReading)
   throws IOException, ClassNotFoundException {
      // Always throws, naming the stream version and -4447588532229415671 as the local version.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+readExternalizationVersion+
      " local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
   }

}
