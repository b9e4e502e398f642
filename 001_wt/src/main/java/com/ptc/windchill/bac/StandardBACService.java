/*
 * Implements the BAC service: registering and removing target systems, keeping named packages
 * whose iterations each store a comma-separated spec of collection categories, and exporting a
 * package to a target as a delivery zip. An export checks authorization and the target and
 * resolves the spec through specFor. Then, in one transaction, it adds a package iteration when
 * needed, gathers objects through the per-category collection delegates, writes the zip and stores
 * the delivery. The service keeps no state in instance fields; it lives in stored BACTarget,
 * BACPackage and BACDelivery objects, where a latest flag marks the current iteration of a name
 * and zero-padded numbers identify packages and deliveries.
 */
package com.ptc.windchill.bac;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

import com.ptc.windchill.bac.delegates.BACCollectionDelegate;
import com.ptc.windchill.bac.delivery.BACDelivery;
import com.ptc.windchill.bac.jaxb.DeliveryInfo;
import com.ptc.windchill.bac.jaxb.PackageInfo;

import com.ptc.windchill.bac.delegates.BACDeleteTrackingDelegate;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.ixb.publicforapps.ApplicationExportHandlerTemplate;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.IxbHelper;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.applicationcontext.ServiceNotFoundException;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionHelper;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.util.WTException;

/**
 * The BAC service. At start it listens for the removal of objects and, for each collection
 * category that has a delete tracking delegate (registered in service.properties with the category
 * as selector), stores the delete records the delegate builds, in the same transaction.
 */
public class StandardBACService extends StandardManager implements BACService, Serializable {

    static final long serialVersionUID = 1;
    private static final String CLASSNAME = StandardBACService.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * Also names the removal listener that is registered at startup.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * The instance is initialized before it is returned.
     */
    public static StandardBACService newStandardBACService() throws WTException {
        StandardBACService instance = new StandardBACService();
        instance.initialize();
        return instance;
    }

    protected synchronized void performStartupProcess() throws ManagerException {
        super.performStartupProcess();
        // The listener is keyed to PRE_REMOVE, so delete records are built before the objects are
        // removed.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                // Anything trackDeletes throws leaves this listener method, so a failure there
                // reaches the removal that raised the event.
                trackDeletes(event);
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_REMOVE"));
    }

    /** Stores the delete records that the tracking delegates build for the event. */
    void trackDeletes(Object event) throws WTException {
        // Records of all categories are gathered here so they are stored in one call. Example:
        // delegates returning two and one records give a single store of three.
        WTArrayList records = new WTArrayList();
        for (CollectionCategory category : CollectionCategory.getCollectionCategorySet()) {
            BACDeleteTrackingDelegate delegate;
            try {
                // The category's string form is the selector the delegate is registered under.
                delegate = (BACDeleteTrackingDelegate) DefaultServiceProvider.getService(BACDeleteTrackingDelegate.class, category.toString());
            }
            catch (ServiceNotFoundException e) {
                // A category without a tracking delegate is skipped, so a removal goes on with
                // records only from the categories that have one.
                continue;
            }
            // Only the map's values are stored, not its keys, the removed objects; a null map adds
            // nothing.
            Map<Persistable, BACDeleteRecord> found = delegate.getDeleteInfo(event);
            if (found != null)
                records.addAll(found.values());
        }
        // No store call is made when no delegate returned records.
        if (!records.isEmpty()) {
            if (logger.isDebugEnabled())
                logger.debug("Storing " + records.size() + " BAC delete records");
            PersistenceHelper.manager.store(records);
        }
    }

    /**
     * Its GUID and last known domain identify the source system in each export manifest.
     */
    public Repository getLocalRepository() throws WTException {
        return FederatableServerHelper.getLocalRepository();
    }

    /**
     * Target names are unique: an existing name is refused with TARGET_EXISTS before anything is
     * stored. Returns the stored target.
     */
    public BACTarget registerRepository(String name, BACTargetType type, String guid, String hostname) throws WTException {
        checkAuthorizationForBAC();
        if (findTarget(name) != null)
            throw new WTException(BACResource.class.getName(), BACResource.TARGET_EXISTS, new Object[] { name });
        return (BACTarget) PersistenceHelper.manager.store(BACTarget.newBACTarget(name, type, guid, hostname));
    }

