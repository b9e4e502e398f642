/*
 * Holds a TeamCategory on a persistent object that implements RoleHolder2 and carries it through
 * two storage paths. On Java streams the category travels as its string value behind a version
 * number and is restored by EnumeratedTypeUtil, with TeamCategory.toTeamCategory as fallback. In
 * the database it is a "category" column written from toString and restored through the class's
 * constrained enum, again with toTeamCategory as fallback. setCategory runs categoryValidate,
 * which accepts any value, before assigning. Stream reads are dispatched by version in
 * readVersion, which must consume fields in the order the writer produced them.
 */
package wt.team;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _WTRoleHolder2 extends WTObject implements RoleHolder2, Externalizable {

   final static long serialVersionUID = 1;
   final static String RESOURCE = "wt.team.teamResource";
   final static String CLASSNAME = WTRoleHolder2.class.getName();



   //
   // Attribute category was defined as TeamCategory.
   //

   public final static String                    CATEGORY = "category";

   /**
    * Null means no category; both writers then store null, and the database reader leaves the
    * field unchanged when the column is null.
    */
   wt.team.TeamCategory                          category;

   public wt.team.TeamCategory getCategory() {
                   return category;
   }


   //--------------------------------
   // End properties.
   //--------------------------------

   public void setCategory(wt.team.TeamCategory newCategory) throws WTPropertyVetoException {
                 // categoryValidate has an empty body, so any value, null included, is assigned.
                 categoryValidate(newCategory);
                 category = newCategory;
   }

   // No constraints are checked for category.
   void categoryValidate(wt.team.TeamCategory newCategory)
            throws WTPropertyVetoException {
   }


    public String getConceptualClassname() {
             return CLASSNAME;
    }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
       return WTIntrospector.getClassInfo(getConceptualClassname());
   }


    /**
     * Returns the display name from introspection, or the WTStringUtilities.tail of the conceptual
     * class name on '.' if the lookup fails.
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

   public static final long EXTERNALIZATION_VERSION_UID = -1374807685178137324L;

   public void writeExternal(ObjectOutput output) throws IOException{
           // Writes the version, then the superclass state, then the category string;
           // readVersion_1374807685178137324L reads them back in that order.
           output.writeLong(EXTERNALIZATION_VERSION_UID);
           super.writeExternal(output);
           {
           // Writes getStringValue rather than the object, so the stream holds only a string or
           // null here.
           output.writeObject(category == null ? null : category.getStringValue());
           }

    }

   protected void super_writeExternal_WTRoleHolder2(ObjectOutput output) throws IOException{
               super.writeExternal(output);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException{
                long version = input.readLong();

            readVersion((WTRoleHolder2)this,input,(long)version, false,false);
   }

   protected void super_readExternal_WTRoleHolder2(ObjectInput input) throws IOException, ClassNotFoundException{
               super.readExternal(input);
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException{

               super.writeExternal(output);
               // The column receives toString while the stream receives getStringValue; the
               // database reader maps the column text back through getConstrainedEnum.
               output.setString("category",category == null ? null : category.toString());

   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException{

               super.readExternal(input);
                   // A null column leaves category as it was, so a reused object keeps any earlier
                   // value.
                   String categoryString = input.getString("category");
                   if(categoryString!=null){
                       // Looks up the text among the constrained values of this runtime class's
                       // category property; if none matches, toTeamCategory converts the text
                       // directly.
                       category = (wt.team.TeamCategory)wt.introspection.ClassInfo.getConstrainedEnum(this.getClass(),CATEGORY,categoryString);
                       if( category == null )
                           category = wt.team.TeamCategory.toTeamCategory(categoryString);
                    }

   }

   boolean readVersion_1374807685178137324L(ObjectInput input, long version, boolean alreadyInitialized)
         throws IOException, ClassNotFoundException {
            if (alreadyInitialized != true) {
                super.readExternal(input);
            }
            {
                  // Read as a String because the writer stored getStringValue or null.
                  String str = (String)input.readObject();
                  try
                  {
                      // If EnumeratedTypeUtil rejects the string with WTInvalidParameterException,
                      // toTeamCategory is tried instead.
                      category = (wt.team.TeamCategory)EnumeratedTypeUtil.toEnumeratedType(str);
                  }
                  catch( WTInvalidParameterException e )
                  {
                      category = wt.team.TeamCategory.toTeamCategory(str);
                  }
            }
            return true;
   }

   protected boolean readVersion(WTRoleHolder2 target, ObjectInput input, long version, boolean alreadyInitialized, boolean withinSuper)
            throws IOException, ClassNotFoundException {

      boolean updated = false;
      boolean fada= false;

        // Accepts this class's version or WTRoleHolder2's; any other value goes to readOldVersion,
        // which throws here.
        if (version == EXTERNALIZATION_VERSION_UID) {
            updated = readVersion_1374807685178137324L(input,version,withinSuper);
        }
        else if (version == WTRoleHolder2.EXTERNALIZATION_VERSION_UID) {
            updated = ((WTRoleHolder2)this).readVersion_1374807685178137324L(input,version,withinSuper);
        }
        else {
            updated = readOldVersion( input, version,alreadyInitialized ,withinSuper);
            fada = true;
        }

      // A rewrite is requested only for PDS input whose version was not matched and whose
      // readOldVersion returned.
      if (fada && (input instanceof PDSObjectInput)) {

                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return(updated);
   }

   protected boolean super_readVersion_WTRoleHolder2(_WTRoleHolder2 target, ObjectInput input, long version, boolean alreadyInitialized, boolean passAlong)
            throws IOException, ClassNotFoundException {
            return super.readVersion(target, input, version, alreadyInitialized, passAlong);
   }

   boolean readOldVersion(ObjectInput input , long version,boolean alreadyInitialized,boolean passAlong) throws IOException, ClassNotFoundException {
          // The message reports the stream's version next to the local one.
          throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
     }

} // End Class
