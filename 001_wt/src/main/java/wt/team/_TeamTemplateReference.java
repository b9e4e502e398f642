/*
 * Refers to a team template through a cached reference and exposes its name and identity as
 * strings with getters but no setters. On Java stream output it writes a version and the
 * superclass state, then identity and name, but it leaves the two strings out when the stream is a
 * PDSObjectOutput. Reading mirrors that test on PDSObjectInput. readExternal reads the version
 * first and readVersion dispatches on it, so writer and reader must keep the same sequence.
 * Database storage is delegated entirely to the superclass.
 */
package wt.team;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.CachedObjectReference;
import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.Evolvable;

public abstract class _TeamTemplateReference extends CachedObjectReference implements Evolvable {

   final static long serialVersionUID = 1;
   final static String RESOURCE = "wt.team.teamResource";
   final static String CLASSNAME = TeamTemplateReference.class.getName();



   //
   // Attribute name was defined as String.
   //

   public final static String                    NAME = "name";

   static int                                    NAME_UPPER_LIMIT = -1;

   String                                        name;

   /**
    * There is no setter; the stream reader below is the only place in this class that assigns name
    * or identity, so both stay null until a non-PDS read.
    */
   public String getName() {
                   return name;
   }


   //--------------------------------
   // End properties.
   //--------------------------------

   //
   // Attribute identity was defined as String.
   //

   public final static String                    IDENTITY = "identity";

   static int                                    IDENTITY_UPPER_LIMIT = -1;

   String                                        identity;

   public String getIdentity() {
                   return identity;
   }


   //--------------------------------
   // End properties.
   //--------------------------------

   public String getConceptualClassname() {
             return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
       return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   public static final long EXTERNALIZATION_VERSION_UID = 474185184433863156L;

   public void writeExternal(ObjectOutput output) throws IOException{
           output.writeLong(EXTERNALIZATION_VERSION_UID);
           super.writeExternal(output);
           // The strings travel only on plain Java streams; PDS output gets just the version and
           // the superclass state, and the PDS reader skips them to match.
           if(!(output instanceof PDSObjectOutput)){
                {
                // identity is written before name, and the reader must read them in that order.
                output.writeObject(identity);
                }
                {
                output.writeObject(name);
                }
           }

    }

   protected void super_writeExternal_TeamTemplateReference(ObjectOutput output) throws IOException{
               super.writeExternal(output);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException{
                long version = input.readLong();

            readVersion((TeamTemplateReference)this,input,(long)version, false,false);
   }

   protected void super_readExternal_TeamTemplateReference(ObjectInput input) throws IOException, ClassNotFoundException{
               super.readExternal(input);
   }

   /**
    * Both database paths only delegate, so name and identity are not stored as columns here.
    */
   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException{

               super.writeExternal(output);

   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException{

               super.readExternal(input);

   }

   boolean readVersion474185184433863156L(ObjectInput input, long version, boolean alreadyInitialized)
         throws IOException, ClassNotFoundException {
            // When a caller has already read the superclass state, it is not read again, so the
            // stream stays aligned.
            if (alreadyInitialized != true) {
                super.readExternal(input);
            }
            // Must match the writer's PDSObjectOutput test: a plain stream holds the two strings
            // and a PDS stream does not, so a mismatch would read the wrong data as these strings.
            if(!(input instanceof PDSObjectInput)){
                 {
                    identity = (String)input.readObject();
                 }
                 {
                    name = (String)input.readObject();
                 }
            }
            return true;
   }

   protected boolean readVersion(TeamTemplateReference target, ObjectInput input, long version, boolean alreadyInitialized, boolean withinSuper)
            throws IOException, ClassNotFoundException {

      boolean updated = false;
      boolean fada= false;

        // Accepts this class's version or TeamTemplateReference's; any other value goes to
        // readOldVersion, which throws InvalidClassException as written here.
        if (version == EXTERNALIZATION_VERSION_UID) {
            updated = readVersion474185184433863156L(input,version,withinSuper);
        }
        else if (version == TeamTemplateReference.EXTERNALIZATION_VERSION_UID) {
            updated = ((TeamTemplateReference)this).readVersion474185184433863156L(input,version,withinSuper);
        }
        else {
            updated = readOldVersion( input, version,alreadyInitialized ,withinSuper);
            fada = true;
        }

      // A rewrite is requested only for PDS input whose version did not match and whose
      // readOldVersion returned.
      if (fada && (input instanceof PDSObjectInput)) {

                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return(updated);
   }

   protected boolean super_readVersion_TeamTemplateReference(_TeamTemplateReference target, ObjectInput input, long version, boolean alreadyInitialized, boolean passAlong)
            throws IOException, ClassNotFoundException {
            return super.readVersion(target, input, version, alreadyInitialized, passAlong);
   }

   boolean readOldVersion(ObjectInput input , long version,boolean alreadyInitialized,boolean passAlong) throws IOException, ClassNotFoundException {
          throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
     }

} // End Class
