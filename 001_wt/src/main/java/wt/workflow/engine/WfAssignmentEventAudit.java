/*
 * Holds the record of one workflow reassignment: the role, the previous and new assignee
 * principals, a reassignment comment and the action performed, on top of the event audit state of
 * WfEventAudit. Instances come from the static factory, which initializes them within a container.
 * toString renders the role and assignees for logs. The two readVersion methods restore the fields
 * from serialized streams in either of two layouts.
 */
package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;

import wt.access.AccessControlHelper;
import wt.fc.EnumeratedTypeUtil;
import wt.inf.container.WTContainerRef;
import wt.project.Role;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;

/**
 * The persisted properties are declared here. reassignComment has an upper limit of 2000, and each
 * version id listed has a matching readVersion method below.
 */
@GenAsPersistable(superClass = WfEventAudit.class, interfaces = { LWWfAssignmentEventAuditIfc.class }, properties = {
@GeneratedProperty(name = "role", type = wt.project.Role.class, accessors = @PropertyAccessors(setExceptions = { }) ),

@GeneratedProperty(name = "oldAssigneeRef", type = wt.org.WTPrincipalReference.class, accessors = @PropertyAccessors(setExceptions = { }) ),

@GeneratedProperty(name = "newAssigneeRef", type = wt.org.WTPrincipalReference.class, accessors = @PropertyAccessors(setExceptions = { }) ),

@GeneratedProperty(name = "reassignComment", type = String.class, javaDoc = "Comment field for reassignment.",
                   constraints = @PropertyConstraints(upperLimit = 2000) ),
                   
@GeneratedProperty(name = "actionPerformed", type = String.class )
 }, 
 tableProperties=@TableProperties(oracleTableSize=OracleTableSize.LARGE),
 versions = {
               3286931301132542336L,
               995686826672833738L
               }
       )
public class WfAssignmentEventAudit extends _WfAssignmentEventAudit {
	static final long serialVersionUID = 1L;

    // An assignee line is added only when its reference is set. Without READ access to the
    // principal, the raw reference is printed instead of the name. If the access check throws, the
    // stack trace is printed and that line is left out, but the rest of the string is still
    // returned.
    @Override
    public String toString() {
		StringBuffer buffer = new StringBuffer(super.toString());

		buffer.append("\n role = " + this.getRole().getDisplay());	

		
		if (oldAssigneeRef!=null) {
			try {
				if (AccessControlHelper.manager.hasAccess(getOldAssigneeRef(), wt.access.AccessPermission.READ))
					buffer.append("\n old assignee = " + getOldAssigneeRef().getName());				
				else
					buffer.append("\n old assignee(secure info) = " + getOldAssigneeRef());	
				
			} catch (WTException e) {				
				e.printStackTrace();
			}
		}
		if (newAssigneeRef!=null) {
			try {
				if (AccessControlHelper.manager.hasAccess(getNewAssigneeRef(), wt.access.AccessPermission.READ))
					buffer.append("\n new assignee = " + getNewAssigneeRef().getName());				
				else
					buffer.append("\n new assignee(secure info) = " + getNewAssigneeRef());
				
			} catch (WTException e) {				
				e.printStackTrace();
			}
		}
		return buffer.toString();
    }


    // Use this factory rather than the constructor so that initialize runs with the given
    // container before the object is used.
    public static WfAssignmentEventAudit newWfAssignmentEventAudit(WTContainerRef ref) throws WTException {
       WfAssignmentEventAudit audit = new WfAssignmentEventAudit();
       audit.initialize(ref);
       return audit;
    }

	// Superclass state comes first unless skipSuper is set, then five values in a fixed order.
	// Each readObject consumes the next stream value, so reordering these lines would put values
	// into the wrong fields or fail on the casts.
	@Override
	boolean readVersion3286931301132542336L(ObjectInput input, long version,
			boolean skipSuper) throws IOException, ClassNotFoundException {
		if (!skipSuper)
		super_readExternal_WfAssignmentEventAudit(input);
		actionPerformed = (java.lang.String)input.readObject();
		newAssigneeRef = (wt.org.WTPrincipalReference)input.readObject();
		oldAssigneeRef = (wt.org.WTPrincipalReference)input.readObject();
		reassignComment = (java.lang.String)input.readObject();
		String roleval = (java.lang.String)input.readObject();
		try {
			// The role string is first resolved as a general enumerated type; if that is rejected
			// with WTInvalidParameterException, Role.toRole parses it instead.
			role = (wt.project.Role) EnumeratedTypeUtil.toEnumeratedType(roleval);
		} catch (WTInvalidParameterException e) {
			role = Role.toRole(roleval);
		}
		return true;
	}

	// Older layout: the same sequence without the leading actionPerformed value, so that field is
	// not set from the stream.
	boolean readVersion995686826672833738L(ObjectInput input, long version,
			boolean skipSuper) throws IOException, ClassNotFoundException {
		if (!skipSuper)
		super_readExternal_WfAssignmentEventAudit(input);
		newAssigneeRef = (wt.org.WTPrincipalReference)input.readObject();
		oldAssigneeRef = (wt.org.WTPrincipalReference)input.readObject();
		reassignComment = (java.lang.String)input.readObject();
		String roleval = (java.lang.String)input.readObject();
		try {
			role = (wt.project.Role) EnumeratedTypeUtil.toEnumeratedType(roleval);
		} catch (WTInvalidParameterException e) {
			role = Role.toRole(roleval);
		}
		return true;
	}

}