    /**
     * An unknown name is refused with TARGET_NOT_FOUND rather than ignored.
     */
    public void unRegisterRepository(String name) throws WTException {
        checkAuthorizationForBAC();
        BACTarget target = findTarget(name);
        if (target == null)
            throw new WTException(BACResource.class.getName(), BACResource.TARGET_NOT_FOUND, new Object[] { name });
        PersistenceHelper.manager.delete(target);
    }

    public WTSet getALLBACTargets() throws WTException {
        WTSet targets = new WTHashSet();
        targets.addAll(PersistenceHelper.manager.find(new QuerySpec(BACTarget.class)));
        return targets;
    }

    /**
     * Returns the first target whose system name equals the given one, or null; export and both
     * registration methods branch on that null.
     */
    private BACTarget findTarget(String name) throws WTException {
        QuerySpec qs = new QuerySpec(BACTarget.class);
        qs.appendWhere(new SearchCondition(BACTarget.class, BACTarget.SYSTEM_NAME, SearchCondition.EQUAL, name), new int[] { 0 });
        QueryResult qr = PersistenceHelper.manager.find(qs);
        return qr.hasMoreElements() ? (BACTarget) qr.nextElement() : null;
    }

    /**
     * Only administrators of the exchange container pass; anyone else gets NOT_AUTHORIZED with
     * their principal name. Registration, package and delivery operations call this before doing
     * anything else.
     */
    public void checkAuthorizationForBAC() throws WTException {
        if (!WTContainerHelper.service.isAdministrator(WTContainerHelper.getExchangeRef(), SessionHelper.manager.getPrincipal()))
            throw new WTException(BACResource.class.getName(), BACResource.NOT_AUTHORIZED, new Object[] { SessionHelper.manager.getPrincipal().getName() });
    }

    /** The name of the package that is the system baseline. */
    static final String SYSTEM_BASELINE = "SystemBaseline";

    /**
     * A null iteration selects the iteration flagged latest. Otherwise the iteration number is
     * compared as a string, so "2" matches iteration 2 but "02" matches none. Returns the first
     * match in query order, or null.
     */
    public BACPackage findPackage(String name, String iteration) throws WTException {
        for (BACPackage pkg : findIterations(name)) {
            if (iteration == null ? pkg.isLatest() : iteration.equals(String.valueOf(pkg.getIteration())))
                return pkg;
        }
        return null;
    }

    /**
     * A locked package keeps its current iteration: specFor refuses a new spec for it, and export
     * delivers from that iteration instead of adding one.
     */
    public void lockPackage(BACPackage pkg) throws WTException {
        checkAuthorizationForBAC();
        pkg.setLocked(true);
        PersistenceHelper.manager.modify(pkg);
    }

    /**
     * With all set, every iteration and its deliveries are deleted. Otherwise only the latest
     * iteration and its deliveries are deleted, and the highest remaining iteration becomes
     * latest. Example: iterations 1, 2 and 3, with 3 latest, lose 3 and 2 gets the flag. The
     * result is the all argument itself.
     */
    public boolean deletePackage(String name, boolean all) throws WTException {
        checkAuthorizationForBAC();
        List<BACPackage> iterations = findIterations(name);
        // An unknown name fails with PACKAGE_NOT_FOUND before anything is deleted.
        if (iterations.isEmpty())
            throw new WTException(BACResource.class.getName(), BACResource.PACKAGE_NOT_FOUND, new Object[] { name });
        WTArrayList doomed = new WTArrayList();
        BACPackage previous = null;
        for (BACPackage pkg : iterations) {
            if (all || pkg.isLatest()) {
                doomed.addAll(findDeliveries(pkg));
                doomed.add(pkg);
            } else if (previous == null || pkg.getIteration() > previous.getIteration()) {
                previous = pkg;
            }
        }
        PersistenceHelper.manager.delete(doomed);
        // With a single iteration and all false, previous stays null and the name is left with no
        // iterations.
        if (!all && previous != null) {
            previous.setLatest(true);
            PersistenceHelper.manager.modify(previous);
        }
        return all;
    }

    public List<PackageInfo> getPackageInfo(String name, boolean allIterations) throws WTException {
        List<PackageInfo> infos = new ArrayList<PackageInfo>();
        List<BACPackage> iterations = findIterations(name);
        // Newest first: b minus a sorts iterations 1, 3, 2 into 3, 2, 1.
        Collections.sort(iterations, (a, b) -> b.getIteration() - a.getIteration());
        for (BACPackage pkg : iterations) {
            // Without allIterations only the latest iteration is kept; each info carries its
            // deliveries.
            if (allIterations || pkg.isLatest())
                infos.add(toInfo(pkg, true));
        }
        return infos;
    }

