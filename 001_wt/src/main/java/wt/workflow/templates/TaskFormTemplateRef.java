package wt.workflow.templates;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.CachedObjectReference;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * This class provides an external representation of an TaskFormTemplate.
 * Since a TaskFormTemplateRef represents an TaskFormTemplate,
 * use this class instead of TaskFormTemplate outside of the method
 * server.
 *
 * @see wt.workflow.templates.TaskFormTemplate
 **/
@GenAsObjectMappable(superClass = CachedObjectReference.class,
  versions = 474185184433863156L)
public class TaskFormTemplateRef extends _TaskFormTemplateRef {

  static final long serialVersionUID = 1L;

  /**
   * Returns an TaskFormTemplate for this TaskFormTemplateRef.
   * @return the associated TaskFormTemplate
   * @see wt.workflow.templates.TaskFormTemplate
   **/
  public TaskFormTemplate getTemplate() {
    // Throws ClassCastException if the bound object is not a TaskFormTemplate.
    return (TaskFormTemplate) getObject();
  }

  /**
   * This method serves (sort of) as a constructor for this class' objects
   * @see wt.workflow.templates.TaskFormTemplate
   **/
  public static TaskFormTemplateRef newTaskFormTemplateRef(TaskFormTemplate template) throws WTException {
    TaskFormTemplateRef taskformtemplateref = new TaskFormTemplateRef();
    taskformtemplateref.initialize(template);
    return taskformtemplateref;
  }

  protected void initialize(TaskFormTemplate taskformtemplate) throws WTException {
    super.initialize(taskformtemplate);
  }

  /**
   * Builds a new reference from another TaskFormTemplateRef rather than from the template itself.
   */
  public static TaskFormTemplateRef newTaskFormTemplateRef(TaskFormTemplateRef objectReference) throws WTException {
    TaskFormTemplateRef object_reference = new TaskFormTemplateRef();
    object_reference.initialize(objectReference);
    return object_reference;
  }

  protected void initialize(TaskFormTemplateRef objectReference) throws WTException {
    super.initialize(objectReference);
  }

  /**
   * Builds a reference from an object identifier alone, without the template object in hand.
   */
  public static TaskFormTemplateRef newTaskFormTemplateRef(ObjectIdentifier id) throws WTException {
    TaskFormTemplateRef taskformtemplateref = new TaskFormTemplateRef();
    taskformtemplateref.initialize(id);
    return taskformtemplateref;
  }

  @Override
  protected void initialize(ObjectIdentifier id) throws WTException {
    super.initialize(id);
  }

  public String getName() {
    return null;
  }

  public String getDescription() {
    return null;
  }

  /**
   * Only WTException is wrapped here; a persistable that is not a TaskFormTemplate throws
   * ClassCastException unwrapped.
   */
  public void inflate(Persistable persistable){
    try{
      initialize((TaskFormTemplate) persistable);
    }catch (WTException exception) {
      throw new WTRuntimeException(exception, "wt.workflow.templates.templatesResource", "89", (Object[]) null);
    }
  }

  /**
   * The reference itself is cast, not its object, so coref must be a TaskFormTemplateRef. Other
   * reference types throw ClassCastException, which is not wrapped.
   */
  public void inflate(CachedObjectReference coref){
    try{
      initialize((TaskFormTemplateRef) coref);
    }catch (WTException exception) {
      throw new WTRuntimeException(exception, "wt.workflow.templates.templatesResource", "89", (Object[]) null);
    }
  }

  /**
   * Reads the value stored under this version marker; the superclass state is read unless okToReadSuper is set.
   * @param input The input stream to read from
   * @param incomingVer this version marker read from the stream
   * @param okToReadSuper when true, the superclass state is not read here
   * @return always true
   */
  @Override
  boolean readVersion474185184433863156L(ObjectInput input, long incomingVer, boolean okToReadSuper) throws IOException, ClassNotFoundException {
    // Uses the same version marker value as TaskFormTemplateMasterReference, and the name suffix
    // matches the versions value in the annotation.
    if(!okToReadSuper) { super_readExternal_TaskFormTemplateRef(input);}
    return true;
  }
}
