package wt.team;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.cache.ReferenceCache;
import wt.fc.collections.CollectionContainsDeletedException;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamReference;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.project.Role;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ClassViewExpression;
import wt.query.CompositeWhereExpression;
import wt.query.LogicalOperator;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.WfProcess;

public class StandardTeamService extends StandardManager implements TeamServiceSvr, TeamService, Serializable
{
    private static int TEAM_CHUNKSIZE;

    private static final Logger logger = LogR.getLogger("wt.team");

    /**
     * Deletes every RolePrincipalMap whose role holder is the given team with a single batch
     * delete, without loading the maps. The finally block rolls back unless commit was reached.
     */
    private static void deleteRolePrincipalMaps(wt.team.Team team)
        throws WTException
    {
        Transaction transaction;
        transaction = new Transaction();
        try
        {
            String holderKey = "theWTRoleHolder2Reference.key";
            DeleteBatchSpec deleteSpec = new DeleteBatchSpec();
            deleteSpec.setTarget(new ClassTableExpression(wt.team.RolePrincipalMap.class));
            deleteSpec.setWhere(new SearchCondition(wt.team.RolePrincipalMap.class, holderKey, "=", wt.fc.PersistenceHelper.getObjectIdentifier(team)));
            wt.fc.PersistenceServerHelper.manager.execute(deleteSpec);
            transaction.commit();
            transaction = null;
        }
        catch(WTPropertyVetoException e)
        {
            if(logger.isDebugEnabled())
                logger.debug(e.getLocalizedMessage(), e);
            throw new WTException(e);
        }
        finally
        {
            if(transaction != null)
                transaction.rollback();
        }
    }

    /**
     * For each role in membersToRemove that also has a list in members, a non-empty chosen list is
     * removed from the members list, which changes the caller's list. One OR term (principal AND
     * role) is then appended for each member that remains. An empty chosen list is instead filled
     * with all members of that role, and no term is added. For example, members R=[a,b,c] with
     * chosen R=[a] leaves R=[b,c] and adds terms for b and c. With chosen R=[], chosen becomes
     * [a,b,c].
     */
    private CompositeWhereExpression buildRemoveMembersWhereClause(Map membersToRemove, Map members, CompositeWhereExpression criMembersToRemove)
        throws WTException
    {
        if(logger.isTraceEnabled())
            logger.trace("Entering buildRemoveMembersWhereClause");
        java.util.Iterator roleIterator = membersToRemove.keySet().iterator();
        while(roleIterator.hasNext()) 
        {
            Role role = (Role)roleIterator.next();
            if(members.get(role) != null)
            {
                List vecRoleChosen = (List) membersToRemove.get(role);
                List vecRole = (java.util.List)members.get(role);
                if(vecRoleChosen.size() > 0)
                {
                    vecRole.removeAll(vecRoleChosen);
                    for(int i = 0; i < vecRole.size(); i++)
                    {
                        WTPrincipalReference principalReference = (WTPrincipalReference)vecRole.get(i);
                        // The OR expression is created only when the first term is needed, so null
                        // is returned if criMembersToRemove came in null and no term was added.
                        if(criMembersToRemove == null)
                        {
                            criMembersToRemove = new CompositeWhereExpression();
                            criMembersToRemove.setOperator(LogicalOperator.OR);
                        }
                        CompositeWhereExpression memberExpression = new CompositeWhereExpression();
                        memberExpression.setOperator(LogicalOperator.AND);
                        memberExpression.append(new SearchCondition(RolePrincipalMap.class, "principalParticipant.key", "=", (ObjectIdentifier)principalReference.getKey()));
                        memberExpression.append(new SearchCondition(RolePrincipalMap.class, "role", "=", role));
                        criMembersToRemove.append(memberExpression);
                    }

                    continue;
                }
                vecRoleChosen.addAll(vecRole);
            }
        }
        if(logger.isTraceEnabled())
            logger.trace("Exiting buildRemoveMembersWhereClause");
        return criMembersToRemove;
    }

