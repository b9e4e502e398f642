/*
 * Records one workflow variable that is not mapped in one template object, as a pairing of a
 * WfTemplateObject node and a WfVariableInfo variable, and renders that pairing as fixed or
 * localized text. Instances come from newVariableDefect and are then filled through the setters;
 * equality and hashing both depend on the node and the variable. The object externalizes as a
 * version id followed by node and then variable. readExternal dispatches on that id: the current
 * id and OLD_FORMAT_VERSION_UID read the same two objects in the same order, and any other id
 * fails.
 */
package wt.workflow.definer;

import java.io.InvalidClassException;
import java.util.Objects;

import wt.util.WTException;

public class VariableDefect implements java.io.Externalizable, wt.fc.NetFactor {
  
  /**
   * Handy constants and assorted private data.
   **/
  private static final String RESOURCE = "wt.workflow.definer.definerResource";
  private static final String CLASSNAME = VariableDefect.class.getName();

  private WfTemplateObject node;
  private WfVariableInfo variable;

  /**
   * Second id accepted by readOldVersion; its layout is the same as the current one, node then
   * variable.
   */
  protected static final long OLD_FORMAT_VERSION_UID = -3750875562516187443L;

  /**
   * Factory methods.
   **/
  public static VariableDefect newVariableDefect() throws WTException {
    VariableDefect instance = new VariableDefect();
    // initialize does nothing here, so the returned instance has a null node and variable until
    // setNode and setVariable are called.
    instance.initialize();
    return instance;
  }

  protected void initialize() throws WTException {
    // No-op
  }


  static final long serialVersionUID = 1;
  public static final long EXTERNALIZATION_VERSION_UID = -6688897949278135372L;


  public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
    // The id must be written first, because readExternal reads it with readLong before any object;
    // node then variable must stay in the order both read paths expect.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    output.writeObject(node);
    output.writeObject(variable);

  }

  public void readExternal( java.io.ObjectInput input ) throws java.io.IOException, ClassNotFoundException {
    long version = input.readLong();
    readVersion(this, input, version, false, false);
  }

  protected boolean readVersion(VariableDefect netFactor, java.io.ObjectInput input, long version, boolean noTx, boolean noIface) throws java.io.IOException, ClassNotFoundException {

    if(version==EXTERNALIZATION_VERSION_UID) {
      return readVersion_EXTERNALIZATION_VERSION_UID(input, version, noIface);
    }
    // readOldVersion will throw an exception if there is no handler for this
    // old version id.

    boolean success = readOldVersion( input, version, noTx, noIface );
    // Since we read an old version of this class, mark the stream so
    // that it will be rewritten
    if (input instanceof wt.pds.PDSObjectInput) {
      // Reached only after an old-format read, so current-format reads never request a rewrite.
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }

    return success;
  }

  private boolean readOldVersion(java.io.ObjectInput input, long version, boolean noTx, boolean noIface) throws java.io.IOException, ClassNotFoundException {
    boolean success = true;
    if(version==OLD_FORMAT_VERSION_UID) {
      node = (WfTemplateObject)input.readObject();
      variable = (WfVariableInfo)input.readObject();

    } else {
      // Example: a stream id of 42 matches neither known id and fails here with a message naming
      // 42 and EXTERNALIZATION_VERSION_UID; nothing after the id is read.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible:" +
      " stream classdesc externalizationVersionUID="+version+"" + " local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
    }
    return success;
  }

  public VariableDefect() {
  }

  /**
   * Unique String identifier corresponding to this Object instance
   **/
  public String getConceptualClassname() { return CLASSNAME; }

  public String toString() {
    // Needs both variable and node set; unlike getDisplay, this text is fixed English and is not
    // taken from the resource bundle.
    return "Variable not mapped: " + this.variable.getName() + " in " + this.node.getName();
  }

  /**
   * Return an instance of ClassInfo that provides a description of this object.
   */
  public wt.introspection.ClassInfo getClassInfo()
      throws wt.introspection.WTIntrospectionException
  {
    return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
  }

  /**
   * Accessors
   **/


  public WfTemplateObject getNode() {
    return node;
  }

  public void setNode(WfTemplateObject node) {
    this.node = node;
  }


  public WfVariableInfo getVariable() {
    return variable;
  }

  public void setVariable(WfVariableInfo variable) {
    this.variable = variable;
  }


  public String getDisplay() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(this.variable.getName() + " ");
    // Gives "<variable name> <text of key 512 in the definer resource> <node name>", with single
    // spaces appended around the looked-up text.
    buffer.append(wt.util.WTMessage.getLocalizedMessage(RESOURCE, "512", null));
    buffer.append(" " + this.node.getName());
    return buffer.toString();
  }


  public boolean equals(Object o) {
    if (o == null || !(o instanceof VariableDefect)) {
      return false;
    }
    VariableDefect another = (VariableDefect)o;
    // Compares by value on both fields by calling equals on the other defect's variable and node,
    // so those two must be non-null on the argument; hashCode uses the same two fields, so equal
    // defects hash alike.
    if (another.getVariable().equals(getVariable()) && another.getNode().equals(getNode())) {
      return true;
    } else {
      return false;
    }
  }

  public int hashCode() {
    return Objects.hash(variable, node);
  }

  private boolean readVersion_EXTERNALIZATION_VERSION_UID(java.io.ObjectInput input,
     long version, boolean noIface)
      throws java.io.IOException, ClassNotFoundException
  {

    // Same order as writeExternal, node then variable.
    node = (WfTemplateObject)input.readObject();
    variable = (WfVariableInfo)input.readObject();

    return true;
  }

}
