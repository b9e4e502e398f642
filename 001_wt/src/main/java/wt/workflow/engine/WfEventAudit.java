/*
 * Stores one workflow audit record: the time, the event type, the process it concerns (and, for
 * activity events, the activity), the template name and version, the acting principal and a trip
 * count. The annotation generates these fields and their accessors in the parent _WfEventAudit.
 * This class adds stream readers for older externalized layouts, and getSource, which turns the
 * stored keys back into the live process or activity. It also adds a readable dump and
 * container-based domain setup. The class is abstract; WfEventHelper creates and fills the
 * concrete audit kinds before saving them.
 */
package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.sql.Timestamp;
import java.util.Enumeration;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.Item;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipalReference;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;

/**
 * processKey is part of a composite table index and activityKey has its own column index, so
 * lookups by either key, as in getSource, are indexed. activityName and processName allow up to
 * 4000 characters in storage, while WfEventHelper cuts names much shorter before setting them.
 */
@GenAsPersistable(
    superClass = Item.class,
    versions   = -3781003378191734364L,
    
    tableProperties   = @TableProperties( compositeIndex3="processKey" ),
    properties        = {
        
        @GeneratedProperty(
            name       = "timestamp"  ,
            type       = java.sql.Timestamp.class,
            javaDoc    = "Records time of the event.",
            accessors  = @PropertyAccessors( setExceptions={} )
        ),
        @GeneratedProperty(
            name       = "eventType"  ,
            type       = wt.workflow.engine.WfEventAuditType.class,
            javaDoc    = "Describes the audit event type.",
            accessors  = @PropertyAccessors( setExceptions={}     )
        ),
        @GeneratedProperty(
            name       = "activityKey" ,
            javaDoc    = "Identifies the WfActivity associated with the event;" +
                         " null for process events.",
            type       = long.class,
            columnProperties  = @ColumnProperties( 
                index = true
            ),
            accessors  = @PropertyAccessors( setExceptions={}     )           
        ),
        @GeneratedProperty(
            name       = "activityName" ,
            javaDoc    = "Name of the WfActivity associated with the event;" +
                         " null for process events.",
            type       = java.lang.String.class,
            constraints       = @PropertyConstraints(
                upperLimit=4000
            ),
            accessors  = @PropertyAccessors( setExceptions={}     )
        ),
        @GeneratedProperty(
            name       = "processKey" ,
            javaDoc    = "Identifies the WfProcess  associated with the event." ,
            type       = long.class,
            accessors  = @PropertyAccessors( setExceptions={}     )
        ),
        @GeneratedProperty(
            name       = "processName",
            javaDoc    = "Name of the process associated with the event." ,
            type       = java.lang.String.class,
            constraints       = @PropertyConstraints(
                upperLimit=4000
           ),
            accessors  = @PropertyAccessors( setExceptions={}     )
        ),
        @GeneratedProperty(
            name       = "processTemplateName",
            javaDoc    = "Name of the process template associated with the event." ,
            type       = java.lang.String.class,
            accessors  = @PropertyAccessors( setExceptions={}     )
        ),
        @GeneratedProperty(
            name       = "processTemplateVersion",
            javaDoc    = "Version of the process template." ,
            type       = java.lang.String.class,
            accessors  = @PropertyAccessors( setExceptions={}     )
        ),

        @GeneratedProperty(
            name       = "userRef",
            type       = WTPrincipalReference.class,
            accessors  = @PropertyAccessors( setExceptions={}     )
        ),
        @GeneratedProperty(
            name       = "tripCount",
            type       = int.class,
            accessors  = @PropertyAccessors( setExceptions={}     )
        )
    }
)
public abstract class WfEventAudit extends _WfEventAudit {
    static final long serialVersionUID = 1;
    // Marks the oldest stream layout, in which readOldVersion reads the audit fields directly with
    // no parent data before them.
    protected static final long OLD_FORMAT_VERSION_UID = 2365829540976219772L;

