package wt.project;

import java.util.Vector;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.fc.Persistable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The project service: projects as the role holders of project managed objects.
 */
public interface ProjectService {

    /** Points the object at the project and announces it (REPROJECT); returns the object. */
    ProjectManaged doReproject(ProjectManaged object, ProjectReference project) throws WTException, ProjectException;

    /** Checks that the object can be pointed at the project; returns the object. */
    ProjectManaged validateReproject(ProjectManaged object, ProjectReference project) throws WTException, ProjectException;

    /** The references of the enabled projects the user can read (of a domain, when given). */
    Vector getCandidateProjects() throws WTException, ProjectException;

    /**
     * Takes the domain by name; the next overload takes it by reference.
     */
    Vector getCandidateProjects(String domainName) throws WTException, ProjectException;

    Vector getCandidateProjects(AdminDomainRef domainRef) throws WTException, ProjectException;

    /** All the roles there are. */
    Role[] allRoles() throws WTException;

    /**
     * The project that the object's project reference points at.
     */
    Project getProject(ProjectManaged object) throws WTException, ProjectException;

    /**
     * Looks the project up by name within the given domain.
     */
    Project getProject(AdministrativeDomain domain, String projectName) throws WTException, ProjectException;

    /** The project of that identity (name and domain path). */
    Project getProject(String identity) throws WTException, ProjectException;

    ProjectManaged setProject(ProjectManaged object, String projectName, String domain)
            throws WTException, ProjectException, WTPropertyVetoException;

    ProjectManaged reproject(ProjectManaged object, ProjectReference project) throws WTException, ProjectException;

    /** Marks the delete being done under the tag, so the service ignores it. */
    void setIgnoreDelete(Object tag) throws WTException;

    Vector getMembers(Project project) throws WTException;

    Project copyProject(Project template, String projectName, String folderPath, boolean saveFlag) throws WTException;

    Vector getProjects() throws WTException, ProjectException;

    /** The objects that use the project. */
    Vector whereUsed(ProjectReference project) throws WTException, ProjectException;

    ProjectReference createTeamInstance(Persistable object) throws WTException;

    Vector getTeamInstances() throws WTException, ProjectException;

    /**
     * Names of all projects; the next method returns only those of enabled projects.
     */
    Vector getProjectNames() throws WTException;

    Vector getEnabledProjectNames() throws WTException;
}