    /**
     * A principal is added only when it is non-null, so a null principal for a new role adds no
     * key. Values are Vectors. The table passed in is changed and then returned.
     */
    private Hashtable addToHash(Hashtable rolePrincipalHash, Role role, WTPrincipalReference principalReference)
    {
        java.util.Vector vector = new Vector();
        if(rolePrincipalHash.get(role) == null)
        {
            if(principalReference != null)
            {
                vector = new Vector();
                vector.addElement(principalReference);
                rolePrincipalHash.put(role, vector);
            }
        } else
        if(principalReference != null)
            ((java.util.Vector)rolePrincipalHash.get(role)).addElement(principalReference);
        return rolePrincipalHash;
    }

    /**
     * A role with no entry is left alone. A Vector emptied by removal stays in the table.
     */
    private Hashtable removeFromHash(Hashtable rolePrincipalHash, Role role, WTPrincipalReference principalReference)
    {
        java.util.Vector vector = new Vector();
        if(rolePrincipalHash.get(role) == null)
            return rolePrincipalHash;
        if(principalReference != null)
            ((java.util.Vector)rolePrincipalHash.get(role)).removeElement(principalReference);
        return rolePrincipalHash;
    }

    /**
     * Output is produced only at trace level. A role with a null list prints only its role line.
     */
    private void printResults(Map members)
    {
        if(logger.isTraceEnabled())
        {
            java.util.Iterator roleIterator = members.keySet().iterator();
            while(roleIterator.hasNext())
            {
                Role role = (Role)roleIterator.next();
                logger.trace("\t Role: " + role.toString());
                java.util.List list = (java.util.List)members.get(role);
                if(list != null)
                {
                    for(java.util.Iterator objectIterator = list.iterator(); objectIterator.hasNext(); logger.trace("\t \t Found object: " + objectIterator.next()));
                }
            }

        }
    }

    /**
     * Builds "containerName:namespace". Access enforcement is off while the container name is
     * read, and any failure is wrapped in a WTException.
     */
    private String getKey(WTContainerRef containerRef, String namespace)
        throws WTException
    {
        boolean oldValue = SessionServerHelper.manager.setAccessEnforced(false);
        String key = null;
        try
        {
            key = containerRef.getName() + ":" + namespace;
        }
        catch(Exception exception)
        {
            if(logger.isDebugEnabled())
                logger.debug(exception.getLocalizedMessage(), exception);
            throw new WTException(exception);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(oldValue);
        }
        return key;
    }

