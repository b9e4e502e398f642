/*
 * Manages what a baseline configuration holds and how a serial numbered instance maps its path
 * occurrences. Population starts at a root version (the one given, the existing member, or the one
 * the config specs select). It stores that version as a member and recurses through each master
 * the version uses, so each reached master is handled once per call. The populate entry points
 * differ only in their root and in replace: false keeps members already present for a master, and
 * true swaps them for the specs' choice. Removing an override or mapping first deletes its master
 * when no other iteration of it is left.
 */
package wt.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.occurrence.OccurrenceHelper;
import wt.occurrence.PathOccurrence;
import wt.occurrence.PathOccurrenceData;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.baseline.BaselineMember;
import wt.vc.baseline.Baselineable;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.struct.IteratedUsageLink;

/**
 * The standard configuration service. The versions a configuration holds are its baseline
 * members (BaselineMember links); its overrides and the mappings of an instance are path
 * occurrence data (BaselineConfigurationPathOverride, SerialNumberPathMapping) saved through the
 * occurrence service. Population walks the structure through the usage links (IteratedUsageLink,
 * role "uses").
 */
public class StandardConfigurationService extends StandardManager implements ConfigurationService, Serializable {
    static final long serialVersionUID = 1;
    private static final String CLASSNAME = StandardConfigurationService.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Instances come from this factory so that initialize() has run before the service is used.
     */
    public static StandardConfigurationService newStandardConfigurationService() throws WTException {
        StandardConfigurationService instance = new StandardConfigurationService();
        instance.initialize();
        return instance;
    }

    /** The versions the configuration holds. */
    private List<Iterated> getMembers(BaselineConfigurationVersion configuration) throws WTException {
        List<Iterated> members = new ArrayList<Iterated>();
        // The true flag yields the objects on the other side (the baselined versions), which is
        // why they are cast to Iterated; putMember passes false to get the links it may delete.
        QueryResult qr = PersistenceHelper.manager.navigate(configuration, BaselineMember.THE_BASELINEABLE_ROLE, BaselineMember.class, true);
        while (qr.hasMoreElements())
            members.add((Iterated) qr.nextElement());
        return members;
    }

    private Iterated findMember(BaselineConfigurationVersion configuration, Mastered master) throws WTException {
        // Linear scan over all members: returns the first whose master is equivalent to the given
        // one, or null when that master has no member.
        for (Iterated member : getMembers(configuration))
            if (PersistenceHelper.isEquivalent(member.getMaster(), master))
                return member;
        return null;
    }

    /** Puts the version in, in place of the member of the same master (if replace) or only where there is none. */
    private boolean putMember(BaselineConfigurationVersion configuration, Iterated version, boolean replace) throws WTException {
        QueryResult links = PersistenceHelper.manager.navigate(configuration, BaselineMember.THE_BASELINEABLE_ROLE, BaselineMember.class, false);
        while (links.hasMoreElements()) {
            BaselineMember link = (BaselineMember) links.nextElement();
            Iterated member = (Iterated) link.getRoleBObject();
            // Links to versions of other masters are left alone.
            if (!PersistenceHelper.isEquivalent(member.getMaster(), version.getMaster()))
                continue;
            // Without replace, an existing member of the master keeps its place; with replace,
            // finding the very same version also stops here, so it is never linked twice. Both
            // cases return false and store nothing.
            if (!replace || PersistenceHelper.isEquivalent(member, version))
                return false;
            // The loop goes on after a delete, so every link for this master is gone before the
            // new one is stored. For example, with A.1 a member, putting A.2 with replace deletes
            // the A.1 link, stores A.2 and returns true; without replace it returns false and A.1
            // stays.
            PersistenceHelper.manager.delete(link);
        }
        // Reached only when the master had no link or all of its links were deleted; the version
        // must be Baselineable for the cast.
        PersistenceHelper.manager.store(BaselineMember.newBaselineMember(configuration, (Baselineable) version));
        return true;
    }

    private Iterated select(Mastered master, List<? extends ConfigSpec> specs) throws WTException {
        // Only the first iteration the specs let through is used; null when they select none.
        QueryResult qr = ConfigHelper.service.filteredIterationsOf(master, specs);
        return qr.hasMoreElements() ? (Iterated) qr.nextElement() : null;
    }

