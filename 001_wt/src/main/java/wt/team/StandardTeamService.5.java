package wt.team;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministeredHelper;
import wt.fc.IdentityCollationKeyFactory;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.inf.container.ContainerIterator;
import wt.inf.container.LookupSpec;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamReference;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.project.ActorRole;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.SortedEnumeration;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * Team template and team distribution list service: lookups by name or domain within a container,
 * copying and creating templates, and building role maps.
 */
@SuppressWarnings("serial")
public class StandardTeamService extends StandardManager implements TeamServiceSvr, TeamService, Serializable {

    /**
     * When true, the lookup methods never use the team template cache.
     */
    private static final boolean ENABLED_ONLY;
    private static final Logger logger = LogR.getLogger("wt.team");

    /**
     * Gets enabled TeamTemplate objects administered to the domain called
     * from.
     * 
     * @param containerRef
     *            the WTContainerRef of the container to search in.
     * @param domain
     *            the domain that the team templates should be administered
     *            to; may be null.
     * @return Vector
     **/
    @Override
    public Vector findCandidateTeamTemplates(WTContainerRef containerRef, AdminDomainRef domain)
            throws WTException, TeamException {
        if (logger.isTraceEnabled())
            logger.trace("Enter findCandidateTeamTemplates(domainRef)");

        // A null container throws a TeamException with resource key "11" and the argument
        // "containerRef"; the other lookups below use the same rule.
        if (containerRef == null) {
            Object s[] = { "containerRef" };
            throw new TeamException("wt.team.teamResource", "11", s);
        }

        AdministrativeDomain dMain = null;
        // A null domain is passed on as null to the domain finder.
        if (domain != null)
            dMain = (AdministrativeDomain) domain.getObject();

        if (logger.isTraceEnabled())
            logger.trace("Exit findCandidateTeamTemplates");

        return findEnabledTeamTemplatesByDomain(containerRef, dMain);
    }

    /**
     * Creates a copy of a <CODE>TeamTemplate</CODE>. Optionally, the
     * role/participant and role/actor role mappings can also be copied. If no
     * name is given, the copy is named after the original template, prefixed
     * with a localized string. The work is done in a transaction that is rolled
     * back if the copy fails.
     * 
     * @param container
     *            the <code>WTContainerRef</code> of the container that the
     *            copy is placed in; if null, the container of the original is
     *            used.
     * @param oldTemplate
     *            the TeamTemplate to copy.
     * @param name
     *            the name of the copy.
     * @param cabinetPath
     *            the folder path of the copy; if empty, the folder path of the
     *            original is used.
     * @param includeMap
     *            a flag to indicate that the copy should be saved together
     *            with the role mappings of the original.
     * @return the TeamTemplate created.
     **/
    @Override
    public TeamTemplate copyTeamTemplate(WTContainerRef container, TeamTemplate oldTemplate, String name,
            String cabinetPath, boolean includeMap) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Enter copyTeamTemplate");
        TeamTemplate tmp = null;
        Transaction trx = new Transaction();
        try {
            trx.start();
            // The duplicate is made inside the transaction, so a later failure leaves nothing
            // behind.
            tmp = (TeamTemplate) oldTemplate.duplicate();

            // A null or empty name produces the localized prefix, a space and the original name.
            // For example, with a prefix "X" and an original named "Design", the copy is named "X
            // Design".
            if (name == null || name.length() <= 0) {
                String copyName = WTMessage.getLocalizedMessage("wt.team.teamResource", "21", null);
                tmp.setName(copyName + " " + oldTemplate.getName());
            } else
                tmp.setName(name);

            // The raw container argument is passed here even when it is null. The fallback to the
            // original's container below applies only to the container reference.
            if (cabinetPath == null || cabinetPath.length() <= 0)
                FolderHelper.assignLocation(tmp, FolderHelper.getFolderPath((FolderEntry) oldTemplate), container);
            else
                FolderHelper.assignLocation(tmp, cabinetPath, container);

            if (container == null)
                tmp.setContainerReference(oldTemplate.getContainerReference());
            else
                tmp.setContainerReference(container);

            // The copy is owned by the current session principal, not by the owner of the
            // original.
            OwnershipHelper.setOwner(tmp, SessionHelper.manager.getPrincipal());

            // if we have been told to, copy the user/role mappings too
            if (includeMap) {
                // The copy is saved first, and tmp is replaced by the saved object, so the mapping
                // objects are built against the persisted copy. When includeMap is false, nothing
                // is saved in this method and the caller gets the unsaved duplicate.
                tmp = (TeamTemplate) PersistenceHelper.manager.save(tmp);
                Map roleMap = cloneMap(oldTemplate.getRolePrincipalMap());
                removeSecuredPrincipals(roleMap);
                // An empty map, for example when every principal was removed above, stores
                // nothing.
                if (roleMap.size() > 0) {
                    WTHashSet set = new WTHashSet();
                    createRolePrincipalMaps(set, tmp, roleMap);
                    PersistenceHelper.manager.store(set);
                }
                Map roleActorRoleMap = cloneMap(oldTemplate.getRoleActorRoleMap());
                if (roleActorRoleMap.size() > 0) {
                    WTHashSet set = new WTHashSet();
                    createRoleActorRoleMaps(set, tmp, roleActorRoleMap);
                    PersistenceHelper.manager.store(set);
                }
            }
            trx.commit();
            // Clearing the reference marks the commit as done, so the finally block rolls back
            // only when something failed before this point, including unchecked exceptions.
            trx = null;
        } catch (WTPropertyVetoException e) {
            if (logger.isDebugEnabled())
                logger.debug(e.getLocalizedMessage(), e);
            throw new TeamException(e);
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
        if (logger.isTraceEnabled())
            logger.trace("Exit copyTeamTemplate");
        return tmp;
    }

