/*
 * Carries the name of a process template master, set through setName. getIdentity returns that
 * name, and setToObject hands this whole identity object to the master. readVersion restores the
 * superclass state and the name from a stream.
 */
package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The <code>WfProcessTemplateMasterIdentity</code> class holds the name
 * that identifies a process template master.
 *
 * @see wt.fc.Identified
 * @see wt.fc.IdentificationObject
 *
 */

@GenAsUnPersistable(
  superClass=IdentificationObject.class,
  interfaces={Externalizable.class},
  versions=2438185513296908203L,
  properties={
    @GeneratedProperty(name="name",
                       type=String.class,
                       javaDoc="A string representing the name of the WfProcessTemplate",
                       constraints=@PropertyConstraints(upperLimit=60, required=true))
  }
)
public class WfProcessTemplateMasterIdentity extends _WfProcessTemplateMasterIdentity {
    static final long serialVersionUID = 1;

    // Names the key class as a fully qualified string rather than as a Class literal.
    protected String getKeyClassName() {
        return "wt.workflow.definer.WfProcessTemplateMasterKey";
    }

    public static WfProcessTemplateMasterIdentity newWfProcessTemplateMasterIdentity(String name)
        throws WTException
    {
      WfProcessTemplateMasterIdentity instance = new WfProcessTemplateMasterIdentity();
      instance.initialize(name);


      return instance;

    } 

  protected void initialize(String name) throws WTException
  {
    // setName may veto the value; the WTPropertyVetoException is rewrapped as WTException, so the
    // factory declares only that checked type.
    try {
      setName(name);
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
  }

  @Override
  public String getIdentity() {
    return getName();
  }
  protected void setToObject(Identified obj) throws WTException {
    // The master receives this object itself through setIdentificationObject, not just the name
    // string; the target must be a WfProcessTemplateMaster or the cast fails.
    WfProcessTemplateMaster ptm = (WfProcessTemplateMaster) obj;
    ptm.setIdentificationObject(this);
  }
  @Override
  boolean readVersion2438185513296908203L( ObjectInput in, long version , boolean isDelta )
            throws IOException, ClassNotFoundException
  {
    // The name is read after the optional superclass state, for delta and full reads alike, and is
    // assigned to the field directly without going through setName.
    if (!isDelta)
      super_readExternal_WfProcessTemplateMasterIdentity((ObjectInput)in);
      name=(String)in.readObject();
    return true;
  }
}