    /**
     * Lists the iterations flagged latest, without their deliveries.
     */
    public List<PackageInfo> getAllPackages() throws WTException {
        QuerySpec qs = new QuerySpec(BACPackage.class);
        qs.appendWhere(new SearchCondition(BACPackage.class, BACPackage.LATEST, SearchCondition.IS_TRUE), new int[] { 0 });
        List<PackageInfo> infos = new ArrayList<PackageInfo>();
        for (QueryResult qr = PersistenceHelper.manager.find(qs); qr.hasMoreElements();)
            infos.add(toInfo((BACPackage) qr.nextElement(), false));
        return infos;
    }

    /**
     * Deletes a delivery. Higher-numbered deliveries to the same target, from any iteration of its
     * package, block the deletion unless force is set; with force they are deleted along with it.
     */
    public void deleteExportID(String number, boolean force) throws WTException {
        checkAuthorizationForBAC();
        BACDelivery delivery = findDelivery(number);
        if (delivery == null)
            throw new WTException(BACResource.class.getName(), BACResource.DELIVERY_NOT_FOUND, new Object[] { number });
        // The later deliveries of the package's iterations to the same target build on this one.
        BACPackage pkg = (BACPackage) delivery.getPackageReference().getObject();
        WTArrayList doomed = new WTArrayList();
        List<String> dependents = new ArrayList<String>();
        for (BACPackage iteration : findIterations(pkg.getName())) {
            for (BACDelivery other : findDeliveries(iteration)) {
                // Numbers compare as strings, which follows numeric order for the zero-padded
                // numbers nextNumber makes: "0012" comes after "0003".
                if (other.getTarget().equals(delivery.getTarget()) && other.getNumber().compareTo(number) > 0) {
                    doomed.add(other);
                    dependents.add(other.getNumber());
                }
            }
        }
        // Refusing before any delete leaves every delivery in place; the message lists the
        // blocking numbers.
        if (!dependents.isEmpty() && !force)
            throw new WTException(BACResource.class.getName(), BACResource.DEPENDENT_DELIVERIES_EXIST, new Object[] { number, dependents });
        doomed.add(delivery);
        PersistenceHelper.manager.delete(doomed);
    }

    public void createSystemBaseline() throws WTException {
        checkAuthorizationForBAC();
        // Only one system baseline may exist, checked through its latest iteration.
        if (findPackage(SYSTEM_BASELINE, null) != null)
            throw new WTException(BACResource.class.getName(), BACResource.SYSTEM_BASELINE_EXISTS, null);
        StringBuilder categories = new StringBuilder();
        for (CollectionCategory category : CollectionCategory.getCollectionCategorySet())
            categories.append(categories.length() == 0 ? "" : ",").append(category);
        // Stored as iteration 1 with a fresh package number and no description.
        PersistenceHelper.manager.store(BACPackage.newBACPackage(SYSTEM_BASELINE, nextNumber(BACPackage.class, BACPackage.NUMBER), null,
                categories.toString(), 1));
    }

    /**
     * Writes an HTML report of what an export with these arguments would collect, storing nothing.
     * Returns whether the current user can read every collected object, which is true when nothing
     * is collected.
     */
    public boolean previewExport(String name, String description, String target, String reportLocation, BACSpec spec, boolean refresh,
            Timestamp modifiedStartTime, Timestamp modifiedEndTime) throws WTException {
        checkAuthorizationForBAC();
        // The spec is resolved as in export, so a preview fails on the same spec errors.
        String specString = specFor(name, spec, refresh);
        WTCollection objects = collect(specString, modifiedStartTime, modifiedEndTime);
        boolean readable = true;
        StringBuilder html = new StringBuilder("<html><body><h1>").append(name).append("</h1><p>").append(description == null ? "" : description)
                .append("</p><p>Target: ").append(target).append("</p><table border=\"1\"><tr><th>Object</th><th>Readable</th></tr>");
        for (Iterator i = objects.persistableIterator(); i.hasNext();) {
            Persistable object = (Persistable) i.next();
            boolean canRead = AccessControlHelper.manager.hasAccess(object, AccessPermission.READ);
            // One unreadable object makes the result false, while the loop still writes a row for
            // every object.
            readable &= canRead;
            // Each row shows the object's class name and persistent id.
            html.append("<tr><td>").append(object.getClass().getName()).append(" ").append(object.getPersistInfo().getObjectIdentifier().getId())
                    .append("</td><td>").append(canRead).append("</td></tr>");
        }
        html.append("</table></body></html>");
        try {
            // Any file already at reportLocation is replaced; write errors come back as
            // WTException.
            FileUtils.writeStringToFile(new File(reportLocation), html.toString(), "UTF-8");
        }
        catch (IOException e) {
            throw new WTException(e);
        }
        return readable;
    }