    /**
     * Gets a TeamTemplate object by name. The team template cache and the
     * method context are checked before the database is queried.
     * 
     * @param container
     *            the WTContainerRef of the container to search in.
     * @param name
     *            the name of the TeamTemplate.
     * @return TeamTemplate
     **/
    @Override
    public TeamTemplate getTeamTemplate(WTContainerRef container, String name) throws WTException, TeamException {

        if (logger.isTraceEnabled())
            logger.trace("Enter getTeamTemplate:" + name);

        if (container == null) {
            Object s[] = { "containerRef" };
            throw new TeamException("wt.team.teamResource", "11", s);
        }

        TeamTemplate tmplt = null;

        TeamTemplateCache cache = TeamTemplateCache.getTeamTemplateCache();

        // The cache is skipped when it is absent or ENABLED_ONLY is set.
        if (cache != null && !ENABLED_ONLY) {
            TeamTemplateReference ref = cache.getTeamTemplateReference(container, name);
            if (ref != null) {
                TeamTemplate thetmp = (TeamTemplate) ref.getObject();
                // A cached template is used only with READ access. Otherwise the lookup falls
                // through to the method context and the database.
                if (AccessControlHelper.manager.hasAccess(thetmp, AccessPermission.READ)) {
                    tmplt = cache.getTeamTemplate(ref);
                    if (tmplt != null)
                        return tmplt;
                }
            }
        }

        // Per-call memo keyed by container and name. Only hits are stored (see below), so a name
        // that is not found is queried again on every call.
        MethodContext context = MethodContext.getContext();
        Object o = context.get(getKey(container, name));
        if (o != null) {
            if (logger.isTraceEnabled())
                logger.trace("===> TeamTemplate found in method context " + name);
            // The memo holds the object as it was before the refresh, while the database path
            // returns a refreshed object.
            return (TeamTemplate) o;
        }
        if (logger.isTraceEnabled())
            logger.trace("===> getTeamTemplate not found in method context.  Querying db " + name);

        QuerySpec qs = new QuerySpec(TeamTemplate.class);
        qs.appendWhere(new SearchCondition(TeamTemplate.class, "name", "=", name));

        LookupSpec spec = new LookupSpec(qs, container);
        try {
            // Asks for all matches, so that the count check below can reject a name that resolves
            // to more than one template.
            spec.setFirstMatchOnly(false);
            spec.setFilterOverrides(true);
        } catch (WTPropertyVetoException e) {
            if (logger.isDebugEnabled())
                logger.debug(e.getLocalizedMessage(), e);

            throw new WTException(e);
        }

        QueryResult qr = WTContainerHelper.service.lookup(spec);

        if (logger.isTraceEnabled())
            logger.trace("Found " + qr.size() + " TeamTemplate Objects by name " + name);

        // More than one match throws, listing the identities of all of them. No match returns
        // null, and a single match is used.
        if (qr.size() > 1) {
            String tmplateIdentities = getStringOfTeamTemplateIdentities(qr);

            Object s[] = { tmplateIdentities };
            throw new WTException("wt.team.teamResource", "31", s);
        } else if (qr.size() == 1) {
            tmplt = (TeamTemplate) qr.nextElement();
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Exit getTeamTemplate");
            if (tmplt == null)
                logger.trace("Not Found:" + name);
            else
                logger.trace("Found:" + tmplt.getIdentity());
        }

        if (tmplt == null)
            return null;
        else {
            context.put(getKey(container, name), tmplt);
            return (TeamTemplate) PersistenceHelper.manager.refresh(tmplt);
        }
    }