    private QueryResult findRolePrincipalMap(Role role, WTPrincipal principal, WTRoleHolder2 roleHolder, boolean disabledFlag)
        throws WTException
    {
        if(logger.isTraceEnabled())
            logger.trace("Enter findRolePrincipalMap");
        QueryResult queryResult = null;
        // The role and principal filters are each optional and are ANDed only when both are given,
        // so with both null every RolePrincipalMap linked to roleHolder is returned.
        QuerySpec querySpec = new QuerySpec(RolePrincipalMap.class, RolePrincipalLink.class);
        if(role != null)
            querySpec.appendWhere(new SearchCondition(RolePrincipalMap.class, "role", "=", role));
        if(principal != null)
        {
            if(role != null)
                querySpec.appendAnd();
            querySpec.appendWhere(new SearchCondition(RolePrincipalMap.class, "principalParticipant.key", "=", wt.fc.PersistenceHelper.getObjectIdentifier(principal)));
        }
        queryResult = wt.fc.PersistenceHelper.manager.navigate(roleHolder, "theRolePrincipalMap", querySpec, true);
        if(logger.isTraceEnabled())
            logger.trace("found " + queryResult.size() + " RolePrincipalMap Objects");
        WTHashSet mapSet = new WTHashSet(queryResult.getObjectVectorIfc().getVector());
        try
        {
            RefreshSpec refreshSpec = new RefreshSpec();
            refreshSpec.setDeleteAction(1);
            CollectionsHelper.manager.refresh(mapSet, refreshSpec);
        }
        catch(WTPropertyVetoException e)
        {
            throw new WTException(e.getLocalizedMessage());
        }
        ObjectVector objectVector = null;
        // The deletions of disabled principals' maps run in this transaction, so they are
        // committed together or rolled back if anything below throws before commit.
        Transaction transaction = new Transaction();
        try
        {
            transaction.start();
            objectVector = new ObjectVector();
            java.util.Iterator mapIterator = mapSet.persistableIterator();
            boolean oldValue = false;
            // Access enforcement is turned off so that principal state can be read and maps
            // deleted whatever the caller's rights; the finally block always restores the previous
            // setting.
            oldValue = SessionServerHelper.manager.setAccessEnforced(false);
            try
            {
                RolePrincipalMap rolePrincipalMap = null;
                WTPrincipalReference principalParticipant = null;
                while(mapIterator.hasNext()) 
                {
                    rolePrincipalMap = (RolePrincipalMap)mapIterator.next();
                    principalParticipant = rolePrincipalMap.getPrincipalParticipant();
                    // A disabled user in a ContainerTeam keeps its map, which is returned only
                    // when disabledFlag is true. Any other disabled principal has its map deleted
                    // and it is never returned. Maps with enabled or null principals are always
                    // returned.
                    if(principalParticipant != null && principalParticipant.isDisabled())
                    {
                        if(roleHolder instanceof ContainerTeam && principalParticipant.getObject() instanceof WTUser)
                        {
                            if(disabledFlag)
                                objectVector.addElement(rolePrincipalMap);
                            continue;
                        }
                        if(logger.isTraceEnabled())
                            logger.trace("Found a disabled principal in the list - deleting it!");
                        try
                        {
                            wt.fc.PersistenceHelper.manager.delete(rolePrincipalMap);
                        }
                        catch(CollectionContainsDeletedException e) 
                        {
                           logger.error("Collection contains deleted object.No Action." + e.getMessage()) ;
                        }
                        continue;
                    }
                    objectVector.addElement(rolePrincipalMap);
                }
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced(oldValue);
            }
            queryResult = new QueryResult(objectVector);
            transaction.commit();
            transaction = null;
        }
        finally
        {
            if(transaction != null)
                transaction.rollback();
        }
        if(logger.isTraceEnabled())
            logger.trace("Exit findRolePrincipalMap");
        return queryResult;
    }

    private void updateReadOnlyContainerTeam(ContainerTeam containerTeam, RolePrincipalMap rolePrincipalMap, Role role, boolean flag)
        throws WTException
    {
        ContainerTeamReference containerTeamReference = ContainerTeamReference.newContainerTeamReference(wt.fc.PersistenceHelper.getObjectIdentifier(containerTeam));
        ContainerTeam readOnlyTeam = (ContainerTeam)containerTeamReference.getReadOnlyObject();
        
        // Loops until the cached read-only team has its role-principal map loaded. Each pass calls
        // getRolePrincipalMap on the current copy, resets the reference and fetches the read-only
        // object again.
        while(readOnlyTeam.getReadOnlyRolePrincipalMap() == null ) 
        {
            readOnlyTeam.getRolePrincipalMap();
            containerTeamReference.reset();
            readOnlyTeam = (ContainerTeam)containerTeamReference.getReadOnlyObject();
        }             
        ContainerTeam writableTeam = (ContainerTeam)containerTeamReference.getObject();
        Map map = readOnlyTeam.getRolePrincipalMap();
        // The map is copied, including each role's list, so the edits below never touch the lists
        // held by the cached read-only team. The writable team receives the edited copy, which
        // ReferenceCache.update then installs in place of readOnlyTeam.
        Map clonedMap = cloneMap(map);
        if(logger.isTraceEnabled())
            logger.trace("updateReadOnlyContainerTeam: action=add? " + flag + ", size prior to update " + clonedMap.size());
        // flag true means add, and rolePrincipalMap must then be non-null. On removal, a null
        // rolePrincipalMap drops the whole entry for role instead of a single principal.
        if(flag)
            addToMap(clonedMap, rolePrincipalMap.getRole(), rolePrincipalMap.getPrincipalParticipant());
        else
        if(rolePrincipalMap != null)
            removeFromMap(clonedMap, rolePrincipalMap.getRole(), rolePrincipalMap.getPrincipalParticipant());
        else
            clonedMap.remove(role);
        writableTeam.setRolePrincipalMap(clonedMap);
        ReferenceCache.getInstance().update(writableTeam, readOnlyTeam);
        if(logger.isTraceEnabled())
        {
            logger.trace("updateReadOnlyContainerTeam: rolePrincipalHash updated in cache, vector has " + writableTeam.getRolePrincipalMap().size() + " elements.");
            printResults(writableTeam.getRolePrincipalMap());
        }
    }