    /**
     * Authorization, a registered target and the spec from specFor are all checked before the
     * transaction starts. Returns the delivery's download URL.
     */
    public String export(String name, String description, String target, boolean refresh, String outputDir, BACSpec spec,
            Timestamp modifiedStartTime, Timestamp modifiedEndTime) throws WTException {
        checkAuthorizationForBAC();
        if (findTarget(target) == null)
            throw new WTException(BACResource.class.getName(), BACResource.TARGET_NOT_FOUND, new Object[] { target });
        String specString = specFor(name, spec, refresh);
        // The package, its delivery and their numbers are stored together: a refused export leaves none of them.
        Transaction trx = new Transaction();
        try {
            trx.start();
            BACPackage pkg = findPackage(name, null);
            // A new iteration is stored when the name is new, or when the package is unlocked and
            // either refresh or a new spec was asked for; otherwise the latest iteration is
            // delivered as it is. Example: unlocked iteration 2 plus a spec becomes iteration 3,
            // and 2 loses its latest flag.
            if (pkg == null || (!pkg.isLocked() && (refresh || spec != null))) {
                if (pkg != null) {
                    pkg.setLatest(false);
                    PersistenceHelper.manager.modify(pkg);
                }
                // The package number is drawn once, for the first iteration, and every later
                // iteration carries it.
                String number = pkg == null ? nextNumber(BACPackage.class, BACPackage.NUMBER) : pkg.getNumber();
                pkg = (BACPackage) PersistenceHelper.manager.store(BACPackage.newBACPackage(name, number,
                        description != null ? description : pkg == null ? null : pkg.getDescription(), specString, pkg == null ? 1 : pkg.getIteration() + 1));
            }
            // Collects from the stored spec, which for a new iteration is the one specFor
            // returned.
            WTCollection objects = collect(pkg.getSpec(), modifiedStartTime, modifiedEndTime);
            // Records the time window as "start - end", leaving a missing end blank; with neither
            // end given it is just " - ".
            String filter = (modifiedStartTime == null ? "" : modifiedStartTime.toString()) + " - " + (modifiedEndTime == null ? "" : modifiedEndTime.toString());
            // Delivery numbers come from their own sequence, apart from package numbers.
            BACDelivery delivery = BACDelivery.newBACDelivery(nextNumber(BACDelivery.class, BACDelivery.NUMBER), pkg, target, filter);
            // Example: package Prefs sent to target QA as delivery 0007 is written to
            // Prefs_QA_0007.zip in outputDir.
            File zip = new File(outputDir, name + "_" + target + "_" + delivery.getNumber() + ".zip");
            Repository local = getLocalRepository();
            java.util.Properties manifest = new java.util.Properties();
            manifest.setProperty("packageName", name);
            // Identifiers pair a number with the local GUID, as number@guid.
            manifest.setProperty("packageUfid", pkg.getNumber() + "@" + local.getGuid());
            // The version letter is always A and only the iteration varies, as in A.3.
            manifest.setProperty("packageRevision", "A." + pkg.getIteration());
            manifest.setProperty("deliveryNumber", delivery.getNumber());
            manifest.setProperty("deliveryUfid", delivery.getNumber() + "@" + local.getGuid());
            manifest.setProperty("sourceRepository", local.getGuid());
            manifest.setProperty("lastKnownDomain", local.getLastKnownDomain() == null ? "" : local.getLastKnownDomain());
            manifest.setProperty("target", target);
            manifest.setProperty("zipCreationTime", String.valueOf(System.currentTimeMillis()));
            // Each export here writes one zip, chunk 1 of 1.
            manifest.setProperty("numberOfChunks", "1");
            manifest.setProperty("chunkNumber", "1");
            // The zip is written before the delivery is stored, so a failure while writing leaves
            // no delivery record.
            writeZip(zip, objects, name, manifest);
            delivery.setStatus("EXPORTED");
            try {
                // The download URL is the zip's file URL.
                delivery.setDownloadURL(zip.toURI().toURL().toString());
            }
            catch (IOException e) {
                throw new WTException(e);
            }
            PersistenceHelper.manager.store(delivery);
            trx.commit();
            // Clearing trx after the commit keeps the finally block from rolling back a committed
            // transaction.
            trx = null;
            return delivery.getDownloadURL();
        }
        finally {
            // Any exception before the commit rolls back the new iteration and the cleared latest
            // flag together.
            if (trx != null)
                trx.rollback();
        }
    }