    /**
     * Creates a team for the given object from a role holder and stores its
     * role/principal mappings.
     * 
     * @param roleHolder
     *            the role holder the team is created from.
     * @param teamName
     *            the name of the team.
     * @param persistable
     *            the object the team is created for.
     * @return the TeamReference created.
     **/
    @Override
    public TeamReference createTeam(WTRoleHolder2 roleHolder, String teamName, Persistable persistable)
            throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering createTeam for object " + persistable);

        // Creating the team, resolving its members, saving the team and then storing its mappings
        // all happen in one transaction. A failure at any step rolls back all of them.
        Transaction trx = new Transaction();
        SessionServerHelper.manager.isAccessEnforced();
        Team team;
        try {
            trx.start();
            Team newTeam = createTeam(roleHolder, teamName, persistable, false);
            Map roleMap = resolveAllTeamMembers(roleHolder, newTeam, persistable, null);
            WTHashSet set = new WTHashSet();
            team = (Team) createRolePrincipalMaps(set, newTeam, roleMap);
            PersistenceHelper.manager.save(team);
            PersistenceHelper.manager.store(set);
            trx.commit();
            trx = null;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
        return TeamReference.newTeamReference(team);
    }

    /**
     * Creates and persists a TeamTemplate object. If no cabinet is given, the
     * template is placed in the folder of the system domain. The template is
     * saved as the administrator.
     * 
     * @param containerRef
     *            the WTContainerRef of the container that this TeamTemplate is
     *            going to be placed in.
     * @param teamTemplateName
     *            the name of the <code>TeamTemplate</code> that you're
     *            creating, it can be changed at a later date.
     * @param cabinetName
     *            the folder path that this <CODE>TeamTemplate</CODE> is going
     *            to be placed in.
     * @param libraryName
     *            the description of the TeamTemplate.
     * @param teamTemplateCategory
     *            category of the TeamTemplate.
     * @param doAssign
     *            whether the TeamTemplate is enabled.
     * @return the TeamTemplateReference created, or null if it could not be
     *         created.
     **/
    @Override
    public TeamTemplateReference createTeamTemplate(WTContainerRef containerRef, String teamTemplateName,
            String cabinetName, String libraryName, TeamCategory teamTemplateCategory, boolean doAssign)
            throws WTException {
        TeamTemplateReference teamTemplateRef = null;
        TeamTemplate teamTemplate = null;

        if (containerRef == null) {
            Object s[] = { "containerRef" };
            throw new TeamException("wt.team.teamResource", "11", s);
        }

        teamTemplate = TeamTemplate.newTeamTemplate();

        try {
            teamTemplate.setContainerReference(containerRef);
            // An empty or null name leaves the identity unset.
            if (((teamTemplateName != null) && !teamTemplateName.equals(""))) {
                teamTemplate.setTeamTemplateIdentity(teamTemplateName);
            }

            if (((cabinetName != null) && !cabinetName.equals(""))) {
                FolderHelper.assignLocation(teamTemplate, cabinetName, containerRef);
            } else {
                // The default folder is "/" followed by the system domain name.
                FolderHelper.assignLocation(teamTemplate, "/" + AdministrativeDomainHelper.SYSTEM_DOMAIN,
                        containerRef);
            }

            teamTemplate.setEnabled(true);

            if (((libraryName != null) && !libraryName.equals(""))) {
                teamTemplate.setDescription(libraryName);
            }

            if (teamTemplateCategory != null) {
                teamTemplate.setCategory(teamTemplateCategory);
            }

            // The final enabled state comes from doAssign alone.
            if (doAssign)
                teamTemplate.setEnabled(true);
            else
                teamTemplate.setEnabled(false);

            OwnershipHelper.setOwner(teamTemplate, SessionHelper.manager.getPrincipal());
            // The save runs as the administrator, and the previous principal is restored even if
            // the save throws. The owner was set to the caller before this switch, so the caller
            // remains the owner.
            WTPrincipal previousPrincipal = SessionContext
                    .setEffectivePrincipal(SessionHelper.manager.getAdministrator());
            try {
                PersistenceHelper.manager.save(teamTemplate);
            } finally {
                SessionContext.setEffectivePrincipal(previousPrincipal);
            }
            teamTemplate = (TeamTemplate) PersistenceHelper.manager.refresh(teamTemplate);
        } catch (WTException exception) {
            if (logger.isDebugEnabled())
                logger.debug(exception.getLocalizedMessage(), exception);

            return null;
        } catch (WTPropertyVetoException exception) {
            if (logger.isDebugEnabled())
                logger.debug(exception.getLocalizedMessage(), exception);

            return null;
        }
        teamTemplateRef = TeamTemplateReference.newTeamTemplateReference(teamTemplate);
        return teamTemplateRef;
    }

