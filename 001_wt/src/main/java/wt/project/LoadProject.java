/*
 * Loader actions that build a template Project from load-file rows and attach role mappings to it.
 * createProjectBegin creates the project, saves it and caches it under the "Cache Project" key.
 * The holder actions then look up their target in the load cache, preferring a phase template
 * under "Cache CurrentPhaseTemplate" and falling back to the project where they allow it.
 * createProjectEnd saves the cached project again and drops it from the cache. Begin must
 * therefore run before the holder rows, and project-level mappings reach storage through the save
 * in End. Every action signals failure by printing a localized message and returning false.
 */
package wt.project;

import java.beans.PropertyVetoException;
import java.util.Hashtable;
import java.util.Vector;

import wt.fc.PersistenceHelper;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.lifecycle.LifeCycleException;
import wt.lifecycle.LoadLifeCycle;
import wt.lifecycle.PhaseTemplate;
import wt.load.LoadServerHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

public class LoadProject {
    private static final String RESOURCE = "wt.lifecycle.lifecycleResource";
    private static final String PROJECT_FOLDER = "/System";
    /**
     * Set once in the static initializer from wt.server.verboseServer, defaulting to false; it
     * gates the trace lines printed to standard output.
     */
    private static final boolean VERBOSE;
    /**
     * Cache keys shared by all actions and assigned in the static initializer.
     * CACHE_CURRENTPROJECT carries the project from Begin to End; CACHE_CURRENTPT is only read in
     * this class.
     */
    private static String CACHE_CURRENTPROJECT;
    private static String CACHE_CURRENTPT;

    public LoadProject() {
    }

    /**
     * Reads name, description, folderLocation and enabled from the row, builds a new template
     * project, saves it and caches the saved copy so later rows in the same load can reach it.
     * Returns true on success. Lifecycle, Windchill and property-veto failures print a message
     * naming this method and return false before anything is cached. An IllegalArgumentException
     * from getString is not caught and propagates to the caller.
     */
    public static boolean createProjectBegin(Hashtable attributes, Hashtable commandLine, Vector returnObjects) {
        if (VERBOSE) {
            System.out.println("\n+++Beginning createProjectBegin");
        }

        Folder unusedFolder = null;

        try {
            String name = getString("name", attributes, commandLine, 1);
            String description = getString("description", attributes, commandLine, 1);
            // A missing folderLocation falls back to /System inside getFolder; a failed lookup
            // leaves folder null, and that null is passed on to assignLocation.
            Folder folder = getFolder("folderLocation", attributes, commandLine, 0);
            // Defaults to true when the row has no enabled value.
            boolean enabled = getBoolean("enabled", attributes, commandLine, 1, true);
            String[] unusedArgs = new String[2];
            Project project = Project.newProject();
            project.setProjectIdentity(name);
            if (VERBOSE) {
                System.out.println("   ~~~Setting the project name to: " + name);
            }

            project.setDescription(description);
            if (VERBOSE) {
                System.out.println("   ~~~Setting the project description to: " + description);
            }

            FolderHelper.assignLocation(project, folder);
            if (VERBOSE) {
                System.out.println("   ~~~Setting the project folder to: " + FolderHelper.getLocation(folder));
            }

            project.setEnabled(enabled);
            if (VERBOSE) {
                System.out.println("   ~~~Setting the project enabled to: " + enabled);
            }

            // Every project created by this action is flagged as a template.
            project.setTemplate(true);
            if (VERBOSE) {
                System.out.println("   ~~~Setting the project enabled to: " + true);
            }

            // The saved instance replaces the local reference, so the cache holds the persisted
            // object that createProjectEnd saves again.
            project = (Project)PersistenceHelper.manager.save(project);
            if (VERBOSE) {
                System.out.println("   ~~~Persisting the built Project object.");
            }

            LoadServerHelper.setCacheValue(CACHE_CURRENTPROJECT, project);
            if (VERBOSE) {
                System.out.println("   ~~~Storing persisted Project to CACHE_CURRENTPROJECT cache.");
            }

            return true;
        } catch (LifeCycleException e) {
            printException("createProjectBegin", e);
        } catch (WTException e) {
            printException("createProjectBegin", e);
        } catch (PropertyVetoException e) {
            printException("createProjectBegin", e);
        }

        return false;
    }