    private void updateReadOnlyTeamTemplate(TeamTemplate template, RolePrincipalMap rolePrincipalMap, Role role, boolean add)
        throws WTException
    {
        TeamTemplateReference teamTemplateReference = TeamTemplateReference.newTeamTemplateReference(wt.fc.PersistenceHelper.getObjectIdentifier(template));
        TeamTemplate readOnlyTeamTemplate = (TeamTemplate)teamTemplateReference.getReadOnlyObject();
        
        while(readOnlyTeamTemplate.getReadOnlyRolePrincipalMap() == null ) 
        {
            readOnlyTeamTemplate.getRolePrincipalMap();
            teamTemplateReference.reset();
            readOnlyTeamTemplate = (TeamTemplate)teamTemplateReference.getReadOnlyObject();
        }                
        TeamTemplate writableTeamTemplate = (TeamTemplate)teamTemplateReference.getObject();
        Map map = readOnlyTeamTemplate.getRolePrincipalMap();
        Map clonedMap = cloneMap(map);
        if(logger.isTraceEnabled())
            logger.trace("updateReadOnlyTeamTemplate: action=add? " + add + ", size prior to update " + clonedMap.size());
        if(add)
            addToMap(clonedMap, rolePrincipalMap.getRole(), rolePrincipalMap.getPrincipalParticipant());
        else
        if(rolePrincipalMap != null)
            removeFromMap(clonedMap, rolePrincipalMap.getRole(), rolePrincipalMap.getPrincipalParticipant());
        else
            clonedMap.remove(role);
        writableTeamTemplate.setRolePrincipalMap(clonedMap);
        // The untouched role-actor-role map is carried over from the read-only template, so the
        // entry installed in the cache has both maps set.
        writableTeamTemplate.setRoleActorRoleMap(readOnlyTeamTemplate.getReadOnlyRoleActorRoleMap());
        ReferenceCache.getInstance().update(writableTeamTemplate, readOnlyTeamTemplate, true);
        if(logger.isTraceEnabled())
        {
            logger.trace("updateReadOnlyTeamTemplate: rolePrincipalHash updated in cache, vector has " + writableTeamTemplate.getRolePrincipalMap().size() + " elements.");
            printResults(writableTeamTemplate.getRolePrincipalMap());
        }
    }