    /**
     * Gets a TeamTemplate Object by name which is administered to the domain
     * called from.
     * 
     * @param container
     *            the WTContainerRef of the container to search in.
     * @param domain
     *            the domain that the team template should be administered to.
     * @param teamTemplateName
     *            the name of the TeamTemplate.
     * @return TeamTemplate
     **/
    @Override
    public TeamTemplate getTeamTemplate(WTContainerRef container, wt.admin.AdministrativeDomain domain,
            String teamTemplateName) throws WTException, TeamException {
        if (logger.isTraceEnabled())
            logger.trace("Enter getTeamTemplate:" + teamTemplateName);

        if (container == null) {
            Object s[] = { "containerRef" };
            throw new TeamException("wt.team.teamResource", "11", s);
        }

        TeamTemplate tmplt = null;

        TeamTemplateCache cache = TeamTemplateCache.getTeamTemplateCache();
        if (cache != null && !ENABLED_ONLY) {
            TeamTemplateReference ref = cache.getTeamTemplateReference(container, teamTemplateName);

            if (ref != null) {
                TeamTemplate theTeamTemplate = (TeamTemplate) ref.getObject();

                if (domain == null) {
                    return theTeamTemplate;
                }

                // Domains are compared by name, not by identity.
                AdministrativeDomain tmpdomain = (AdministrativeDomain) theTeamTemplate.getDomainRef().getObject();

                if (((AccessControlHelper.manager.hasAccess(theTeamTemplate, AccessPermission.READ))
                        && (tmpdomain.getName().equals(domain.getName()))))
                    tmplt = cache.getTeamTemplate(ref);

                // A cache hit always ends here, and the database is never consulted. The result is
                // null unless the caller has READ access and the domain names match.
                return tmplt;
            }

        }
        try {
            QuerySpec qs = new QuerySpec(TeamTemplate.class);

            // to add the domain search condition
            if (domain != null) {
                qs.appendWhere(DomainAdministeredHelper.getSearchCondition(domain));
                qs.appendAnd();
            }

            qs.appendWhere(new SearchCondition(TeamTemplate.class, "name", "=", teamTemplateName));

            LookupSpec spec = new LookupSpec(qs, container);
            QueryResult qr = WTContainerHelper.service.lookup(spec);

            // Only the first result is taken. Unlike the other overload, duplicates are not
            // rejected.
            if (qr.hasMoreElements()) {
                tmplt = (TeamTemplate) qr.nextElement();
            }
        } catch (WTException ce) {
            if (logger.isDebugEnabled())
                logger.debug(ce.getLocalizedMessage(), ce);

            throw new TeamException(ce);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Exit getTeamTemplate");
            if (tmplt == null)
                logger.trace("Not Found:" + teamTemplateName);
            else
                logger.trace("Found:" + tmplt.getIdentity());
        }

        return tmplt;
    }