    // Marks a layout in which the parent's externalized data comes before the audit fields; unless
    // useReadObject is set, it is read that way.
    public static final long oldVersionId_1 = -6436457660902785987L;
    // Dispatches on the version id read from the stream. Both known old layouts use one field
    // order, and it must match the writer exactly: activityKey, activityName, event type as a
    // string, processKey, processName, template name, template version, timestamp, tripCount,
    // userRef. For any other id it defers to the parent reader. When the parent accepts the id, it
    // reads the next long as this class's own version and re-enters readVersion with
    // superAlreadyRead true. Returns true once fields are read, otherwise what the parent
    // reported.
    @Override
    boolean readOldVersion( ObjectInput input, long readVersion, boolean superAlreadyRead, boolean useReadObject ) throws IOException, ClassNotFoundException
    {
    		if ( readVersion == oldVersionId_1  )
            {
    			if( useReadObject == false )
                {
                    super_readExternal_WfEventAudit( input );
                }
                activityKey = input.readLong( );
                activityName = (java.lang.String) input.readObject( );
                String eventTypeStr = (java.lang.String) input.readObject( );
                // The stored event type string goes first to the generic enumerated-type lookup.
                // If that rejects it with WTInvalidParameterException, the type-specific converter
                // is tried, so a string either converter accepts will decode.
                try
                {
                    eventType = (WfEventAuditType) EnumeratedTypeUtil.toEnumeratedType( eventTypeStr );
                }
                catch ( WTInvalidParameterException wto )
                {
                    eventType = WfEventAuditType.toWfEventAuditType( eventTypeStr );
                }
                processKey = input.readLong( );
                processName = (java.lang.String) input.readObject( );
                processTemplateName = (java.lang.String) input.readObject( );
                processTemplateVersion = (java.lang.String) input.readObject( );
                timestamp = (java.sql.Timestamp) input.readObject( );
                tripCount = input.readInt( );
                userRef = (WTPrincipalReference) input.readObject( );
            }
            else if ( readVersion == OLD_FORMAT_VERSION_UID  )
            {

                // No parent data precedes the fields in this layout, so reading starts at
                // activityKey whatever useReadObject says.
                activityKey = input.readLong( );
                activityName = (java.lang.String) input.readObject( );
                String eventTypeStr = (java.lang.String) input.readObject( );
                try
                {
                    eventType = (WfEventAuditType) EnumeratedTypeUtil.toEnumeratedType( eventTypeStr );
                }
                catch ( WTInvalidParameterException wto )
                {
                    eventType = WfEventAuditType.toWfEventAuditType( eventTypeStr );
                }
                processKey = input.readLong( );
                processName = (java.lang.String) input.readObject( );
                processTemplateName = (java.lang.String) input.readObject( );
                processTemplateVersion = (java.lang.String) input.readObject( );
                timestamp = (java.sql.Timestamp) input.readObject( );
                tripCount = input.readInt( );
                userRef = (WTPrincipalReference) input.readObject( );
            }
            else
            {
            	// With useReadObject set, an unknown version cannot be passed to the parent. It is
            	// rejected, and the message names both the stream and the local version ids.
            	if ( useReadObject )
                {
                        throw new InvalidClassException( CLASSNAME,
                                                         "Local class not compatible: stream classdesc externalizationVersionUID=" +
                                                         readVersion + " local class externalizationVersionUID=" +
                                                         -3781003378191734364L);
                }

                // Lets the parent try the version first, telling it that nothing has been read
                // yet.
                boolean superCanRead = super_readVersion_WfEventAudit(this, input, readVersion, false, false);

                if ( superCanRead && !superAlreadyRead )
                    {
                        // When the version equals the externalization id, the parent has already
                        // used it as its own. Otherwise the next long in the stream is this
                        // class's version. The recursive call then reads the fields with
                        // superAlreadyRead true, so the parent data is not read twice.
                        if ( readVersion != EXTERNALIZATION_VERSION_UID  )
                        {
                            long superReadVal = input.readLong( );
                            readVersion( this, input, superReadVal, false, true );
                        }

                     }
                    return superCanRead;
             }
            return true;
    }

