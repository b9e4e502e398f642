/*
 * Keeps the six fields of a dictionary entry and moves them in and out of a serialization stream
 * or named datastore columns. The stream form begins with a version number. readExternal reads
 * that number and passes it to readVersion, which reads the current layout or hands any other
 * number to readOldVersion. The datastore form carries no version and uses the name constants as
 * column names. TranslationDictionaryEntry only adds the annotation that declares these same
 * properties and the same version number.
 */
package com.ptc.core.td.server.dictionary;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * Generated base of TranslationDictionaryEntry: the dictionary, the master text with its source
 * language, the translated text with its target language, and the end of its effectivity.
 */
public abstract class _TranslationDictionaryEntry extends wt.fc.WTObject implements Externalizable {

   static final long serialVersionUID = 1;
   /**
    * This names the concrete subclass, not this abstract base. getConceptualClassname, and through
    * it getClassInfo and getType, therefore report TranslationDictionaryEntry.
    */
   static final String CLASSNAME = TranslationDictionaryEntry.class.getName();

   /**
    * Each NAME constant is the column name used by both datastore methods below. Renaming one
    * changes which stored value is read.
    */
   public static final String DICTIONARY_REFERENCE = "dictionaryReference";
   ObjectReference dictionaryReference;

   public ObjectReference getDictionaryReference() {
      return dictionaryReference;
   }

   public void setDictionaryReference(ObjectReference dictionaryReference) {
      this.dictionaryReference = dictionaryReference;
   }

   public static final String MASTER_TEXT = "masterText";
   String masterText;

   public String getMasterText() {
      return masterText;
   }

   public void setMasterText(String masterText) {
      this.masterText = masterText;
   }

   public static final String SOURCE_LANGUAGE = "sourceLanguage";
   String sourceLanguage;

   public String getSourceLanguage() {
      return sourceLanguage;
   }

   public void setSourceLanguage(String sourceLanguage) {
      this.sourceLanguage = sourceLanguage;
   }

   public static final String TARGET_LANGUAGE = "targetLanguage";
   String targetLanguage;

   public String getTargetLanguage() {
      return targetLanguage;
   }

   public void setTargetLanguage(String targetLanguage) {
      this.targetLanguage = targetLanguage;
   }

   public static final String TRANSLATED_TEXT = "translatedText";
   String translatedText;

   public String getTranslatedText() {
      return translatedText;
   }

   public void setTranslatedText(String translatedText) {
      this.translatedText = translatedText;
   }

   public static final String EFFECTIVE_END = "effectiveEnd";
   Timestamp effectiveEnd;

   public Timestamp getEffectiveEnd() {
      return effectiveEnd;
   }

   public void setEffectiveEnd(Timestamp effectiveEnd) {
      this.effectiveEnd = effectiveEnd;
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Uses the introspected display name. If introspection fails, it falls back to
    * WTStringUtilities.tail applied to the conceptual class name at '.', so no exception reaches
    * the caller.
    */
   public String getType() {
      try {
         return getClassInfo().getDisplayName();
      } catch (WTIntrospectionException e) {
         return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   /**
    * This equals the versions value in the annotation on TranslationDictionaryEntry. readVersion
    * compares the number read from a stream against it to pick the layout.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 7261893406518207431L;

   /**
    * The version comes first, then the superclass state, then the fields in name order.
    */
   public void writeExternal(ObjectOutput output) throws IOException {
      // The version goes before everything else, so that readExternal can choose a layout before
      // it reads any other value.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      // readVersion7261893406518207431L reads these six objects back in exactly this order and
      // casts each one. Reordering, adding or removing a field here without the same change there
      // misreads every value that follows.
      output.writeObject(dictionaryReference);
      output.writeObject(effectiveEnd);
      output.writeObject(masterText);
      output.writeObject(sourceLanguage);
      output.writeObject(targetLanguage);
      output.writeObject(translatedText);
   }

   /**
    * Lets a subclass write only WTObject's state, skipping the six fields that writeExternal adds.
    */
   protected void super_writeExternal_TranslationDictionaryEntry(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // passThrough and superDone are both false, so the superclass state is read inside
      // readVersion7261893406518207431L, right after the version.
      readVersion((TranslationDictionaryEntry) this, input, version, false, false);
   }

   protected void super_readExternal_TranslationDictionaryEntry(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   /**
    * This form writes no version number. Each field goes under its name constant, and
    * readExternal(PersistentRetrieveIfc) reads the same names, so the two methods must keep the
    * same set of names.
    */
   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      output.writeObject(DICTIONARY_REFERENCE, dictionaryReference, ObjectReference.class, true);
      output.setTimestamp(EFFECTIVE_END, effectiveEnd);
      output.setString(MASTER_TEXT, masterText);
      output.setString(SOURCE_LANGUAGE, sourceLanguage);
      output.setString(TARGET_LANGUAGE, targetLanguage);
      output.setString(TRANSLATED_TEXT, translatedText);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      dictionaryReference = (ObjectReference) input.readObject(DICTIONARY_REFERENCE, dictionaryReference, ObjectReference.class, true);
      effectiveEnd = input.getTimestamp(EFFECTIVE_END);
      masterText = input.getString(MASTER_TEXT);
      sourceLanguage = input.getString(SOURCE_LANGUAGE);
      targetLanguage = input.getString(TARGET_LANGUAGE);
      translatedText = input.getString(TRANSLATED_TEXT);
   }

   /**
    * Reads the current layout; when superDone is set the superclass state was already read.
    */
   boolean readVersion7261893406518207431L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
      // When a caller has already read WTObject's state, it passes superDone as true so that state
      // is not read a second time and the stream stays aligned.
      if (!superDone) {
         super.readExternal(input);
      }
      dictionaryReference = (ObjectReference) input.readObject();
      effectiveEnd = (Timestamp) input.readObject();
      masterText = (String) input.readObject();
      sourceLanguage = (String) input.readObject();
      targetLanguage = (String) input.readObject();
      translatedText = (String) input.readObject();
      return true;
   }

   protected boolean readVersion(TranslationDictionaryEntry thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
         throws IOException, ClassNotFoundException {
      // Only an exact match reads the current layout. Any other number, for example 1, goes to
      // readOldVersion.
      if (version == EXTERNALIZATION_VERSION_UID) {
         return readVersion7261893406518207431L(input, version, superDone);
      }
      boolean success = readOldVersion(input, version, passThrough, superDone);
      // After an older layout has been read from a PDSObjectInput, a rewrite of the stored blob is
      // requested. Other stream types request nothing.
      if (input instanceof PDSObjectInput) {
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return success;
   }

   boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      // Refuses every version other than the current one with InvalidClassException, giving both
      // numbers. For example, a stream carrying 1 reports 1 against 7261893406518207431.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