    /**
     * Gets TeamDistributionList object by name
     * 
     * @param container
     *            the WTContainerRef of the container to search in.
     * @param name
     *            the name of the team distribution list
     * @return TeamDistributionList
     **/
    @Override
    public TeamDistributionList getTeamDistributionList(WTContainerRef container, String name)
            throws WTException, TeamException {
        if (logger.isTraceEnabled())
            logger.trace("Enter getTeamDistributionList:" + name);

        if (container == null) {
            Object s[] = { "containerRef" };
            throw new TeamException("wt.team.teamResource", "11", s);
        }

        TeamDistributionList tdlRef = null;
        QueryResult qr = null;

        QuerySpec qs = new QuerySpec(TeamDistributionList.class);
        qs.appendWhere(new SearchCondition(TeamDistributionList.class, "name", "=", name));

        // The container filter is added only if TeamDistributionList implements WTContained. The
        // plain find binds the query to exactly this container.
        if (WTContained.class.isAssignableFrom(TeamDistributionList.class)) {
            qs.appendAnd();
            qs.appendWhere(WTContainerHelper.getWhereContainerIs(container));
        }

        qr = PersistenceHelper.manager.find(qs);

        if (logger.isTraceEnabled())
            logger.trace("Found " + qr.size() + " Team Objects by name lookup");

        // More than one list with the name throws, one is returned, and none gives null.
        if (qr.size() > 1) {
            String tmplateIdentities = getStringOfTeamDistributionListIdentities(qr);

            Object s[] = { tmplateIdentities };
            throw new WTException("wt.team.teamResource", "37", s);
        } else if (qr.size() == 1) {
            tdlRef = (TeamDistributionList) qr.nextElement();

            if (logger.isTraceEnabled()) {
                logger.trace("Found:" + tdlRef.getIdentity());
                logger.trace("Exit getTeamDistribtionList");
            }
            return tdlRef;
        } else
            return null;
    }

    /**
     * Gets the enabled team distribution lists of a container.
     * 
     * @param containerRef
     *            the WTContainerRef of the container to search in.
     * @return vector of team distribution lists
     **/
    @Override
    public Vector findCandidateTeamDistributionLists(WTContainerRef containerRef) throws WTException, TeamException {
        if (containerRef == null) {
            Object s[] = { "containerRef" };
            throw new TeamException("wt.team.teamResource", "11", s);
        }

        if (logger.isTraceEnabled())
            logger.trace("Enter findCandidateTeamDistributionLists()");

        Vector cList = new Vector();

        QuerySpec qs = new QuerySpec(TeamDistributionList.class);
        // Only enabled distribution lists are returned.
        qs.appendSearchCondition(new SearchCondition(TeamDistributionList.class, "enabled", "TRUE"));

        if (WTContained.class.isAssignableFrom(TeamDistributionList.class)) {
            qs.appendAnd();
            qs.appendSearchCondition((SearchCondition) WTContainerHelper.getWhereContainerIs(containerRef));
        }

        QueryResult qr = PersistenceHelper.manager.find(qs);
        cList = teamDistributionListQRtoTeamDistributionListRefVector(qr);

        if (logger.isTraceEnabled())
            logger.trace("Exit findCandidateTeamDistributionLists()");

        return cList;
    }

    /**
     * Gets enabled TeamDistributionList objects administered to the domain
     * called from.
     * 
     * @param containerRef
     *            the WTContainerRef of the container to search in.
     * @param domain
     *            the domain that the team distribution list should be
     *            administered to.
     * @return Vector
     **/
    @Override
    public Vector findCandidateTeamDistributionLists(WTContainerRef containerRef, AdminDomainRef domain)
            throws WTException, TeamException {
        if (logger.isTraceEnabled())
            logger.trace("Enter findCandidateTeamDistributionLists(domainRef)");

        if (containerRef == null) {
            Object s[] = { "containerRef" };
            throw new TeamException("wt.team.teamResource", "11", s);
        }

        Vector cList = new Vector();

        AdministrativeDomain dMain = null;
        if (domain != null)
            dMain = (AdministrativeDomain) domain.getObject();

        cList = findEnabledTeamDistributionListsByDomain(containerRef, dMain);
        if (logger.isTraceEnabled())
            logger.trace("Exit findCandidateTeams");

        return cList;
    }