    // The spec of the export: that of the latest iteration on a refresh, else the given one.
    private String specFor(String name, BACSpec spec, boolean refresh) throws WTException {
        // A locked package accepts no new spec, but a refresh, or a call without a spec, still
        // works on it.
        BACPackage pkg = findPackage(name, null);
        if (pkg != null && pkg.isLocked() && spec != null)
            throw new WTException(BACResource.class.getName(), BACResource.PACKAGE_LOCKED, new Object[] { name });
        // Without a spec, or on a refresh even when a spec is given, the latest iteration's spec
        // is reused, so the package must already exist.
        if (spec == null || refresh) {
            if (pkg == null)
                throw new WTException(BACResource.class.getName(), BACResource.PACKAGE_NOT_FOUND, new Object[] { name });
            return pkg.getSpec();
        }
        // A spec without a category is refused with SPEC_FILE_NOT_SUPPORTED.
        if (spec.getCategory() == null)
            throw new WTException(BACResource.class.getName(), BACResource.SPEC_FILE_NOT_SUPPORTED, null);
        return spec.toString();
    }

    // The objects of the spec's categories (comma separated) that the collection delegates collect,
    // with their dependents, modified within the times when given.
    private WTCollection collect(String spec, Timestamp start, Timestamp end) throws WTException {
        // A set, so an object reached through two categories, or also as a dependent, is exported
        // once.
        WTHashSet objects = new WTHashSet();
        for (String name : spec.split(",")) {
            // Trimming lets "PREFERENCE, OIR" parse the same as "PREFERENCE,OIR".
            CollectionCategory category = CollectionCategory.toCollectionCategory(name.trim());
            BACCollectionDelegate delegate;
            try {
                delegate = (BACCollectionDelegate) DefaultServiceProvider.getService(BACCollectionDelegate.class, category.toString());
            }
            catch (ServiceNotFoundException e) {
                // Unlike trackDeletes, a category without a collection delegate fails the whole
                // collection with NO_COLLECTOR.
                throw new WTException(BACResource.class.getName(), BACResource.NO_COLLECTOR, new Object[] { category });
            }
            WTCollection collected = delegate.collect(new BACCollectionSpec(category));
            objects.addAll(collected);
            // Dependents are asked for once, and only for the directly collected objects.
            objects.addAll(delegate.getDependents(collected));
        }
        // Bounds are inclusive, because only objects strictly before start or strictly after end
        // are removed; objects without a modify stamp always stay. Example: with start 10:00, an
        // object modified at exactly 10:00 is kept.
        if (start != null || end != null) {
            for (Iterator i = objects.persistableIterator(); i.hasNext();) {
                Timestamp modified = PersistenceHelper.getModifyStamp((Persistable) i.next());
                if (modified != null && ((start != null && modified.before(start)) || (end != null && modified.after(end))))
                    i.remove();
            }
        }
        return objects;
    }

