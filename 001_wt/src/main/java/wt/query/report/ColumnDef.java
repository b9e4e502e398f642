/*
 * Describes one report column, holding its name, heading and locale, and turns a query result row
 * into something displayable. A subclass supplies the result index, the value type and the object
 * extraction. getDisplay combines these with a DisplayFactory; on failure it returns null for
 * authorization errors or a message display for any other WTException. writeExternal writes the
 * three properties, and readVersion reads them back, accepting the current format and one older
 * format that carries the same fields.
 */
package wt.query.report;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.fc.EvolvableHelper;
import wt.introspection.PropertyDisplayName;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public abstract class ColumnDef
   implements Externalizable {

   private static final String RESOURCE = "wt.query.report.reportResource";
   private static final String CLASSNAME = ColumnDef.class.getName();


   public static String LOGGER_NAME = "wt.query.columnDef";
   private static Logger LOGGER = LogR.getLogger("wt.query");
   private String      name;
   private String      heading;

   private Locale locale;
   /**
    * Transient, so it is never written; after deserialization it is null and getDisplayFactory
    * falls back to DisplayFactory.getFactory().
    */
   private transient DisplayFactory displayFactory = null;
   public static final String QUALIFIED_SEPARATOR = ":";
   
   static final long serialVersionUID = 1L;
   /**
    * Written first in every stream by writeExternal; readVersion compares the stored value against
    * it to choose how the rest is read.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -3654072177623098660L;
   protected static final long OLD_FORMAT_VERSION_UID = 3745931643241821898L;

   public void writeExternal(ObjectOutput output) 
      throws IOException
   {
      // The order heading, locale, name must match both read methods.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      output.writeObject(heading);
      output.writeObject(locale);
      output.writeObject(name);
   }

   public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException
   {
      long uniqueIdentifier = input.readLong();
      readVersion(this,input,uniqueIdentifier,false,false);
   }

   protected boolean readVersion(ColumnDef thisObject,
                                ObjectInput input,
                                long  readUniqueIdentifier,
                                boolean ignoreSecondaryVersion,
                                boolean justCheckTimeStamp)
      throws IOException, ClassNotFoundException 
   {
      boolean readNewVersion = true;
      long thisUniqueIdentifier = EXTERNALIZATION_VERSION_UID;

      if(readUniqueIdentifier == thisUniqueIdentifier)
      {
         readNewVersion = readVersion_3654072177623098660L(input,readUniqueIdentifier,justCheckTimeStamp);
      }
      else
      {
         // Reached for any other identifier. readOldVersion either reads OLD_FORMAT_VERSION_UID
         // data or throws, so the rewrite request below follows only a successful read of the
         // older format, and only from a PDSObjectInput.
         readNewVersion = readOldVersion(input,readUniqueIdentifier, ignoreSecondaryVersion, justCheckTimeStamp);
         if (input instanceof PDSObjectInput) {
               EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }
      }
      return readNewVersion;

   }

   private boolean readOldVersion(ObjectInput input,long uniqueIdentifier, boolean ignoreSecondaryVersion, boolean justCheckTimeStamp) 
      throws IOException, ClassNotFoundException{
      boolean readSucceeded = true;
      if(uniqueIdentifier == OLD_FORMAT_VERSION_UID){
         heading = (String)input.readObject();
         locale = (Locale)input.readObject();
         name = (String)input.readObject();
      }
      else
      {
         // Any identifier other than the two known ones ends deserialization here.
         throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+uniqueIdentifier+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
      }
      return readSucceeded;
   }

   public abstract int getResultIndex();

   public String getName()
   {
      return name;
   }

   public void setName(String name)
      throws WTPropertyVetoException
   {
      nameValidate(name);
      this.name = name;
   }

   private void nameValidate(String name)
      throws WTPropertyVetoException
   {
      // Null and up to 200 characters are accepted; 201 or more is rejected before setName
      // assigns, so the old name stays in place. The PropertyChangeEvent carries both the current
      // and the proposed value.
      if ((name != null) && (name.length() > 200))
      {
         Object[] arguments = { new PropertyDisplayName(CLASSNAME, "name"), "200" };
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", arguments, new PropertyChangeEvent(this, "name", this.name, name));
      }
      else
      {
         return;
      }
   }

   public String getHeading() {
      return heading;
   }

   public void setHeading(String heading)
      throws WTPropertyVetoException
   {
      headingValidate(heading);
      this.heading = heading;
   }

   private void headingValidate(String heading)
      throws WTPropertyVetoException
   {
      if ((heading != null) && (heading.length() > 200))
      {
         Object[] arguments = { new PropertyDisplayName(CLASSNAME, "heading"), "200" };
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", arguments, new PropertyChangeEvent(this, "heading", this.heading, heading));
      }
      else
      {
         return;
      }
   }

   public abstract Class getType() throws WTException;
   public Locale getLocale(){
      return locale;
   }

   public void setLocale(Locale locale)
      throws WTPropertyVetoException
   {
      this.locale = locale;
   }

   public DisplayFactory getDisplayFactory() throws WTException {
      // A factory set through setDisplayFactory wins; otherwise the shared one is fetched on every
      // call rather than stored.
      return (displayFactory == null ? DisplayFactory.getFactory() : displayFactory);
   }

   public void setDisplayFactory(DisplayFactory displayFactory) throws WTPropertyVetoException {
    this.displayFactory = displayFactory;
   }

   public Object getDisplay(Object object)
      throws WTException {

      DisplayFactory displayFactory = getDisplayFactory();
      Locale locale = getLocale();
      Object display = null;
      Object obj = null;
      // getObject and getType run inside the try, so a WTException from the subclass is handled
      // the same way as one from the factory.
      try {
         display = displayFactory.newDisplay(getObject(object), getType() ,locale);
      } catch(WTException wte) {
         // An authorization failure found in the nested chain leaves display null instead of
         // producing a message display.
         if(isNotAuthorized(wte)) {
            LOGGER.warn("getDisplay() not authorized: heading=" + heading, wte);
         } else {
             LOGGER.info("getDisplay() cannnot access: heading=" + heading, wte);
             // Any other WTException is shown as text built from entry "6" of RESOURCE, with the
             // exception message in this column's locale; if this second newDisplay call fails,
             // its WTException propagates.
             display = displayFactory.newDisplay(new WTMessage(RESOURCE, "6", new Object[] { wte.getLocalizedMessage(locale)}), locale);
         }
      }
      return display;
   }

   protected abstract Object getObject(Object input) 
      throws WTException;

   public abstract String getQualifiedHeading();

   private boolean readVersion_3654072177623098660L(ObjectInput input, long uniqueIdentifier, boolean justCheckTimeStamp) throws IOException, ClassNotFoundException {
      heading = (String)input.readObject();
      locale = (Locale)input.readObject();
      name = (String)input.readObject();
      return true;
   }


  public Object getDisplay(Object[] array)
      throws WTException {
      // Picks this column's value from a result row by getResultIndex(); an index outside the row
      // throws ArrayIndexOutOfBoundsException.
      return getDisplay(array[getResultIndex()]);
   }
  protected Object getObject(Object[] array)
         throws WTException {
         return getObject(array[getResultIndex()]);
      }
   public Object getRootObject(Object[] array)
      throws WTException {

      return getObject(array);
   }

   /**
    * Batching is off here, and addArguments and processBatch below do nothing.
    */
   public boolean isBatch() {
      return false;
   }
   public void addArguments(Object[] values) throws WTException {}
   public void processBatch() throws WTException {}

   /**
    * True when wte, or a WTException reached by following getNestedThrowable() through WTException
    * and WTRuntimeException links, is a NotAuthorizedException. The walk ends with false at a null
    * nested throwable or one of any other type.
    */
   private static boolean isNotAuthorized(WTException wte) {
      boolean result = false;
      if((Object) wte instanceof NotAuthorizedException) {
         result = true;
      } else {
          Throwable t = wte.getNestedThrowable();
          if(t instanceof WTException) {
             result = isNotAuthorized((WTException)t);
          } else if (t instanceof WTRuntimeException) {
             result = isNotAuthorized((WTRuntimeException)t);
          }
      }
      return result;
   }
   private static boolean isNotAuthorized(WTRuntimeException wtre) {
      boolean result = false;
      Throwable t = wtre.getNestedThrowable();
      if(t instanceof WTException) {
         result = isNotAuthorized((WTException)t);
      } else if (t instanceof WTRuntimeException) {
         result = isNotAuthorized((WTRuntimeException)t);
      }
      return result;
   }
}