    /**
     * Gets a TeamDistributionList object by name which is administered to the
     * domain called from, disabled TeamDistributionList are included.
     * 
     * @param container
     *            the WTContainerRef of the container to search in.
     * @param domain
     *            the domain that the team distribution list should be
     *            administered to.
     * @param distributionlistName
     *            the name of the distribution list.
     * @return TeamDistributionList
     **/
    @Override
    public TeamDistributionList getTeamDistributionList(WTContainerRef container,
            wt.admin.AdministrativeDomain domain, String distributionlistName) throws WTException, TeamException {
        if (logger.isTraceEnabled())
            logger.trace("Enter getTeamDistributionList:" + distributionlistName);

        if (container == null) {
            Object s[] = { "containerRef" };
            throw new TeamException("wt.team.teamResource", "11", s);
        }

        TeamDistributionList tdlist = null;
        try {
            QuerySpec qs = new QuerySpec(TeamDistributionList.class);
            // Unlike the template lookup, the domain condition is always added here; there is no
            // branch for a null domain.
            qs.appendWhere(DomainAdministeredHelper.getSearchCondition(domain));
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(TeamDistributionList.class, "name", "=", distributionlistName));

            if (WTContained.class.isAssignableFrom(TeamDistributionList.class)) {
                qs.appendAnd();
                qs.appendWhere(WTContainerHelper.getWhereContainerIs(container));
            }

            QueryResult qr = PersistenceHelper.manager.find(qs);

            if (qr.hasMoreElements()) {

                tdlist = (TeamDistributionList) qr.nextElement();
            }
        } catch (WTException ce) {
            if (logger.isDebugEnabled())
                logger.debug(ce.getLocalizedMessage(), ce);

            throw new TeamException(ce);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Exit getTeamDistributionList");
            if (tdlist == null)
                logger.trace("Not Found:" + distributionlistName);
            else
                logger.trace("Found:" + tdlist.getIdentity());
        }