    /** Puts the version and, below it, the versions the specs select into the configuration. */
    private void populate(BaselineConfigurationVersion configuration, Iterated version, List<? extends ConfigSpec> specs, boolean replace,
            Set<Long> visited) throws WTException {
        // visited holds master ids, not version ids. A master reached through two parents is
        // therefore populated only once per call, and a cycle in the usage structure ends. A null
        // version (no member and nothing selected) ends that branch.
        if (version == null || !visited.add(Long.valueOf(PersistenceHelper.getObjectIdentifier(version.getMaster()).getId())))
            return;
        // The result is ignored: even when an existing member was kept, the walk still goes on
        // into that version's children.
        putMember(configuration, version, replace);
        // Following the uses role of IteratedUsageLink gives the child masters, not versions.
        QueryResult uses = PersistenceHelper.manager.navigate(version, "uses", IteratedUsageLink.class, true);
        while (uses.hasMoreElements()) {
            Mastered child = (Mastered) uses.nextElement();
            // Without replace, a child already in the configuration is descended as it stands, and
            // the specs are asked only for children missing from it. With replace, the specs
            // choose every child.
            Iterated childVersion = replace ? null : findMember(configuration, child);
            populate(configuration, childVersion != null ? childVersion : select(child, specs), specs, replace, visited);
        }
    }

    private Mastered configuredMaster(BaselineConfigurationVersion configuration) throws WTException {
        return ConfigurationHelper.getConfigurationFor(configuration);
    }

    public ConfiguredVersion getConfiguredVersion(BaselineConfigurationVersion configuration) throws WTException {
        // The configured version is the member for the configuration's own master; null when that
        // master is null or has no member.
        return (ConfiguredVersion) getNormalVersion(configuration, configuredMaster(configuration));
    }

    public Persistable getNormalVersion(BaselineConfigurationVersion configuration, Mastered master) throws WTException {
        return (master == null) ? null : findMember(configuration, master);
    }

    private List<BaselineConfigurationOverride> overrides(BaselineConfigurationVersion configuration) throws WTException {
        // Finds every path override whose context reference key is this configuration's object
        // identifier; the callers below filter the list in memory.
        QuerySpec qs = new QuerySpec(BaselineConfigurationPathOverride.class);
        qs.appendWhere(new SearchCondition(BaselineConfigurationPathOverride.class, "contextReference.key", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(configuration)), new int[] { 0 });
        QueryResult qr = PersistenceHelper.manager.find(qs);
        List<BaselineConfigurationOverride> found = new ArrayList<BaselineConfigurationOverride>();
        while (qr.hasMoreElements())
            found.add((BaselineConfigurationOverride) qr.nextElement());
        return found;
    }

    private QueryResult result(List<BaselineConfigurationOverride> overrides, boolean versions) {
        // With versions true the result holds each override's path override version; with false it
        // holds the override objects themselves.
        Vector vector = new Vector();
        for (BaselineConfigurationOverride override : overrides)
            vector.add(versions ? override.getPathOverride() : override);
        return new QueryResult(new ObjectVector(vector));
    }

    public QueryResult getOverrides(BaselineConfigurationVersion configuration, QueryResult pathOccurrences, boolean versions) throws WTException {
        // Collects the ids of the given path occurrences, which consumes the passed QueryResult.
        Set<Long> paths = new HashSet<Long>();
        while (pathOccurrences.hasMoreElements())
            paths.add(Long.valueOf(PersistenceHelper.getObjectIdentifier((Persistable) pathOccurrences.nextElement()).getId()));
        List<BaselineConfigurationOverride> found = new ArrayList<BaselineConfigurationOverride>();
        // Keeps the overrides whose occurrence id is among those ids; a path occurrence with no
        // override adds nothing.
        for (BaselineConfigurationOverride override : overrides(configuration))
            if (paths.contains(Long.valueOf(((PathOccurrenceData) override).getOccReference().getObjectId().getId())))
                found.add(override);
        return result(found, versions);
    }

    public QueryResult getAllOverrides(BaselineConfigurationVersion configuration, boolean versions) throws WTException {
        return result(overrides(configuration), versions);
    }

