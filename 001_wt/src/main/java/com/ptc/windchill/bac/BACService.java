package com.ptc.windchill.bac;

import wt.fc.collections.WTSet;
import wt.method.RemoteInterface;
import wt.ufid.Repository;
import wt.util.WTException;

/**
 * The BAC (business administrative change) service: it records the deletions of administrative
 * objects (through the delete tracking delegates) and answers the BAC command-line tools.
 */
@RemoteInterface
public interface BACService {

    /** The repository of this system, which BAC deliveries name as their source. */
    public Repository getLocalRepository() throws WTException;

    /** Registers a target system of BAC deliveries under a name unique among targets. */
    public BACTarget registerRepository(String name, BACTargetType type, String guid, String hostname) throws WTException;

    /** Removes the target system of the name. */
    public void unRegisterRepository(String name) throws WTException;

    /** All the registered target systems. */
    public WTSet getALLBACTargets() throws WTException;

    /** Fails unless the session user administers the site, as BAC operations require. */
    public void checkAuthorizationForBAC() throws WTException;

    /** The latest iteration of the package of the name (of that iteration, when given), or null. */
    public BACPackage findPackage(String name, String iteration) throws WTException;

    /** Locks the package: it is then exported as it is, and no more refreshed. */
    public void lockPackage(BACPackage pkg) throws WTException;

    /**
     * Deletes all iterations of the package (and their deliveries) when all is set, else its latest
     * iteration; returns whether all iterations were deleted.
     */
    public boolean deletePackage(String name, boolean all) throws WTException;

    /** The package's latest iteration, or all its iterations, with their deliveries. */
    public java.util.List<com.ptc.windchill.bac.jaxb.PackageInfo> getPackageInfo(String name, boolean allIterations) throws WTException;

    /** The latest iteration of every package. */
    public java.util.List<com.ptc.windchill.bac.jaxb.PackageInfo> getAllPackages() throws WTException;

    /** Deletes the delivery of the export id; with force, the later deliveries to its target that depend on it too. */
    public void deleteExportID(String number, boolean force) throws WTException;

    /** Makes the system baseline: the package of all administrative objects as they are now. Fails if it exists. */
    public void createSystemBaseline() throws WTException;

    /**
     * Writes to the report location the objects an export of the package would hold; returns false
     * when the session user cannot read some of them.
     */
    public boolean previewExport(String name, String description, String target, String reportLocation, BACSpec spec, boolean refresh,
            java.sql.Timestamp modifiedStartTime, java.sql.Timestamp modifiedEndTime) throws WTException;

    /**
     * Exports the package (a new iteration when refreshed or given a spec) to the target: writes its
     * zip into the output directory, records the delivery and returns the zip's URL.
     */
    public String export(String name, String description, String target, boolean refresh, String outputDir, BACSpec spec,
            java.sql.Timestamp modifiedStartTime, java.sql.Timestamp modifiedEndTime) throws WTException;
}