    // A non-null activityName marks an activity event, since WfEventHelper sets it to null for
    // process events. In that case WfActivity is queried by activityKey, otherwise WfProcess by
    // processKey. The first match is returned. If nothing matches, for example after the object
    // was deleted, SourceNotAvailableException carries the stored name so the message can still
    // identify it.
    public WfExecutionObject getSource( ) throws WTException
    {
        QuerySpec qs = null;
        String objName = null;
        if ( activityName != null )
        {
            qs = new QuerySpec( WfActivity.class );
            qs.appendWhere(new SearchCondition( WfActivity.class, "key", "=", this.activityKey ),
                           0);
            objName = activityName;
        }
        else
        {
            qs = new QuerySpec( WfProcess.class );
            qs.appendWhere(new SearchCondition( WfProcess.class, "key", "=",  this.processKey ),
                           0);
            objName = processName;
        }

        Enumeration qr = PersistenceHelper.manager.find( qs );
        if ( qr.hasMoreElements( ) )
            return (WfExecutionObject) qr.nextElement( );
        else
        {
            Object[] ename = { objName };
            throw new SourceNotAvailableException( "wt.workflow.engine.engineResource", "6", ename );
        }
    }

    // Builds a multi-line dump. The user's name is printed only when a reference is set and
    // hasAccess grants READ on it; otherwise the reference object itself is printed. If the access
    // check throws WTException, the stack trace goes to standard error and the user line is left
    // out, but the trip count still follows.
    @Override
    public String toString( )
    {
        StringBuffer buf = new StringBuffer( );
        buf.append( "\n event type = " + getEventType( ) );
        buf.append( "\n timestamp = " + getTimestamp( ) );
        buf.append( "\n activity key = " + getActivityKey( ) );
        buf.append( "\n activity name = " + getActivityName( ) );
        buf.append( "\n process key = " + getProcessKey( ) );
        buf.append( "\n process name = " + getProcessName( ) );
        buf.append( "\n process template name = " + getProcessTemplateName( ) );
        try
        {
			if (getUserRef() != null && AccessControlHelper.manager.
			    hasAccess(getUserRef(), AccessPermission.READ))
			{
				buf.append("\n user = " + getUserRef().getName());
			} else
			{
				buf.append("\n user(secure info) = " + getUserRef());
			}
        }
        catch( WTException e )
        {
            e.printStackTrace();
        }
        buf.append( "\n trip count = " + getTripCount( ) );
        return buf.toString( );
    }

    /**
      * Initializes the admin domain reference.
      *
      * @exception WTException
      */
     protected void initialize( WTContainerRef ref_con )  throws WTException
     {
         // The parent initialization runs first. The domain is then the given container's system
         // domain, so ref_con must resolve to a WTContainer.
         super.initialize( );
         WTContainer cont = (WTContainer) ref_con.getObject();
         setDomainRef( cont.getSystemDomainReference() );
     }

    // Reads the layout whose id appears in this method's name, in the same field order as
    // readOldVersion. The parent's data is read first unless the caller has already read it.
    @Override
    boolean readVersion_3781003378191734364L( ObjectInput input, long readVersion, boolean superAlreadyRead ) throws IOException, ClassNotFoundException
    {
        if ( superAlreadyRead == false )
        {
            super_readExternal_WfEventAudit( input );
        }
        activityKey = input.readLong( );
        activityName = (java.lang.String) input.readObject( );
        String eventTypeStr = (java.lang.String) input.readObject( );
        try
        {
            eventType = (WfEventAuditType) EnumeratedTypeUtil.toEnumeratedType( eventTypeStr );
        }
        catch ( WTInvalidParameterException wto )
        {
            eventType = WfEventAuditType.toWfEventAuditType( eventTypeStr );
        }
        processKey = input.readLong( );
        processName = (java.lang.String) input.readObject( );
        processTemplateName = (java.lang.String) input.readObject( );
        processTemplateVersion = (java.lang.String) input.readObject( );
        timestamp = (java.sql.Timestamp) input.readObject( );
        tripCount = input.readInt( );
        userRef = (WTPrincipalReference) input.readObject( );
        return true;
    }
}