    public QueryResult getOverrideVersions(BaselineConfigurationVersion configuration, Mastered master, boolean versions) throws WTException {
        List<BaselineConfigurationOverride> found = new ArrayList<BaselineConfigurationOverride>();
        // Only path overrides that are iterations are compared by master, so any other kind of
        // override never matches.
        for (BaselineConfigurationOverride override : overrides(configuration))
            if (override.getPathOverride() instanceof Iterated
                    && PersistenceHelper.isEquivalent(((Iterated) override.getPathOverride()).getMaster(), master))
                found.add(override);
        return result(found, versions);
    }

    public BaselineConfigurationVersion assignToConfiguration(BaselineConfigurationVersion configuration, ConfigurationManageable version) throws WTException {
        // Uses replace, so the configuration keeps one member for the version's master.
        putMember(configuration, (Iterated) version, true);
        return configuration;
    }

    public BaselineConfigurationVersion storeNewConfiguration(BaselineConfigurationVersion configuration, Mastered configuredMaster) throws WTException {
        return (BaselineConfigurationVersion) PersistenceHelper.manager.store(configuration);
    }

    public <T extends ConfigSpec> BaselineConfigurationVersion populateBasicConfiguration(BaselineConfigurationVersion configuration, List<T> specs) throws WTException {
        // Only the root master receives a member; unlike populateConfiguration, no usage links are
        // followed.
        Iterated version = select(configuredMaster(configuration), specs);
        if (version != null)
            putMember(configuration, version, true);
        return configuration;
    }

    private <T extends ConfigSpec> BaselineConfigurationVersion populate(BaselineConfigurationVersion configuration, List<T> specs, Mastered master,
            Iterated version, boolean replace) throws WTException {
        // A root is chosen only when no version is given: the master passed in, or else the
        // configuration's own master.
        if (version == null) {
            Mastered root = (master != null) ? master : configuredMaster(configuration);
            // Without replace, a member already present for the root is reused; otherwise, or when
            // there is none, the specs select the root.
            version = replace ? null : findMember(configuration, root);
            if (version == null)
                version = select(root, specs);
        }
        // A new visited set on each call lets a later call walk the whole structure again.
        populate(configuration, version, specs, replace, new HashSet<Long>());
        return configuration;
    }

    public <T extends ConfigSpec> BaselineConfigurationVersion populateConfiguration(BaselineConfigurationVersion configuration, List<T> specs) throws WTException {
        return populate(configuration, specs, null, null, false);
    }

    public BaselineConfigurationVersion populateConfiguration(BaselineConfigurationVersion configuration, ConfigSpec spec) throws WTException {
        return populate(configuration, Collections.singletonList(spec), null, null, false);
    }

    public <T extends ConfigSpec> BaselineConfigurationVersion populateConfiguration(BaselineConfigurationVersion configuration, List<T> specs, Mastered master) throws WTException {
        return populate(configuration, specs, master, null, false);
    }

    public BaselineConfigurationVersion populateConfiguration(BaselineConfigurationVersion configuration, ConfigSpec spec, Mastered master) throws WTException {
        return populate(configuration, Collections.singletonList(spec), master, null, false);
    }

    public <T extends ConfigSpec> BaselineConfigurationVersion populateConfiguration(BaselineConfigurationVersion configuration, List<T> specs,
            ConfigurationManageable version) throws WTException {
        return populate(configuration, specs, null, (Iterated) version, false);
    }

    public BaselineConfigurationVersion populateConfiguration(BaselineConfigurationVersion configuration, ConfigSpec spec, ConfigurationManageable version)
            throws WTException {
        return populate(configuration, Collections.singletonList(spec), null, (Iterated) version, false);
    }

    /**
     * The same walk with replace set. If A.1 with child B.1 are members and the specs select A.2
     * and B.3, the links to A.1 and B.1 are swapped for A.2 and B.3. populateConfiguration would
     * instead keep A.1, walk from A.1 and keep B.1.
     */
    public <T extends ConfigSpec> BaselineConfigurationVersion repopulateConfiguration(BaselineConfigurationVersion configuration, List<T> specs) throws WTException {
        return populate(configuration, specs, null, null, true);
    }

    public <T extends ConfigSpec> BaselineConfigurationVersion repopulateConfiguration(BaselineConfigurationVersion configuration, List<T> specs, Mastered master)
            throws WTException {
        return populate(configuration, specs, master, null, true);
    }

