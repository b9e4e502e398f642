package wt.util.tools;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import wt.util.ExecutableApp;
import wt.util.MappedRegistry;
import wt.util.UserMessage;
import wt.util.WTException;
import wt.util.WTStringUtilities;

/**
 * Manages the model registry properties files (model, descendent and association registries).
 */

public class ModelRegistrar implements ExecutableApp {
    
    // Class variables set from system properties.
    /**
     * <B>System Property</B> defining: should model classes be added to the registries
     * (set to false to avoid modification of an existing registry)
     * <BR><B>Default Value: </B>true
     */
    public static final boolean INSTALL;

    /**
     * <B>System Property</B> defining: should model classes be removed from the registries
     * (set to true to remove model classes from the registry)
     * <BR><B>Default Value: </B>false
     */
    public static final boolean UNINSTALL;

    static {

        // This try block is a bit redundant, but it is here to allow assignment to final class constants
        boolean insVal = true;
        boolean unInsVal = false;
        boolean transitionVal = true;

        try {
            // Boolean.valueOf is true only for "true" in any case; any other text, such as "yes"
            // or "1", yields false rather than an error.
            insVal   = Boolean.valueOf(System.getProperty("wt.tools.modelInstall", "true")).booleanValue();
            unInsVal = Boolean.valueOf(System.getProperty("wt.tools.modelUninstall", "false")).booleanValue();
            transitionVal = Boolean.valueOf(System.getProperty("wt.generation.transition", "true")).booleanValue();
        }
        catch (Throwable th) {
            System.out.println("ModelRegistrar properties initialization error: "+th.getLocalizedMessage());
        }
        // after exceptions, assign final values that might not yet be initialized
        finally {
            // Assigned in finally so each final constant is set exactly once even if reading a
            // property throws; the local defaults (true, false, true) then stand.
            INSTALL = insVal;
            UNINSTALL = unInsVal;
            TRANSITION = transitionVal;

        }
    }

    public final static String REG_ADDS = "reg_adds";
    public final static String REG_REMOVES = "reg_removes";
    private static final boolean TRANSITION;
    private static HashMap allRegistrars = new HashMap();

    private MappedRegistry moduleDescendentRegistry;
    private MappedRegistry moduleAssociationRegistry;
    private MappedRegistry moduleModelRegistry;
    private static MappedRegistry descendentRegistry;
    private static MappedRegistry associationRegistry;
    private static MappedRegistry modelRegistry;

    static {
        try {
            // The wt.home property wins over the WT_HOME environment variable; if both are absent
            // the read directory begins with the text "null".
            String wthome = System.getProperty("wt.home", System.getenv("WT_HOME"));
            String readdir = System.getProperty("wt.registry.read.dir",
                    wthome + File.separator + System.getProperty("documentBaseDirName", "codebase"));
            // Without wt.registry.write.dir, the shared registries are written back to the
            // directory they were read from.
            String writedir = System.getProperty("wt.registry.write.dir", readdir);
            descendentRegistry = MappedRegistry.get("descendentRegistry.properties", readdir, writedir);
            associationRegistry = MappedRegistry.get("associationRegistry.properties", readdir, writedir);
            modelRegistry = MappedRegistry.get("modelRegistry.properties", readdir, writedir);
            descendentRegistry.setDescription(
                    "List of all Persistable classes, each paired with its Persistable parent.");
            associationRegistry.setDescription(
                    "Registry of all the first class associations, where the class play a role.");
            modelRegistry
                    .setDescription("Registry of all the modeled packages, and their member classes.");
        } catch (WTException wte) {
            // A failed load is only reported, leaving the shared registries null, so any later
            // register, merge or record call would throw NullPointerException.
            UserMessage.send("Registry initialization error: " + wte);
        }
    }

