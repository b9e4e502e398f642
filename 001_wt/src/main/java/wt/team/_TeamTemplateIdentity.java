/*
 * Keeps a team template's name as an identification object and checks each new name against a
 * stored-length limit. The name also travels through Java externalization behind a version number.
 * setName runs nameValidate before assigning, so a rejected name leaves the old value in place.
 * writeExternal emits the version long, then the superclass state, then the name. readExternal
 * reads the long first and hands it to readVersion, which picks a reader by version and must
 * consume the same sequence. The length limit is a static shared by all instances and is loaded on
 * first validation.
 */
package wt.team;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.IdentificationObject;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.util.WTPropertyVetoException;

public abstract class _TeamTemplateIdentity extends IdentificationObject implements Externalizable {

   final static long serialVersionUID = 1;
   final static String RESOURCE = "wt.team.teamResource";
   final static String CLASSNAME = TeamTemplateIdentity.class.getName();



   //
   // Attribute name was defined as String.
   //

   public final static String                    NAME = "name";

   /**
    * Static and shared by every instance; -1 marks it as not yet loaded, and nameValidate replaces
    * it on first use.
    */
   static int                                    NAME_UPPER_LIMIT = -1;

   String                                        name;

   public String getName() {
                   return name;
   }

   public void setName(String newName) throws WTPropertyVetoException {
                 nameValidate(newName);
                 name = newName;
   }


   /**
    * Throws WTPropertyVetoException when a non-null name fails the stored-length check; a null
    * name always passes.
    */
   void nameValidate(String newName) throws WTPropertyVetoException {

         // Load the upper limit lazily from introspection, falling back to 200.
         if (NAME_UPPER_LIMIT < 1) {
            // Reads the UpperLimit value from the introspected name property, or uses 200 if
            // introspection fails; because the guard is < 1, a loaded value of 0 or less makes the
            // lookup run again on the next call.
            try {
               NAME_UPPER_LIMIT =
                  ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NAME).getValue("UpperLimit")).intValue();

            }
            catch (WTIntrospectionException wtie) {

               NAME_UPPER_LIMIT = 200;

            }
         }

         if ((newName != null) && (!PersistenceHelper.checkStoredLength(newName.toString(), NAME_UPPER_LIMIT,true))) {
            // The reported limit is the smaller of NAME_UPPER_LIMIT and DB_MAX_SQL_STRING_SIZE /
            // DB_MAX_BYTES_PER_CHAR: with a limit of 200 and a quotient of 100 the message shows
            // 100, with a quotient of 1000 it shows 200; the event carries the current and the
            // rejected name.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                                    "20",
                                    new Object[] { new PropertyDisplayName(CLASSNAME,NAME),
                                                   String.valueOf(Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                                    new PropertyChangeEvent(this,NAME,name,newName));
         }
   }

   //--------------------------------
   // End properties.
   //--------------------------------

   public String getConceptualClassname() {
             return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
       // Looks up by the conceptual class name, so introspection uses TeamTemplateIdentity's
       // metadata whatever the runtime class is.
       return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   public static final long EXTERNALIZATION_VERSION_UID = 2438185513296908203L;

   public void writeExternal(ObjectOutput output) throws IOException{
           // The version must come first, because readExternal reads it before anything else to
           // choose the matching reader.
           output.writeLong(EXTERNALIZATION_VERSION_UID);
           super.writeExternal(output);
           {
                output.writeObject(name);
           }

    }

   /**
    * Lets a subclass that overrides writeExternal still reach the superclass form, which writes
    * neither the version nor the name.
    */
   protected void super_writeExternal_TeamTemplateIdentity(ObjectOutput output) throws IOException{
               super.writeExternal(output);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException{
                long version = input.readLong();

            // Both flags are false because the superclass state has not been read yet, so the
            // chosen reader reads it before the name.
            readVersion((TeamTemplateIdentity)this,input,(long)version, false,false);
   }

   protected void super_readExternal_TeamTemplateIdentity(ObjectInput input) throws IOException, ClassNotFoundException{
               super.readExternal(input);
   }

   boolean readVersion2438185513296908203L(ObjectInput input, long version, boolean alreadyInitialized)
         throws IOException, ClassNotFoundException {
            // withinSuper arrives here as alreadyInitialized; when it is true a caller has already
            // consumed the superclass state, and reading that state again would misalign the
            // stream.
            if (alreadyInitialized != true) {
                super.readExternal(input);
            }
            {
                name = (String)input.readObject();
            }
            return true;
   }

   protected boolean readVersion(TeamTemplateIdentity target, ObjectInput input, long version, boolean alreadyInitialized, boolean withinSuper)
            throws IOException, ClassNotFoundException {

      boolean updated = false;
      boolean fada= false;

        // Any version other than this class's or TeamTemplateIdentity's goes to readOldVersion; as
        // defined here that call throws InvalidClassException, so fada and the rewrite request
        // take effect only when an override returns normally.
        if (version == EXTERNALIZATION_VERSION_UID) {
            updated = readVersion2438185513296908203L(input,version,withinSuper);
        }
        else if (version == TeamTemplateIdentity.EXTERNALIZATION_VERSION_UID) {
            updated = ((TeamTemplateIdentity)this).readVersion2438185513296908203L(input,version,withinSuper);
        }
        else {
            updated = readOldVersion( input, version,alreadyInitialized ,withinSuper);
            fada = true;
        }

      // The rewrite is requested only when the data came from a PDSObjectInput; other streams skip
      // it.
      if (fada && (input instanceof PDSObjectInput)) {

                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return(updated);
   }

   protected boolean super_readVersion_TeamTemplateIdentity(_TeamTemplateIdentity target, ObjectInput input, long version, boolean alreadyInitialized, boolean passAlong)
            throws IOException, ClassNotFoundException {
            return super.readVersion(target, input, version, alreadyInitialized, passAlong);
   }

   boolean readOldVersion(ObjectInput input , long version,boolean alreadyInitialized,boolean passAlong) throws IOException, ClassNotFoundException {
          // The message names both the stream's version and the local one, so the mismatch shows
          // in the exception.
          throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
     }

} // End Class