        return tdlist;
    }

    /**
     * Gets the team template names of a container.
     * 
     * @param containerRef
     *            the WTContainerRef of the container to search in.
     * @return Vector of team template identities
     **/
    @Override
    public Vector getTeamTemplateNames(WTContainerRef containerRef) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Enter getTeamTemplateNames()");

        if (containerRef == null) {
            Object s[] = { "containerRef" };
            throw new TeamException("wt.team.teamResource", "11", s);
        }

        Vector ttNames = new Vector();
        TeamTemplate tmpRef;

        TeamTemplateCache cache = TeamTemplateCache.getTeamTemplateCache();
        if (cache != null && !ENABLED_ONLY) {
            // collect the readable, enabled templates of the container and its ancestors
            Vector names = new Vector();
            ContainerIterator citer = WTContainerHelper.getAncestors(containerRef);
            while (citer.hasNext()) {
                Enumeration tenum = cache.getEntries(citer.nextContainerRef());
                while (tenum.hasMoreElements()) {
                    tmpRef = (TeamTemplate) tenum.nextElement();
                    if (AccessControlHelper.manager.hasAccess(tmpRef, AccessPermission.READ)) {
                        if (tmpRef.isEnabled()) {
                            // A template reachable through several ancestor containers appears
                            // only once.
                            if (!names.contains(tmpRef.getIdentity())) {
                                names.addElement(tmpRef.getIdentity());
                            }
                        }
                    }
                }
            }

            // Names are returned in identity collation order.
            Enumeration enumNames = new SortedEnumeration(names.elements(), new IdentityCollationKeyFactory());
            while (enumNames.hasMoreElements()) {
                ttNames.addElement(enumNames.nextElement());
            }

        } else {
            // This branch lists every template the lookup returns, in lookup order, without the
            // enabled, access, duplicate and sorting steps of the cache branch.
            QuerySpec qs = new QuerySpec(TeamTemplate.class);
            LookupSpec spec = new LookupSpec(qs, containerRef);
            QueryResult qr = WTContainerHelper.service.lookup(spec);
            while (qr.hasMoreElements()) {
                tmpRef = (TeamTemplate) qr.nextElement();
                ttNames.addElement(tmpRef.getIdentity());
            }
        }
        if (logger.isTraceEnabled())
            logger.trace("Exit getTeamTemplateNames()");

        return ttNames;
    }

    /**
     * Same as <code>findTeamTemplates(containerRef, false)</code>.
     * 
     * @param containerRef
     *            the WTContainerRef of the container to search in.
     * @return Vector
     **/
    @Override
    public Vector findTeamTemplates(WTContainerRef containerRef) throws WTException {
        return findTeamTemplates(containerRef, false);
    }

    /**
     * Same as <code>getTeamTemplates(containerRef, false)</code>.
     * 
     * @param containerRef
     *            the WTContainerRef of the container to search in.
     * @return Vector
     **/
    @Override
    public Vector getTeamTemplates(WTContainerRef containerRef) throws WTException, TeamException {
        return getTeamTemplates(containerRef, false);
    }

    /**
     * Sets the team template of a team managed object, looking the template up
     * by name in the given administrative domain.
     * 
     * @param containerRef
     *            the WTContainerRef of the container to search in.
     * @param team
     *            the team managed object
     * @param templateName
     *            team template name
     * @param domain
     *            administrative domain name
     * @return the updated team managed object, or null if the domain could not
     *         be found
     **/
    @Override
    public TeamManaged setTeamTemplate(WTContainerRef containerRef, TeamManaged team, String templateName,
            String domain) throws WTException, TeamException, WTPropertyVetoException {
        TeamTemplate tt = null;
        TeamManaged retVate = null;
        // Both strings are trimmed before any lookup, so a null template name or domain throws a
        // NullPointerException.
        templateName = templateName.trim();
        domain = domain.trim();

        AdministrativeDomain admin_domain = null;
        // An unknown domain, or a failure while finding it, returns null instead of throwing. The
        // template lookup that follows can still throw.
        try {
            admin_domain = AdministrativeDomainHelper.manager.getDomain(domain);
        } catch (WTException e) {
            if (logger.isDebugEnabled())
                logger.debug(e.getLocalizedMessage(), e);

            return retVate;

        }
        if (admin_domain == null)
            return retVate;
        tt = getTeamTemplate(containerRef, admin_domain, templateName);

        retVate = setTeamTemplate(team, tt);
        return retVate;
    }

    /**
     * Finds all participants of a role holder, by role.
     * 
     * @param roleHolder
     *            the role holder
     * @return map of the role holder's roles to their participants
     **/
    @Override
    public HashMap findAllParticipantsByRole(WTRoleHolder2 roleHolder) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Enter findAllParticipantsByName, roleholder= " + roleHolder);

        // Container teams and templates read their map through a reference's read-only object, and
        // the result must be a HashMap or the cast fails. Other role holders go through the
        // principal-map query.
        if (roleHolder instanceof ContainerTeam) {
            ContainerTeamReference cteamRef = ContainerTeamReference
                    .newContainerTeamReference((ContainerTeam) roleHolder);
            ContainerTeam cteam = (ContainerTeam) cteamRef.getReadOnlyObject();
            return (HashMap) cteam.getRolePrincipalMap();
        } else if (roleHolder instanceof TeamTemplate) {
            TeamTemplateReference teamRef = TeamTemplateReference.newTeamTemplateReference((TeamTemplate) roleHolder);
            TeamTemplate team = (TeamTemplate) teamRef.getReadOnlyObject();
            return (HashMap) team.getRolePrincipalMap();
        } else {
            return (HashMap) populateRolePrincipalHash(roleHolder);
        }
    }

    /**
     * Given a role holder return the role-principal mappings.
     * 
     * @param roleHolder
     *            the role holder
     * @return Map which represents the participant mappings
     **/
    @Override
    public Map populateRolePrincipalHash(WTRoleHolder2 roleHolder) throws WTException {
        return populateRolePrincipalHash(roleHolder, false);
    }

    /**
     * Given an actor role holder return the role/actor role mappings.
     * 
     * @param actorRoleHolder
     *            the actor role holder
     * @return Map which represents the role/actor role mappings
     **/
    @Override
    public Map populateRoleActorRoleMap(WTActorRoleHolder2 actorRoleHolder) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering populateRoleActorRolelMap");

        HashMap roleMap = new HashMap();
        try {
            String keyName = "theWTActorRoleHolder2Reference.key";
            QuerySpec qs = new QuerySpec();
            int wt = qs.appendClassList(RoleActorRoleMap.class, false);
            qs.appendSelectAttribute("role", wt, false);
            qs.appendSelectAttribute("actorRole", wt, false);
            qs.appendSearchCondition(new SearchCondition(RoleActorRoleMap.class, keyName, "=",
                    PersistenceHelper.getObjectIdentifier(actorRoleHolder)));

            QueryResult qr = PersistenceHelper.manager.find(qs);
            Role role = null;
            ActorRole actorRole = null;
            while (qr.hasMoreElements()) {
                // Each row is an Object[] ordered like the select attributes above: the role at
                // index 0 and the actor role at index 1.
                Object[] tmpValues = (Object[]) qr.nextElement();
                addToMap(roleMap, (Role) tmpValues[0], (ActorRole) tmpValues[1]);
            }
        } catch (WTException e) {
            if (logger.isDebugEnabled())
                logger.debug(e.getLocalizedMessage(), e);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Exiting populateRoleActorRoleMap: map contains");
            printResults(roleMap);
        }

        return roleMap;
    }

}
