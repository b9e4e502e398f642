/*
 * Defines a block template, a container template nested inside a process template, that takes its
 * shared settings from the enclosing process. Category, context signature, event configuration,
 * responsible role and overdue notification list are read from the process found by
 * getParentProcess when one exists, and otherwise from this object's own values. The matching
 * setters store a value only when no parent process is found. getParentProcess climbs through
 * nested block templates to the first process template, and a checked WTException from that climb
 * is rethrown as WTRuntimeException. At run time a block template creates a block process, and it
 * has no router and no user events of its own.
 */
package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainerRef;
import wt.project.Role;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfEventConfiguration;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfRequesterActivity;
import wt.workflow.engine.WfRouterType;

@GenAsPersistable(superClass = WfContainerTemplate.class, versions = -4495629714707301947L)
public class WfBlockTemplate extends _WfBlockTemplate {

  static final long serialVersionUID = 1;
  public WfTemplateObject copy() throws WTException {
    // The copy keeps this template's container reference; copy(WTContainerRef) below puts the copy
    // into a given container instead.
    WfBlockTemplate newBlockTemplate = WfBlockTemplate.newWfBlockTemplate(this.getContainerReference());
    copyAttributes(newBlockTemplate);
    return newBlockTemplate;
  }

  public WfNode createWfNode(WfContainer parent) throws WTException {
    // Creation of the run-time node is delegated to the engine service, which builds a block
    // process under the given parent.
    return WfEngineHelper.service.createBlockProcess(this, parent);
  }

  public void copyAttributes(WfTemplateObject newObject) {
    super.copyAttributes(newObject);
  }

  public String toString() {
    return "BLOCK TEMPLATE:\n" + super.toString();
  }
  public WfTemplateCategory getCategory() {
    try {
      // Example: if this block sits in block B, and B sits in process P, getParentProcess returns
      // P and P's category is returned; an unsaved block returns its own category.
      WfProcessTemplate parent = this.getParentProcess();
      if (parent == null) {
        return super.getCategory();
      } else {
        return parent.getCategory();
      }
    } catch (WTException wte) {
      throw new WTRuntimeException(wte);
    }
  }
  public ProcessDataInfo getContextSignature() {
    try {
      WfProcessTemplate parent = this.getParentProcess();
      if (parent == null) {
        return super.getContextSignature();
      } else {
        return parent.getContextSignature();
      }
    } catch (WTException wte) {
      throw new WTRuntimeException(wte);
    }
  }

  public WfEventConfiguration getEventConfiguration() {
    try {
      WfProcessTemplate parent = this.getParentProcess();
      if (parent == null) {
        return super.getEventConfiguration();
      } else {
        return parent.getEventConfiguration();
      }
    } catch (WTException wte) {
      throw new WTRuntimeException(wte);
    }
  }
  public WfRouterType getRouterType() {
    // Always NONE; block templates do not route.
    return WfRouterType.NONE;
  }

  public UserEventVector getUserEventList() {
    // A new empty vector on each call, so any change made to it is not kept.
    return new UserEventVector();
  }

  public Role getResponsibleRole() {
    try {
      WfProcessTemplate parent = this.getParentProcess();
      if (parent == null) {
        return super.getResponsibleRole();
      } else {
        return parent.getResponsibleRole();
      }
    } catch (WTException wte) {
      throw new WTRuntimeException(wte);
    }
  }
  public RoleVector getOverdueNotificationList() {
    try {
      WfProcessTemplate parent = this.getParentProcess();
      if (parent == null) {
        return super.getOverdueNotificationList();
      } else {
        return parent.getOverdueNotificationList();
      }
    } catch (WTException wte) {
      throw new WTRuntimeException(wte);
    }
  }

  public WfProcessTemplate getParentProcess() throws WTException {
    // An unsaved template, or one with no parent reference, yields null, and the accessors then
    // use this object's own fields.
    if (!PersistenceHelper.isPersistent(this)) {
      return null;
    }
    if (this.getParentTemplate() == null) {
      return null;
    }
    // Process templates end the climb and block templates recurse upward. Any other container type
    // throws WTRuntimeException with definer message 34, which names that class.
    WfContainerTemplate cont = (WfContainerTemplate)(this.getParentTemplate().getObject());
    if (cont instanceof WfProcessTemplate) {
      return (WfProcessTemplate)cont;
    } else if (cont instanceof WfBlockTemplate) {
      return ((WfBlockTemplate)cont).getParentProcess();
    } else {
      Object objs [] = {cont.getClass().getName()};
      throw new WTRuntimeException("wt.workflow.definer.definerResource", "34", objs);
    }
  }

  public void setContextSignature(ProcessDataInfo contextSignature) {
    try {
      WfProcessTemplate proc = this.getParentProcess();
      // When a parent process exists, the value is dropped without error, since the getter would
      // return the process's value anyway; set it on the process instead.
      if (proc == null) {
        super.setContextSignature(contextSignature);
      }
    } catch (WTException wte) {
      throw new WTRuntimeException(wte);
    }
  }
  public void setEventConfiguration(WfEventConfiguration eventConfig) {
    try {
      WfProcessTemplate proc = this.getParentProcess();
      if (proc == null) {
        super.setEventConfiguration( eventConfig);
      }
    } catch (WTException wte) {
      throw new WTRuntimeException(wte);
    }
  }

  public void setResponsibleRole(Role responsibilities) {
    try {
      WfProcessTemplate proc = this.getParentProcess();
      if (proc == null) {
        super.setResponsibleRole( responsibilities);
      }
    } catch (WTException wte) {
      throw new WTRuntimeException(wte);
    }
  }

  public void setOverdueNotificationList(RoleVector roles) {
    try {
      WfProcessTemplate proc = this.getParentProcess();
      if (proc == null) {
        super.setOverdueNotificationList(roles);
      }
    } catch (WTException wte) {
      throw new WTRuntimeException(wte);
    }
  }

  public Class getExecObjClass() {
    // The run-time object created for a block is a WfRequesterActivity.
    return  WfRequesterActivity.class;
  }

  public static WfBlockTemplate newWfBlockTemplate() throws WTException {
    WfBlockTemplate instance = new WfBlockTemplate();
    // Initialized without a container, unlike the overload below, which passes containerRef to
    // initialize.
    instance.initialize();
    return instance;
  }
  public static WfBlockTemplate newWfBlockTemplate(WTContainerRef containerRef) throws WTException {
    WfBlockTemplate instance = new WfBlockTemplate();
    instance.initialize(containerRef);
    return instance;
  }
  public WfTemplateObject copy(WTContainerRef containerRef) throws WTException {
    WfBlockTemplate newBlockTemplate = WfBlockTemplate.newWfBlockTemplate(containerRef);
    // Same attribute copy as copy(), only the container differs.
    copyAttributes(newBlockTemplate);
    return newBlockTemplate;
  }
  
  @Override
  boolean readVersion_4495629714707301947L(ObjectInput input, long version, boolean noTx) throws IOException, ClassNotFoundException{
    // This version carries the same state as the superclass format, so delegate to its reader.
    if (!noTx)
    {
        super_readExternal_WfBlockTemplate( input );
    }
    return true;

  }

}
