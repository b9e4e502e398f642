package wt.team;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.dataservice.SQLServer;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamManaged;
import wt.lifecycle.LifeCycleHelper;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ClassViewExpression;
import wt.query.ConstantExpression;
import wt.query.KeywordExpression;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**	Implements TeamServiceSvr.
*
*/
public class StandardTeamService
extends StandardManager
implements TeamServiceSvr, TeamService, Serializable
{
    /**
     * When set, the roles of the affected teams are augmented again after a user is replaced.
     */
    private static final boolean RERESOLVE_CONTAINER_TEAM;

    /**
     * Chooses how deleteRolePrincipalMaps removes a principal: clear it in maps where it is a
     * role's only member, or delete only the non-team maps.
     */
    private static final boolean PRESERVE_ROLE;

    private static final Logger logger;

    static
    {
        logger = LogR.getLogger("wt.team");
    }

    /**
     * Replace user in all workflow teams of the container they are a member of.
    **/
    private void replaceUser(ContainerTeamManaged ctm, WTUser oldUser, WTUser newUser)
    throws WTException
    {
        if (logger.isTraceEnabled())
            logger.trace("Entering replaceUser for " + oldUser.getName());
        Transaction trx = new Transaction();
        // Access enforcement is off so maps of teams the caller cannot see are still changed; the
        // previous setting is restored in finally.
        boolean isEnabled = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            trx.start();
            Enumeration enumeration = findWorkflowTeams(oldUser, ctm);
            Object r1role = null, rpm = null, participant = null;
            Hashtable htTeam = new Hashtable();

            while (enumeration.hasMoreElements())
            {

                RolePrincipalMap map = (RolePrincipalMap)enumeration.nextElement();
                // The holder is cast to Team; the query only returns maps whose holder id is a
                // team id of a TeamManaged object in the container.
                Team teamIn = (Team) PersistenceHelper.manager.navigate(map,"theWTRoleHolder2",RolePrincipalLink.class,true).nextElement();

                // Each team is kept once by its id, so augmentRoles runs once per team even when
                // the old user holds several roles in it.
                if (htTeam.get(teamIn.getPersistInfo().getObjectIdentifier().idAsString()) == null)
                    htTeam.put(teamIn.getPersistInfo().getObjectIdentifier().idAsString(),teamIn);

                // check if new user is already part of this team. If so, just delete the old role principal map
                if(findRolePrincipalMap(map.getRole(), newUser, teamIn).hasMoreElements())
                {
                    PersistenceHelper.manager.delete(map);
                }
                else{
                // The map is refreshed before the participant is changed so the save works on its
                // current persisted state.
                RolePrincipalMap rpm2 = (RolePrincipalMap) PersistenceHelper.manager.refresh(map);
                rpm2.setPrincipalParticipant(WTPrincipalReference.newWTPrincipalReference(newUser));
                PersistenceHelper.manager.save( rpm2 );
            }
            }

            // Roles are augmented only after every map has been changed, once for each distinct
            // team collected above.
            if (RERESOLVE_CONTAINER_TEAM)
            {
                Enumeration teams = htTeam.elements();

                while (teams.hasMoreElements())
                {
                    Team team = (Team)teams.nextElement();
                    LifeCycleHelper.service.augmentRoles(team);
                }
            }
            trx.commit();
            // Clearing trx after commit keeps the finally block from rolling back a committed
            // transaction.
            trx = null;
            if (logger.isTraceEnabled())
                logger.debug("exiting replaceUser for " + oldUser.getName());
        }
        catch (WTPropertyVetoException wtpve)
        {
            throw new WTException(wtpve);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(isEnabled);
            if (trx != null) trx.rollback();
        }
    }

    /**
     * Get the role principal maps of the user in the workflow teams of the container
     * @param wtUser
     * @param wtContainer
     * @exception WTException
     * @return Enumeration of RolePrincipalMap
     */
    private static Enumeration findWorkflowTeams(WTUser wtUser, WTContainer wtContainer)
    throws WTException
    {
        if (logger.isTraceEnabled())
            logger.debug("entering findWorkflowTeams for " + wtUser.getName() + " in " + wtContainer.getName());
        QueryResult output = null;

        Datastore datastore = DataServiceFactory.getDefault().getDatastore();
        SubSelectExpression subselect = null;

        // On SQL Server the ids of the contained objects are read first and passed as an id list.
        // Other datastores use one subselect over a class view.
        if (datastore instanceof SQLServer)
        {
            QuerySpec qs1 = new QuerySpec();
            int ii1 = qs1.appendClassList(WTContained.class, false);
            qs1.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", ii1, false);
            qs1.appendWhere(WTContainerHelper.getWhereContainerIs(WTContainerRef.newWTContainerRef(wtContainer)), ii1);

            output = PersistenceServerHelper.manager.query(qs1);
            long[] theIds = null;
            if (output != null)
            {
                if (output.hasMoreElements())
                {
                    // The array is sized from the result count, and each id is read from the first
                    // column as a BigDecimal.
                    theIds = new long[output.size()];

                    int i=0;
                    while(output.hasMoreElements())
                    {
                        Object obj[] = (Object[])output.nextElement();
                        theIds[i] = ((BigDecimal)obj[0]).longValue();
                        i++;
                    }
                }

                QuerySpec subQs = new QuerySpec();
                int subcls = subQs.appendClassList(TeamManaged.class, false);
                subQs.appendSelectAttribute("teamId.key.id", subcls, false);
                subQs.appendWhere(new SearchCondition(TeamManaged.class, "thePersistInfo.theObjectIdentifier.id", theIds, false ));
                subQs.setAdvancedQueryEnabled(true);
                subselect = new SubSelectExpression(subQs);

                QuerySpec qs = new QuerySpec();
                qs.setAdvancedQueryEnabled(true);
                qs.appendClassList(RolePrincipalMap.class, true);

                qs.appendWhere(new SearchCondition(RolePrincipalMap.class,
                "principalParticipant.key", "=",
                PersistenceHelper.getObjectIdentifier(wtUser)));
                qs.appendAnd();

                ClassAttribute ca = new ClassAttribute(RolePrincipalMap.class,
                "theWTRoleHolder2Reference.key.id");
                qs.appendWhere(new SearchCondition(ca, "IN", subselect));
                output = PersistenceHelper.manager.find(qs);
            }

        }
        else
        {

            QuerySpec qs1 = new QuerySpec();
            // The view is limited to TeamManaged classes that also implement WTContained, so the
            // container condition can be applied to it.
            ClassViewExpression classviewex = new ClassViewExpression(TeamManaged.class);
            List list = new ArrayList(1);
            list.add(WTContained.class);
            classviewex.setIncludedInterfaces(list);
            int teamidx = qs1.appendFrom(classviewex);
            qs1.appendSelectAttribute("teamId.key.id", teamidx, false);

            ClassAttribute cat = new ClassAttribute(TeamManaged.class, "thePersistInfo.theObjectIdentifier.id");
            qs1.appendWhere(WTContainerHelper.getWhereContainerIs(WTContainerRef.newWTContainerRef(wtContainer)), teamidx);
            qs1.setAdvancedQueryEnabled(true);
            subselect = new SubSelectExpression(qs1);

            QuerySpec qs = new QuerySpec();
            qs.setAdvancedQueryEnabled(true);
            qs.appendClassList(RolePrincipalMap.class, true);

            qs.appendWhere(new SearchCondition(RolePrincipalMap.class,
            "principalParticipant.key", "=",
            PersistenceHelper.getObjectIdentifier(wtUser)));
            qs.appendAnd();

            ClassAttribute ca = new ClassAttribute(RolePrincipalMap.class,
            "theWTRoleHolder2Reference.key.id");
            qs.appendWhere(new SearchCondition(ca, "IN", subselect));
            output = PersistenceHelper.manager.find(qs);
        }

        // Only the RolePrincipalMap in the first column of each row is kept. The returned
        // enumeration walks this filled vector, not the live query result.
        Vector result = new Vector(output.size());

        while (output.hasMoreElements())
        {
            Object obj[] = (Object[])output.nextElement();
            result.add((Persistable)obj[0]);
        }
        return result.elements();
    }

    /**
     * Changes the administrative domain of the referenced team
     * @param admindomainref
     * @param teamref
     * @exception WTException
     */
    private static void changeAdministrativeDomain(AdminDomainRef admindomainref, TeamReference teamref)
    throws WTException
    {
        Transaction trx = new Transaction();
        try
        {
            trx.start();
            boolean isEnabled = SessionServerHelper.manager.setAccessEnforced(false);
            try
            {
                Team wtteam = (Team)teamref.getObject();
                // The team is locked and then refreshed, so the domain change is applied to the
                // state read under the lock.
                PersistenceServerHelper.manager.lock( wtteam, true );
                wtteam = (Team) PersistenceHelper.manager.refresh( wtteam );
                AdministrativeDomainHelper.manager.changeAdministrativeDomain(wtteam, admindomainref);
            }
            finally
            {
                // Access enforcement is restored before commit, and also when the domain change
                // throws.
                SessionServerHelper.manager.setAccessEnforced(isEnabled);
            }
            trx.commit();
            trx = null;
        }
        finally
        {
            if (trx != null) trx.rollback();
        }
    }


    /**
     * Removes the principal from its role principal maps. In case of PRESERVE_ROLE
     * the maps where the principal is the only member of a role keep the role with
     * the principal cleared and the other maps are deleted; otherwise the collected
     * maps of role holders that are not teams are deleted.
     * @param p
     * @exception WTException
     */
    private void deleteRolePrincipalMaps(WTPrincipal p)
    throws WTException
    {
        Transaction trx = new Transaction();
        long startProcess=System.currentTimeMillis();
        logger.trace("wt.team.StandardTeamService.deleteRolePrincipalMaps Started..."+startProcess);
        // Disable access enforcement when scanning for role-principal maps
        boolean isEnabled = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            trx.start();
            // This runs in both modes. It updates container teams and team templates, and its id
            // set is only used when PRESERVE_ROLE is off.
            Set ttDelSet = updateRPMWhichisNotRealtedWithTeam(p);

            // The update runs before the delete. The cleared maps no longer reference p, so the
            // delete query cannot pick them up.
            if (PRESERVE_ROLE)
            {
                ClassTableExpression cte = new ClassTableExpression( RolePrincipalMap.class );
                // The principal reference is cleared in all three columns (class name, id and the
                // participant column), while the map and its role stay in place.
                UpdateColumnExpression updateRPMcol1 = new UpdateColumnExpression(
                new ClassAttribute(RolePrincipalMap.class, "principalParticipant.key.classname"), 
                KeywordExpression.Keyword.NULL.newKeywordExpression(String.class));

                UpdateColumnExpression updateRPMcol2 = new UpdateColumnExpression(
                new ClassAttribute(RolePrincipalMap.class, "principalParticipant.key.id"),
                KeywordExpression.Keyword.NULL.newKeywordExpression(Long.class));

                UpdateColumnExpression updateRPMcol3 = new UpdateColumnExpression(
                new ClassAttribute(RolePrincipalMap.class, "principalParticipant"),
                KeywordExpression.Keyword.NULL.newKeywordExpression(Boolean.class));

                // Selects p's maps that are the only map in their role of that role holder (count
                // = 1).
                SearchCondition sc = new SearchCondition(new ClassAttribute(RolePrincipalMap.class,
                "thePersistInfo.theObjectIdentifier.id"),"IN",
                new SubSelectExpression(getQuerySpecToDeleteRPMRetaledtoTeam(p,true)));
                long start=System.currentTimeMillis();
                UpdateBatchSpec ubsRPM = new UpdateBatchSpec(cte, sc, new UpdateColumnExpression[]{
                    updateRPMcol1,
                    updateRPMcol2,
                    updateRPMcol3
            });
                int cnt = PersistenceServerHelper.manager.execute(ubsRPM);
                long end=System.currentTimeMillis();

                logger.trace("wt.team.StandardTeamService.deleteRolePrincipalMaps UpdateBatchSpec Cnt.."+cnt+
                "\nTotal time in UpdateBatchSpec EndTime :: "+(end-start));

                cte =  new ClassTableExpression( RolePrincipalMap.class );
                sc = new SearchCondition(new ClassAttribute(RolePrincipalMap.class,
                "thePersistInfo.theObjectIdentifier.id"),"IN",
                new SubSelectExpression(getQuerySpecToDeleteRPMRetaledtoTeam(p,false)));

                DeleteBatchSpec dbsRPM = new DeleteBatchSpec(cte, sc);
                start=System.currentTimeMillis();
                cnt = PersistenceServerHelper.manager.execute(dbsRPM);
                end=System.currentTimeMillis();
                logger.trace("wt.team.StandardTeamService.deleteRolePrincipalMaps DeleteBatchSpec Cnt.."
                        + cnt + "\nTotal time in DeleteBatchSpec EndTime :: "+ (end-start));

            }
            else
            {
                // With PRESERVE_ROLE off, only the maps collected for non-team role holders are
                // deleted here.
                if(ttDelSet.size() > 0)
                {
                    DeleteBatchSpec deleteSpec = new DeleteBatchSpec();
                    deleteSpec.setTarget(new ClassTableExpression(RolePrincipalMap.class));
                    int idx = 0;
                    Iterator it = ttDelSet.iterator();
                    // Ids are deleted in IN lists of at most 50000. For example, 120000 ids give
                    // two full batches of 50000 and a final batch of 20000.
                    Long[] longArray = new Long[50000];
                    while(it.hasNext())
                    {
                        // When the array is full, the current id is not read in this pass. It is
                        // read on the next iteration, after the batch has been flushed.
                        if(idx < 50000)
                        {
                            longArray[idx] = (Long)it.next();
                            idx++;
                        }
                        else
                        {
                            idx = 0;
                            // The same spec object is reused, and only its where clause is
                            // replaced for each batch.
                            DeleteBatchSpec deleteSpec1 = deleteSpec;
                            deleteSpec1.setWhere(new SearchCondition(new ClassAttribute(RolePrincipalMap.class, "thePersistInfo.theObjectIdentifier.id"),
                            "IN",
                            new ArrayExpression(longArray, longArray.length)));
                            logger.trace("The deleteSpec1::" + deleteSpec1);
                            long start=System.currentTimeMillis();
                            int cnt  = PersistenceServerHelper.manager.execute(deleteSpec1);
                            long end=System.currentTimeMillis();
                            logger.trace("For Non Team Cnt(" + idx + ")::" + cnt +
                            "\nTotal time in DeleteBatchSpec EndTime :: "+(end-start));
                            //cnt holds number deleted
                            longArray = new Long[50000];
                        }

                    }//while
                    if(idx > 0)
                    {
                        deleteSpec.setWhere(new SearchCondition(new ClassAttribute(RolePrincipalMap.class, "thePersistInfo.theObjectIdentifier.id"),
                        "IN",
                        new ArrayExpression(longArray, idx)));
                        logger.trace("The deleteSpec::" + deleteSpec);
                        long start=System.currentTimeMillis();
                        int cnt  = PersistenceServerHelper.manager.execute(deleteSpec);
                        long end=System.currentTimeMillis();
                        logger.trace("FOr Non Team Cnt(" + idx + ")::" + cnt +
                        "\nTotal time in DeleteBatchSpec EndTime :: "+(end-start));
                        //cnt holds number deleted
                    }
                }//if
            }
            trx.commit();
            trx = null;
        }
        catch (WTPropertyVetoException wtpve)
        {
            if (logger.isDebugEnabled())
                logger.debug(wtpve.getLocalizedMessage(), wtpve);
            throw new WTException(wtpve);
        }
        finally
        {
            // The transaction is rolled back before access enforcement is restored.
            if (trx != null) trx.rollback();
            SessionServerHelper.manager.setAccessEnforced(isEnabled);
        }
        long endProcess=System.currentTimeMillis();
        logger.trace("wt.team.StandardTeamService.deleteRolePrincipalMaps Update/delete Done..."+endProcess+
        "\nTotal time in StandardTeamService.deleteRolePrincipalMap :: "+(endProcess-startProcess));

    }

    /**    This method builds a QuerySpec for the RolePrincipalMaps of the principal
    *    whose role holder is not a wt.team.Team.
    * *@param p
    *    *@return QuerySpec
    */
    private QuerySpec getQuerySpecForRPMNotRetaledtoTeam(WTPrincipal p)
    throws WTException, WTPropertyVetoException
    {
        QuerySpec qs = new QuerySpec();
        int idx = qs.appendClassList(RolePrincipalMap.class, true);
        qs.appendWhere(new SearchCondition(RolePrincipalMap.class,
        "principalParticipant.key", "=", PersistenceHelper.getObjectIdentifier(p)),new int[]{idx});

        qs.appendAnd();
        // specify that we don't want workflow roles which are a part of a team
        qs.appendWhere(new SearchCondition(RolePrincipalMap.class, "theWTRoleHolder2Reference.key.classname",
        "NOT LIKE", "wt.team.Team"),new int[]{idx});
        logger.trace("wt.team.StandardTeamService.getQuerySpecForRPMNotRetaledtoTeam Query is :: "+qs.toString());
        return qs;
    }

    /**
     * Calls updateReadOnlyContainerTeam or updateReadOnlyTeamTemplate for the principal's
     * maps whose role holder is not a team, and returns the ids of the maps to delete.
     */
    private Set updateRPMWhichisNotRealtedWithTeam(WTPrincipal p)
    throws WTException, WTPropertyVetoException
    {
        long startTime = System.currentTimeMillis();
        logger.trace("wt.team.StandardTeamService.updateRPMWhichisNotRealtedWithTeam Started..." + startTime);
        ReferenceFactory refFactory = new ReferenceFactory();
        QueryResult rpmResults = PersistenceServerHelper.manager.query(getQuerySpecForRPMNotRetaledtoTeam(p));
        // Sized so that all rows fit without rehashing at the default 0.75 load factor. For
        // example, 300 rows give a capacity of 401.
        Set ttDelSet = new HashSet((int)(rpmResults.size() / .75) + 1);
        logger.trace("rpmResults Size..." + rpmResults.size());
        long uid = PersistenceHelper.getObjectIdentifier(p).getId();
        while(rpmResults.hasMoreElements()) 
        {
            Object[] curObj = (Object[]) rpmResults.nextElement();
            RolePrincipalMap map = (RolePrincipalMap) curObj[0];
            if(map == null)
            {
                logger.trace("RPM is null...");
                continue;
            }
            //Check only for given PrincipalParticipant
            if( map.getPrincipalParticipant().getObjectId().getId() != uid)
            {
                continue;
            }
            WTRoleHolder2 roleHolder = null;
            // A role holder that cannot be resolved throws WTRuntimeException. The map is then
            // logged and skipped.
            try
            {
                roleHolder = map.getWTRoleHolder2();
            }
            catch(WTRuntimeException wtre)
            {
                logger.trace("StandardTeamService:WTRoleHolder for roleprincipalmap "
                + map + " does not exist");
                if (logger.isDebugEnabled())
                {
                    logger.debug(wtre.getLocalizedMessage(), wtre);
                }
            }
            if(roleHolder == null)
            {
                logger.trace("roleHolder is null...");
                continue;
            }

            long rolePrincipalMapId = map.getPersistInfo().getObjectIdentifier().getId();
            if(roleHolder instanceof ContainerTeam)
            {
                // Container team maps are handled only for principals that are not a WTUser. A
                // user's maps in container teams are neither updated here nor put in the delete
                // set.
                if (! (p instanceof WTUser))
                {
                    updateReadOnlyContainerTeam(
                    (ContainerTeam)roleHolder,
                    map,
                    null,
                    false);
                    logger.trace(roleHolder + " is container Team");
                    logger.trace("RPM added into finalDelSet..." + rolePrincipalMapId);
                    ttDelSet.add(new Long(rolePrincipalMapId));
                }
            }
            else if(roleHolder instanceof TeamTemplate)
            {
                // Team template maps are updated with the map's role and put in the delete set for
                // any principal.
                updateReadOnlyTeamTemplate(
                ((TeamTemplate)roleHolder),
                map,
                map.getRole(),
                false);
                logger.trace(roleHolder + " is Team Template");
                logger.trace("RPM added into finalDelSet..." + rolePrincipalMapId);
                ttDelSet.add(new Long(rolePrincipalMapId));
            }
        }//while     
        long endTime = System.currentTimeMillis();
        logger.trace("wt.team.StandardTeamService.updateRPMWhichisNotRealtedWithTeam "+ endTime
        + "\nTotal time in StandardTeamService.updateRPMWhichisNotRealtedWithTeam :: "
        + (endTime - startTime));

        return ttDelSet;
    }

    /**
     * Builds a query for the ids of the principal's role principal maps whose role and
     * role holder have only this map (zeroCriteria true) or more than one map (zeroCriteria false).
     * @param p
     * @param zeroCriteria
     * @return the query spec
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    private QuerySpec getQuerySpecToDeleteRPMRetaledtoTeam(WTPrincipal p,boolean zeroCriteria)
    throws WTException, WTPropertyVetoException
    {
        // The inner query joins RolePrincipalMap with itself. For each of p's maps (rpmclass2) it
        // matches every map (rpmclass1) with the same role and role holder. The rows are grouped
        // by role and holder id, so COUNT is the number of maps in that role of that holder.
        QuerySpec outerQs = new QuerySpec();
        QuerySpec innerQs = new QuerySpec();
        // The inner aliases get their own prefix so they stay distinct from the outer query's
        // aliases.
        innerQs.getFromClause().setAliasPrefix("temp");
        
        int rpmclass1 = innerQs.appendFrom(new ClassViewExpression(RolePrincipalMap.class));
        int rpmclass2 = innerQs.appendFrom(new ClassViewExpression(RolePrincipalMap.class));
  
        String theWTRoleHolder2IDAttName = "theWTRoleHolder2Reference.key.id";

        //Get the COUNT
		SQLFunction countSQLFunction = SQLFunction.newSQLFunction("COUNT", new ClassAttribute(RolePrincipalMap.class,"theWTRoleHolder2Reference.key.id"));
		countSQLFunction.setColumnAlias("t_cnt");
		innerQs.appendSelect(countSQLFunction, rpmclass2, false);

		innerQs.appendSelect(new ClassAttribute(RolePrincipalMap.class, "role"), rpmclass2, false);
	    innerQs.appendSelect(new ClassAttribute(RolePrincipalMap.class, "theWTRoleHolder2Reference.key.id"), rpmclass2, false);
	    
        
        innerQs.appendWhere(new SearchCondition(RolePrincipalMap.class,"principalParticipant.key", "=",	PersistenceHelper.getObjectIdentifier(p)),
        new int[]{rpmclass2});

        innerQs.appendAnd();
        innerQs.appendWhere(new SearchCondition(RolePrincipalMap.class,"role", RolePrincipalMap.class,"role"),
              new int[]{rpmclass1, rpmclass2});
        innerQs.appendAnd();
        innerQs.appendWhere(new SearchCondition(RolePrincipalMap.class,theWTRoleHolder2IDAttName, RolePrincipalMap.class, theWTRoleHolder2IDAttName),
              new int[]{rpmclass1, rpmclass2 });

        innerQs.appendGroupBy(new ClassAttribute(RolePrincipalMap.class, "role"), rpmclass2, false);
        innerQs.appendGroupBy(new ClassAttribute(RolePrincipalMap.class, "theWTRoleHolder2Reference.key.id"), rpmclass2, false);
        
        if(zeroCriteria)
        {
            // Count 1: p is the only member of the role on that holder. A role with p and two
            // others counts 3 and falls under the other branch.
            innerQs.appendHaving(new SearchCondition(countSQLFunction, "=", new ConstantExpression(new Integer(1))),new int[]{rpmclass2});
 		}
        else
        {
		   innerQs.appendHaving(new SearchCondition(countSQLFunction, ">", new ConstantExpression(new Integer(1))),new int[]{rpmclass2});
        }

        //Build the outerQuery
        int outsideclass = outerQs.appendFrom(new ClassViewExpression(RolePrincipalMap.class));
        // The outer query joins the grouped rows back to RolePrincipalMap on role and holder id to
        // return map ids.
        int inneridx = outerQs.appendFrom(new SubSelectExpression(innerQs));
        Class inCls = outerQs.getClassAt(inneridx);
		String subClassAlias = outerQs.getFromClause().getAliasAt(inneridx);
		outerQs.setAdvancedQueryEnabled(true);
		outerQs.setQueryLimit(-1);

		outerQs.appendSelect(new ClassAttribute(RolePrincipalMap.class, "thePersistInfo.theObjectIdentifier.id"), outsideclass, false);

		//Compare the Role
        outerQs.appendWhere(new SearchCondition(RolePrincipalMap.class, "role", inCls, "role"),new int[]{outsideclass,inneridx});
        outerQs.appendAnd();

        //Compare the InCls Role Holder Id
        outerQs.appendWhere(new SearchCondition(RolePrincipalMap.class,theWTRoleHolder2IDAttName,
                inCls, theWTRoleHolder2IDAttName),new int[]{outsideclass, inneridx});

		outerQs.appendAnd();

		// Without this condition, the join on role and holder would also return the other members'
		// maps of the same role.
		outerQs.appendWhere(new SearchCondition(RolePrincipalMap.class,
		"principalParticipant.key", "=",PersistenceHelper.getObjectIdentifier(p)),
		new int[]{ outsideclass});

        logger.trace("wt.team.StandardTeamService.getQuerySpecToDeleteRPMRetaledtoTeam("+zeroCriteria+") Query is :: "+outerQs.toString());
        return outerQs;
    }

}
