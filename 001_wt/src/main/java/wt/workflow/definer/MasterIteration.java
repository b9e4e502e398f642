/*
 * Defines the persistent binary link that ties each process template iteration to its master, with
 * the master on role A (exactly one per iteration) and the iteration on role B.
 */
package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.SetAccess;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.Externalizable;

import wt.fc.ForeignKeyLink;
import wt.util.WTException;

/**
 * The link extends ForeignKeyLink and lists WfProcessTemplate as its table. The iteration role is
 * read privately and set only from protected code.
 */
@GenAsBinaryLink( roleA = @GeneratedRole( type = WfProcessTemplateMaster.class, name = "master", supportedAPI = SupportedAPI.PUBLIC, javaDoc = "The master for an iteration. A master must exist for any iteration.   " +
  "@see wt.vc.Mastered",autoNavigate = true, cardinality = Cardinality.ONE, referenceType = WfProcessTemplateMasterReference.class ),
  tableProperties = @TableProperties( tableName = "WfProcessTemplate" ),
  roleB = @GeneratedRole( type = WfProcessTemplate.class, name = "iteration", javaDoc = "The iterations for one master. Also, it is possible for a master to exist " +
    "without any associated iterations.  @see wt.vc.Iterated",accessors = @PropertyAccessors( getAccess = GetAccess.PRIVATE, setAccess = SetAccess.PROTECTED ) ),
  myRoleIsRoleA = false,
  superClass = ForeignKeyLink.class)
public class MasterIteration extends _MasterIteration implements Externalizable {

   // Fixed at 1, so changing it would break Java deserialization of instances already stored.
   static final long	serialVersionUID = 1;

   //default constructor
   public MasterIteration() {
   }

   // Use this factory rather than the bare constructor. The constructor sets nothing in this
   // class, while initialize receives both ends of the link.
   public static MasterIteration newMasterIteration(WfProcessTemplateMaster master, WfProcessTemplate iteration) throws WTException{
      MasterIteration link = new MasterIteration ();
      link.initialize(master, iteration);
      return link;
   }

}