    private void updateReadOnlyTeamTemplate(TeamTemplate template, RoleActorRoleMap roleActorRoleMap, Role role, boolean add)
        throws WTException
    {
        TeamTemplateReference teamTemplateReference = TeamTemplateReference.newTeamTemplateReference(wt.fc.PersistenceHelper.getObjectIdentifier(template));
        TeamTemplate readOnlyTeamTemplate = (TeamTemplate)teamTemplateReference.getReadOnlyObject();        
         
        // This waits on the role-principal map even though the actor-role map is the one edited,
        // because the principal map is copied unchanged onto the writable template below.
        while( readOnlyTeamTemplate.getReadOnlyRolePrincipalMap()== null ) 
        {
            readOnlyTeamTemplate.getRolePrincipalMap();
            teamTemplateReference.reset();
            readOnlyTeamTemplate = (TeamTemplate)teamTemplateReference.getReadOnlyObject();
        }      
        
        TeamTemplate writableTeamTemplate = (TeamTemplate)teamTemplateReference.getObject();
        Map map = readOnlyTeamTemplate.getRoleActorRoleMap();
        Map clonedMap = cloneMap(map);
        if(logger.isTraceEnabled())
            logger.trace("updateReadOnlyTeamTemplate: action=add? " + add + ", size prior to update " + clonedMap.size());
        if(add)
            addToMap(clonedMap, roleActorRoleMap.getRole(), roleActorRoleMap.getActorRole());
        else
        if(roleActorRoleMap != null)
            removeFromMap(clonedMap, roleActorRoleMap.getRole(), roleActorRoleMap.getActorRole());
        else
            clonedMap.remove(role);
        writableTeamTemplate.setRoleActorRoleMap(clonedMap);
        // The untouched role-principal map is carried over, as the other overload does for the
        // actor-role map.
        writableTeamTemplate.setRolePrincipalMap(readOnlyTeamTemplate.getReadOnlyRolePrincipalMap());
        ReferenceCache.getInstance().update(writableTeamTemplate, readOnlyTeamTemplate, true);
        if(logger.isTraceEnabled())
        {
            logger.trace("updateReadOnlyTeamTemplate: roleActorRoleMap updated in cache, vector has " + writableTeamTemplate.getRoleActorRoleMap().size() + " elements.");
            printResults(writableTeamTemplate.getRoleActorRoleMap());
        }
    }

    /**
     * The role's list is created even when obj is null, so the role key then exists with an empty
     * list. Duplicates are never added.
     */
    private void addToMap(Map map, Role role, Object obj)
    {
        List<Object> list = (List<Object>) map.get(role);
        if(list == null)
        {
            list = new ArrayList<Object>();
            map.put(role, list);
        }
        if(obj != null && !list.contains(obj))
            list.add(obj);
    }

    /**
     * A list emptied here stays in the map under its role.
     */
    private void removeFromMap(Map map, Role role, Object obj)
    {
        List<Object> list = (List<Object>) map.get(role);
        if(list == null)
            return;
        if(obj != null && list.contains(obj))
            list.remove(obj);
    }

    private Map cloneMap(Map original)
    {
        // This is a shallow copy of the map followed by a clone of each value list, so list edits
        // stay isolated while the elements are shared. The map must be a HashMap with ArrayList
        // values, otherwise a ClassCastException is thrown.
        Map mapClone = (Map)((HashMap)original).clone();
        Map.Entry entry = null;
        for(java.util.Iterator iterator = mapClone.entrySet().iterator(); iterator.hasNext();)
        {
            entry = (Map.Entry)iterator.next();
            entry.setValue(((java.util.ArrayList)entry.getValue()).clone());
        }

        return mapClone;
    }