    /**
     * Closes the sequence started by createProjectBegin. With no cached project it prints message
     * 83 and returns false. Otherwise it saves the project again, storing any role mappings added
     * since Begin, and only after that save succeeds removes the cache entry. If the save throws,
     * the entry stays cached.
     */
    public static boolean createProjectEnd(Hashtable attributes, Hashtable commandLine, Vector returnObjects) {
        if (VERBOSE) {
            System.out.println("\n+++Beginning createProjectEnd");
        }

        try {
            Project project = (Project)LoadServerHelper.getCacheValue(CACHE_CURRENTPROJECT);
            if (project == null) {
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.lifecycle.lifecycleResource", "83", (Object[])null));
                return false;
            } else {
                project = (Project)PersistenceHelper.manager.save(project);
                if (VERBOSE) {
                    System.out.println("   ~~~Repersisting the cached Project object.");
                }

                LoadServerHelper.removeCacheValue(CACHE_CURRENTPROJECT);
                if (VERBOSE) {
                    System.out.println("   ~~~Finished building Project.  Clearing cache value.");
                }

                return true;
            }
        } catch (WTException e) {
            printException("createProjectEnd", e);
            return false;
        }
    }

    /**
     * Adds a role-to-role mapping to the phase template cached under CACHE_CURRENTPT. Unlike the
     * other holder actions it has no project fallback: without a cached template it prints
     * messages 72 and 74 and returns false.
     */
    public static boolean createIndirectRoleHolder(Hashtable attributes, Hashtable commandLine, Vector returnObjects) {
        if (VERBOSE) {
            System.out.println("\n+++Beginning createIndirectRoleHolder");
        }

        try {
            PhaseTemplate phaseTemplate = (PhaseTemplate)LoadServerHelper.getCacheValue(CACHE_CURRENTPT);
            if (phaseTemplate == null) {
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.lifecycle.lifecycleResource", "72", (Object[])null));
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.lifecycle.lifecycleResource", "74", (Object[])null));
                return false;
            } else {
                if (VERBOSE) {
                    System.out.println("   ~~~PhaseTemplate found in cache.");
                }

                Role roleToAssign = LoadLifeCycle.getRoleValue(attributes, commandLine, "roleToAssign", false, false);
                // assignedRole is fetched with different flags from roleToAssign, and the trace
                // below allows it to be null, so a role can be mapped to no target.
                Role assignedRole = LoadLifeCycle.getRoleValue(attributes, commandLine, "assignedRole", true, true);
                phaseTemplate.addRole(roleToAssign, assignedRole);
                if (VERBOSE) {
                    System.out.println("   ~~~Adding the role to role mapping to the cached PhaseTemplate.");
                    if (assignedRole != null) {
                        System.out.println("   ~~~key value: " + roleToAssign.toString() + ", target value: " + assignedRole.toString());
                    } else {
                        System.out.println("   ~~~key value: " + roleToAssign.toString() + ", target value is null");
                    }
                }

                return true;
            }
        } catch (WTException e) {
            printException("createIndirectRoleHolder", e);
            return false;
        }
    }

    /**
     * Maps a role to an ActorRole on the cached phase template, or on the cached project when no
     * template is cached. With neither, it prints messages 72 and 73 and returns false.
     */
    public static boolean createActorRoleHolder(Hashtable attributes, Hashtable commandLine, Vector returnObjects) {
        if (VERBOSE) {
            System.out.println("\n+++Beginning createActorRoleHolder");
        }

        try {
            ActorRoleHolder holder = (ActorRoleHolder)LoadServerHelper.getCacheValue(CACHE_CURRENTPT);
            if (holder == null) {
                // This notice is printed whenever no phase template is cached, even when VERBOSE
                // is off.
                System.out.println("   ~~~No current PhaseTemplate.  Checking for Project.");
                holder = (ActorRoleHolder)LoadServerHelper.getCacheValue(CACHE_CURRENTPROJECT);
            }

            if (holder == null) {
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.lifecycle.lifecycleResource", "72", (Object[])null));
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.lifecycle.lifecycleResource", "73", (Object[])null));
                return false;
            } else {
                if (VERBOSE) {
                    System.out.println("   ~~~Project found in cache.");
                }

                Role roleToAssign = LoadLifeCycle.getRoleValue(attributes, commandLine, "roleToAssign", false, false);
                String actorRoleName = LoadLifeCycle.getStringValue(attributes, commandLine, "assignedActorRole", false);
                ActorRole actorRole = null;

                try {
                    // An unrecognised actor role name is printed and then rethrown wrapped in a
                    // LifeCycleException, so no mapping is added to the holder.
                    actorRole = ActorRole.toActorRole(actorRoleName);
                } catch (WTInvalidParameterException e) {
                    LoadServerHelper.printMessage(e.getLocalizedMessage());
                    throw new LifeCycleException(e);
                }

                holder.addActorRole(roleToAssign, actorRole);
                if (VERBOSE) {
                    System.out.println("   ~~~Adding the role to actor role mapping to the cached PhaseTemplate.");
                    if (actorRole != null) {
                        System.out.println("   ~~~key value: " + roleToAssign.toString() + ", target value: " + actorRole.toString());
                    } else {
                        System.out.println("   ~~~key value: " + roleToAssign.toString() + ", target value is null");
                    }
                }

                return true;
            }
        } catch (WTException e) {
            printException("createActorRoleHolder", e);
            return false;
        }
    }