    /**
     * Process the executable app call to update the registry.
     *
     * @param args args[0] is "difference" or "add" (followed by the from and to directories),
     *             "add+remove" (followed by the from, to and output root directories),
     *             "unregister" (followed by the class name), or an additions path
     *             optionally followed by a removals path
     * @see #difference(String,String)
     */
    @Override
    public void execute(String args[]) throws WTException {
        // No arguments falls through to execute(""), which does nothing because an empty path
        // holds no separator.
        if (args != null && args.length > 0) {
            System.out.println("ModelRegistrar.execute:  args[0]= " + args[0]);
            if (args[0].equalsIgnoreCase("difference")
                    || args[0].equalsIgnoreCase("add")) {
                System.out.println("Computing difference...");
                // "add" behaves exactly like "difference"; both need args[1] and args[2] or an
                // ArrayIndexOutOfBoundsException is thrown.
                difference(args[1], args[2]);
            } else if (args[0].equalsIgnoreCase("add+remove")) {
                System.out.println("Computing adds and removes...");
                // Needs three path arguments after the command word.
                difference(args[1], args[2], args[3]);
            } else if (args[0].equalsIgnoreCase("unregister")) {
                System.out.println("Unregistering " + args[1]);
                unRegisterClass(args[1]);
                // unRegisterClass only changes memory; record() is what persists the removal.
                record();
            } else {
                execute(args[0]);
                // A second argument holding '=' is taken as something other than a removals path
                // and ignored, so "a=b" never triggers removal.
                if (args.length > 1 && args[1].indexOf("=") < 0) {
                    removeEntries(args[1]);
                    record();
                }
            }
        } else {
            execute("");
        }
    }

    /**
     * Process the executable app call to add to the registry.
     * This form is useful for debugging the process from the command prompt
     * (Model Registries should already exist).
     *
     * @param path the directory in which the *Registry.properties files
     *         are expected.
     */
    public void execute(final String path) throws WTException {
        // Only a path with a separator is treated as a directory, and it is merged only when
        // INSTALL is true.
        if (ModelRegistrar.INSTALL && (path.indexOf(File.separator) > -1 || path.indexOf("/") > -1)) {
            processDirectory(path);
            record();
        }
    }

    /**
     * Load the registries found in the specified directory and
     * merge their pairs into the shared registries.
     *
     * @param path the directory in which the *Registry.properties files
     *             are expected
     */
    public void processDirectory(final String path) throws WTException {
        final File psd = new File(path);
        if (psd.exists()) {
            // Each loaded file is merged into the matching shared registry; mixing them up would
            // corrupt the wrong registry.
            final MappedRegistry mdsb = MappedRegistry.get("modelRegistry.properties", path, true);
            final MappedRegistry dsb =
                    MappedRegistry.get("descendentRegistry.properties", path, true);
            final MappedRegistry assn =
                    MappedRegistry.get("associationRegistry.properties", path, true);
            UserMessage.send("Merging " + path + File.separator + "*Registry.properties");

            // Merged into memory only; the caller must call record() to write the result.
            descendentRegistry.union(dsb);
            associationRegistry.union(assn);
            modelRegistry.union(mdsb);
        } else {
            UserMessage.send("Additions path does not exist: " + path);
        }
    }

    /**
     * Process the utility call to remove from the registry.
     * This form is useful for debugging the process from the command prompt.
     *
     * @see MappedRegistry#remove(MappedRegistry)
     */
    public void removeEntries(final String path) throws WTException {
        final File psd = new File(path);
        // A missing directory is reported but not thrown, so callers go on to record() with the
        // registries unchanged.
        if (psd.exists()) {
            final MappedRegistry mdsb = MappedRegistry.get("modelRegistry.properties", path, true);
            final MappedRegistry dsb =
                    MappedRegistry.get("descendentRegistry.properties", path, true);
            final MappedRegistry assn =
                    MappedRegistry.get("associationRegistry.properties", path, true);
            UserMessage.send("Removing " + path + File.separator + "*Registry.properties");
            // Removes the entries listed in the given files from the shared registries, the
            // reverse of processDirectory.
            descendentRegistry.remove(dsb);
            associationRegistry.remove(assn);
            modelRegistry.remove(mdsb);
        } else {
            UserMessage.send("Removals path does not exist: " + path);
        }
    }