    /**
     * Finds, for each of the given teams, the ids of the TeamManaged objects (all its
     * descendants except WfProcess) that use that team.
     *
     * @param  colTeamIds -
     *                              ObjectIdentifiers of the teams to look up.
     *
     * @return Map -
     *                   team ObjectIdentifier mapped to the ids of its TeamManaged objects, WfProcess excluded.
     *
     * @throws WTException
     *
     * @see TeamManaged
     */
    private Map<ObjectIdentifier,Set<Long>> getTeamManagedObjectID_excludingWfProcess_ForGivenTeam(HashSet<ObjectIdentifier> colTeamIds) throws WTException
    {
        Map<ObjectIdentifier,Set<Long>> mapOfTeamAndItsManagedObject = new HashMap<ObjectIdentifier,Set<Long>>();

        try
        {
            QuerySpec querySpec = new QuerySpec();
            querySpec.setAdvancedQueryEnabled(true);

            int indexOfTeamClassInQuery = querySpec.appendFrom(new ClassViewExpression(wt.team.Team.class));
            // Team and TeamManaged are joined but not selected whole. Only the two ids below are
            // selected, so each row is an Object[] of {team id, managed object id}.
            querySpec.setSelect(indexOfTeamClassInQuery, false);

            //In FROM clause
            ClassViewExpression cve = new ClassViewExpression(wt.team.TeamManaged.class);
            List<Class<?>> exludedClasses = new ArrayList<Class<?>>(1);
            exludedClasses.add(WfProcess.class);
            try
            {
                cve.setExcludedDescendants(exludedClasses);
            }
            catch(WTPropertyVetoException e)
            {
                if(logger.isDebugEnabled())
                    logger.debug(e.getLocalizedMessage(), e);

                throw new WTException(e);
            }

            int indexOfTeamManagedClassInQuery = querySpec.appendFrom(cve);
            querySpec.setSelect(indexOfTeamManagedClassInQuery, false);

            //SELECT clause
            querySpec.appendSelect(new ClassAttribute(Team.class, "thePersistInfo.theObjectIdentifier.id"), indexOfTeamClassInQuery, false );
            querySpec.appendSelect(new ClassAttribute(TeamManaged.class, "thePersistInfo.theObjectIdentifier.id"), indexOfTeamManagedClassInQuery, false );

            //WHERE clause
            Object [] teamIds = colTeamIds.toArray();
            long [] teamIdLongVals = new long[teamIds.length];
            for (int i = 0; i < teamIds.length; i++)
            {
                teamIdLongVals[i] = ((ObjectIdentifier)teamIds[i]).getId();
            }

            SearchCondition scTeamAndTeamManaged = new SearchCondition(
                                              new ClassAttribute(TeamManaged.class,"teamId.key.id"),
                                              "=",
                                              new ClassAttribute(Team.class, "thePersistInfo.theObjectIdentifier.id"));

            // The chunk's team ids go into a single value-list condition, so the chunk size bounds
            // the length of that list.
            querySpec.appendWhere(new SearchCondition(Team.class,"thePersistInfo.theObjectIdentifier.id", teamIdLongVals));
            querySpec.appendAnd();
            querySpec.appendWhere(scTeamAndTeamManaged, new int[]{indexOfTeamManagedClassInQuery, indexOfTeamClassInQuery});

            if(logger.isDebugEnabled())
               logger.debug("In getTeamManagedObjectID_excludingWfProcess_ForGivenTeam()- query :: "+querySpec.toString());

            QueryResult result = PersistenceServerHelper.manager.query(querySpec);

            ObjectIdentifier myTeamId = null;
            long managedObjId = 0;

            //Populating the Map
            while(result != null && result.hasMoreElements())
            {
               Object []teamIdWithTeamManagedObjectId = (Object[])result.nextElement();
               myTeamId=null;
               managedObjId = 0;
               if(teamIdWithTeamManagedObjectId[0]!=null)
               {
                  // The ids come back from the query as BigDecimal and are narrowed to long.
                  long tempTeamId = ((BigDecimal)teamIdWithTeamManagedObjectId[0]).longValue();
                  myTeamId = ObjectIdentifier.newObjectIdentifier(wt.team.Team.class, tempTeamId);
               }
               if(teamIdWithTeamManagedObjectId[1]!=null)
               {
                  managedObjId = ((BigDecimal)teamIdWithTeamManagedObjectId[1]).longValue();
               }
               // Rows with a null on either side are skipped, so only teams with at least one
               // non-WfProcess managed object appear in the result.
               if(myTeamId!=null && managedObjId!=0)
               {
                  //Populate the map
                  if(mapOfTeamAndItsManagedObject.containsKey(myTeamId))
                  {
                     mapOfTeamAndItsManagedObject.get(myTeamId).add(Long.valueOf(managedObjId));
                  }
                  else
                  {
                     Set<Long> collectionObjects = new HashSet<Long>();
                     collectionObjects.add(Long.valueOf(managedObjId));
                     mapOfTeamAndItsManagedObject.put(myTeamId,collectionObjects);
                  }
                  if(logger.isDebugEnabled())
                     logger.debug(" In getTeamManagedObjectID_excludingWfProcess_ForGivenTeam()- getting populated with teamId= " + myTeamId.toString() + " teammanagedId= " + managedObjId);
               }
            }
            if(logger.isDebugEnabled())
               logger.debug(" Out getTeamManagedObjectID_excludingWfProcess_ForGivenTeam() map = " + mapOfTeamAndItsManagedObject.toString());
        }
        catch(QueryException e)
        {
            e.printStackTrace();
            throw new WTException(e);
        }
        return mapOfTeamAndItsManagedObject;
    }

