/*
 * Turns one row of a query result into a reference value. build reads a class name at the
 * builder's offset and an id at the next column. In full-object mode it makes an
 * ObjectReferenceOidHolder, which objectTable may replace. Otherwise it makes a RawOidHolder, and
 * a null class name gives null. Serialization writes a version id, then the parent's state, then
 * the mode flag. Reading branches on that id, and any non-current format read from a
 * PDSObjectInput asks for the stored blob to be rewritten.
 */
package wt.pds;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.pom.DatastoreException;
import wt.pom.PersistenceException;
import wt.query.ColumnExpression;
import wt.util.WTPropertyVetoException;

public class ObjectReferenceItemBuilder extends AttributeItemBuilder
  implements Externalizable
{
  private static final String RESOURCE = "wt.pds.pdsResource";
  private static final String CLASSNAME = ObjectReferenceItemBuilder.class.getName();
  /**
   * Picks which holder type build returns; the default false gives raw holders, and the flag is
   * carried through serialization and clone.
   */
  private boolean fullObjectMode = false;

//Static Fields
  static final long serialVersionUID = 1L;
  public static final long EXTERNALIZATION_VERSION_UID = 6838815800661836339L;
  protected static final long OLD_FORMAT_VERSION_UID = -1038532968406304481L;


  @Override
  public void writeExternal(ObjectOutput  out)
    throws IOException
  {
    // write version first
    out.writeLong(EXTERNALIZATION_VERSION_UID);
    // The order version, parent state, flag must match readVersion6838815800661836339L, which
    // reads the parent first and then the flag.
    super.writeExternal(out);
    out.writeBoolean(fullObjectMode);
    
  }

  @Override
  public void readExternal(ObjectInput  in)
    throws IOException , ClassNotFoundException
  {
    // read version first
    long version  = in.readLong();
    // Both flags false mark a top-level read, so the parent's state is read as well.
    readVersion(this, in, version, false, false);
  }


  protected boolean readVersion(ObjectReferenceItemBuilder theClass, ObjectInput  in, long version1, boolean skipFlag, boolean parentFlag)
    throws IOException , ClassNotFoundException
  {
    if (version1 == EXTERNALIZATION_VERSION_UID)
      return readVersion6838815800661836339L(in, version1, parentFlag);
    // Every id other than the current one takes the older-format path.
    boolean result=readOldVersion(in, version1, skipFlag, parentFlag);
    // The rewrite is requested only for PDSObjectInput streams, so a blob stored in an older
    // format can be saved again in the current one.
    if (in instanceof PDSObjectInput)
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return result;
  }


  private boolean readOldVersion(ObjectInput in, long version1, boolean skipFlag, boolean parentFlag) throws IOException, ClassNotFoundException
  {
    boolean result=true;
    if (version1 == OLD_FORMAT_VERSION_UID)
    {
      // This older own format holds only the flag, with no parent data before it.
      fullObjectMode = in.readBoolean();
    }
    else
    {
      // parentFlag true means the parent's data was already read and this id was expected to be
      // ours, so an unknown id fails here instead of recursing again.
      if (parentFlag) throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version1 + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      // Otherwise the id is taken as the parent's version, and the parent reads its own data.
      result=super.readVersion(this , in , version1, false, false);
      // After the parent's data, the stream normally holds this class's own version id and fields.
      // These are read with parentFlag true so the parent is not read twice. They are skipped when
      // skipFlag is set or for the one id listed here.
      if (result && !skipFlag && version1 != -5054558584820221709L) {
      long version2 = in.readLong();
      readVersion(this, in, version2, false, true);
      }
    }
    return result;
  }



  public boolean isFullObjectMode()
  {
    return fullObjectMode;
  }

  public void setFullObjectMode(boolean fullObjectMode) throws wt.util.WTPropertyVetoException
  {
    this.fullObjectMode = fullObjectMode;
  }

  public ObjectReferenceItemBuilder()
  {
  }

  public ObjectReferenceItemBuilder(ColumnExpression objectIdIdColumn,
                                    ColumnExpression classNameColumn,
                                    int offset,
                                    int resultSets)
    throws WTPropertyVetoException
  {
    super(new ColumnExpression[]{ objectIdIdColumn, classNameColumn },
          new int[]{ offset, resultSets },
          false);
  }

  @Override
  public Object build() throws PersistenceException
  {
    Object theReference = null;
    int offset = getOffset();                             
    ResultSet resultSet = getResultSet();
   
    try {
      // A null class name means the row has no reference; the id column is then not read and build
      // returns null.
      String inClassName = resultSet.getString(offset);
      if (inClassName != null)
      {
        // Full mode reads the id as a long. When objectTable is set, the holder is replaced by
        // what objectTable.getRef returns for it; raw mode keeps whatever object the driver
        // returns for the id column.
        if (fullObjectMode)
        {
          theReference = ObjectReferenceOidHolder.newObjectReferenceOidHolder(inClassName, resultSet.getLong(offset + 1));
          if ( objectTable != null )
            theReference = objectTable.getRef ( (ObjectReference) theReference );
        }
        else
          theReference = new RawOidHolder(inClassName, resultSet.getObject(offset + 1));
      }
    } catch (SQLException e) {
      // SQL failures reach callers as DatastoreException, a PersistenceException.
      throw new DatastoreException(e);
    }
    return theReference;
  }
  
  
  private boolean readVersion6838815800661836339L(ObjectInput in, long version1, boolean parentFlag)
    throws IOException , ClassNotFoundException
  {
    // If Parent not already read in, read it in

      if (parentFlag == false )  {
        // parentFlag true means the caller has already read the parent's state from the stream.
        super.readExternal(in);
      }
     // Deal with our immediate fields
     
    fullObjectMode = in.readBoolean();

    return true;
  }


  @Override
  public ItemBuilder clone ()
  {
    ObjectReferenceItemBuilder theClone = new ObjectReferenceItemBuilder();
    // Copies the parent's state into the new instance before the mode flag is set.
    super.clone ( theClone );
    theClone.fullObjectMode = fullObjectMode; 
    return theClone;
  }

}
