/*
 * Supplies the column access-control item for an internal view column, from an access-control
 * class, alias and class info set at construction. These values are returned whatever from-clause
 * builders are passed. Serialization writes this class's version UID, then the superclass data,
 * then the three fields. On reading, the UID chooses the layout: the current one, an old one
 * holding only the three fields, or any other UID passed to the superclass's reader. A stream read
 * in any non-current format through PDSObjectInput asks EvolvableHelper to rewrite the stored
 * object.
 */
package wt.pds;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.pom.PersistenceException;
import wt.util.WTException;

public class ViewInternalColumnACItemBuilder extends AbstractColumnAccessControlItemBuilder
  implements Externalizable
{
  private static final String RESOURCE = "wt.pds.pdsResource";
  private static final String CLASSNAME = ViewInternalColumnACItemBuilder.class.getName();

  /**
   * Set only by the argument constructor, clone or deserialization; the no-argument constructor
   * leaves it null.
   */
  private ClassInfo classInfo = null;

  private String alias = null;

  private Class accessControlClass = null;

  static final long serialVersionUID = 1L;
  public static final long EXTERNALIZATION_VERSION_UID = -6193433458044355463L;
  protected static final long OLD_FORMAT_VERSION_UID = -4666173530578893983L;
  /**
   * One static map shared by every instance and returned by getSQLMap.
   */
  private static final HashMap SQL_MAP = new HashMap();

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    // The write order here must match readVersion_6193433458044355463L: version UID, superclass
    // data, access-control class, alias, class info.
    output.writeLong(-6193433458044355463L);
    super.writeExternal(output);
    output.writeObject(this.accessControlClass);
    output.writeObject(this.alias);
    output.writeObject(this.classInfo);
  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    readVersion(this, input, input.readLong(), false, false);
  }

  protected boolean readVersion(ViewInternalColumnACItemBuilder theInstance, ObjectInput input, long streamUID, boolean calledBySuper, boolean calledBySuperOldVersion)
    throws IOException, ClassNotFoundException
  {
    // The current UID reads superclass data and then the three fields.
    if (streamUID == EXTERNALIZATION_VERSION_UID)
    {
      return readVersion_6193433458044355463L(input, streamUID, calledBySuperOldVersion);
    }

    // Every non-current UID goes through the old-format reader, and the rewrite request is made
    // only for PDSObjectInput streams.
    boolean retVal = readOldVersion(input, streamUID, calledBySuper, calledBySuperOldVersion);
    if ((input instanceof PDSObjectInput))
    {
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return retVal;
  }

  private boolean readOldVersion(ObjectInput input, long streamUID, boolean calledBySuper, boolean calledBySuperOldVersion) throws IOException, ClassNotFoundException
  {
    boolean success = true;

    // The old format has no superclass section, only the three fields in write order.
    if (streamUID == OLD_FORMAT_VERSION_UID)
    {
      this.accessControlClass = ((Class)input.readObject());
      this.alias = ((String)input.readObject());
      this.classInfo = ((ClassInfo)input.readObject());
    }
    else
    {
      // True only on the second pass begun below; an unknown UID at that point cannot be read, so
      // an InvalidClassException is thrown.
      if (calledBySuperOldVersion)
      {
        throw new InvalidClassException(CLASSNAME, new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=").append(streamUID).append(" local class externalizationVersionUID=").append(-6193433458044355463L).toString());
      }

      // The UID is offered to the superclass reader. If it succeeds on a top-level read, and the
      // UID is not the one excluded here, this class's own UID follows in the stream. That UID is
      // read and dispatched again in old-version mode, so superclass data is not read twice.
      success = super.readVersion(this, input, streamUID, false, false);
      if ((success) && (!calledBySuper) && (streamUID != 957977401221134810L))
      {
        readVersion(this, input, input.readLong(), false, true);
      }
    }
    return success;
  }

  /**
   * Returns null, and getFromIndex returns -1, so this builder names no from-clause position.
   */
  public int[] getAccessControlledFromIndicies()
  {
    return null;
  }

  /**
   * Public no-argument constructor, needed because Externalizable creates the instance before
   * readExternal fills it.
   */
  public ViewInternalColumnACItemBuilder()
  {
  }

  public ViewInternalColumnACItemBuilder(Class accessControlClass, ClassInfo classInfo, String alias)
  {
    this.classInfo = classInfo;
    this.alias = alias;
    this.accessControlClass = accessControlClass;
  }

  protected Class getAccessControlClass()
  {
    return this.accessControlClass;
  }

  protected int getFromIndex()
  {
    return -1;
  }

  protected void appendColumn(ColumnBuilder query, StringBuffer sb, String column)
    throws PersistenceException, WTException
  {
    query.append(column, sb, true);
  }

  /**
   * The from-clause builders are ignored; the class info from construction is returned.
   */
  protected ClassInfo getClassInfo(Vector fromClauseBuilders)
    throws PersistenceException
  {
    return this.classInfo;
  }

  protected String getAlias(Vector fromClauseBuilders)
  {
    return this.alias;
  }

  protected Map getSQLMap()
  {
    return SQL_MAP;
  }

  private boolean readVersion_6193433458044355463L(ObjectInput input, long streamUID, boolean calledBySuper)
    throws IOException, ClassNotFoundException
  {
    // When the superclass reader has already consumed its data, only the three fields remain to be
    // read.
    if (!calledBySuper)
    {
      super.readExternal(input);
    }

    this.accessControlClass = ((Class)input.readObject());
    this.alias = ((String)input.readObject());
    this.classInfo = ((ClassInfo)input.readObject());

    return true;
  }

  /**
   * Makes a new instance with the no-argument constructor and copies only the three field
   * references into it.
   */
  public ItemBuilder clone()
  {
    ViewInternalColumnACItemBuilder vicaicb = new ViewInternalColumnACItemBuilder();
    vicaicb.accessControlClass = this.accessControlClass;
    vicaicb.alias = this.alias;
    vicaicb.classInfo = this.classInfo;
    return vicaicb;
  }
}