    /*
     * Selects the teams of the second map whose managed objects all appear among the
     * objects given for the same team in the first map; those teams are to be deleted.
     * Note that the value sets of the second map are emptied of the given objects.
     *
     * @param  teamToGivenCollectionMapping - team ObjectIdentifier mapped to the ids of the given objects.
     *
     * @param  teamToAllExistingTeamMangedMapping - team ObjectIdentifier mapped to the ids of all
     *                   its TeamManaged objects, WfProcess excluded.
     */
    private Set<ObjectIdentifier> filterKeysFromGivenMaps_whoseValuePartExactlyMatches(Map<ObjectIdentifier,Set<Long>> teamToGivenCollectionMapping, Map<ObjectIdentifier,Set<Long>> teamToAllExistingTeamMangedMapping)
    {
        Set<ObjectIdentifier> eligibleTeamsForDeletion = new HashSet<ObjectIdentifier>();

        Map<ObjectIdentifier,Set<Long>> teamToExistingTeamManagedMapping_clone = new HashMap<ObjectIdentifier,Set<Long>>();
        // Only the outer map is copied. Its value sets are the same objects as in
        // teamToAllExistingTeamMangedMapping.
        teamToExistingTeamManagedMapping_clone.putAll(teamToAllExistingTeamMangedMapping);

        for(ObjectIdentifier teamOid_1 : teamToAllExistingTeamMangedMapping.keySet())
        {
            if(teamToGivenCollectionMapping.containsKey(teamOid_1))
            {
                Set<Long> valueOfClonedMap = teamToExistingTeamManagedMapping_clone.get(teamOid_1);
                Set<Long> valueOfTeamToGivenCollectionMapping = teamToGivenCollectionMapping.get(teamOid_1);
                if(valueOfClonedMap != null)
                {
                    if(logger.isDebugEnabled())
                    {
                        logger.debug(" In fetchEligibleTeamsToDelete( ), valueOfClonedMap:: " + valueOfClonedMap.toString());
                        logger.debug(" In fetchEligibleTeamsToDelete( ), valueOf teamToGivenCollectionMapping:: " + valueOfTeamToGivenCollectionMapping.toString());
                    }

                    // A team is eligible only if every managed object it has is among the given
                    // ones. For example, if T is used by {1,2,3} and {1,2} are given, {3} remains
                    // and T is kept. If {1,2,3} are given, T is selected. A given team with no
                    // TeamManaged rows is not in the second map, so it is never selected.
                    valueOfClonedMap.removeAll(valueOfTeamToGivenCollectionMapping);
                    if(valueOfClonedMap.isEmpty())
                    {
                        if(logger.isDebugEnabled())
                           logger.debug(" In fetchEligibleTeamsToDelete( ), team selected for deletion::" + teamOid_1.toString());

                        eligibleTeamsForDeletion.add(teamOid_1);
                    }
                }
                else
                {
                    System.out.println(" Erroneous data: value cannot be null. Atleast those provided as WTCollection in deleteNonSharedTeams() should be present");
                }
            }
            else
            {
                System.out.println(" Erroneous data:keys of teamToAllExistingTeamMangedMapping should be same or atleast subset of teamToGivenCollectionMapping");
            }
        }
        return eligibleTeamsForDeletion;
    }

