/*
 * Holds a view-based configuration spec's state (a parent-included flag, a view reference and two
 * variation values) and moves it between memory and two stores: Java object streams and a
 * datastore whose columns are named by the public name constants. Each setter runs a validate hook
 * before it assigns, so a veto leaves the old value in place. The stream form starts with a
 * version long, and reading branches on that long to pick a decoder. The datastore form keeps
 * variations as text and turns them back into values through the class's constrained-enum lookup,
 * falling back to the variation type's own conversion.
 */
package wt.vc.config;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.ViewReference;

public abstract class _ViewConfigSpec
   implements ConfigSpec, ObjectMappable, Externalizable
{
   static final long serialVersionUID = 1L;

   static final String RESOURCE = "wt.vc.config.configResource";
   static final String CLASSNAME = ViewConfigSpec.class.getName();
   public static final String PARENT_INCLUDED = "parentIncluded";
   /**
    * Starts true, so a new spec includes the parent unless told otherwise; both readExternal forms
    * overwrite it.
    */
   boolean parentIncluded = true;
   public static final String VIEW_REF = "viewRef";
   ViewReference viewRef;
   public static final String VARIATION1 = "variation1";
   Variation1 variation1;
   public static final String VARIATION2 = "variation2";
   Variation2 variation2;
   public static final long EXTERNALIZATION_VERSION_UID = 6137893894671867574L;

   public boolean isParentIncluded()
   {
      return this.parentIncluded;
   }

   public void setParentIncluded(boolean parentIncluded)
      throws WTPropertyVetoException
   {
      parentIncludedValidate(parentIncluded);
      this.parentIncluded = parentIncluded;
   }

   /**
    * Empty hook with package access: a subclass in this package may override it to throw
    * WTPropertyVetoException and block the assignment in setParentIncluded.
    */
   void parentIncludedValidate(boolean parentIncluded)
      throws WTPropertyVetoException
   {
   }

   public Variation1 getVariation1()
   {
      return this.variation1;
   }

   public void setVariation1(Variation1 variation1)
      throws WTPropertyVetoException
   {
      variation1Validate(variation1);
      this.variation1 = variation1;
   }

   void variation1Validate(Variation1 variation)
      throws WTPropertyVetoException
   {
   }

   public Variation2 getVariation2()
   {
      return this.variation2;
   }

   public void setVariation2(Variation2 variation2)
      throws WTPropertyVetoException
   {
      variation2Validate(variation2);
      this.variation2 = variation2;
   }

   void variation2Validate(Variation2 variation)
      throws WTPropertyVetoException
   {
   }

   public String toString()
   {
      // Gives the class name rather than field values, so two specs with different settings print
      // the same; with no override that is ViewConfigSpec's fully qualified name.
      return getConceptualClassname();
   }

   public String getConceptualClassname()
   {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo()
      throws WTIntrospectionException
   {
      // Introspection metadata is looked up by the conceptual name, so an override of
      // getConceptualClassname also changes which ClassInfo is returned.
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   public void writeExternal(ObjectOutput output)
      throws IOException
   {
      // Writes the same value as EXTERNALIZATION_VERSION_UID; readExternal reads it first to
      // choose a decoder, so the fields below must stay in the order
      // readVersion6137893894671867574L reads them.
      output.writeLong(6137893894671867574L);
      output.writeBoolean(this.parentIncluded);
      // A null variation is written as a null object, not an empty string.
      output.writeObject(this.variation1 == null ? null : 
        this.variation1.getStringValue());
      output.writeObject(this.variation2 == null ? null : 
        this.variation2.getStringValue());
      output.writeObject(this.viewRef);
   }

   public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException
   {
      long readLong = input.readLong();
      // Casts this to ViewConfigSpec and passes false for both noRetrieve and supportSkip.
      readVersion((ViewConfigSpec)this, input, readLong, false, false);
   }

   public void writeExternal(PersistentStoreIfc store)
      throws SQLException, DatastoreException
   {
      store.setBoolean("parentIncluded", this.parentIncluded);
      store.setString("variation1", this.variation1 == null ? null : 
        this.variation1.toString());
      store.setString("variation2", this.variation2 == null ? null : 
        this.variation2.toString());
      store.writeObject("viewRef", this.viewRef, ViewReference.class, false);
   }

   public void readExternal(PersistentRetrieveIfc retrieve)
      throws SQLException, DatastoreException
   {
      this.parentIncluded = retrieve.getBoolean("parentIncluded");

      String variation1Name = retrieve.getString("variation1");

      // A null column leaves the field as it already was.
      if (variation1Name != null)
      {
         // Tries the constrained enum tied to this class's variation1 attribute first; only if
         // that yields null does Variation1's own conversion resolve the name.
         this.variation1 = 
           ((Variation1)ClassInfo.getConstrainedEnum(getClass(), "variation1", 
           variation1Name));

         if (this.variation1 == null)
         {
            this.variation1 = Variation1.toVariation1(variation1Name);
         }
      }

      String variation2Name = retrieve.getString("variation2");

      if (variation2Name != null)
      {
         this.variation2 = 
           ((Variation2)ClassInfo.getConstrainedEnum(getClass(), "variation2", 
           variation2Name));

         if (this.variation2 == null)
         {
            this.variation2 = Variation2.toVariation2(variation2Name);
         }
      }
      // The current viewRef goes in as the existing value for the datastore to read into.
      this.viewRef = ((ViewReference)retrieve.readObject("viewRef", this.viewRef, 
        ViewReference.class, false));
   }

   boolean readVersion6137893894671867574L(ObjectInput input, long version, boolean rsf)
      throws IOException, ClassNotFoundException
   {
      // Reads in the exact order writeExternal(ObjectOutput) wrote: boolean, variation1 text,
      // variation2 text, view reference.
      this.parentIncluded = input.readBoolean();
      String s;
      s = (String)input.readObject();
      try
      {
         // A string EnumeratedTypeUtil rejects with WTInvalidParameterException is resolved
         // through Variation1's own conversion instead.
         this.variation1 = ((Variation1)EnumeratedTypeUtil.toEnumeratedType(s));
      }
      catch (WTInvalidParameterException e)
      {
         this.variation1 = Variation1.toVariation1(s);
      }

      s = (String)input.readObject();
      try
      {
         this.variation2 = ((Variation2)EnumeratedTypeUtil.toEnumeratedType(s));
      }
      catch (WTInvalidParameterException e)
      {
         this.variation2 = Variation2.toVariation2(s);
      }

      this.viewRef = ((ViewReference)input.readObject());
      return true;
   }

   protected boolean readVersion(ViewConfigSpec obj, ObjectInput input, long readVersion, boolean noRetrieve, boolean supportSkip)
      throws IOException, ClassNotFoundException
   {
      // The current version goes straight to this class's decoder.
      if (readVersion == 6137893894671867574L)
      {
         return readVersion6137893894671867574L(input, readVersion, supportSkip);
      }
      if (readVersion == 6137893894671867574L)
      {
         return ((ViewConfigSpec)this).readVersion6137893894671867574L(input, readVersion, supportSkip);
      }
      // A second known version is decoded by a method on ViewConfigSpec.
      if (readVersion == 2226415949472060837L)
      {
         return ((ViewConfigSpec)this).readVersion2226415949472060837L(input, readVersion, supportSkip);
      }
      // Any other version reaches readOldVersion, which here throws, so the rewrite request below
      // is reached only when an override returns.
      boolean value = readOldVersion(input, readVersion, noRetrieve, supportSkip);

      // For datastore blob input, an object decoded from an older form asks to be rewritten in the
      // current form.
      if ((input instanceof PDSObjectInput))
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

      return value;
   }

   boolean readOldVersion(ObjectInput input, long readVersion, boolean noRetrieve, boolean supportSkip)
      throws IOException, ClassNotFoundException
   {
      // For example, a stream version of 5 gives a message ending "externalizationVersionUID=5
      // local class externalizationVersionUID=6137893894671867574".
      throw new InvalidClassException(CLASSNAME, 
        "Local class not compatible: stream classdesc externalizationVersionUID=" + 
        readVersion + " local class externalizationVersionUID=" + 6137893894671867574L);
   }
}
