package wt.workflow.engine;
import java.io.Serializable;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.httpgw.GatewayURL;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.project.Project;
import wt.project.ProjectReference;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.team.Team;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfProcessDefinition;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfTemplateObjectReference;

public class StandardWfEngineService extends StandardManager
implements WfEngineServiceSvr, WfEngineService, Serializable
{
	/**
	 * The fully qualified LogR logger.
	 */
	static private final Logger logger = LogR .getLogger( "wt.workflow.engine" );
    static private final int NAME_SIZE;
    static private int NAME_SUFFIX 							= 1;
    private static final boolean CONCAT_NESTED_PROCESS_NAME;
    private static final boolean TERMINATE_OBJECTS_RUNNING_WORKFLOWS;
 




   
  //=============================================================================

	public WfProcess createProcess( WfProcessDefinition def, Object context )
			throws WTException
	{
		return( createProcess( def, context, getDefaultContainer() ) );
	}

	
	
	public WfProcess createProcess( WfProcessDefinition def, Object context, WTContainerRef container )
        throws WTException
    {
        return( createProcessInstance( def.getProcessTemplate(), context, container ) );
    }








	public WfRequesterActivity createNestedProcess( WfProcessTemplate template, WfContainer requester )
		throws WTException
	{
        if ( logger.isTraceEnabled() )
            logger.trace( "=> Engine.createNestedProcess: template = " + template.getName() 
						  + ", container = " + requester.getName() );

        // The activity, the process and the performer link are all written in one transaction, so
        // no requester activity is left without a performer.
        Transaction tx = null;
		try
		{
			tx = new Transaction();
			tx.start();

			WfRequesterActivity ra = WfRequesterActivity.newWfRequesterActivity( requester );
			ra.setTemplate( WfTemplateObjectReference.newWfTemplateObjectReference( template ) );

			template.setRouterAttributes( ra );
			template.setVariableMapping( ra );

			ra.setEventConfiguration( requester.getEventConfiguration() );

			// The requester activity is saved before the process exists because the process's
			// requester reference must point at a persisted object. It is saved again further
			// down, once the performer is known.
			ra = (WfRequesterActivity)PersistenceHelper.manager.save( ra );

			if ( logger.isTraceEnabled() )
				logger.trace( "   requester input map:\n" + ra.getInputVariableMap()
							  + "\n   requester output map:\n" + ra.getOutputVariableMap() );

			/*******************************
			 * Create the WfProcess object *
			 *******************************/
			WfProcess process = WfProcess.newWfProcess( requester.getContainerReference() );

			TeamReference teamReference = null;

			// A block has no team of its own here, so the team is taken from the block's parent
			// process.
			if ( requester instanceof WfProcess )
				teamReference = ((WfProcess)requester).getTeamId();
			else
				teamReference = ((WfBlock)requester).getParentProcess().getTeamId();

			process.setProcessAttributes( template, requester.getCreator(), 
										  teamReference,
										  requester.getContainerReference() );

			// Requester.
			process.setRequesterRef( ObjectReference.newObjectReference( ra ) );

			if ( CONCAT_NESTED_PROCESS_NAME )
			{
				String parentName = requester.getName();
				String templateName = template.getName();
				String newName;
				int first = parentName.indexOf( "$" );

				if ( first != -1 )
				{
					int last = parentName.lastIndexOf( "$" );

					// Nesting the same template again yields a numeric suffix instead of a repeated template name.
					if ( first == last && parentName.substring( first + "$".length() ).equals( templateName ) )
						newName = parentName + "$" + String.valueOf( NAME_SUFFIX++ );
					else if ( first != last && parentName.substring( first + "$".length(), last ).equals( templateName ) )
						newName = parentName.substring( 0, last + "$".length() ) + String.valueOf( NAME_SUFFIX++ );
					else
						newName = parentName + "$" + templateName;
				}
				else
					newName = parentName + "$" + templateName;

				// Truncation to NAME_SIZE may cut the suffix, so two nested processes can end up
				// with the same stored name.
				process.setName( PersistenceHelper.truncateStoredLength( newName, NAME_SIZE ) );
			}

			// Set event configuration settings.
			process.setEventConfiguration( requester.getEventConfiguration() );

			// Save the WfProcess object.
			process = (WfProcess)saveProcess( process );

			// The event is created only after the process is saved, so it refers to a persisted
			// object.
			createProcessEvent( process );

			// Set the performer ref and save.
			ra.setPerformerRef( WfContainerReference.newWfContainerReference( process ) );

			ra = (WfRequesterActivity)PersistenceHelper.manager.save( ra );

			/**********************************
			 * CLOSE SUCCESSFUL TRANSACTION *
			 **********************************/
			tx.commit();
			// Clearing tx marks the commit as done. Any exception before this line leaves tx set,
			// and the finally block rolls back every save in this method.
			tx = null;

			if ( logger.isTraceEnabled() )
				logger.trace( "   createNestedProcess - OUT" );

			return( ra );
		}
		finally
		{
			if ( tx != null )
			{
				tx.rollback();
			}
		}
	}// END createNestedProcess(Method)


	public Enumeration getHistory( WfEventAuditType type ) throws WTException
	{
		QuerySpec qs = new QuerySpec( WfEventAudit.class );

		// Without a type, all audit events are returned.
		if ( type != null )
			qs.appendWhere( new SearchCondition( WfEventAudit.class, "eventType", "=", type ), 0 );

		return( PersistenceHelper.manager.find( qs ) );
	}

	
	
   /**
	* Create a new WfBlock for the given WfBlockTemplate and associate it
	* with the given container.  A new WfRequesterActivity for the block is created
	* and saved to the database as part of this method also.
	*
	*/
	public WfRequesterActivity createBlockProcess( WfBlockTemplate template, WfContainer container )
		throws WTException
	{
        if ( logger.isTraceEnabled() )
            logger.trace( "=> Engine.createBlockProcess: template = " + template.getName() + ", container = " + container.getName() );
		
		Transaction tx = null;

        try
        {
			tx = new Transaction();
			tx.start();

			// The block's requester activity gets router type NONE and no variable mapping from
			// the template, unlike createNestedProcess.
			WfRequesterActivity ra = WfRequesterActivity.newWfRequesterActivity( container );

			ra.setTemplate( WfTemplateObjectReference.newWfTemplateObjectReference( template ) );
			ra.setRouterType( WfRouterType.NONE );
			ra.setEventConfiguration( container.getEventConfiguration() );
			ra = (WfRequesterActivity)PersistenceHelper.manager.save( ra );

			WfBlock ap = WfBlock.newWfBlock( container.getContainerReference() );

			ap.setRequesterRef( ObjectReference.newObjectReference( ra ) );
			ap.setTemplate( WfTemplateObjectReference.newWfTemplateObjectReference( template ) );

			ap.setContainerReference( container.getContainerReference() );
			ap.setDomainRef( container.getDomainRef() );
			
			// Block names are always parent name plus template name, with no counter suffix, so
			// repeated blocks can share a name.
			if ( CONCAT_NESTED_PROCESS_NAME )
				ap.setName( PersistenceHelper.truncateStoredLength( container.getName() + "$" + template.getName(), NAME_SIZE ) );

			ap.setDescription( template.getDescription() );

			ap = (WfBlock)saveProcess( ap );

			// Set the performer ref and save.
			ra.setPerformerRef( WfContainerReference.newWfContainerReference( ap ) );

			ra = (WfRequesterActivity)PersistenceHelper.manager.save( ra );

			/**********************************
			 * CLOSE SUCCESSFUL TRANSACTION   *
			 **********************************/
			tx.commit();
			tx = null;

			if ( logger.isTraceEnabled() )
				logger.trace( "   createBlockProcess - OUT" );

            return( ra );
        }
		catch( WTPropertyVetoException serr )
		{
            if ( logger.isDebugEnabled() ) logger.debug( serr.getLocalizedMessage(), serr );
			// A property veto from a setter is rethrown as WTException, and the finally block
			// still rolls back.
			throw(new WTException(serr));
		}
		finally
		{
			if ( tx != null )
			{
				tx.rollback();
			}
		}
	}






	/**
	 * The activity is refreshed before checkStartAdHocProcess so the check sees its stored state
	 * rather than the caller's copy.
	 */
	public WfContainer createStartAdHocProcess( WfAdHocActivity adHoc, WfContainerTemplate template )
		throws WTException
	{
        if ( logger.isTraceEnabled() )
            logger.trace( "=> Engine.createStartAdHocProcess: template = " + template.getName() + ", requester = " + adHoc.getName() );

		// Refresh the WfAdHocActivity object.
		adHoc = (WfAdHocActivity)PersistenceHelper.manager.refresh( adHoc );

		// Verify that the ad hoc process may be started.
		checkStartAdHocProcess( adHoc );

		// Get the WfActivity's parent process.
		WfContainer parent = (WfContainer)adHoc.getParentProcessRef().getObject();

        // Forward reference to an instance of the WfProcess or WfBlock object just created.
        WfContainer performer = null;

		Transaction tx = null;

        try
        {
			tx = new Transaction();
			tx.start();

            if ( template instanceof WfBlockTemplate )
            {
                WfBlock ap = WfBlock.newWfBlock( adHoc.getContainerReference() );

				ap.setRequesterRef( ObjectReference.newObjectReference( adHoc ) );
				ap.setTemplate( WfTemplateObjectReference.newWfTemplateObjectReference( template ) );

				ap.setContainerReference( adHoc.getContainerReference() );
				ap.setDomainRef( adHoc.getDomainRef() );

				if ( CONCAT_NESTED_PROCESS_NAME )
					ap.setName( PersistenceHelper.truncateStoredLength( parent.getName() + "$" + template.getName(), NAME_SIZE ) );

                performer = saveProcess( ap );
            }
            else    // Must be a WfProcessTemplate.
            {
	            WfProcess process = WfProcess.newWfProcess( adHoc.getContainerReference() );

				TeamReference teamReference = null;

				// When the parent is a block, the team comes from the block itself, not from its
				// parent process as in createNestedProcess.
				if ( parent instanceof WfProcess )
					teamReference = ((WfProcess)parent).getTeamId();
				else
					teamReference = ((WfBlock)parent).getTeamId();

				process.setProcessAttributes( (WfProcessTemplate)template, parent.getCreator(), teamReference,adHoc.getContainerReference() );

    	        // Requester.
    	        process.setRequesterRef( ObjectReference.newObjectReference( adHoc ) );

				if ( CONCAT_NESTED_PROCESS_NAME )
					process.setName( PersistenceHelper.truncateStoredLength( parent.getName() + "$" + template.getName(), NAME_SIZE ) );

				// Set event configuration settings.
				process.setEventConfiguration( parent.getEventConfiguration() );

				// Save the WfProcess object.
				process = (WfProcess)saveProcess( process );

				createProcessEvent( process );

                performer = process;
            }

			// Set the performer ref and save.
			adHoc.setPerformerRef( WfContainerReference.newWfContainerReference( performer ) );
			PersistenceHelper.manager.save( adHoc );

            // Only a new process gets the parent's context and priority. A new block gets neither
            // here.
            if ( template instanceof WfProcessTemplate )
            {
                // Copy the parent's context values into the new process using the
                // WfAdHocActivity's input variable mapping.
                ProcessData context = performer.getContext();
                // The adhoc activity's input variable map decides which parent values are copied.
                context.readValues( parent.getContext(), adHoc.getInputVariableMap() );

				performer.setPriority( parent.getPriority() );

                performer = (WfProcess)PersistenceHelper.manager.save( performer );
            }

			/**********************************
			 * TRANSITION performer TO "OPEN" *
			 *********************************/
			performer.changeState( WfTransition.START );

			/**********************************
			 * CLOSE SUCCESSFUL TRANSACTION   *
			 **********************************/
			tx.commit();
			tx = null;

			if ( logger.isTraceEnabled() )
				logger.trace( "   createStartAdHocProcess - OUT: performer = " + getOid( performer ) );

            return( performer );
        }
		catch( WTPropertyVetoException serr )
		{
            if ( logger.isDebugEnabled() ) logger.debug( serr.getLocalizedMessage(), serr );
			throw(new WTException(serr));
		}
		finally
		{
			if ( tx != null )
			{
				tx.rollback();
			}
		}

	}// END createStartAdHocProcess(...), WfProcessTemplate method.





    /**
     * planStart and planFinish are stored as time-to-start and deadline before start runs. The row
     * is locked first so another caller cannot start the same process at the same time.
     */
    public WfProcess startProcess( WfProcess process, ProcessData context, long suspendInterval, Timestamp planStart, Timestamp planFinish ) throws WTException
    {
		Transaction tx = null;

		try
		{
			tx = new Transaction();
			tx.start();

            // Lock the WfProcess object.
            PersistenceServerHelper.manager.lock( process, true );

            process.setTimeToStart( planStart );
            process.setDeadline( planFinish );

            process = process.start( context, suspendInterval, false );

            tx.commit();
			tx = null;

            return( process );
        }
        finally
        {
            if ( tx != null )
            {
                tx.rollback();
            }
        }
    }


    public WfProcess startProcessImmediate( WfProcess process, ProcessData context, long suspendInterval ) throws WTException
    {
        // This runs without its own transaction or lock and passes true where startProcess passes
        // false.
        return( process.start( context, suspendInterval, true ) );
    }




    /**
     * Returns a single principal: the first member of the responsible role, or else the process
     * creator. For an activity with no role members, the parent process is asked the same way,
     * using the process's own template role.
     */
    public WTPrincipal getResponsible( WfExecutionObject eo )
    	throws WTException
    {
		// Retrieve the WfActivity's parent WfProcess.
		WfProcess process = null;

		if ( eo instanceof WfProcess )
		{
			process = (WfProcess)eo;
		}
		else
		{
			process = ((WfActivity)eo).getParentProcess();
		}

		// Test to determine if a responsible role has been defined.
		Role role = ( (WfTemplateObject)eo.getTemplate().getObject() ).getResponsibleRole();

		if ( role != null )
		{
			// Compute the responsible participant(s) and return the first.

			// Get the WfProcess's Team.
			Team team = (Team)process.getTeamId().getObject();

			// Look up the principals assigned to the role.
			Enumeration roleMemberRefs = team.getPrincipalTarget( role );

			// A null or empty role assignment falls through to the creator fallback.
			if ( roleMemberRefs != null && roleMemberRefs.hasMoreElements() )
			{
				// Return the first matching principal.
				return( ((WTPrincipalReference)roleMemberRefs.nextElement()).getPrincipal() );
			}
		}

		/*************************************************
		 * No responsible participants were found,       *
		 * we MUST-RETURN the participant who created    *
		 * the WfProcess.                                *
		 *************************************************/

		if ( eo instanceof WfProcess )
		{
			return( ((WfProcess)eo).getCreator().getPrincipal() );
		}
		else if ( eo instanceof WfActivity )
		{
			return( getResponsible( ((WfActivity)eo).getParentProcess() ) );
		}

		throw new WTRuntimeException( "WfExecutionObjects of type \"" + eo.getClass().getName() + "\" are not supported by this method." );
    }

  /**
   * Unlike getResponsible, groups are expanded into their members. The returned enumeration is
   * never null and is never empty for a process or an activity.
   */
  public Enumeration getResponsibleParticipants( WfExecutionObject eo )
        throws WTException
    {
        Enumeration enumeration = null;
		Vector pVector = null;
		Enumeration p1Enum = null;
		Enumeration groupPEnum = null;
		WTGroup group = null;
		WTPrincipal aPrincipal = null;
		WTPrincipalReference pRef = null;

		// Retrieve the WfActivity's parent WfProcess.
		WfProcess process = null;

		if ( eo instanceof WfProcess )
		{
			process = (WfProcess)eo;
		}
		else
		{
			process = ((WfActivity)eo).getParentProcess();
		}

		// Test to determine if a responsible role has been defined.
		Role role = ( (WfTemplateObject)eo.getTemplate().getObject() ).getResponsibleRole();

		if ( role != null )
		{
			// Compute the responsible participant(s) and return.

			// Get the WfProcess's Team.
			Team team = (Team)process.getTeamId().getObject();

			pVector = new Vector();

			// Collect the principals assigned to the role, expanding groups into their members.
			enumeration = team.getPrincipalTarget( role );
			// This assumes getPrincipalTarget returns a non-null enumeration whenever a role is
			// defined.
			while (enumeration.hasMoreElements()) {
				pRef = (WTPrincipalReference)enumeration.nextElement();
				aPrincipal = (WTPrincipal)pRef.getObject();
				if (aPrincipal instanceof WTGroup) {
					group = (WTGroup)aPrincipal;
					groupPEnum = resolveGroup(group);
					addPRefs(pVector, groupPEnum);
				} else {
					pVector.addElement(pRef);
				}
			}
			enumeration = pVector.elements();
		}


		if (enumeration == null || !enumeration.hasMoreElements()) {

			pVector = new Vector();

			/**********************************************
			 * No responsible participants were found,    *
			 * we MUST-RETURN the participant who created *
			 * the WfProcess.                             *
			 **********************************************/
			if ( eo instanceof WfProcess ) {
				// The creator reference is added as is. It is not checked for being a group.
				pVector.addElement( ((WfProcess)eo).getCreator() );
			} else if ( eo instanceof WfActivity ) {
				// For an activity with no participants, the parent process's participants are
				// used. Any groups among them are expanded again here.
				p1Enum = getResponsibleParticipants( ((WfActivity)eo).getParentProcess() );
				while (p1Enum.hasMoreElements()) {
					pRef = (WTPrincipalReference)p1Enum.nextElement();
					aPrincipal = (WTPrincipal)pRef.getObject();

					if (aPrincipal instanceof WTGroup) {
						group = (WTGroup)aPrincipal;
						groupPEnum = resolveGroup(group);
						addPRefs(pVector, groupPEnum);
					} else {
						pVector.addElement(pRef);
					}
				}
			} else {
				throw new WTRuntimeException( "WfExecutionObjects of type \"" + eo.getClass().getName() + "\" are not supported by this method." );
			}
			enumeration = pVector.elements();
		}

        return enumeration;
	}


	public Enumeration getAssociatedProcesses( Persistable pers, WfState pstate )
        throws WTException
    {
        Enumeration enumeration = getAssociatedProcesses( pers, pstate, null );

        return( enumeration );
    }








	/**
	 * <em>Creates an ad-hoc WfProcess instance and associates it with the default
	 * container.</em>
	 *
	 */
	public WfProcess createAdHocProcess( WfTemplateObject template, Object context ) throws WTException
	{
		return( createAdHocProcess( template, context, getDefaultContainer() ) );
    }






	/**
	 * Process and block templates are instantiated directly. Any other template object is first
	 * wrapped in an ad hoc block created in the given container.
	 */
	public WfProcess createAdHocProcess(WfTemplateObject template, Object context, WTContainerRef container )
	    throws WTException
	{
		WfProcess process = null;

		if ( template instanceof WfProcessTemplate || template instanceof WfBlockTemplate )
			process = createProcessInstance( (WfContainerTemplate)template, context, container );
		else
			process = createProcessInstance( createAdHocBlock( template, container ), context, container );

		return( process );
	}





    public URL getRelatedProcessesURL( WTObject persistable ) throws WTException
    {
        Properties properties = new Properties();
        ReferenceFactory rf = new ReferenceFactory();
        // The reference string goes in the URL as "oid", so the target page can find the object
        // again.
        String s = rf.getReferenceString( persistable );
        properties.put( "oid", s );
        properties.put( "action", "AssociatedProcess" );

        return( GatewayURL.getAuthenticatedGateway( null ).getURL( "wt.enterprise.URLProcessor", "URLTemplateAction", null, properties ) );
    }










    /**
     * With firstOnly, the returned vector holds at most one reference. Otherwise it lists
     * processes whose projectRef matches, then execution objects whose context holds a matching
     * Project.
     */
    public Vector whereUsed( ProjectReference pref, boolean firstOnly ) throws WTException
    {
        if ( logger.isTraceEnabled() ) logger.trace( "Enter whereUsed:" + pref.getName() );

		QueryResult qr = null;
        QuerySpec qs = null;
        Vector refs = null;

		// We do two queries.  One for processes whose project reference is the given project,
		// the other to check the context of all execution objects for Project references.
		qs = new QuerySpec( WfProcess.class );
        // The first query matches on the stored project key, so a dangling reference that cannot
        // be resolved would fail at getObject before the query runs.
        SearchCondition sc = new SearchCondition( WfProcess.class, "projectRef.key", "=", getOid( (Project)pref.getObject() ) );

        qs.appendWhere( sc, 0 );

        qr = PersistenceServerHelper.manager.query( qs );

		// Compute the vector of ObjectReferences that use the ProjectReference argument.
		refs = new Vector();

		while ( qr.hasMoreElements() )
        {
            refs.addElement( ObjectReference.newObjectReference( (WfProcess)qr.nextElement() ) );

			// Optimize query if the caller only wanted to know if the object is used.
			if ( firstOnly )
			{
				if ( logger.isTraceEnabled() )
					logger.trace( "Exit whereUsed: " + pref.getName() + ".  Found first occurrence of Engine objects that use this project." );

				return( refs );
			}
        }

		if ( logger.isTraceEnabled() )
			logger.trace( "Found " + refs.size() + " WfProcess objects with Project used in the ProjectReference attribute" );

		//----------------------------------------
		//	Iterate through WfExecutionObjects and
		//	check context for references.
		//----------------------------------------
		qs = null;
		// The second pass reads every execution object with no condition, so its cost grows with
		// the total number of workflow objects.
		qs = new QuerySpec( WfExecutionObject.class );
        qr = null;
        qr = PersistenceServerHelper.manager.query( qs );

		while ( qr.hasMoreElements() )
        {
            WfExecutionObject proc = (WfExecutionObject)qr.nextElement();

			// Objects already found by the projectRef query are skipped, so the vector holds no
			// duplicates across the two passes.
			if ( !refs.contains( ObjectReference.newObjectReference( proc ) ) )
			{
				ProcessData context = proc.getContext();

				String[] name = context.getNames();

				for ( int i = 0; i < name.length; i++ )
				{
					boolean valueFound = true;
					Object value = null;

					// A context variable whose value cannot be read is skipped rather than
					// aborting the search.
					try{
						value = context.getValue( name[i] );
					}
					catch( WTRuntimeException ex )
					{
						if ( logger.isDebugEnabled() ) logger.debug( ex.getLocalizedMessage(), ex );

						// Skip this variable.
						valueFound = false;
					}

					if ( valueFound )
					{
						if ( value instanceof Project )
						{
							// Projects are compared by their toString form, not by reference or
							// key.
							if ( value.toString().equals( pref.getObject().toString() ) )
							{
								// Set index to avoid duplicates.
								i = name.length;
								refs.addElement( ObjectReference.newObjectReference( proc ) );

								// Optimize query if the caller only wanted to know if the object is used.
								if ( firstOnly )
								{
									if ( logger.isDebugEnabled() )
										logger.debug( "Exit whereUsed: " + pref.getName() + ".  Found first occurrence of Engine objects that use this project." );

									return( refs );
								}
							}
						}
					}
				}
			}
        }

        if ( logger.isDebugEnabled() ) logger.debug( "Exit whereUsed: " + pref.getName() + ".  Found " + refs.size() + "uses." );

        return( refs );
    }


    public Vector whereUsed( TeamTemplateReference teamRef, boolean firstOnly )
        throws WTException
    {
		return null;
	}




	/**
	 * The process and every step returned by getProcessSteps are updated in one transaction, so
	 * either all take the new configuration or none do.
	 */
	public void changeEventConfiguration( WfProcess container, WfEventConfiguration eventConfiguration )
		throws WTException
	{
		Transaction tx = null;
   
		try
		{
			tx = new Transaction();
			tx.start();

			// Set the event configuration and save.
			container.setEventConfiguration( eventConfiguration );
			PersistenceHelper.manager.save( container );

			Enumeration e = getProcessSteps( container, null );

			while ( e.hasMoreElements() )
			{
				WfActivity activity = (WfActivity)e.nextElement();
				activity.setEventConfiguration( eventConfiguration );
				PersistenceHelper.manager.save( activity );
			}

			tx.commit();
			tx = null;
		}
		finally
		{
			if ( tx != null )
				tx.rollback();
		}

	}


	public void deleteProcess( WfProcess process ) throws WTException
	{
		// Access is checked as the caller before switching to administrator, so a caller without
		// delete permission fails here and nothing is deleted.
		AccessControlHelper.manager.checkAccess( process, AccessPermission.DELETE );

		// Once the caller's delete permission is checked, the delete runs as administrator.
		SessionContext previous = SessionContext.newContext();

		try
		{
			SessionHelper.manager.setAdministrator();

			// The process is refreshed under the administrator context before delete, so the
			// delete works on the stored version.
			process = (WfProcess)PersistenceHelper.manager.refresh( process );
			PersistenceHelper.manager.delete( process );
		}
		finally
		{
			// The caller's session context is restored even if refresh or delete throws.
			SessionContext.setContext( previous );
		}
	}


	public void terminateObjectsRunningWorkflows( Persistable pers ) throws WTException
	{
		if ( logger.isTraceEnabled() )
			logger.trace( "terminateObjectsRunningWorkflows for (Persistable) object - IN" );

		// Terminating is skipped unless the TERMINATE_OBJECTS_RUNNING_WORKFLOWS setting is on and
		// the object is a primary business object. Only OPEN processes are terminated.
		if ( TERMINATE_OBJECTS_RUNNING_WORKFLOWS && isPrimaryBusinessObject( pers ) )
		{
			Enumeration e = getAssociatedProcesses( pers, WfState.OPEN );

			while ( e.hasMoreElements() )
			{
				WfProcess process = (WfProcess)e.nextElement();
				// Each termination goes through the service one process at a time. The collection
				// overload uses queueStateChange instead.
				WfEngineHelper.service.changeState( process, WfTransition.TERMINATE );

				if ( logger.isTraceEnabled() )
					logger.trace( "Terminating " + process.getName() + " workflow.  Workflow state was " + process.getState().toString() );
			}
		}
	}


	public void terminateObjectsRunningWorkflows( WTCollection collPersist ) throws WTException
	{
		// When the method context asks to delete workflows, processes in every state are terminated.
		Boolean deleteWorkflows = (Boolean)MethodContext.getContext().get( "DeleteWorkFlows" );
		// A missing or FALSE DeleteWorkFlows entry counts as false.
		boolean allStates = deleteWorkflows != null && deleteWorkflows;

		// DeleteWorkFlows forces termination even when the TERMINATE_OBJECTS_RUNNING_WORKFLOWS
		// setting is off.
		if ( allStates || TERMINATE_OBJECTS_RUNNING_WORKFLOWS )
		{
			if ( logger.isTraceEnabled() )
				logger.trace( "terminateObjectsRunningWorkflows for collection - IN" );

			WTCollection pbos = getPrimaryBusinessObjects( collPersist );

			if ( logger.isTraceEnabled() )
				logger.trace( "    " + pbos.size() + " objects are potential primaryBusinessObjects" );

			// No process query is made when the collection holds no primary business objects.
			if ( pbos.size() > 0 )
			{
				WTArrayList processes;

				if ( allStates )
					processes = (WTArrayList)getAssociatedProcesses( pbos, null );
				else
					processes = (WTArrayList)getAssociatedProcesses( pbos, WfState.OPEN );

				queueStateChange( processes, WfTransition.TERMINATE, false, true );
			}

			if ( logger.isTraceEnabled() )
				logger.trace( "terminateObjectsRunningWorkflows for collection - OUT" );
		}
	}

}