    /**
     * Deletes the teams of the given TeamManaged objects that are used by no objects other
     * than the given ones (WfProcess objects not counted). The objects themselves are not deleted.
     *
     * @param wtcolTeamIds - the TeamManaged objects whose teams are to be deleted.
     */
    public void deleteNonSharedTeams(WTCollection wtcolTeamIds) throws WTException, TeamException
    {
        if(logger.isTraceEnabled())
            logger.trace("Enter deleteNonShareTeams(WTCollection)");

        //team ObjectIdentifier -> ids of the given objects using that team
        Map<ObjectIdentifier,Set<Long>> teamToGivenCollectionMapping = getMapOfTeams(wtcolTeamIds);
        // When no given object has a team, there is nothing to query or delete.
        if(teamToGivenCollectionMapping.size() == 0)
           return;

        Iterator<ObjectIdentifier> collectionIdGetter_1 = teamToGivenCollectionMapping.keySet().iterator();
        Map<ObjectIdentifier,Set<Long>> teamToAllExistingTeamMangedMapping = null;

        // Team keys are handled TEAM_CHUNKSIZE at a time. Each chunk is queried, filtered and
        // passed to deleteTeams before the next chunk is built.
        while(collectionIdGetter_1.hasNext())
        {
            HashSet<ObjectIdentifier> chunkedTeamInMap = new HashSet<ObjectIdentifier>();
            while(collectionIdGetter_1.hasNext() && chunkedTeamInMap.size() < TEAM_CHUNKSIZE)
            {
               chunkedTeamInMap.add(collectionIdGetter_1.next());
            }

            //team ObjectIdentifier -> ids of all its TeamManaged objects, WfProcess excluded
            teamToAllExistingTeamMangedMapping = getTeamManagedObjectID_excludingWfProcess_ForGivenTeam(chunkedTeamInMap);

            // The whole given map is passed, but only the current chunk's teams are keys of the
            // second map, so only those teams are considered.
            Set<ObjectIdentifier> eligibleTeamsForDeletion = filterKeysFromGivenMaps_whoseValuePartExactlyMatches(teamToGivenCollectionMapping, teamToAllExistingTeamMangedMapping);

            deleteTeams(eligibleTeamsForDeletion);
        }
    }

    /*
     * It takes WTCollection. Uses this to return a Map which has
     * Key  - As ObjectIdentifier of team
     * Value - As set of ids of the given TeamManaged objects that use that team
     */
    private Map getMapOfTeams(WTCollection wtcolTeamIds) throws WTException
    {
        if(logger.isTraceEnabled())
            logger.trace("Entering getMapOfTeams(WTCollection)");

        Map<ObjectIdentifier,Set<Long>> teamToGivenCollectionMapping = new HashMap<ObjectIdentifier,Set<Long>>();
        TeamManaged teamManagedObj = null;
        for(Iterator iterator = wtcolTeamIds.persistableIterator(wt.team.TeamManaged.class, true);
            iterator.hasNext();)
        {
            teamManagedObj = (TeamManaged)iterator.next();
            // Objects with no team are ignored. Objects sharing a team collect under one key; for
            // example, A and B both on T1 give T1 -> {idA, idB}.
            if(teamManagedObj.getTeamId() != null)
            {
                ObjectIdentifier teamOid = (ObjectIdentifier)teamManagedObj.getTeamId().getKey();
                Set<Long> collectionObjects = null;
                if(teamToGivenCollectionMapping.get(teamOid)!=null)
                {
                    collectionObjects = teamToGivenCollectionMapping.get(teamOid);
                }
                else
                {
                    collectionObjects = new HashSet<Long>();
                    teamToGivenCollectionMapping.put(teamOid,collectionObjects);
                }
                long itemId = PersistenceHelper.getObjectIdentifier((Persistable)teamManagedObj).getId();
                collectionObjects.add(Long.valueOf(itemId));
                if(logger.isDebugEnabled())
                   logger.debug(" In getMapOfTeams() - 'teamToGivenCollectionMapping' being populated with key: " + teamOid.toString() + " value as: " + itemId);
            }
        }
        if(logger.isTraceEnabled())
            logger.trace("Exiting getMapOfTeams(WTCollection)");
        return teamToGivenCollectionMapping;
    }
}
