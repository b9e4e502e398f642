/*
 * Links a Team, held as role A, with a TeamTemplate, held as role B, and adds only a version
 * number to the superclass link state when externalized. The typed getters and setters pass
 * straight through to the role A and role B accessors, so the link keeps no fields of its own.
 * Stream reads accept only this class's exact version. Database reads and writes are left wholly
 * to the superclass.
 */
package wt.team;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _TeamTemplateLink extends ForeignKeyLink implements Externalizable {

   final static long serialVersionUID = 1;
   final static String RESOURCE = "wt.team.teamResource";
   final static String CLASSNAME = TeamTemplateLink.class.getName();



   //--------------------------------
   // The two role changing methods.
   //--------------------------------

   public final static String TEAM_ROLE = "team";
   public Team getTeam() {
               // Casts whatever object is stored as role A, so a non-Team object there raises
               // ClassCastException.
               return (Team)getRoleAObject();
   }
   public void setTeam(Team newTeam) throws WTPropertyVetoException {
              setRoleAObject(newTeam);
   }

   public final static String TEMPLATE_ROLE = "template";
   public TeamTemplate getTemplate() {
               // Works like getTeam, but for role B and TeamTemplate.
               return (TeamTemplate)getRoleBObject();
   }
   public void setTemplate(TeamTemplate newTemplate) throws WTPropertyVetoException {
              setRoleBObject(newTemplate);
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

   /**
    * Returns the introspected display name; on WTIntrospectionException it falls back to
    * WTStringUtilities.tail of the conceptual class name with '.' as separator, so some string is
    * always returned.
    */
   public String getType() {
            String outStr = "";
          try {
              outStr = this.getClassInfo().getDisplayName();
          } catch (WTIntrospectionException ie) {

              outStr = WTStringUtilities.tail(this.getConceptualClassname(), '.');
          }
          return outStr;
   }

   public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

   public void writeExternal(ObjectOutput output) throws IOException{
           // Writes the version, then the superclass state, and nothing else, since this class
           // adds no fields to the stream.
           output.writeLong(EXTERNALIZATION_VERSION_UID);
           super.writeExternal(output);

    }

   protected void super_writeExternal_TeamTemplateLink(ObjectOutput output) throws IOException{
               super.writeExternal(output);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException{
                long version = input.readLong();

            // Starts with both flags false, so the reader below also reads the superclass state.
            readVersion((TeamTemplateLink)this,input,(long)version, false,false);
   }

   protected void super_readExternal_TeamTemplateLink(ObjectInput input) throws IOException, ClassNotFoundException{
               super.readExternal(input);
   }

   /**
    * Database write and read add no columns here; the superclass handles all persisted state.
    */
   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException{

               super.writeExternal(output);

   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException{

               super.readExternal(input);

   }

   boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean alreadyInitialized)
         throws IOException, ClassNotFoundException {
            // Only the superclass state follows the version, and it is skipped when a caller has
            // already read it.
            if (alreadyInitialized != true) {
                super.readExternal(input);
            }
            return true;
   }

   protected boolean readVersion(TeamTemplateLink target, ObjectInput input, long version, boolean alreadyInitialized, boolean withinSuper)
            throws IOException, ClassNotFoundException {

      boolean updated = false;
      boolean fada= false;

        // Only this class's own version is accepted here, with no separate TeamTemplateLink
        // branch, so any other value goes to readOldVersion, which as written throws
        // InvalidClassException.
        if (version == EXTERNALIZATION_VERSION_UID) {
            updated = readVersion2454203546147727912L(input,version,withinSuper);
        }
        else {
            updated = readOldVersion( input, version,alreadyInitialized ,withinSuper);
            fada = true;
        }

      // The rewrite is requested only for PDSObjectInput streams, and only after a non-matching
      // version has got past readOldVersion.
      if (fada && (input instanceof PDSObjectInput)) {

                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return(updated);
   }

   protected boolean super_readVersion_TeamTemplateLink(_TeamTemplateLink target, ObjectInput input, long version, boolean alreadyInitialized, boolean passAlong)
            throws IOException, ClassNotFoundException {
            return super.readVersion(target, input, version, alreadyInitialized, passAlong);
   }

   boolean readOldVersion(ObjectInput input , long version,boolean alreadyInitialized,boolean passAlong) throws IOException, ClassNotFoundException {
          throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
     }

} // End Class