    /**
     * Maps a role to a principal on a holder chosen as in createActorRoleHolder: the cached phase
     * template first, then the cached project.
     */
    public static boolean createRoleHolder(Hashtable attributes, Hashtable commandLine, Vector returnObjects) {
        if (VERBOSE) {
            System.out.println("\n+++Beginning createRoleHolder");
        }

        try {
            RoleHolder holder = (RoleHolder)LoadServerHelper.getCacheValue(CACHE_CURRENTPT);
            if (holder == null) {
                System.out.println("   ~~~No current PhaseTemplate.  Checking for Project.");
                holder = (RoleHolder)LoadServerHelper.getCacheValue(CACHE_CURRENTPROJECT);
            }

            if (holder == null) {
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.lifecycle.lifecycleResource", "72", (Object[])null));
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.lifecycle.lifecycleResource", "73", (Object[])null));
                return false;
            } else {
                if (VERBOSE) {
                    System.out.println("   ~~~Project found in cache.");
                }

                Role roleToAssign = LoadLifeCycle.getRoleValue(attributes, commandLine, "roleToAssign", false, false);
                String principalName = LoadLifeCycle.getStringValue(attributes, commandLine, "assignedPrincipal", true, false);
                WTPrincipal principal = null;
                // An empty assignedPrincipal maps the role to no principal. A non-empty name is
                // first rewritten by WorkflowIXHelper for import and then looked up. An unknown
                // principal prints message 76 with the rewritten name and returns false without
                // changing the holder.
                if (principalName.length() == 0) {
                    principal = null;
                } else {
                    String importName = WorkflowIXHelper.replaceWTPrincipalNameForImport(principalName);
                    principal = OrganizationServicesHelper.manager.getPrincipal(importName);
                    if (principal == null) {
                        LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.lifecycle.lifecycleResource", "76", new String[]{importName}));
                        return false;
                    }
                }

                holder.addPrincipal(roleToAssign, principal);
                return true;
            }
        } catch (WTException e) {
            printException("createRoleHolder", e);
            return false;
        }
    }

    /**
     * Returns the raw row value. A null value raises IllegalArgumentException only when required
     * is 0, so callers passing 1 get null back for a missing value.
     */
    private static String getString(String name, Hashtable attributes, Hashtable commandLine, int required) throws IllegalArgumentException {
        String value = LoadServerHelper.getValue(name, attributes, commandLine, required);
        if (value == null && required == 0) {
            throw new IllegalArgumentException();
        } else {
            return value;
        }
    }

    /**
     * Resolves a folder path from the row, defaulting to /System with a warning when none is
     * given. A WTException from the lookup is printed to standard output and the method returns
     * null.
     */
    private static Folder getFolder(String name, Hashtable attributes, Hashtable commandLine, int required) throws IllegalArgumentException {
        Folder folder = null;
        String path = LoadServerHelper.getValue(name, attributes, commandLine, required);
        if (path == null) {
            LoadServerHelper.printMessage("Warning:  No folder location was specified.  Defaulting to the System folder...");
            path = "/System";
        }

        try {
            folder = FolderHelper.service.getFolder(path);
        } catch (WTException e) {
            e.printStackTrace(System.out);
        }

        return folder;
    }

    /**
     * Parses with Boolean's constructor, which yields true only for "true" in any letter case:
     * "TRUE" gives true and "yes" gives false. When getString returns null, defaultValue is used
     * instead.
     */
    private static boolean getBoolean(String name, Hashtable attributes, Hashtable commandLine, int required, boolean defaultValue) throws IllegalArgumentException {
        String value = getString(name, attributes, commandLine, required);
        return value != null ? (new Boolean(value)).booleanValue() : defaultValue;
    }

    /**
     * Prints localized message 71 naming the failed action, then writes the exception's stack
     * trace to standard error.
     */
    protected static void printException(String methodName, Exception e) {
        LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.lifecycle.lifecycleResource", "71", new String[]{methodName}));
        e.printStackTrace();
    }

    static {
        // Any failure reading local properties aborts class initialization with
        // ExceptionInInitializerError, so none of this class's loader actions can run.
        try {
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.server.verboseServer", false);
        } catch (Throwable e) {
            System.err.println("Error initializing " + LoadLifeCycle.class.getName());
            e.printStackTrace(System.err);
            throw new ExceptionInInitializerError(e);
        }

        CACHE_CURRENTPROJECT = "Cache Project";
        CACHE_CURRENTPT = "Cache CurrentPhaseTemplate";
    }
}
