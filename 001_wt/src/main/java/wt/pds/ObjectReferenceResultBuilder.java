/*
 * Wraps another ResultBuilder and passes most calls on to it. When no inner builder is set, most
 * of these calls return null, 0 or false, or do nothing. Alongside the inner builder it holds its
 * own CompositeQuerySpec, which the setter will not accept as null. The access-control processor
 * is a fixed no-op, and setting one has no effect. Serialization writes a version id, the inner
 * builder and the spec. Reading accepts the current id, one older id that holds only the inner
 * builder, and the old-format id. Any other id throws. An older format read from a PDSObjectInput
 * requests a rewrite of the stored blob.
 */
package wt.pds;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.util.List;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectTable;
import wt.introspection.PropertyDisplayName;
import wt.pom.PersistenceException;
import wt.query.CompositeQuerySpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ObjectReferenceResultBuilder
  implements ResultBuilder,
		     Externalizable
{
  private static final String RESOURCE = "wt.pds.pdsResource";
  private static final String CLASSNAME = ObjectReferenceResultBuilder.class.getName();

  /**
   * May be null after the no-arg constructor; the null-checked delegating methods then give
   * neutral results instead of failing.
   */
  private ResultBuilder resultBuilder;

  /**
   * The one piece of query state kept here rather than in the inner builder; it is serialized
   * right after it.
   */
  private CompositeQuerySpec theCompositeQuerySpec;

//Static Fields
  static final long serialVersionUID = 1L;
  public static final long EXTERNALIZATION_VERSION_UID = -5048360370816168470L;
  protected static final long OLD_FORMAT_VERSION_UID = -5777922782115100474L;


  @Override
  public void writeExternal(ObjectOutput  out)
    throws IOException
  {
    // write version first
    out.writeLong(EXTERNALIZATION_VERSION_UID);
    // The order version, builder, spec must match readVersion_5048360370816168470L and the
    // old-format reader, which read builder then spec.
    out.writeObject(resultBuilder);
    out.writeObject(theCompositeQuerySpec);
  }

  @Override
  public void readExternal(ObjectInput  in)
    throws IOException , ClassNotFoundException
  {
    // read version first
    long version  = in.readLong();
    // Both flags are false for a top-level read; this class has no externalizable parent, so the
    // readers never use parentFlag.
    readVersion(this, in, version, false, false);
  }


  protected boolean readVersion(ObjectReferenceResultBuilder theClass, ObjectInput  in, long version1, boolean skipFlag, boolean parentFlag)
    throws IOException , ClassNotFoundException
  {
    if (version1 == EXTERNALIZATION_VERSION_UID)
      return readVersion_5048360370816168470L(in, version1, parentFlag);
    boolean result;
    // A stream with this id contains only the inner builder. theCompositeQuerySpec keeps its prior
    // value, which is null on an instance made by the no-arg constructor.
    if (version1 == 1916281585267573996L)
      result = readVersion1916281585267573996L(in, version1, parentFlag);
    else
      result = readOldVersion(in, version1, skipFlag, parentFlag);
    // Runs for both older formats and never for the current one, so only evolved blobs from a
    // PDSObjectInput get rewritten.
    if (in instanceof PDSObjectInput)
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return result;
  }


  private boolean readOldVersion(ObjectInput in, long version1, boolean skipFlag, boolean parentFlag) throws IOException, ClassNotFoundException
  {
    boolean result=true;
    if (version1 == OLD_FORMAT_VERSION_UID)
    {
      resultBuilder = (ResultBuilder)in.readObject();
      theCompositeQuerySpec = (CompositeQuerySpec)in.readObject();
    }
    else
    {
      // With no parent class to try, an unrecognised id is rejected outright; skipFlag is not
      // consulted.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version1 + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
    return result;
  }




  public ResultBuilder getResultBuilder()
  {
    return resultBuilder;
  }

  public void setResultBuilder(ResultBuilder resultBuilder)
  {
    this.resultBuilder = resultBuilder;
  }

  public ObjectReferenceResultBuilder()
  {
  }

  public ObjectReferenceResultBuilder(ResultBuilder resultBuilder)
  {
    this.resultBuilder = resultBuilder;
  }

	@Override
	public boolean isDescendantQueryTypeCompatible()
	{
		// With no inner builder, a query is reported as not descendant-type compatible.
		return resultBuilder==null?false:resultBuilder.isDescendantQueryTypeCompatible();
	}

	@Override
	public ObjectTable getObjectTable()
	{
		return resultBuilder==null?null:resultBuilder.getObjectTable();
	}

	@Override
	public void setObjectTable(ObjectTable objectTable) throws WTPropertyVetoException
	{
		// Without an inner builder the table is dropped, so getObjectTable still returns null
		// afterwards.
		if ( resultBuilder!=null )
			resultBuilder.setObjectTable(objectTable);
	}

	@Override
	public String buildSelect(Vector itemBuilders, Vector orderBy) throws PersistenceException
	{
		// Returns null SQL when there is no inner builder; callers building a statement get no
		// select text.
		return resultBuilder==null?null:resultBuilder.buildSelect(itemBuilders,orderBy);
	}

	@Override
	public String buildEmptyAggregateSelect() throws WTException
	{
		return resultBuilder==null?null:resultBuilder.buildEmptyAggregateSelect();
	}

  @Override
  public Object[] build(ResultSet resultSet, StatementBuilder statementBuilder) throws PersistenceException
	{
		// build yields null rather than an empty array when nothing is wrapped.
		return resultBuilder==null?null:resultBuilder.build(resultSet,statementBuilder);
	}

	@Override
	public void addItemBuilder(ItemBuilder itemBuilder)
	{
		if ( resultBuilder!=null )
			resultBuilder.addItemBuilder(itemBuilder);
	}

	@Override
	public Class getItemPrimaryClass(Vector itemBuilders, int offset)
	{
		return resultBuilder==null?null:resultBuilder.getItemPrimaryClass(itemBuilders,offset);
	}

	@Override
	public void reset()
	{
		if ( resultBuilder!=null )
			resultBuilder.reset();
	}

	@Override
	public void setItemStartOffset(int offset)
	{
		if ( resultBuilder!=null )
			resultBuilder.setItemStartOffset(offset);
	}

	@Override
	public boolean setCurrentResultBuilder(ResultBuilder resultBuilder, int reEngineer)
	{
		// Short-circuits to false without calling the inner builder when none is set; otherwise
		// its answer is returned unchanged.
		return this.resultBuilder!=null && this.resultBuilder.setCurrentResultBuilder(resultBuilder,reEngineer);
	}

	@Override
	public void setNonEmptyComponentIndex(int nonEmptyIndex)
	{
		if ( resultBuilder!=null )
			resultBuilder.setNonEmptyComponentIndex(nonEmptyIndex);
	}

	@Override
	public Vector getItemBuilders()
	{
		return resultBuilder==null?null:resultBuilder.getItemBuilders();
	}

	@Override
	public AttributeMapInfo getAttributeMapInfo()
	{
		return resultBuilder==null?null:resultBuilder.getAttributeMapInfo();
	}

	@Override
	public void setAttributeMapInfo(AttributeMapInfo attributeMapInfo) throws WTPropertyVetoException
	{
		if ( resultBuilder!=null )
			resultBuilder.setAttributeMapInfo(attributeMapInfo);
	}

  @Override
  public AccessControllerProcessor getAccessControllerProcessor()
  {
    // Always the shared no-op processor, whatever was passed to the setter.
    return StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR;
  }

  /**
   * Ignores its argument, so the getter's result never changes.
   */
  @Override
  public void setAccessControllerProcessor(AccessControllerProcessor accessControllerProcessor) throws WTPropertyVetoException
  {
  }

  @Override
  public CompositeQuerySpec getCompositeQuerySpec()
  {
    return theCompositeQuerySpec;
  }

  @Override
  public void setCompositeQuerySpec(CompositeQuerySpec theCompositeQuerySpec) throws wt.util.WTPropertyVetoException
  {
    // Validation runs before assignment, so a null argument throws and leaves the current spec in
    // place.
    theCompositeQuerySpecValidate(theCompositeQuerySpec);
    this.theCompositeQuerySpec = theCompositeQuerySpec;
  }
  private void theCompositeQuerySpecValidate(CompositeQuerySpec theCompositeQuerySpec) throws wt.util.WTPropertyVetoException
  {
    if (theCompositeQuerySpec == null) {
      Object args[] = new Object[1];
      args[0] = new PropertyDisplayName(CLASSNAME, "theCompositeQuerySpec");
      // The veto names the property through PropertyDisplayName. Its PropertyChangeEvent carries
      // the current spec as the old value and null as the new one.
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", args,
                                       new PropertyChangeEvent(this, "theCompositeQuerySpec", this.theCompositeQuerySpec, theCompositeQuerySpec));
    }
  }






  private boolean readVersion_5048360370816168470L(ObjectInput in, long version1, boolean parentFlag)
    throws IOException , ClassNotFoundException
  {
     // Deal with our immediate fields
    resultBuilder = (ResultBuilder)in.readObject();
    theCompositeQuerySpec = (CompositeQuerySpec)in.readObject();
    return true;
  }

  private boolean readVersion1916281585267573996L(ObjectInput in, long version1, boolean parentFlag)
    throws IOException , ClassNotFoundException
  {
    // Fills only the inner builder, matching the shorter layout of this older id.
    resultBuilder = (ResultBuilder)in.readObject();
    return true;
  }

  @Override
  public Object clone()
  {
    ObjectReferenceResultBuilder clone = new ObjectReferenceResultBuilder( );
    clone.resultBuilder = (ResultBuilder)this.resultBuilder.clone();
    return clone;
  }

  @Override
  public void createItemResultSets(ResultSet resultSet, StatementBuilder statementBuilder) throws PersistenceException
  {
    if ( resultBuilder!=null )
      resultBuilder.createItemResultSets(resultSet,statementBuilder);
  }

  @Override
  public List<ItemBuilder> getAllItemBuilders()
  {
    return resultBuilder==null?null:resultBuilder.getAllItemBuilders();
  }

  @Override
  public List<ItemBuilder> getAccessControlItemBuilders()
  {
    return resultBuilder==null?null:resultBuilder.getAccessControlItemBuilders();
  }

  @Override
  public int getItemCount()
  {
    // The three counts fall back to 0 when no inner builder is set.
    return resultBuilder==null?0:resultBuilder.getItemCount();
  }

  @Override
  public int getNonAccessControlItemCount()
  {
    return resultBuilder==null?0:resultBuilder.getNonAccessControlItemCount();
  }

  @Override
  public int getAccessControlItemBuilderCount()
  {
    return resultBuilder==null?0:resultBuilder.getAccessControlItemBuilderCount();
  }

  @Override
  public boolean isAllPersistable()
  {
    // With nothing wrapped, the results are not reported as all persistable.
    return resultBuilder==null?false:resultBuilder.isAllPersistable();
  }

  @Override
  public void setCompoundPrefix(int p)
  {
    resultBuilder.setCompoundPrefix(p);
  }

  @Override
  public int getCompoundPrefix()
  {
    return resultBuilder.getCompoundPrefix();
  }
}