    /**
     * Compute the difference between two ModelRegistries on disk.
     * @param fromDir the directory from which the comparison is made
     * @param toDir the directory to which the comparison is made
     */
    public void difference(final String fromDir, final String toDir) throws WTException {
        difference(fromDir, toDir, null);
    }

    /**
     * Compute the difference between two ModelRegistries on disk.
     * @param fromDir the directory from which the comparison is made
     * @param toDir the directory to which the comparison is made
     * @param outputRoot the root directory of the reg_* output directories
     */
    public void difference(final String fromDir, final String toDir, final String outputRoot)
            throws WTException {

        MappedRegistry fromModelRegistry =
                MappedRegistry.get("modelRegistry.properties", fromDir, true);
        MappedRegistry fromdsb =
                MappedRegistry.get("descendentRegistry.properties", fromDir, true);
        MappedRegistry fromassn =
                MappedRegistry.get("associationRegistry.properties", fromDir, true);
        MappedRegistry toModelRegistry =
                MappedRegistry.get("modelRegistry.properties", toDir, true);
        MappedRegistry tosdb =
                MappedRegistry.get("descendentRegistry.properties", toDir, true);
        MappedRegistry toassn =
                MappedRegistry.get("associationRegistry.properties", toDir, true);
        String addDirectory = null;
        String removeDirectory = null;

        // With no output root, additions go beside the "from" model registry and removals into its
        // reg_removes subdirectory; stale additions files are not deleted in that case.
        if (WTStringUtilities.isEmpty(outputRoot)) {
            addDirectory = (new File(fromModelRegistry.getQualifiedFileName())).getParent();
            removeDirectory = addDirectory + File.separator + REG_REMOVES;
        } else {
            addDirectory = outputRoot + File.separator + REG_ADDS;
            removeDirectory = outputRoot + File.separator + REG_REMOVES;
            (new File(addDirectory, "modelRegistry.properties")).delete();
            (new File(addDirectory, "descendentRegistry.properties")).delete();
            (new File(addDirectory, "associationRegistry.properties")).delete();
        }
        (new File(removeDirectory, "modelRegistry.properties")).delete();
        (new File(removeDirectory, "descendentRegistry.properties")).delete();
        (new File(removeDirectory, "associationRegistry.properties")).delete();

        // Each registry is compared against its "from" counterpart; entries only in "to" go to
        // addDirectory, entries only in "from" go to removeDirectory.
        toModelRegistry.difference(fromModelRegistry, addDirectory, removeDirectory);
        tosdb.difference(fromdsb, addDirectory, removeDirectory);
        toassn.difference(fromassn, addDirectory, removeDirectory);
    }

    /**
     * Record all Registries.
     *
     * @see #record()
     * @see #removeEntries(String)
     */
    public void recordAll() {
        // Every registrar writes the same static shared registries, so these are written once per
        // registrar as well as their own module files.
        Iterator e = (allRegistrars.values()).iterator();
        while (e.hasNext()) {
            ModelRegistrar mreg = (ModelRegistrar) e.next();
            mreg.record();
        }
    }

    /**
     * Write the shared registries and, if present, the module registries.
     *
     * @see #removeEntries(String)
     */
    public void record() {
        descendentRegistry.write();
        associationRegistry.write();
        modelRegistry.write();
        // Only moduleModelRegistry is tested; the three module registries are set together in
        // get(), but if one of the later loads fails the others can be null.
        if (moduleModelRegistry != null) {
            moduleDescendentRegistry.write();
            moduleAssociationRegistry.write();
            moduleModelRegistry.write();
        }
    }