    // Exports the objects through the import/export framework into the zip (one document per object),
    // after the manifest that describes the delivery.
    private void writeZip(File zip, WTCollection objects, String title, java.util.Properties manifest) throws WTException {
        // An empty subclass of the template; after the export it holds the documents and contents
        // that are copied into the zip.
        ApplicationExportHandlerTemplate handler = new ApplicationExportHandlerTemplate() {
        };
        Exporter exporter = IxbHelper.newExporter(handler, WTContainerHelper.getExchangeRef(), title, null, null, "BACExport");
        for (Iterator i = objects.persistableIterator(); i.hasNext();)
            exporter.doExport(i.next());
        // Every object is exported and the export finalized before the handler's documents and
        // contents are read.
        exporter.finalizeExport();
        // try-with-resources closes the zip even when a write fails; IOExceptions become
        // WTExceptions.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The manifest is the zip's first entry, ahead of the document and content entries.
            out.putNextEntry(new ZipEntry(com.ptc.windchill.classproxy.ZipChunkInfo.MANIFEST_NAME));
            manifest.store(out, title);
            out.closeEntry();
            for (Map.Entry<String, String> document : handler.getDocuments().entrySet()) {
                out.putNextEntry(new ZipEntry(document.getKey()));
                // Documents are stored as UTF-8 text; content entries are written as raw bytes.
                out.write(document.getValue().getBytes("UTF-8"));
                out.closeEntry();
            }
            for (Map.Entry<String, byte[]> content : handler.getContents().entrySet()) {
                out.putNextEntry(new ZipEntry(content.getKey()));
                out.write(content.getValue());
                out.closeEntry();
            }
        }
        catch (IOException e) {
            throw new WTException(e);
        }
    }

    /**
     * All iterations of a name, in query order and unsorted; callers sort or filter them.
     */
    private List<BACPackage> findIterations(String name) throws WTException {
        QuerySpec qs = new QuerySpec(BACPackage.class);
        qs.appendWhere(new SearchCondition(BACPackage.class, BACPackage.NAME, SearchCondition.EQUAL, name), new int[] { 0 });
        List<BACPackage> iterations = new ArrayList<BACPackage>();
        for (QueryResult qr = PersistenceHelper.manager.find(qs); qr.hasMoreElements();)
            iterations.add((BACPackage) qr.nextElement());
        return iterations;
    }

    private List<BACDelivery> findDeliveries(BACPackage pkg) throws WTException {
        QuerySpec qs = new QuerySpec(BACDelivery.class);
        // Matches deliveries by the object id held in their package reference.
        qs.appendWhere(new SearchCondition(BACDelivery.class, BACDelivery.PACKAGE_REFERENCE + ".key.id", SearchCondition.EQUAL,
                pkg.getPersistInfo().getObjectIdentifier().getId()), new int[] { 0 });
        List<BACDelivery> deliveries = new ArrayList<BACDelivery>();
        for (QueryResult qr = PersistenceHelper.manager.find(qs); qr.hasMoreElements();)
            deliveries.add((BACDelivery) qr.nextElement());
        return deliveries;
    }

    /**
     * Returns the first delivery with the number, or null.
     */
    private BACDelivery findDelivery(String number) throws WTException {
        QuerySpec qs = new QuerySpec(BACDelivery.class);
        qs.appendWhere(new SearchCondition(BACDelivery.class, BACDelivery.NUMBER, SearchCondition.EQUAL, number), new int[] { 0 });
        QueryResult qr = PersistenceHelper.manager.find(qs);
        return qr.hasMoreElements() ? (BACDelivery) qr.nextElement() : null;
    }

    // The next four-digit number after the highest of the class's numbers.
    private String nextNumber(Class type, String attribute) throws WTException {
        int max = 0;
        // Reads every stored object of the class to find the maximum, so the cost grows with their
        // count.
        for (QueryResult qr = PersistenceHelper.manager.find(new QuerySpec(type)); qr.hasMoreElements();) {
            Object object = qr.nextElement();
            // Anything that is not a BACPackage is cast to BACDelivery, so only these two classes
            // may be passed.
            String number = (object instanceof BACPackage) ? ((BACPackage) object).getNumber() : ((BACDelivery) object).getNumber();
            try {
                max = Math.max(max, Integer.parseInt(number));
            }
            catch (NumberFormatException e) {
                // not one of the numbers made here
            }
        }
        // Example: a highest number of 41 gives "0042"; with none stored, the result is "0001".
        return String.format("%04d", max + 1);
    }

    private PackageInfo toInfo(BACPackage pkg, boolean withDeliveries) throws WTException {
        PackageInfo info = new PackageInfo();
        info.setPackageName(pkg.getName());
        info.setPackageNumber(pkg.getNumber());
        info.setDescription(pkg.getDescription());
        info.setBacSpec(pkg.getSpec());
        // The version is fixed at A, matching the A. prefix of the manifest's packageRevision.
        info.setVersion("A");
        info.setIteration(String.valueOf(pkg.getIteration()));
        if (withDeliveries) {
            for (BACDelivery delivery : findDeliveries(pkg)) {
                DeliveryInfo d = new DeliveryInfo();
                d.setDeliveryNumber(delivery.getNumber());
                d.setTarget(delivery.getTarget());
                d.setStatus(delivery.getStatus());
                d.setFilter(delivery.getFilter());
                d.setDownloadURL(delivery.getDownloadURL());
                // Deliveries are keyed by their number in the info's map.
                info.getDeliveryNumberInfoMap().put(delivery.getNumber(), d);
            }
        }
        return info;
    }
}