    public <T extends ConfigSpec> BaselineConfigurationVersion repopulateConfiguration(BaselineConfigurationVersion configuration, List<T> specs,
            ConfigurationManageable version) throws WTException {
        return populate(configuration, specs, null, (Iterated) version, true);
    }

    public BaselineConfigurationOverride addOverride(BaselineConfigurationVersion configuration, PathOccurrence occurrence, ConfigurationManageable version)
            throws WTException {
        BaselineConfigurationPathOverride override = BaselineConfigurationPathOverride.newBaselineConfigurationPathOverride(configuration, occurrence, version);
        // Stored through the occurrence service as path occurrence data, and the saved object it
        // returns is handed back.
        return (BaselineConfigurationOverride) OccurrenceHelper.service.savePathOccurrenceData(override);
    }

    public BaselineConfigurationOverride replaceVersionForOverride(BaselineConfigurationOverride override, ConfigurationManageable version) throws WTException {
        // The override must be a BaselineConfigurationPathOverride for this cast; the veto becomes
        // a WTException before anything is saved.
        try {
            ((BaselineConfigurationPathOverride) override).setPathOverride(version);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return (BaselineConfigurationOverride) OccurrenceHelper.service.savePathOccurrenceData(override);
    }

    public BaselineConfigurationVersion removeOverride(BaselineConfigurationVersion configuration, BaselineConfigurationOverride override) throws WTException {
        // The master cleanup runs first, while the override still exists.
        sanitizeBranchlessOccurrenceData(override);
        PersistenceHelper.manager.delete(override);
        return configuration;
    }

    public SerialNumberMapping addMapping(SerialNumberedConfiguredInstanceVersion instance, PathOccurrence occurrence, SerialNumberedConfiguredInstanceMaster mapped)
            throws WTException {
        SerialNumberPathMapping mapping = SerialNumberPathMapping.newSerialNumberPathMapping(instance, occurrence, mapped);
        // Saved through the occurrence service like an override; the returned object is the stored
        // mapping.
        return (SerialNumberMapping) OccurrenceHelper.service.savePathOccurrenceData(mapping);
    }

    public SerialNumberMapping replaceMapping(SerialNumberMapping mapping, SerialNumberedConfiguredInstanceMaster mapped) throws WTException {
        // The mapping must be a SerialNumberPathMapping; null as mapped clears the reference
        // before the save.
        try {
            ((SerialNumberPathMapping) mapping).setSerializedInstance(mapped);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return (SerialNumberMapping) OccurrenceHelper.service.savePathOccurrenceData(mapping);
    }

    public SerialNumberedConfiguredInstanceVersion removeMapping(SerialNumberedConfiguredInstanceVersion instance, SerialNumberMapping mapping) throws WTException {
        // As with overrides, the master cleanup runs before the mapping is deleted.
        sanitizeBranchlessOccurrenceData(mapping);
        PersistenceHelper.manager.delete(mapping);
        return instance;
    }

    public SerialNumberedConfiguredInstanceVersion changeConfiguration(SerialNumberedConfiguredInstanceVersion instance, BaselineConfigurationVersion configuration)
            throws WTException {
        try {
            // modify then persists the new configuration and returns the stored instance.
            instance.setConfiguration(configuration);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return (SerialNumberedConfiguredInstanceVersion) PersistenceHelper.manager.modify(instance);
    }

    /**
     * Before path occurrence data is deleted: its master goes too when no other iteration of it is
     * left (data without a branch of its own keeps nothing behind).
     */
    private void sanitizeBranchlessOccurrenceData(PathOccurrenceData data) throws WTException {
        Mastered master = data.getMaster();
        // Nothing to clean when the data has no master or the master was never stored.
        if (master == null || !PersistenceHelper.isPersistent(master))
            return;
        QueryResult iterations = wt.vc.VersionControlHelper.service.allIterationsOf(master);
        // Counts the master's iterations other than this data. With this data as the only
        // iteration, the count is 0 and the master is deleted; with one more iteration, the count
        // is 1 and the master stays.
        int others = 0;
        while (iterations.hasMoreElements())
            if (!PersistenceHelper.isEquivalent((Persistable) iterations.nextElement(), data))
                others++;
        if (others == 0)
            PersistenceHelper.manager.delete(master);
    }
}