    /**
     * To register a class, provide the package and class in modelRegistry,
     * for the containing model.
     * @param qualifiedName the fully qualified name of the Class
     */
    public void registerClass(final String qualifiedName) {
        // INSTALL takes priority; UNINSTALL matters only when INSTALL is false.
        if (ModelRegistrar.INSTALL) {
            // For "a.b.C" the pair is ("a.b", "C"); a name with no dot gives ("", name).
            modelRegistry.putPair(packageName(qualifiedName), className(qualifiedName));
            if (moduleModelRegistry != null) {
                moduleModelRegistry.putPair(packageName(qualifiedName), className(qualifiedName));
            }
        } else if (ModelRegistrar.UNINSTALL) {
            unRegisterClass(qualifiedName);
        }
    }

    /**
     * Remove a class from the Model Registry.
     * @param qualifiedName the fully qualified name of the Class
     */
    public void unRegisterClass(final String qualifiedName) {
        modelRegistry.removePair(packageName(qualifiedName), className(qualifiedName));
        if (moduleModelRegistry != null) {
            moduleModelRegistry.removePair(packageName(qualifiedName), className(qualifiedName));
        }

        // Remove the descendent entries of the specified class.
        descendentRegistry.removeValues(qualifiedName);
        if (moduleDescendentRegistry != null) {
            moduleDescendentRegistry.removeValues(qualifiedName);
        }

        // Remove the association entries of the specified class.
        associationRegistry.removeValues(qualifiedName);
        if (moduleAssociationRegistry != null) {
            moduleAssociationRegistry.removeValues(qualifiedName);
        }
    }

    /**
     * To register descendents, provide the descendent / ancestor list. Each name parameter (passed
     * as a String) must be fully qualified.
     * @param ancestor the fully qualified name; its existing entries are removed
     * from the descendentRegistry first of all
     * to handle deletions.
     * @param descendent the names to be paired with it
     */
    public void registerDescendent(final String ancestor, final List<String> descendent) {

        // Old pairs for the ancestor are cleared even when INSTALL is false, so with installation
        // off this only deletes.
        unRegisterDescendent(ancestor);
        if (ModelRegistrar.INSTALL) {
            for (final Iterator it = descendent.iterator(); it.hasNext();) {
                final String child = (String) it.next();
                // A class is never recorded as its own descendent.
                if (!child.equals(ancestor)) {
                    // Pairs are stored child to ancestor, so one child maps to its parent and
                    // removeValues(ancestor) finds all its children.
                    descendentRegistry.putPair(child, ancestor);
                    if (moduleDescendentRegistry != null) {
                        moduleDescendentRegistry.putPair(child, ancestor);
                    }
                }
            }
        }
    }

    /**
     * Remove the descendent entries of the specified class.
     * @param qualifiedName the fully qualified name of the Class
     */
    public void unRegisterDescendent(final String qualifiedName) {
        descendentRegistry.removeValues(qualifiedName);
        if (moduleDescendentRegistry != null) {
            moduleDescendentRegistry.removeValues(qualifiedName);
        }
    }

    /**
     * Register an association
     * @param assocName
     * @param roleAFullyQualifiedTypeName
     * @param roleBFullyQualifiedTypeName
     */
    public void registerAssociation(final String assocName, final String roleAFullyQualifiedTypeName,
                                    final String roleBFullyQualifiedTypeName) {
        // Previous role entries are removed before re-adding, so a changed role type does not
        // leave stale pairs.
        unRegisterAssociation(assocName);
        if (!ModelRegistrar.INSTALL) {
            return;
        }
        // When role A is null nothing is added, even if role B is set.
        if (roleAFullyQualifiedTypeName != null) {
            associationRegistry.putPair(roleAFullyQualifiedTypeName, assocName);
            if (moduleAssociationRegistry != null) {
                moduleAssociationRegistry.putPair(roleAFullyQualifiedTypeName, assocName);
            }
            // When both roles share a type the shared registry gets one pair; the module registry
            // is still sent the pair a second time.
            if (!roleAFullyQualifiedTypeName.equals(roleBFullyQualifiedTypeName)) {
                associationRegistry.putPair(roleBFullyQualifiedTypeName, assocName);
            }
            if (moduleAssociationRegistry != null) {
                moduleAssociationRegistry.putPair(roleBFullyQualifiedTypeName, assocName);
            }
        }
    }

