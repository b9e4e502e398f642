package wt.workflow.definer;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.clients.workflow.definer.WfAssignedActivityTemplateEditor;
import wt.clients.workflow.definer.WfInternalMethodTemplateEditor;
import wt.clients.workflow.definer.WfProcessTemplateEditor;
import wt.clients.workflow.definer.WfTemplateObjectEditor;
import wt.inf.container.PrincipalSpec;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.load.LoadServerHelper;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.project.Role;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.WfExternalRecipientList;
import wt.workflow.engine.WfOverdueActionType;
import wt.workflow.engine.WfTransition;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;
import wt.workflow.work.WfVariableAssignee;

/**
 * Loader methods that attach variables, assignees, roles, resource pools, expressions and overdue
 * settings to the workflow template editors the load currently has cached or queued. Each returns
 * false for a row it cannot apply and throws WTException for unexpected errors.
 */
public class LoadWorkflow {
    private static final Logger logger;
    /**
     * When set, every loader returns true without touching any template, so the rows count as
     * handled and the load carries on.
     */
    private static boolean IS_CHECKED_OUT_CHG_WF;


	/**
	 * Needs at least one of the two cached editors. When both are cached, the variable is recorded
	 * on both.
	 */
	public static boolean addVariableAssignee( Hashtable values, Hashtable context, Vector hints ) throws WTException {

		if (IS_CHECKED_OUT_CHG_WF) {
			logger.debug("addVariableAssignee : exiting without doing anything");
			return true;
		}

		WfAssignedActivityTemplateEditor editor = 
			(WfAssignedActivityTemplateEditor)LoadServerHelper.getCacheValue( "Current WfAssignedActivityTemplate" );
		WfInternalMethodTemplateEditor methodtemplateeditor = 
			(WfInternalMethodTemplateEditor)LoadServerHelper.getCacheValue( "Current WfInternalMethodTemplate" );
		WfTemplateObjectEditor[] templateobjecteditors = new WfTemplateObjectEditor[] { editor, methodtemplateeditor };
		try
		{
			if( methodtemplateeditor == null && editor == null )
			{
				printFailureMessage( "csvWfVariableAssignee", "WfVariableAssignee", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
				return false;
			}
			boolean attributes_ok = true;
			// Assignee attributes are only read for an assigned activity, and a bad value fails
			// the row before any template is changed.
			if( editor != null )
				attributes_ok = getAssigneeAttributes( values, context, hints );
			if( !attributes_ok )
			{
				printFailureMessage( "csvWfVariableAssignee", "WfVariableAssignee", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
				return false;
			}

			String variablename;
			try
			{
				variablename = getString( "variableAssignee", values, context, 0 );
			}
			catch( IllegalArgumentException e )
			{
				printFailureMessage( "csvWfVariableAssignee", "WfVariableAssignee", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
				logger.error( "", e );
				return false;
			}

			if( methodtemplateeditor != null )
			{
				// The assignee variable is looked up in the enclosing container template's
				// signature, not in the internal method's own signature.
				WfVariableInfo assignee_var = ((WfContainerTemplate)methodtemplateeditor.getContainer().getWfTemplate())
						.getContextSignature().getVariableInfo( variablename );
				ProcessDataInfo context_signature =
					((WfInternalMethodTemplate)methodtemplateeditor.getWfTemplate()).getContextSignature();
				WfVariableInfo variables_var = context_signature.getVariableInfo( "variables" );
				// The hidden "variables" Vector is created on the first assignee only. Later rows
				// append to it, and duplicates are not filtered.
				if( variables_var == null )
				{
					variables_var = WfVariableInfo.newWfVariableInfo();
					variables_var.setName( "variables" );
					variables_var.setTypeName( "java.util.Vector" );
					variables_var.setRequired( false );
					variables_var.setVisible( false );
					variables_var.setDefaultValue( new Vector() );
					context_signature.addVariableInfo( variables_var );
				}
				Vector variables = (Vector)variables_var.getDefaultValue();
				variables.addElement( assignee_var );
				// The Vector was changed in place; storing it again keeps the variable's default
				// pointing at the updated list.
				variables_var.setDefaultValue( variables );
			}
			if( editor != null )
			{
				WfAssignedActivityTemplate template = (WfAssignedActivityTemplate)editor.getWfTemplate();
				template.addVariableAssignee( (WfVariableAssignee)setWfAssigneeAttributes(
						new WfVariableAssignee( template.getContextSignature().getVariableInfo( variablename ) ) ) );
			}
			return true;
		}
		catch( Exception e )
		{
			// Expected input problems return false above. Anything else is reported here and then
			// rethrown, which fails the load instead of just this row.
			printFailureMessage( "csvWfVariableAssignee", "WfVariableAssignee", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
			throw new WTException( e );
		}
	}

	public static boolean addRoleResetMap( Hashtable values, Hashtable context, Vector hints ) throws WTException {

		if (IS_CHECKED_OUT_CHG_WF) {
			logger.debug("addRoleResetMap : exiting without doing anything");
			return true;
		}

		if (logger.isTraceEnabled())
			logger.trace("addRoleResetMap : IN...");

		WfProcessTemplateEditor editor = 
			(WfProcessTemplateEditor)LoadServerHelper.getCacheValue( "Current Process Template" );
		if( editor == null ) {
			LoadServerHelper.printMessage( WTMessage.getLocalizedMessage( "wt.workflow.definer.definerResource",
								"1009", null ) );
			return false;
		}
		// "reset" is optional and defaults to false, while the role is required.
		boolean reset = getBoolean( "reset", values, context, 1, false );
		((WfProcessTemplate)editor.getWfTemplate()).addRoleResetMap( getRole( "role", values, context, 0 ), reset );
		return true;
	}

	public static boolean addRoleSetup( Hashtable values, Hashtable context, Vector hints ) throws WTException {

		if (IS_CHECKED_OUT_CHG_WF) {
			logger.debug("addRoleSetup : exiting without doing anything");
			return true;
		}

		WfAssignedActivityTemplateEditor editor = 
			(WfAssignedActivityTemplateEditor)LoadServerHelper.getCacheValue( "Current WfAssignedActivityTemplate" );
		WfInternalMethodTemplateEditor methodtemplateeditor = 
			(WfInternalMethodTemplateEditor)LoadServerHelper.getCacheValue( "Current WfInternalMethodTemplate" );
		if( methodtemplateeditor == null && editor == null ) {
			LoadServerHelper.printMessage( WTMessage.getLocalizedMessage( "wt.workflow.definer.definerResource",
								"1009", null ) );
			return false;
		}
		String assigneetype = getString( "assigneeType", values, context, 0 );
		String assigneename = getString( "assigneeName", values, context, 0 );
		// Only principal names go through the import name mapping; other assignee types keep the
		// name as given.
		if( assigneetype.equals( "Principal" ) )
			assigneename = WorkflowIXHelper.replaceWTPrincipalNameForImport( assigneename );
		Role role = getRole( "role", values, context, 0 );
		boolean view = getBoolean( "viewPermission", values, context, 0, false );
		boolean add = getBoolean( "addPermission", values, context, 0, false );
		boolean remove = getBoolean( "removePermission", values, context, 0, false );
		// The permissions are passed in the fixed order view, add, remove.
		Boolean[] permissions = new Boolean[] { view, add, remove };
		((WfAssignedActivityTemplate)editor.getWfTemplate()).appendPermissionMap( assigneetype, assigneename, role, permissions );
		return true;
	}

	public static boolean addResourcePool( Hashtable values, Hashtable context, Vector hints ) throws WTException {
		
		if (IS_CHECKED_OUT_CHG_WF) {
			logger.debug("addResourcePool : exiting without doing anything");
			return true;
		}
		
		if (logger.isTraceEnabled())
			logger.trace("addResourcePool : IN...");

		WfAssignedActivityTemplateEditor editor = 
			(WfAssignedActivityTemplateEditor)LoadServerHelper.getCacheValue( "Current WfAssignedActivityTemplate" );
		WfInternalMethodTemplateEditor methodtemplateeditor = 
			(WfInternalMethodTemplateEditor)LoadServerHelper.getCacheValue( "Current WfInternalMethodTemplate" );
		if( methodtemplateeditor == null && editor == null ) {
			LoadServerHelper.printMessage( WTMessage.getLocalizedMessage( "wt.workflow.definer.definerResource",
								"1009", null ) );
			return false;
		}
		String type = getString( "resourcePoolType", values, context, 0, true );
		String name = getString( "resourcePoolName", values, context, 0, true );
		String pool = "";
		// Type names are matched case-insensitively. "Container Team" is accepted as another name
		// for "Context Team". An unknown type, or a Role name without the Role class name prefix,
		// leaves the pool as "".
		if( type.equalsIgnoreCase( "Context Team" ) || type.equalsIgnoreCase( "Container Team" ) )
			pool = "Context Team";
		else if( type.equalsIgnoreCase( "Role" ) && name.startsWith( Role.class.getName() ) )
			pool = Role.toEnumeratedType( name ).getStringValue();
		else if( type.equalsIgnoreCase( "Group" ) )
		{
			String groupName = (String) WorkflowIXHelper.replaceWTPrincipalNameForImport(name);
               
			WTPrincipal principal = OrganizationServicesHelper.manager.getPrincipal(groupName);
			// If the group name is this_org and the group is not found directly, look it up in the
			// organization container of the session user.
			if (principal == null && groupName.equalsIgnoreCase(WTContainerHelper.THIS_ORG_NAME)) {
				WTPrincipal activeUser = (WTPrincipal) SessionHelper.getPrincipal();
				if (!WfExportImportHandler.isSessionUserHasOrganization()) {
					throw new WTException(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource",
							"THIS_ORG_EXPORTIMPORT_MSG", null));
				}
				// For example, a user in organization X gives the path
				// "/wt.inf.container.OrgContainer=X".
				WTContainerRef containerRef = WTContainerHelper.service.getByPath(
							"/wt.inf.container.OrgContainer=" + activeUser.getOrganization().getName());
				PrincipalSpec spec = new PrincipalSpec( containerRef, WTGroup.class );
				try {
					spec.setPerformLookup(true);
					spec.setIncludeAllServices(false);
					// The lookup is limited to the internal this_org group of that container
					// rather than all directory services.
					spec.setInternalGroupSet(new String[]{WTContainerHelper.THIS_ORG_NAME});
				} catch (WTPropertyVetoException e) {
					e.printStackTrace();
				}
				DirectoryContextProvider[] dcp = WTContainerHelper.service.getPublicContextProviders(spec);
				// Only the first public context provider is searched.
				principal = OrganizationServicesHelper.manager.getGroup(WTContainerHelper.THIS_ORG_NAME,dcp[0]);
			}
			// A group that cannot be found leaves the pool as "", and the row still succeeds.
			if( principal != null )
			{
				WTPrincipalReference principal_ref = WTPrincipalReference.newWTPrincipalReference( principal );
				pool = WfResourcePool.toString( principal_ref );
			}
		}
		else if( type.equalsIgnoreCase( "Team" ) )
		{
			pool = WfResourcePool.toString( getTeamTemplateReference( "resourcePoolName", values, context, 0 ) );
		}
           
		Role role = getRole( "role", values, context, 0 );
		((WfAssignedActivityTemplate)editor.getWfTemplate()).addResourcePool( pool, role );
		return true;
	}

	public static boolean addEmailRecipients( Hashtable values, Hashtable context, Vector hints ) throws WTException {
		
		if (IS_CHECKED_OUT_CHG_WF) {
			logger.debug("addEmailRecipients : exiting without doing anything");
			return true;
		}
		
		WfInternalMethodTemplateEditor methodtemplateeditor = 
			(WfInternalMethodTemplateEditor)LoadServerHelper.getCacheValue( "Current WfInternalMethodTemplate" );
		if( methodtemplateeditor == null ) {
			LoadServerHelper.printMessage( WTMessage.getLocalizedMessage( "wt.workflow.definer.definerResource",
								"1009", null ) );
			return false;
		}

		Object templateobject = null;

		WfExternalRecipientList list;
		try {
			// A missing or invalid recipient field returns false without printing a failure
			// message.
			list = getEmailRecipients( "emailAddrRecipients", values, context, 0 );
		}
		catch( IllegalArgumentException e ) {
			return false;
		}

		if( methodtemplateeditor != null )
		{
			ProcessDataInfo context_signature =
				((WfInternalMethodTemplate)methodtemplateeditor.getWfTemplate()).getContextSignature();
			WfVariableInfo emailaddrs_var = context_signature.getVariableInfo( "emailAddrs" );
			// The hidden, local "emailAddrs" variable is created once per method template, and
			// each later row adds to its default list.
			if( emailaddrs_var == null )
			{
				emailaddrs_var = WfVariableInfo.newWfVariableInfo();
				emailaddrs_var.setName( "emailAddrs" );
				emailaddrs_var.setTypeName( "wt.workflow.engine.WfExternalRecipientList" );
				emailaddrs_var.setRequired( false );
				emailaddrs_var.setVisible( false );
				emailaddrs_var.setDefaultValue( new WfExternalRecipientList() );
				emailaddrs_var.setDestination( WfDestination.LOCAL );
				context_signature.addVariableInfo( emailaddrs_var );
			}
			// Append the new recipients to the list already held as the variable's default value
			WfExternalRecipientList list_cum_defaultvalue = (WfExternalRecipientList)emailaddrs_var.getDefaultValue();
			// The whole list parsed from this row is added as one element of the accumulated list.
			list_cum_defaultvalue.addElement(list);
			emailaddrs_var.setDefaultValue(list_cum_defaultvalue);
		}
        
		return true;
	}

    /**
     * Adds an overdue notification role to the template object at the head of the queue.
     */
    public static boolean addOverdueNotificationRole(Hashtable hashtable, Hashtable hashtable1, Vector vector) 
    throws WTException {

	    if( IS_CHECKED_OUT_CHG_WF )
	    {
		    logger.debug("addOverdueNotificationRole : exiting without doing anything");
		    return true;
	    }
	    
        // Uses the template object editor at the head of "Template Object Queue", as the other
        // queue-based loaders here do.
        WfTemplateObjectEditor wftemplateobjecteditor = (WfTemplateObjectEditor) getNextInQueue("Template Object Queue");
        WfTemplateObjectEditor awfto[] = {
            wftemplateobjecteditor
        };

        try
        {
            if(wftemplateobjecteditor == null) {
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }

            Object rolename = null;

            try
            {
                rolename = getRole("role", hashtable, hashtable1, 0);
                // A row without a role is treated as success and adds nothing.
                if(rolename == null)
                    return true;
            }
            catch(IllegalArgumentException illegalargumentexception)
            {
                printFailureMessage("csvWfOverdueNotificationRoleAssignee", "Role", "", getConcatedNamesFromEditors(awfto), getContainerNameFromQ(), hashtable);
                logger.error("", illegalargumentexception);
                return false;
            }
            if(wftemplateobjecteditor != null)
            {
                WfTemplateObject wftemplateobject = (WfTemplateObject)wftemplateobjecteditor.getWfTemplate();
                wftemplateobject.addOverdueNotificationRole((Role)rolename);
            }
            return true;
        }
        catch(Exception exception)
        {
            printFailureMessage("csvWfOverdueNotificationRoleAssignee", "Role", "", getConcatedNamesFromEditors(awfto), getContainerNameFromQ(), hashtable);
            throw new WTException(exception);
        }
    }    
    
	public static boolean addVariable( Hashtable values, Hashtable context, Vector hints ) throws WTException {

		if (IS_CHECKED_OUT_CHG_WF) {
			logger.debug("addVariable : exiting without doing anything");
			return true;
		}
		
		WfTemplateObjectEditor editor = (WfTemplateObjectEditor)getNextInQueue( "Template Object Queue" );
		WfTemplateObjectEditor[] templateobjecteditors = new WfTemplateObjectEditor[] { editor };
		try
		{
			// All of these fields are optional. "mutable" defaults to true, and every other flag
			// defaults to false.
			boolean value_required = getBoolean( "required", values, context, 1, false );
			boolean value_visible = getBoolean( "visible", values, context, 1, false );
			boolean value_mutable = getBoolean( "mutable", values, context, 1, true );
			boolean value_resetable = getBoolean( "resetable", values, context, 1, false);
			String initialize_from = getString( "initializeFrom", values, context, 1 );
			String copy_into = getString( "copyInto", values, context, 1 );
			String defaultvalue = getString( "defaultValue", values, context, 1 );
			PermissionSet permissionlist = getPermissionSet( "permissionList", values, context, 1 );
			boolean readonly = getBoolean( "readOnly", values, context, 1, false );
			String displayNames = getString( "displayNames", values, context, 1 );
           
			String name = "";
			String typename = "";
			try
			{
				// Name and type are required. Their IllegalArgumentException is reported as a
				// failed row rather than propagated.
				name = getString( "name", values, context, 0 );
				typename = getString( "type", values, context, 0 );
			}
			catch( IllegalArgumentException e )
			{
				printFailureMessage( "csvWfVariable", "WfVariable", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
				logger.error( "", e );
				return false;
			}
            
			WfTemplateObject templateobject = (WfTemplateObject)editor.getWfTemplate();
			WfVariableInfo variableinfo = WfVariableInfo.newWfVariableInfo();
			variableinfo.setName( name );
			variableinfo.setTypeName( typename );
			variableinfo.setRequired( value_required );
			variableinfo.setVisible( value_visible );
			variableinfo.setMutable( value_mutable );
			variableinfo.setResetable( value_resetable );
			try
			{
				// The default value text is converted for the declared type, and a conversion
				// failure fails only this row.
				Object o = deriveDefaultVariableValue( defaultvalue, typename );
				variableinfo.setDefaultValue( o );
			}
			catch( WTException e )
			{
				printFailureMessage( "csvWfVariable", "WfVariable", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
				logger.error( "", e );
				return false;
			}
			variableinfo.setPermissionList( permissionlist );
			variableinfo.setReadOnly( readonly );
			variableinfo.setDisplayNameMap( constructDisplayNameMap( displayNames ) );

			// Process templates only get the signature update below. Steps also get input and
			// output mappings against their container's signature.
			if( templateobject != null && !(templateobject instanceof WfProcessTemplate) )
			{
				WfVariableMap inmap = editor.getProcessStepTemplateLink().getInputVariableMap();
				WfVariableMap outmap = editor.getProcessStepTemplateLink().getOutputVariableMap();
				ProcessDataInfo info = ((WfContainerTemplate)editor.getContainer().getWfTemplate()).getContextSignature();
				
				// Destination rule for mutable variables: LOCAL by default, INPUT with
				// initializeFrom, OUTPUT with copyInto, and INOUT with both. Immutable variables
				// keep their existing destination.
				if( variableinfo.isMutable() )
					variableinfo.setDestination( WfDestination.LOCAL );
				// Five spaces are treated like an absent value, so no mapping is made.
				if( initialize_from != null && !initialize_from.equals( "     " ) )
				{
					// Any earlier pair with the same names is removed first so that reloading the
					// row does not duplicate the mapping. The result of the removal is only
					// logged.
					boolean removeStatus = inmap.removePair( initialize_from, variableinfo.getName() );
					if( logger.isDebugEnabled() )
					{
						logger.debug( "Attempt to remove the input mapping = "+ removeStatus );
					}
					inmap.addPair( info.getVariableInfo( initialize_from ), variableinfo );
					if( variableinfo.isMutable() )
						variableinfo.setDestination( WfDestination.INPUT );
				}
				if( copy_into != null && !copy_into.equals( "     " ) )
				{
					boolean removeStatus = outmap.removePair( variableinfo.getName(), copy_into );
					if( logger.isDebugEnabled() )
					{
						logger.debug( "Attempt to remove the output mapping = "+ removeStatus );
					}
					outmap.addPair( variableinfo, info.getVariableInfo( copy_into ) );
					if( variableinfo.isMutable() )
						if( initialize_from != null && !initialize_from.equals( "     " ) )
							variableinfo.setDestination( WfDestination.INOUT );
						else
							variableinfo.setDestination( WfDestination.OUTPUT );
				}
			}
			// An existing variable of the same name is replaced, so loading a row twice leaves one
			// definition.
			templateobject.getContextSignature().addOrReplaceVariableInfo( variableinfo );
			return true;
		}
		catch( Exception e )
		{
			printFailureMessage( "csvWfVariable", "WfVariable", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
			throw new WTException( e );
		}
	}

    
	public static boolean addTransition( Hashtable values, Hashtable context, Vector hints ) throws WTException {
		
		if( IS_CHECKED_OUT_CHG_WF )
		{
			logger.debug("addTransition : exiting without doing anything");
			return true;
		}
		
		WfTemplateObjectEditor editor = (WfTemplateObjectEditor)getNextInQueue( "Template Object Queue" );
		WfTemplateObjectEditor[] templateobjecteditors = new WfTemplateObjectEditor[] { editor };
		try
		{
			// Both the transition and the expression body are optional fields.
			WfTransition wftransition = getTransition( "transition", values, context, 1 );
			String exprbody = getString( "exprBody", values, context, 1 );
			boolean checksyntax = getBoolean( "checkSyntax", values, context, 1, true );

			WfExpression expression = WfExpression.newWfExpression(
										(WfTemplateObject)editor.getWfTemplate(), wftransition );
			// Special characters in the body are replaced before the body is stored or compiled.
			expression.setExprBody( replaceSpecialCharacters(exprbody) );
			// "checkSyntax" defaults to true. A compile error is reported and rethrown, and the
			// compiled expression replaces the uncompiled one.
			if( checksyntax )
				expression = WfDefinerHelper.service.compileExpression( expression );
			editor.setTransitionExpression( wftransition, expression );
		}
		catch( Exception e )
		{
			printFailureMessage( "csvWfExpression", "WfExpression", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
			throw new WTException( e );
		}
		return true;
	}


	public static boolean addExpression( Hashtable values, Hashtable context, Vector hints ) throws WTException {
		if( IS_CHECKED_OUT_CHG_WF )
		{
			logger.debug("addExpression : exiting without doing anything");
			return true;
		}
		WfTemplateObjectEditor editor = (WfTemplateObjectEditor)getNextInQueue( "Template Object Queue" );
		WfTemplateObjectEditor[] templateobjecteditors = new WfTemplateObjectEditor[] { editor };
		try
		{
			String exprname = getString( "expression", values, context, 1 );
			String exprbody = getString( "exprBody", values, context, 1 );
			boolean checksyntax = getBoolean( "checkSyntax", values, context, 1, true );

			WfExpression expression = WfExpression.newWfExpression((WfTemplateObject)editor.getWfTemplate(), exprname);
			expression.setExprBody( replaceSpecialCharacters(exprbody) );
			if( checksyntax )
				expression = WfDefinerHelper.service.compileExpression( expression );

			// Named expressions go into the editor's batch container, unlike transition
			// expressions, which are set directly on the editor.
			editor.getBatchContainer().add( expression );
		}
		catch( Exception e )
		{
			printFailureMessage( "csvWfExpression", "WfExpression", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
			throw new WTException( e );
		}

		return true;
	}

	public static boolean addOverdueAction( Hashtable values, Hashtable context, Vector hints ) throws WTException {
		if( IS_CHECKED_OUT_CHG_WF )
		{
			logger.debug("addOverdueAction : exiting without doing anything");
			return true;
		}
		WfTemplateObjectEditor editor = (WfTemplateObjectEditor)getNextInQueue( "Template Object Queue" );
		WfTemplateObjectEditor[] templateobjecteditors = new WfTemplateObjectEditor[] { editor };
		try
		{
			WfOverdueActionType action = getOverdueAction( "overdueAction", values, context, 1 );
			// The overdue action is enabled unless "overdueActionFlag" says otherwise.
			boolean enable = getBoolean( "overdueActionFlag", values, context, 1, true );

			WfTemplateObject template = (WfTemplateObject)editor.getWfTemplate();
			template.getEventConfiguration().setOverdueAction( action, enable );
		}
		catch( Exception e )
		{
			printFailureMessage( "csvWfOverdueAction", "WfOverdueActionType", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
			throw new WTException( e );
		}
		return true;
	}
    
}
