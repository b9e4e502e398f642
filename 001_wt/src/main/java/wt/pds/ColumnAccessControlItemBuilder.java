/*
 * Item builder that holds the class, FROM index and optional ClassInfo used by
 * AbstractColumnAccessControlItemBuilder for access-control columns. It supplies protected methods
 * for the base class. getClassInfo and getAlias resolve the table from the FROM data, appendColumn
 * writes a column through a ColumnBuilder, and getSQLMap returns one map shared by every instance.
 * The three fields are written after the parent's state behind a version id and read back by
 * dispatching on that id.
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

public class ColumnAccessControlItemBuilder extends AbstractColumnAccessControlItemBuilder implements Externalizable {

  /**
   * Resource file with messages for logging.
   */
  private static final String RESOURCE = "wt.pds.pdsResource";

  /**
   * Fully qualified classname for this class.
   */
  private static final String CLASSNAME = ColumnAccessControlItemBuilder.class.getName();

  private Class accessControlClass;

  /**
   * getAlias treats -1 as having no alias and returns null.
   */
  private int fromIndex;

  /**
   * When set, it is used instead of looking up the ClassInfo in the FROM Vector.
   */
  private ClassInfo classInfo;

  static final long serialVersionUID = 1L;

  public static final long EXTERNALIZATION_VERSION_UID = 5924842786823928698L;
  protected static final long OLD_FORMAT_VERSION_UID = -7409143133415318691L;

  public void writeExternal(ObjectOutput output) throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    // After the parent's state the order is class, ClassInfo, from index; both readers follow it.
    output.writeObject(accessControlClass);
    output.writeObject(classInfo);
    output.writeInt(fromIndex);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long version = input.readLong();
    readVersion(this, input, version, false, false);
  }

  protected boolean readVersion(ColumnAccessControlItemBuilder obj, ObjectInput input, long version, boolean ignore, boolean superUsed) throws IOException, ClassNotFoundException {
    boolean superReadVersionUsed = true;

    if (version == EXTERNALIZATION_VERSION_UID) {
      superReadVersionUsed = readVersion5924842786823928698L(input, version, superUsed);
    } else {
      superReadVersionUsed = readOldVersion(input, version, ignore, superUsed);

      if (input instanceof PDSObjectInput) {
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
    }

    return superReadVersionUsed;
  }

  private boolean readOldVersion(ObjectInput input, long version, boolean ignore, boolean superUsed) throws IOException, ClassNotFoundException {
    boolean superReadVersionUsed = true;

    if (version == OLD_FORMAT_VERSION_UID) {
      accessControlClass = (Class)input.readObject();
      classInfo = (ClassInfo)input.readObject();
      fromIndex = input.readInt();
    } else {
      // An unknown id on the nested call fails. On the first call it is tried as the parent's
      // format, and then this class's own version long is read next, unless ignore is set or the
      // id is the one excluded here.
      if (superUsed) {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      }

      superReadVersionUsed = super.readVersion(this, input, version, false, false);
      if (superReadVersionUsed && !ignore && version != 957977401221134810L) {
        readVersion(this, input, input.readLong(), false, true);
      }
    }
    return superReadVersionUsed;
  }

  /**
   * Construct a new ColumnAccessControlItemBuilder.
   */
  public ColumnAccessControlItemBuilder() {
  }

  /**
   *
   * Construct a new ColumnAccessControlItemBuilder.
   */
  public ColumnAccessControlItemBuilder(Class accessControlClass, int fromIndex) {
    this.accessControlClass = accessControlClass;
    this.fromIndex = fromIndex;
  }

  /**
   *
   * Construct a new ColumnAccessControlItemBuilder.
   */
  public ColumnAccessControlItemBuilder(Class accessControlClass, int fromIndex, ClassInfo classInfo) {
    this(accessControlClass, fromIndex);
    this.classInfo = classInfo;
  }

  protected Class getAccessControlClass() {
    return accessControlClass;
  }

  protected int getFromIndex() {
    return fromIndex;
  }

  protected void appendColumn(ColumnBuilder columnBuilder, StringBuffer buffer, String attName) throws PersistenceException, WTException {
    columnBuilder.append(attName, buffer, false);
  }

  protected ClassInfo getClassInfo(Vector from) throws PersistenceException {
    // Example: with classInfo null and fromIndex 2, the third element of from is cast to
    // ClassInfo, so that Vector must hold ClassInfo objects.
    return classInfo != null ? classInfo : (ClassInfo)from.elementAt(fromIndex);
  }

  protected String getAlias(Vector from) {
    // Unlike getClassInfo's Vector, this one must hold alias Strings at the same positions.
    return (from != null && getFromIndex() != -1) ? (String)from.elementAt(fromIndex) : null;
  }

  /**
   * Static, so one map is shared by all instances through getSQLMap.
   */
  private static final HashMap SQL_MAP = new HashMap();

  protected Map getSQLMap() {
    return SQL_MAP;
  }

  private boolean readVersion5924842786823928698L(ObjectInput input, long version, boolean superUsed) throws IOException, ClassNotFoundException {
    if (!superUsed) {
      super.readExternal(input);
    }

    accessControlClass = (Class)input.readObject();
    classInfo = (ClassInfo)input.readObject();
    fromIndex = input.readInt();
    return true;
  }

  public ItemBuilder clone() {
    // Builds a new instance carrying this class's three fields; the Class and ClassInfo references
    // are shared with the original.
    ColumnAccessControlItemBuilder columnAccessControlItemBuilder = new ColumnAccessControlItemBuilder();
    columnAccessControlItemBuilder.accessControlClass = accessControlClass;
    columnAccessControlItemBuilder.classInfo = classInfo;
    columnAccessControlItemBuilder.fromIndex = fromIndex;

    return columnAccessControlItemBuilder;
  }
}