    /**
     * Remove association participants
     * @param assocName
     */
    public void unRegisterAssociation(final String assocName) {
        associationRegistry.removeValues(assocName);
        if (moduleAssociationRegistry != null) {
            moduleAssociationRegistry.removeValues(assocName);
        }
    }

    /**
     * Obtain a shared Registrar
     * @param moduleName module identifier
     * @param basePath the directory under which the module's installer registries reside
     */
    public static ModelRegistrar get(final String moduleName, final String basePath) {
        // The integ_mode property wins over the INTEG_MODE environment variable; only the exact
        // string "1" turns on module registries.
        String iamode = System.getProperty("integ_mode",System.getenv("INTEG_MODE"));
        final boolean isinteg = "1".equals(iamode);
        return get(moduleName, basePath, isinteg);
    }
    public static ModelRegistrar get(final String moduleName, final String basePath, boolean isinteg) {
        // Registrars are cached per module name, so later calls reuse the first one regardless of
        // basePath or isinteg; the HashMap is unsynchronized.
        ModelRegistrar reg = (ModelRegistrar) allRegistrars.get(moduleName);
        if (reg == null) {
            reg = new ModelRegistrar(moduleName);
            // Module registries are created only in integration mode with a non-empty module name;
            // otherwise the registrar writes only the shared registries.
            if (isinteg && !WTStringUtilities.isEmpty(moduleName)) {
                // For basePath "/b" and module "m" this is "/b/installer/m" on a "/" separator
                // platform.
                String modulePath = basePath + File.separator + "installer" + File.separator + moduleName;
                try {
                    reg.moduleDescendentRegistry =
                            MappedRegistry.get("descendentRegistry.properties",
                                               modulePath,
                                               modulePath,
                                               true);
                    reg.moduleAssociationRegistry =
                            MappedRegistry.get("associationRegistry.properties",
                                               modulePath,
                                               modulePath,
                                               true);
                    reg.moduleModelRegistry =
                            MappedRegistry.get("modelRegistry.properties",
                                               modulePath,
                                               modulePath,
                                               true);
                    reg.moduleDescendentRegistry
                            .setDescription("List of all modeled inheritence relationships in "
                                    + moduleName + ".");
                    reg.moduleAssociationRegistry
                            .setDescription("List of all first class associations modeled in "
                                    + moduleName + ".");
                    reg.moduleModelRegistry.setDescription(
                            "List of all modeled classes belonging to " + moduleName + ".");
                } catch (WTException e) {
                    // A failed module load is reported and the partly set-up registrar is still
                    // cached and returned.
                    UserMessage.send("Module Model Registry initialization error: " + e);
                }
            }
            allRegistrars.put(moduleName, reg);
        }
        return reg;
    }

    /**
     * Protected constructor used to create a registrar for a module.
     */
    protected ModelRegistrar(final String moduleName) {

    }

    /**
     * Creates a registrar for the unnamed module.
     */
    public ModelRegistrar() {
        this("");
    }

    /**
     * Return the Package name from a fully qualified type name
     * @see #className(String)
     */
    private static String packageName(final String qualifiedName) {
        // For "a.b.C" this returns "a.b"; null or dotless names give "", the unnamed package.
        return (qualifiedName != null && qualifiedName.indexOf('.') >= 0)
                ? WTStringUtilities.trimTail(qualifiedName, '.') : "";
    }

    /**
     * Return the Class name from a fully qualified type name
     * @see #packageName(String)
     */
    private static String className(final String qualifiedName) {
        // For "a.b.C" this returns "C"; a dotless name is returned unchanged, and null stays null.
        return (qualifiedName != null && qualifiedName.indexOf('.') >= 0)
                ? WTStringUtilities.tail(qualifiedName, '.') : qualifiedName;
    }
}
