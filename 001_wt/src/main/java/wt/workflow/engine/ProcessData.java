package wt.workflow.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.fc.NetFactor;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.PDSObjectInput;
import wt.session.SessionHelper;
import wt.util.Evolvable;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.workflow.definer.InvalidVariableInfoException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.VariableNamePair;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.definer.WfVariableMap;
import wt.workflow.definer.definerResource;
import wt.workflow.work.WorkItem;

/**
 * A ProcessData holds the resultant data that a process
 * has manipulated or maintained in the course of its execution.  Process data
 * is usually begins as copy of its assigned process data template; this way
 * the process data independent of the template can be persisted and the ordinal
 * position of a ProcessData value of a particular name corresponds to that in the template.
 * That is, the ordinal position of a value can be obtained via the name-to-ordinal
 * mapping supplied by the template.  <P>
 * <B>NOTE</B> that the values are held by WfVariable objects. Use the getValueObject
 * accessor to get ProcessData value holders at run time, and the get/setValue accessors
 * to obtain the plain Object values
 */
public class ProcessData
    implements Externalizable, NetFactor, Evolvable
{
  private static final String RESOURCE = "wt.workflow.engine.engineResource";
  private static final String CLASSNAME = ProcessData.class.getName();

  /**
   * the list of in-memory containers for the value objects maintained by this object
   */
  private WfVariable[] variables;

  /**
   * Originating user comments
   */
  private String taskComments;
  private WfExternalRecipientList extRecipientList = null;
  private boolean sendAttch = false;
  /**
   * If this flag is true , then it is a PJL based route and hence
   * it should not modify elements of other parcels.
   */
  private boolean isPJLRoute = false;

  private static final boolean VERBOSE;
  private static final Logger logger = LogR.getLogger( CLASSNAME );

  /**
   * A failure reading the verbose property fails class initialization, so ProcessData cannot be
   * loaded at all.
   */
  static
  {
    try
    {
      VERBOSE = WTProperties.getLocalProperties().getProperty( "wt.workflow.engine.verbose", false );
    }
    catch ( Throwable t )
    {
      logger.error( "Error initializing " + ProcessData.class.getName(), t );
      throw new ExceptionInInitializerError( t );
    }
  }

  /**
   * Leaves variables null. Most methods index variables without a null check, so initialize,
   * readExternal or setVariables must run first.
   */
  public ProcessData()
  {
  }

  public void writeExternal( ObjectOutput stream )
      throws IOException
  {
    // The field order here must match readVersion_1969522848122417758L exactly. extRecipientList
    // and sendAttch are not written, so a deserialized instance has null and false for them.
    stream.writeLong( EXTERNALIZATION_VERSION_UID );
    stream.writeBoolean( isPJLRoute );
    stream.writeObject( taskComments );
    stream.writeObject( variables );
    stream.writeObject( extParticipants );
  }

  public void readExternal( ObjectInput stream0 )
      throws IOException, ClassNotFoundException
  {
    long version = stream0.readLong();
    // The version marker selects which field layout follows in the stream.
    readVersion( this, stream0, version, false, false );
  }

  static final long serialVersionUID = 1L;
  public static final long EXTERNALIZATION_VERSION_UID = -1969522848122417758L;
  protected static final long OLD_FORMAT_VERSION_UID_2 = -3847519751169216000L;
  protected static final long OLD_FORMAT_VERSION_UID_1 = 518260407808192913L;

  protected boolean readVersion( ProcessData instance, ObjectInput stream0,
                                 long version,
                                 boolean persistenable, boolean creatorExternalizable )
      throws IOException, ClassNotFoundException
  {
    boolean newer = true;
    // An older layout is converted while reading. For persisted blobs a rewrite is requested, so
    // the stored form moves to the current layout.
    if ( version == EXTERNALIZATION_VERSION_UID )
    {
      newer = readVersion_1969522848122417758L( stream0, version, creatorExternalizable );
    }
    else
    {
      // handle any previous versions; may need to do data conversion..
      newer = readOldVersion( stream0, version, persistenable, creatorExternalizable );
      // an old format was read, so ask for the blobbed object to be rewritten
      if ( stream0 instanceof PDSObjectInput )
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return newer;
  }

  private boolean readOldVersion( ObjectInput stream0, long version,
                                  boolean persistenable, boolean creatorExternalizable )
      throws IOException, ClassNotFoundException
  {
    boolean newer = true;
    // The OLD_FORMAT_VERSION_UID_2 layout carries extRecipientList and sendAttch, which the
    // current layout does not.
    if ( version == OLD_FORMAT_VERSION_UID_2 )
      newer = readVersion_3847519751169216000L( stream0, version, creatorExternalizable );
    else if ( version == 981116L )
    {
      // This layout stores a count followed by that many variables. A count of zero yields an
      // empty array, and a negative count fails with NegativeArraySizeException.
      int tempInt = stream0.readInt();
      variables = new WfVariable[tempInt];
      if ( tempInt > 0 )
      {
        for ( int i = 0; i < variables.length; i++ )
        {
          variables[i] = (WfVariable) stream0.readObject();
        }
      }
    }
    else
    {
      // Any other marker is rejected, so every layout still present in stored data needs a branch
      // here.
      if ( version == 2661506540081787184L )
        newer = readVersion2661506540081787184L( stream0, version, creatorExternalizable );
      else
        throw new InvalidClassException( CLASSNAME,
            "Local class not compatible: " +
            "stream classdesc externalizationVersionUID=" +
            version + " local class externalizationVersionUID=" +
            EXTERNALIZATION_VERSION_UID );
    }
    return newer;
  }

  /**
   * Obtain the name of the Conceptual class of this instance
   * @return the classname of the type as represented by a Conceptual entity
   */
  public String getConceptualClassname()
  {
    // This is always the ProcessData name, also for subclasses unless they override this method.
    return CLASSNAME;
  }

  /**
   * Get a String representation of this object
   * @return a string representation of this object
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    // Throws NullPointerException while variables is unset.
    for ( int i = 0; i < variables.length; i++ )
    {
      if ( i > 0 )
        buf.append( "\n" );
      buf.append( "      " + variables[i].toString() );
    }
    return buf.toString();
  }

  /**
    * @return the Introspector ClassInfo obtainable for this Object
    */
  public ClassInfo getClassInfo() throws WTIntrospectionException
  {
    return WTIntrospector.getClassInfo( this.getConceptualClassname() );
  }

  /**
   *  Retrieves the task-specific user comments.
   *  @return The user comments.
   */

  public String getTaskComments()
  {
    return taskComments;
  }

  /**
   *  Sets the task-specific user comments.
   *  @param taskComments  the user comments
   *  @exception WTException If the comments are too long
   */
  public void setTaskComments( String taskComments ) throws WTException
  {
    // null clears the comments without a length check. Text longer than
    // WorkItem.USER_COMMENT_UPPER_LIMIT is rejected, and the old value is kept.
    if ( taskComments != null &&
         !PersistenceHelper.checkStoredLength( taskComments.toString(),
                                               WorkItem.USER_COMMENT_UPPER_LIMIT,
                                               true ) )
    {
      String message = WTMessage.getLocalizedMessage(
                           RESOURCE, "73",
                           null, SessionHelper.getLocale() );
      throw new WTException( message );
    }
    this.taskComments = taskComments;
  }

  /**
   *  Retrieves the external recipient list.
   *  @return The WfExternalRecipientList.
   */
  public WfExternalRecipientList getExtRecipientList()
  {
    return extRecipientList;
  }

  /**
   *  sets the external recipient list.
   *  @param extRecipientList supplies the extRecipientList.
   */
  public void setExtRecipientList( WfExternalRecipientList extRecipientList )
  {
    this.extRecipientList = extRecipientList;
  }

  /**
   *  Retrieves the send attachent flag.
   *  @return The sendAttch of boolean type.
   */
  public boolean isSendAttch()
  {
    return sendAttch;
  }

  /**
   *  Sets the send attachent flag.
   *  @param sendAttch supplies the sendAttch of boolean type.
   */
  public void setSendAttch( boolean sendAttch )
  {
    this.sendAttch = sendAttch;
  }

  /**
   *  Retrieves the PJL flag.
   *  @return The isPJLRoute of boolean type.
   */
  public boolean isIsPJLRoute()
  {
    return isPJLRoute;
  }

  /**
   *  Sets the PJL flag.
   *  @param isPJLRoute supplies the isPJLRoute of boolean type.
   */
  public void setIsPJLRoute( boolean isPJLRoute )
  {
    this.isPJLRoute = isPJLRoute;
  }

  /**
   * Get the value of the specified variable of this object
   * @param name of the variable whose value to return
   * @see #getValueObject
   */
  public Object getValue( String name )
  {
    // Returns null both for an unknown name and for a variable whose value is null; isVariable
    // tells the two apart.
    WfVariable value = getVariable( name );
    if ( value == null )
      return null;
    return value.getValue();
  }

  public void setValue( String name, Object newValue )
      throws InvalidDataException
  {
    // Unlike getValue, an unknown name is an error here.
    WfVariable var = getVariable( name );
    if ( var == null )
    {
      Object[] args = {
                       name};
      throw new InvalidDataException( RESOURCE, "4", args );
    }
    var.setValue( newValue );
  }

  public String[] getNames()
  {
    String[] names = new String[variables.length];
    for ( int i = 0; i < variables.length; i++ )
    {
      names[i] = variables[i].getName();
    }
    return names;
  }

  public String[] getDisplayNames( Locale locale )
  {
    String[] names = new String[variables.length];
    for ( int i = 0; i < variables.length; i++ )
    {
      names[i] = variables[i].getDisplayName( locale );
    }
    return names;
  }


  /**
   * install the values from "versionValues" (via "map") into the corresponding
   * value holder of this attribute container; without a map all variables
   * of "versionValues" are taken over
   */
  public boolean readValues( ProcessData versionValues, WfVariableMap map )
      throws WTException
  {

    if ( versionValues == null )
      return false;

    // Without a map the copy is positional and shares the WfVariable objects with versionValues
    // rather than copying them. versionValues needs at least as many variables as this object.
    // Returns true even if nothing changed.
    if ( map == null )
    {
      // just in case the caller wants to have the numbered one to install their
      // change via a newly fetched version
      if ( this != versionValues )
      {
        for ( int i = 0; i < variables.length; i++ )
          variables[i] = versionValues.variables[i];
      }
      return true;
    }

    boolean update = false;
    VariableNamePair[] pairs = map.getVariablePairs();
    for ( int i = 0; i < pairs.length; i++ )
    {
      // A pair naming a variable that is missing on either side is skipped silently. The result is
      // true once any pair was copied.
      WfVariable source = versionValues.getVariable( pairs[i].getSource() );
      WfVariable dest = getVariable( pairs[i].getDestination() );
      if ( source != null && dest != null )
      {
        dest.setValueObject( source.getValueObject() );
        update = true;
      }
    }
    return update;
  }

  /**
   * Copy the values of this object (via "map") into the corresponding
   * variables of "val"
   * @param val ProcessData receiving the values
   * @param map WfVariableMap
   * @return true if any value was copied
   * @throws WTException
   */
  public boolean writeValues( ProcessData val, WfVariableMap map )
      throws WTException
  {

    // Unlike readValues, a null map copies nothing and returns false.
    if ( map == null )
      return false;

    VariableNamePair[] pairs = map.getVariablePairs();
    boolean update = false;
    for ( int i = 0; i < pairs.length; i++ )
    {
      if ( !isVariable( pairs[i].getSource() ) || !val.isVariable( pairs[i].getDestination() ) )
        continue;
      WfVariable source = getVariable( pairs[i].getSource() );
      WfVariable dest = val.getVariable( pairs[i].getDestination() );
      if ( source != null && dest != null )
      {
        dest.setValueObject( source.getValueObject() );
        update = true;
      }
    }
    return update;
  }

  public boolean isVariable( String name )
  {
    if ( getVariable( name ) != null )
    {
      return true;
    }
    return false;
  }

  /**
   * create a new ProcessData from an information definition
   * @param procInfo the obtainable definition of this type
   */
  public static ProcessData newProcessData( ProcessDataInfo procInfo )
      throws WTException
  {
    ProcessData data = new ProcessData();
    data.initialize( procInfo );
    return data;
  }

  protected void initialize( ProcessDataInfo info ) throws WTException
  {
    // The array is sized by getNumberVariables but filled from getVariableList, so the two counts
    // must agree. An invalid entry throws part way and leaves the later slots null.
    variables = new WfVariable[info.getNumberVariables()];
    WfVariableInfo[] variableInfo = info.getVariableList();
    for ( int i = 0; i < variableInfo.length; i++ )
    {
      if ( !variableInfo[i].isValid() )
      {
        throw new InvalidVariableInfoException( definerResource.class.getName(), "13", null );
      }
      variables[i] = variableInfo[i].createWfVariable();
    }
  }

  /**
   * Get the values of this object
   * @return an array of values maintained by this object
   */
  public Object[] getObjects()
  {
    Object[] values = new Object[variables.length];
    for ( int i = 0; i < variables.length; i++ )
    {
      values[i] = variables[i].getValue();
    }
    return values;
  }

  public Class getVariableClass( String name )
  {
    WfVariable var = getVariable( name );
    if ( var == null )
    {
      return null;
    }
    return var.getVariableClass();
  }

  /**
   * Set the values (type-equivalence only) as supplied
   * @param values the array of values maintained by this object
   * @exception InvalidDataException if conformity is violated
   */
  public void setValues( Object[] values )
      throws InvalidDataException
  {
    // assumes numbered order as dictated by the same ProcessDataInfo
    // definition that this object originated from
    for ( int i = 0; i < variables.length; i++ )
    {
      // type check enforced by the variable
      variables[i].setValue( (Serializable) values[i] );
    }
  }

  public WfVariable[] getVariableList()
  {
    // This is a new array, but the WfVariable objects in it are the ones this object holds.
    WfVariable[] retVars = new WfVariable[variables.length];
    for ( int i = 0; i < variables.length; i++ )
    {
      retVars[i] = (WfVariable) variables[i];
    }
    return retVars;
  }

  /**
   * reinitialize the values of this object
   * @param procInfo a template of ProcessDataInfo to reset to default values
   * @exception InvalidVariableInfoException if the variable info is invalid
   */
  public void reset( ProcessDataInfo procInfo ) throws InvalidVariableInfoException
  {
    // Positional: procInfo must list its variables in the same order as this object holds them.
    WfVariableInfo[] variableInfo = procInfo.getVariableList();
    for ( int i = 0; i < variableInfo.length; i++ )
    {
      if ( !variableInfo[i].isValid() )
      {
        throw new InvalidVariableInfoException( RESOURCE, "13", null );
      }
      if ( variableInfo[i].isResetable() )
      {
        variables[i].setValue( variableInfo[i].getDefaultValue() );
      }
    }
    // drop the first "WfUserEventList" variable
    WfVariable[] vars = getVariableList();
    if ( vars == null || vars.length <= 0 )
    {
      return;
    }
    // Only the first WfUserEventList variable is removed, and later positions shift down. E.g.
    // with five variables and it at index 2, the result has four, and the old index 3 becomes 2.
    Vector varVector = new Vector( Arrays.asList( vars ) );
    Iterator iterator = varVector.iterator();
    while ( iterator.hasNext() )
    {
      WfVariable item = (WfVariable) iterator.next();
      if ( item.getName().equals( "WfUserEventList" ) )
      {
        iterator.remove();
        break;
      }
    }
    WfVariable[] tempVars = (WfVariable[]) varVector.toArray( new WfVariable[varVector.size()] );
    setVariables( tempVars );
  }

  public ProcessData copy() throws WTException
  {
    // Only the variables are copied. taskComments, the flags and the external recipient data stay
    // at their defaults in the copy.
    ProcessData copyfrom = new ProcessData();
    copyfrom.variables = new WfVariable[variables.length];
    for ( int i = 0; i < variables.length; i++ )
    {
      copyfrom.variables[i] = variables[i].copy();

    }
    return copyfrom;
  }

  /**
   * Check the ProcessData to ensure that all the required variable
   * values have actually been given values -- used for instance when
   * checking a state (ie prior to leaving a state)
   * @throws DataMissingException
   */
  public void checkDataMissing( String objName )
      throws DataMissingException
  {
    StringBuffer missingVars = new StringBuffer();
    boolean isMissing = false;
    boolean check = true;
    MethodContext context = MethodContext.getContext();

    // Any non-null value under bypassreqvar in the method context turns the check off, so no
    // exception is thrown.
    Object tmpListener = null;
    if ( context != null )
    {
      tmpListener = context.get( "bypassreqvar" );
    }

    if ( tmpListener != null )
    {
      check = false;
    }
    // All missing names are collected into one exception, space separated, e.g. "approver
    // dueDate".
    for ( int i = 0; i < variables.length; i++ )
    {
      if ( variables[i].isRequired() )
      {
        if ( variables[i].getValue() == null )
        {

          if ( check )
          {
            if ( isMissing )
              missingVars.append( " " );
            missingVars.append( variables[i].getName() );
            isMissing = true;
          }
        }
      }
    }

    if ( isMissing )
    {
      Object[] args = {
                      objName, missingVars.toString()};
      throw new DataMissingException( RESOURCE, "9", args );
    }
  }

  private boolean readVersion_1969522848122417758L( ObjectInput stream0,
                                                    long externalizationVersionUID,
                                                    boolean externalizationVersionBasetype )
      throws IOException, ClassNotFoundException
  {
    final boolean newerUID = true;
    isPJLRoute = stream0.readBoolean();
    taskComments = (String) stream0.readObject();
    variables = (WfVariable[]) stream0.readObject();
    // The stream holds whatever writeExternal wrote for extParticipants, which may be null.
    extParticipants = (HashMap<Boolean, WfExternalRecipientList>) stream0.readObject();
    return newerUID;
  }

  private boolean readVersion_3847519751169216000L( ObjectInput stream0,
                                                    long OLD_FORMAT_VERSION_UID_2,
                                                    boolean externalizationVersionBasetype )
      throws IOException, ClassNotFoundException
  {
    final boolean newerUID = true;
    this.extRecipientList = (WfExternalRecipientList) stream0.readObject();
    isPJLRoute = stream0.readBoolean();
    sendAttch = stream0.readBoolean();
    taskComments = (String) stream0.readObject();
    variables = (WfVariable[]) stream0.readObject();
    return newerUID;
  }

  private boolean readVersion2661506540081787184L( ObjectInput stream0,
                                                    long oldExternalKey,
                                                    boolean externalizationVersionBasetype )
      throws IOException, ClassNotFoundException
  {
    final boolean newerUID = true;
    // Only the variables are stored in this layout; all other fields keep their defaults.
    variables = (WfVariable[]) stream0.readObject();
    return newerUID;
  }

  /**
   * Retrieves a variable contained by this information by specifying
   * its name.
   * @param name of the variable to retrieve
   * @return matching variable, null if none
   */
  public WfVariable getVariable( String name )
  {
    // This is a linear scan; with duplicate names the first one wins. A null name throws
    // NullPointerException.
    for ( int i = 0; i < variables.length; i++ )
    {
      if ( name.equals( variables[i].getName() ) )
      {
        return variables[i];
      }
    }
    return null;
  }


  /**
   * Obtain the holder of the value for the specified variable of this object
   * @param name of the variable whose respective value to return
   * @see #getValue
   * @see #setValue
   */
  public Object getValueObject( String name )
  {
    WfVariable value = getVariable( name );
    if ( value == null )
      return null;
    return value.getValueObject();
  }

  /**
   * Replaces the variables of this object
   */
  public void setVariables( WfVariable[] vars )
  {
    variables = vars;
  }

  /**
   * HashMap of External participants for Electronic Signature and send attachment
   */
  private HashMap<Boolean, WfExternalRecipientList> extParticipants = null;

  /**
   * The map is keyed by Boolean. It is part of the current serialized layout, unlike
   * extRecipientList.
   */
  public HashMap<Boolean, WfExternalRecipientList> getExtParticipants()
  {
    return extParticipants;
  }

  public void setExtParticipants( HashMap<Boolean, WfExternalRecipientList> extParticipants )
  {

    this.extParticipants = extParticipants;
  }

  /**
   * Update the values of this object
   * @param versionValues the new updated value
   * @return  boolean value.
   * @throws InvalidDataException if conformity is violated
   */
  public boolean updateValues( Object[] versionValues )
      throws InvalidDataException
  {
    boolean changed = false;
    // Positional like setValues, so versionValues must be at least as long as variables. Equality
    // is by equals, and a null in versionValues clears a non-null value. Values that are not
    // Serializable fail with ClassCastException.
    for ( int i = 0; i < variables.length; i++ )
    {
      if ( variables[i].getValue() != null )
      {
        if ( !variables[i].getValue().equals( versionValues[i] ) )
        {
          variables[i].setValue( (Serializable) versionValues[i] );
          changed |= true;
        }
      }
      else if ( versionValues[i] != null )
      {
        variables[i].setValue( (Serializable) versionValues[i] );
        changed |= true;
      }
    }
    return changed;
  }
}
