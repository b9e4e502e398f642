/*
 * Holds a workflow expression: its body text, a reference to its template, a transition name, and
 * the outcome of compiling it (a message and a flag). On a Java stream it writes a version tag,
 * the parent's state, then exprBody, templateRef and transition, and also compilationMessage and
 * compiled only when the stream is not a PDS stream. The matching reader mirrors that layout
 * exactly. Datastore columns cover only exprBody, templateRef and transition, so compile results
 * are not kept by that path. The transition and compilation-message setters are protected, while
 * the others are public.
 */
package wt.workflow.definer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

public abstract class _WfExpression extends WTObject implements Externalizable {

  static final long serialVersionUID = 1;

  static final String RESOURCE =
      "wt.workflow.definer.definerResource";

  static final String CLASSNAME = WfExpression.class.getName();
  public static final String TRANSITION = "transition";

  static int TRANSITION_UPPER_LIMIT = -1;

  String transition;

  public String getTransition() {
    return transition;
  }

  /**
   * Protected, so only subclasses and classes in this package can change the transition.
   */
  protected void setTransition(String _transition) {
    this.transition = _transition;
  }

  public static final String TEMPLATE_REF = "templateRef";

  ObjectReference templateRef;

  public ObjectReference getTemplateRef() {
    return templateRef;
  }

  public void setTemplateRef(ObjectReference _templateRef) {
    this.templateRef = _templateRef;
  }

  public static final String EXPR_BODY = "exprBody";

  static int EXPR_BODY_UPPER_LIMIT = -1;

  String exprBody;

  public String getExprBody() {
    return exprBody;
  }

  public void setExprBody(String _exprBody) {
    this.exprBody = _exprBody;
  }

  public static final String COMPILATION_MESSAGE = "compilationMessage";

  static int COMPILATION_MESSAGE_UPPER_LIMIT = -1;

  String compilationMessage;

  public String getCompilationMessage() {
    return compilationMessage;
  }

  /**
   * Protected like setTransition; outside callers can read the message but not set it.
   */
  protected void setCompilationMessage(String _compilationMessage) {
    this.compilationMessage = _compilationMessage;
  }

  public static final String COMPILED = "compiled";

  boolean compiled;

  public boolean isCompiled() {
    return compiled;
  }

  public void setCompiled(boolean _compiled) {
    this.compiled = _compiled;
  }

  public String getConceptualClassname() {
    return CLASSNAME;
  }
  public ClassInfo getClassInfo()
    throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }
  /**
   * On an introspection failure it returns the last segment of the class name, e.g.
   * "WfExpression".
   */
  public String getType() {
    try {
      return getClassInfo().getDisplayName();
    }
    catch (WTIntrospectionException wie) {
      return WTStringUtilities.tail(getConceptualClassname(),'.');
    }
  }
  public static final long EXTERNALIZATION_VERSION_UID = -8443115568669054217L;
  /**
   * The reader takes fields back by position, so this order and the PDS condition must stay in
   * step with readVersion_8443115568669054217L.
   */
  public void writeExternal(ObjectOutput output)
    throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    output.writeObject(exprBody);
    output.writeObject(templateRef);
    output.writeObject(transition);
    // Compile results go only to non-PDS streams, so they are left out when the output is a PDS
    // stream.
    if (!(output instanceof PDSObjectOutput)){
      output.writeObject(compilationMessage);
      output.writeBoolean(compiled);
    }
  }

  protected void super_writeExternal_WfExpression(ObjectOutput output)
    throws IOException {
    super.writeExternal(output);
  }
  /**
   * The tag is read first; both flags are false, so the parent's state is read too.
   */
  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException {
    long version = input.readLong();
       readVersion( (WfExpression)this, input, version, false, false);
  }

  protected void super_readExternal_WfExpression(ObjectInput input)
    throws IOException, ClassNotFoundException {
    super.readExternal(input);
  }

/*
  ================
  Persistable Interface
  ================
*/

  public void writeExternal(PersistentStoreIfc output)
    throws SQLException, DatastoreException {
    // Only three fields get columns, so compilationMessage and compiled are neither stored nor
    // restored here.
    super.writeExternal(output);
    output.setString ("exprBody", exprBody);
    output.writeObject("templateRef", templateRef, ObjectReference.class, true);
    output.setString ("transition", transition);
  }

  public void readExternal(PersistentRetrieveIfc input)
    throws SQLException, DatastoreException {
    super.readExternal(input);
    exprBody         = input.getString("exprBody");
    templateRef      = (ObjectReference) input.readObject("templateRef", templateRef, ObjectReference.class, true);
    transition       = input.getString("transition");
  }

  /**
   * Reads in write order. On PDS input the two compile fields are not read and keep their prior
   * values, which matches a writer that left them out.
   */
  boolean readVersion_8443115568669054217L( ObjectInput input, long version, boolean skipSuper)
    throws IOException, ClassNotFoundException {
    if ( !skipSuper ) super.readExternal(input);
    exprBody = ((String)(input.readObject()));
    templateRef = ((ObjectReference)(input.readObject()));
    transition = ((String)(input.readObject()));
    if (!(input instanceof PDSObjectInput)){
      compilationMessage = ((String)(input.readObject()));
      compiled = ((boolean)(input.readBoolean()));
    }
    return true;
  }

  /**
   * A matching tag goes to the single reader; any other tag goes to readOldVersion, which throws.
   * The rewrite request follows only if that call returns on PDS input.
   */
  protected boolean readVersion( WfExpression instance,
                                   ObjectInput input,
                                   long version,
                                   boolean rflag, boolean skipSuper )
    throws IOException, ClassNotFoundException {
    boolean doEvolve = true;
  if (version == -8443115568669054217L)
  {
    doEvolve = readVersion_8443115568669054217L(input, version, skipSuper);
  }
  else if (version == EXTERNALIZATION_VERSION_UID)
  {
    doEvolve = ((WfExpression)this).readVersion_8443115568669054217L(input, version, skipSuper);
  }
    else
    {
      doEvolve = readOldVersion( input, version, rflag, skipSuper );
      if ( input instanceof PDSObjectInput )
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
  return doEvolve;
  }

  protected boolean super_readVersion_WfExpression( _WfExpression instance,
                        ObjectInput input,
                        long version,
                        boolean rflag, boolean skipSuper )
    throws IOException, ClassNotFoundException {
    return super.readVersion(instance, input, version, rflag, skipSuper );
  }

  /**
   * Carries both the stream's tag and the local tag in the message.
   */
  boolean readOldVersion( ObjectInput input, long version, boolean rflag, boolean skipSuper) throws IOException, ClassNotFoundException {
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: " +
      "stream classdesc externalizationVersionUID=" + version +
      " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
