/*
 * Holds the name that identifies a process template master and applies it: the factory stores the
 * name, getIdentity reports it, and setToObject copies it onto a master.
 */
package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.util.WTException;

/**
 * The <code>WfProcessTemplateIdentity</code> class holds the name that
 * identifies a process template master.
 *
 * @see wt.fc.Identified
 * @see wt.fc.IdentificationObject
 *
 **/
@GenAsUnPersistable(
  superClass=IdentificationObject.class,
  interfaces={Externalizable.class},
  versions=2438185513296908203L,
  properties={
    @GeneratedProperty(name="name",
                       type=String.class,
                       javaDoc="Template name.")
  }
)
public class WfProcessTemplateIdentity extends _WfProcessTemplateIdentity {

    static final long serialVersionUID = 1L;

    public void setToObject(Identified obj) throws WTException {
      // The target must be a WfProcessTemplateMaster or the cast fails; only the name string is
      // passed on, not this identity object.
      WfProcessTemplateMaster ptm = (WfProcessTemplateMaster) obj;
      ptm.setIdentity(name);
    }

    @Override
    public String getIdentity() {
      return name;
    }


    public static WfProcessTemplateIdentity newWfProcessTemplateIdentity(String name) throws WTException
    {
        WfProcessTemplateIdentity instance = new WfProcessTemplateIdentity();
        instance.initialize(name);


        return instance;

    }

  // Assigns the field directly, so no property setter runs on the incoming name and a null is
  // stored as given.
  protected void initialize(String name) throws WTException
  {
    this.name = name;
  }

    @Override
    boolean readVersion2438185513296908203L( ObjectInput in, long version , boolean isDelta )
              throws IOException, ClassNotFoundException
    {
      // Superclass state is read only for a full read, but the name is read in both cases, so the
      // stream must hold the name after any superclass data.
      if (!isDelta)
        super_readExternal_WfProcessTemplateIdentity((ObjectInput)in);
      name=(String)in.readObject();
      return true;
    }

}
