/*
 * Builds a view-markup URL for an enabled persistable object by appending its reference string to
 * the wt.viewmarkup.ViewURL property, which the static initializer loads once and requires to be
 * set. Two string properties, actionName and classURL, each limited to 200 characters, are
 * serialized through Externalizable: the stream holds a version long, then the superclass's data,
 * then the two strings. readExternal dispatches on that long, reads the current layout directly,
 * and sends any other value through readOldVersion, which handles a bare two-string layout and
 * layouts owned by the superclass.
 */
package wt.viewmarkup;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Properties;

import wt.enterprise.URLActionDelegate;
import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.introspection.PropertyDisplayName;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class ViewableURLActionDelegate extends ViewableActionDelegate
  implements URLActionDelegate, Externalizable
{
  private static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";
  private static final String CLASSNAME = ViewableURLActionDelegate.class.getName();
  private String actionName = null;
  private String classURL = null;
  static final long serialVersionUID = 1L;
  /**
   * Written as the first long of every stream; readVersion compares against it to choose the
   * current layout.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 2471720210735148677L;
  /**
   * Layout that holds only actionName and classURL; readOldVersion reads just those two strings
   * for it, with no superclass data.
   */
  protected static final long OLD_FORMAT_VERSION_UID = 490854071278816244L;
  private static String ViewURLProperty = null;
  private static boolean VERBOSE = false;

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    output.writeObject(this.actionName);
    output.writeObject(this.classURL);
  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    long version = input.readLong();
    readVersion(this, input, version, false, false);
  }

  protected boolean readVersion(ViewableURLActionDelegate delegate, ObjectInput input, long version, boolean superDone, boolean strict)
    throws IOException, ClassNotFoundException
  {
    if (version == EXTERNALIZATION_VERSION_UID) {
      // The value passed third is strict, which the called method uses as superDone: false from
      // readExternal, so the superclass data is read there; true on the recursive call from
      // readOldVersion, where super.readVersion has already consumed that data.
      return readVersion2471720210735148677L(input, version, strict);
    }
    boolean success = readOldVersion(input, version, superDone, strict);
    // Every layout other than the current one, when read from a PDSObjectInput, asks
    // EvolvableHelper to rewrite the stored blob.
    if ((input instanceof PDSObjectInput)) {
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return success;
  }

  private boolean readOldVersion(ObjectInput input, long version, boolean superDone, boolean strict)
    throws IOException, ClassNotFoundException
  {
    boolean success = true;
    if (version == OLD_FORMAT_VERSION_UID) {
      this.actionName = ((String)input.readObject());
      this.classURL = ((String)input.readObject());
    }
    else {
      // Strict mode is used for the long that follows the superclass data, where only this class's
      // layouts belong, so an unknown value raises InvalidClassException instead of going to the
      // superclass again.
      if (strict) {
        throw new InvalidClassException(CLASSNAME, new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=").append(version).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
      }
      // Non-strict case: the long is treated as the superclass's version; if that was not the
      // superclass's current layout, another version long for this class follows and is read
      // strictly.
      success = super.readVersion(this, input, version, false, false);
      if ((success) && (!superDone) && (version != ViewableActionDelegate.EXTERNALIZATION_VERSION_UID))
        readVersion(this, input, input.readLong(), false, true);
    }
    return success;
  }

  public String getActionName()
  {
    return this.actionName;
  }

  public void setActionName(String actionName)
    throws WTPropertyVetoException
  {
    actionNameValidate(actionName);
    this.actionName = actionName;
  }

  private void actionNameValidate(String value)
    throws WTPropertyVetoException
  {
    // Null passes. A length of 200 is accepted and 201 is vetoed, and the check runs before
    // assignment, so a rejected value leaves the field unchanged.
    if ((value != null) && (value.length() > 200)) {
      Object[] args = new Object[2];
      args[0] = new PropertyDisplayName(CLASSNAME, "actionName");
      args[1] = "200";
      // The event carries the current value and the rejected value, and the message arguments
      // carry the property display name and the limit 200.
      PropertyChangeEvent event = new PropertyChangeEvent(this, "actionName", this.actionName, value);
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", args, event);
    }
  }

  public String getClassURL()
  {
    return this.classURL;
  }

  public void setClassURL(String classURL)
    throws WTPropertyVetoException
  {
    classURLValidate(classURL);
    this.classURL = classURL;
  }

  private void classURLValidate(String value)
    throws WTPropertyVetoException
  {
    if ((value != null) && (value.length() > 200)) {
      Object[] args = new Object[2];
      args[0] = new PropertyDisplayName(CLASSNAME, "classURL");
      args[1] = "200";
      PropertyChangeEvent event = new PropertyChangeEvent(this, "classURL", this.classURL, value);
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", args, event);
    }
  }

  public String URL(Object object)
    throws WTException
  {
    Boolean enabled = enableable(object);
    // Null comes back when enableable yields null or false, or when the object is not Persistable,
    // so callers must handle a missing URL.
    if ((enabled == null) || (!enabled.booleanValue()) || (!(object instanceof Persistable)))
    {
      return null;
    }
    Properties properties = new Properties();
    ReferenceFactory referenceFactory = new ReferenceFactory();
    String referenceString = referenceFactory.getReferenceString((Persistable)object);

    // With ViewURL set to a prefix P and a reference string R, the result is P immediately
    // followed by R; ViewURLProperty is not null here, because class initialization fails without
    // it.
    return ViewURLProperty + referenceString;
  }

  public String getURLLabel(Locale locale)
  {
    return WTMessage.getLocalizedMessage("wt.viewmarkup.viewmarkupResource", "VIEW_MARKUP_LABEL", null, locale);
  }

  private boolean readVersion2471720210735148677L(ObjectInput input, long version, boolean superDone)
    throws IOException, ClassNotFoundException
  {
    if (!superDone) {
      super.readExternal(input);
    }
    this.actionName = ((String)input.readObject());
    this.classURL = ((String)input.readObject());
    return true;
  }

  static
  {
    // A missing ViewURL or any failure while reading properties ends in
    // ExceptionInInitializerError, so the class never loads with a null URL prefix.
    try
    {
      WTProperties properties = WTProperties.getLocalProperties();
      VERBOSE = properties.getProperty("wt.viewmarkup.verbose", false);
      ViewURLProperty = properties.getProperty("wt.viewmarkup.ViewURL", null);
      if (ViewURLProperty == null)
        throw new WTException("Property wt.viewmarkup.ViewURL not set!  ERROR!");
    }
    catch (Throwable throwable) {
      System.err.println(new StringBuilder().append("Error initializing ").append(ViewableActionDelegate.class.getName()).toString());
      throwable.printStackTrace(System.err);
      throw new ExceptionInInitializerError(throwable);
    }
  }
}
