/*
 * Keeps content item records in the persistence layer and the bytes of files in the vault. Reading
 * goes through items(holder), which queries both item classes by holder id, refreshes each file's
 * size and orders the results; the getContents and getContentsByRole forms build on it. Every
 * store path ends in the stream form of updateContent, or in copyItems for copies: store inserts
 * the item, which gives it the object id that vaultFile uses as the file name, and copyFile then
 * writes the bytes. So an item must be stored before its bytes are written. Deleting removes the
 * links, then the item, then its vault file.
 */
package wt.content;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fv.uploadtocache.CachedContentDescriptor;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * The content service over the persistence layer: the content items of a holder are stored
 * objects that refer to it; the bytes of a file (ApplicationData) are kept in the vault folder
 * (wt.content.vaultFolder, by default "vault" under wt.home), one file per item named after its
 * object id. A file uploaded ahead of its holder waits in the upload cache folder
 * (wt.content.uploadCacheFolder, by default "vault/cache" under wt.home) under its stream id.
 */
public class StandardContentService extends StandardManager implements ContentService, ContentServiceSvr, Serializable {

    static final long serialVersionUID = 1L;

    private static final String CLASSNAME = StandardContentService.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardContentService newStandardContentService() throws WTException {
        StandardContentService instance = new StandardContentService();
        // initialize is the StandardManager setup, and it runs before the instance is handed out.
        instance.initialize();
        return instance;
    }

    // ------------------------------------------------------------------ reading

    /** Reads the holder's items; a format content holder gets its primary item set. */
    public ContentHolder getContents(ContentHolder holder) throws WTException, PropertyVetoException {
        // Only format content holders change; any other holder is returned as it came. The loop
        // keeps the last PRIMARY item in the id order of items(), so if items 10 and 12 both have
        // the PRIMARY role, 12 becomes the primary. If none has that role, the primary is set to
        // null.
        if (holder instanceof FormatContentHolder) {
            ContentItem primary = null;
            for (Object item : items(holder)) {
                if (ContentRoleType.PRIMARY.equals(((ContentItem) item).getRole())) {
                    primary = (ContentItem) item;
                }
            }
            ((FormatContentHolder) holder).setPrimary(primary);
        }
        return holder;
    }

    public QueryResult getContentsByRole(ContentHolder holder, ContentRoleType role) throws WTException {
        Vector matches = new Vector();
        for (Object item : items(holder)) {
            // role is the receiver of equals, so it must not be null; items with no role never
            // match. The matches keep the id order of items().
            if (role.equals(((ContentItem) item).getRole())) {
                matches.add(item);
            }
        }
        return new QueryResult(new wt.fc.ObjectVector(matches));
    }

    public java.util.HashMap getContents(java.util.HashMap holders) throws WTException, PropertyVetoException {
        java.util.HashMap result = new java.util.HashMap();
        for (Object entry : holders.entrySet()) {
            java.util.Map.Entry e = (java.util.Map.Entry) entry;
            // Each key maps to the same holder object it had, after getContents has filled in its
            // primary item. Every value must be a ContentHolder.
            result.put(e.getKey(), getContents((ContentHolder) e.getValue()));
        }
        return result;
    }

    public wt.fc.collections.WTKeyedMap getContentsByRole(wt.fc.collections.WTCollection holders, ContentRoleType role) throws WTException {
        wt.fc.collections.WTKeyedMap result = new wt.fc.collections.WTKeyedHashMap();
        for (java.util.Iterator i = holders.persistableIterator(); i.hasNext();) {
            ContentHolder holder = (ContentHolder) i.next();
            wt.fc.collections.WTArrayList matches = new wt.fc.collections.WTArrayList();
            for (QueryResult qr = getContentsByRole(holder, role); qr.hasMoreElements();) {
                matches.add((Persistable) qr.nextElement());
            }
            // Every holder gets an entry of its own, which is an empty list when none of its items
            // has the role.
            result.put(holder, matches);
        }
        return result;
    }

    /** The stored content items of the holder, oldest first; a file's size is read from the vault. */
    static Vector items(ContentHolder holder) throws WTException {
        Vector items = new Vector();
        // A holder that is not stored has no stored items, so no query is run.
        if (!PersistenceHelper.isPersistent(holder)) {
            return items;
        }
        // Two queries are run, one per item class, because file items and URL items are found
        // separately.
        for (Class itemClass : new Class[] { ApplicationData.class, URLData.class }) {
            QuerySpec spec = new QuerySpec(itemClass);
            spec.appendWhere(new SearchCondition(itemClass, ContentItem.HOLDER_REFERENCE + ".key.id", SearchCondition.EQUAL,
                    PersistenceHelper.getObjectIdentifier(holder).getId()), new int[] { 0 });
            for (QueryResult qr = PersistenceHelper.manager.find(spec); qr.hasMoreElements();) {
                ContentItem item = (ContentItem) qr.nextElement();
                // The query matched on the holder's id alone. This test keeps only the items whose
                // holder reference names the exact class of the holder.
                if (item.getHolderReference().getKey().getClassname().equals(holder.getClass().getName())) {
                    if (item instanceof ApplicationData) {
                        ((ApplicationData) item).setFileSize(vaultFile((ApplicationData) item).length());
                    }
                    // A missing vault file gives a size of 0, since File.length returns 0 for a
                    // file that does not exist.
                    items.add(item);
                }
            }
        }
        // Merges the two query results into one order by object id. For example, a URL item with
        // id 5 and a file item with id 7 come out 5, then 7.
        items.sort((a, b) -> Long.compare(PersistenceHelper.getObjectIdentifier((Persistable) a).getId(),
                PersistenceHelper.getObjectIdentifier((Persistable) b).getId()));
        return items;
    }

    // ------------------------------------------------------------------ storing

    /** Copies each content item of the one holder, a file with its bytes, to the other. */
    public void copyContent(ContentHolder from, ContentHolder to) throws WTException, PropertyVetoException {
        // Items are read from the source holder, so a source that is not stored copies nothing.
        copyItems(items(from), to);
    }

    public void copyContentItemsNoRoleCheck(wt.fc.collections.WTKeyedMap itemsByHolder) throws WTException {
        try {
            for (java.util.Iterator i = itemsByHolder.wtKeySet().persistableIterator(); i.hasNext();) {
                // Each key holder receives copies of the items in its own collection. copyItems
                // runs its own Transaction for each holder in turn.
                ContentHolder to = (ContentHolder) i.next();
                Vector items = new Vector();
                for (java.util.Iterator j = ((wt.fc.collections.WTCollection) itemsByHolder.get(to)).persistableIterator(); j.hasNext();) {
                    items.add(j.next());
                }
                copyItems(items, to);
            }
        } catch (PropertyVetoException e) {
            // The checked veto exception is wrapped, because this method declares only
            // WTException.
            throw new WTException(e);
        }
    }

    private void copyItems(Vector items, ContentHolder to) throws WTException, PropertyVetoException {
        Transaction trx = new Transaction();
        try {
            trx.start();
            // Every item must be an ApplicationData or a URLData: any other item falls into the
            // else branch and its cast to URLData throws.
            for (Object object : items) {
                ContentItem item = (ContentItem) object;
                ContentItem copy;
                if (item instanceof ApplicationData) {
                    ApplicationData data = ApplicationData.newApplicationData(to);
                    data.setFileName(((ApplicationData) item).getFileName());
                    copy = data;
                } else {
                    URLData url = new URLData();
                    url.setUrlLocation(((URLData) item).getUrlLocation());
                    copy = url;
                }
                copy.setRole(item.getRole());
                copy.setContentIdentity(item.getContentIdentity());
                // The copy is stored before vaultFile is called for it, because its vault file is
                // named by the object id that the insert assigns.
                copy = store(to, copy);
                if (copy instanceof ApplicationData) {
                    File source = vaultFile((ApplicationData) item);
                    // If the source has no vault file, the copy stays stored with no bytes and no
                    // error is raised.
                    if (source.exists()) {
                        copyFile(source.toPath().toUri().toURL().openStream(), (ApplicationData) copy);
                    }
                }
            }
            trx.commit();
            // Clearing trx marks the commit as done, so the finally block rolls back only after a
            // failure of any kind.
            trx = null;
        } catch (IOException e) {
            throw new WTException(e);
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    /** Stores the file waiting in the upload cache under the descriptor's stream id. */
    public ContentItem updateContent(ContentHolder holder, ApplicationData data, CachedContentDescriptor descriptor) throws WTException {
        // The cached upload is named by the descriptor's stream id inside the upload cache folder.
        File cached = new File(folder("wt.content.uploadCacheFolder", "vault" + File.separator + "cache"), String.valueOf(descriptor.getStreamId()));
        if (!cached.isFile()) {
            // Fails before anything is stored when the cached file is absent.
            throw new WTException("The uploaded file " + descriptor.getContentIdentity() + " is not in the upload cache: " + cached);
        }
        try {
            // The descriptor's content identity becomes the file name only when the item has none
            // yet.
            if (data.getFileName() == null) {
                data.setFileName(descriptor.getContentIdentity());
            }
            // The stream is closed by copyFile, once the bytes have been written.
            return updateContent(holder, data, Files.newInputStream(cached.toPath()));
        } catch (WTPropertyVetoException | IOException e) {
            throw new WTException(e);
        }
    }

    public ApplicationData updateContent(ContentHolder holder, ApplicationData data, CachedContentDescriptor descriptor, boolean checkRole) throws WTException {
        // checkRole asks only that some role is set; the role's value is not checked.
        if (checkRole && data.getRole() == null) {
            throw new WTException("The content " + descriptor.getContentIdentity() + " has no role.");
        }
        // The cast holds because the descriptor form returns the result of the stream form, which
        // is an ApplicationData.
        return (ApplicationData) updateContent(holder, data, descriptor);
    }

    public ApplicationData storeThumbnail(ContentHolder holder, ApplicationData data, InputStream in) throws WTException {
        return storeAs(holder, data, in, ContentRoleType.THUMBNAIL);
    }

    public ApplicationData storeThumbnailSmall(ContentHolder holder, ApplicationData data, InputStream in) throws WTException {
        return storeAs(holder, data, in, ContentRoleType.THUMBNAIL_SMALL);
    }

    public ApplicationData store3DThumbnail(ContentHolder holder, ApplicationData data, InputStream in) throws WTException {
        return storeAs(holder, data, in, ContentRoleType.THUMBNAIL3D);
    }

    private ApplicationData storeAs(ContentHolder holder, ApplicationData data, InputStream in, ContentRoleType role) throws WTException {
        // Any role already set on data is replaced before the store, so the item is saved with the
        // thumbnail role.
        data.setRole(role);
        try {
            return updateContent(holder, data, in);
        } catch (IOException e) {
            throw new WTException(e);
        }
    }

    public InputStream findContentStream(ApplicationData data) throws WTException {
        File file = vaultFile(data);
        try {
            // A missing vault file gives null here, not an exception.
            return file.isFile() ? Files.newInputStream(file.toPath()) : null;
        } catch (IOException e) {
            throw new WTException(e);
        }
    }

    public void writeContentStream(ApplicationData data, String path) throws WTException, IOException {
        File file = vaultFile(data);
        // Unlike findContentStream, a missing vault file is an error here.
        if (!file.isFile())
            throw new WTException("No stored file for " + data.getFileName());
        // Any file already at the path is overwritten.
        Files.copy(file.toPath(), new File(path).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Stores the file at the path (a local file or a URL) as the item of the holder. */
    public ApplicationData updateContent(ContentHolder holder, ApplicationData data, String path) throws WTException, PropertyVetoException, IOException {
        File file = new File(path);
        // The path is tried as a regular local file first. Anything else is parsed as a URL, so a
        // path that is neither throws MalformedURLException, which is an IOException.
        InputStream in = file.isFile() ? Files.newInputStream(file.toPath()) : new URL(path).openStream();
        if (data.getFileName() == null) {
            // The file name is derived from the path only when the item has none yet.
            data.setFileName(ContentServerHelper.getFileName(path));
        }
        return updateContent(holder, data, in);
    }

    public ApplicationData updateContent(ContentHolder holder, ApplicationData data, InputStream in) throws WTException, IOException {
        Transaction trx = new Transaction();
        try {
            trx.start();
            if (data.getContentIdentity() == null) {
                // The content identity falls back to the file name, which may itself be null.
                data.setContentIdentity(data.getFileName());
            }
            // Storing first gives data the object id that names its vault file, so copyFile has to
            // come after it.
            data = (ApplicationData) store(holder, data);
            copyFile(in, data);
            trx.commit();
            trx = null;
            return data;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    /** Removes the item (and a file's bytes) from the holder. */
    public void deleteContent(ContentHolder holder, ContentItem item) throws WTException, WTPropertyVetoException {
        if (PersistenceHelper.isPersistent(item)) {
            Transaction trx = new Transaction();
            try {
                trx.start();
                QuerySpec links = new QuerySpec(HolderToContent.class);
                // Matches every HolderToContent link whose role B id equals the item's id, and all
                // of them are removed.
                links.appendWhere(new SearchCondition(HolderToContent.class, "roleBObjectRef.key.id", SearchCondition.EQUAL,
                        PersistenceHelper.getObjectIdentifier(item).getId()), new int[] { 0 });
                for (QueryResult qr = PersistenceHelper.manager.find(links); qr.hasMoreElements();) {
                    PersistenceServerHelper.manager.remove((Persistable) qr.nextElement());
                }
                // The item is removed after its links, in the same transaction.
                PersistenceServerHelper.manager.remove(item);
                trx.commit();
                trx = null;
            } finally {
                if (trx != null) {
                    trx.rollback();
                }
            }
        }
        // The vault file is deleted after the commit, outside the transaction. A failed delete is
        // only logged and is not thrown.
        if (item instanceof ApplicationData) {
            File file = vaultFile((ApplicationData) item);
            if (file.exists() && !file.delete()) {
                logger.warn("Could not delete the vault file " + file);
            }
        }
        // The primary is cleared only when the deleted item is the holder's current primary.
        if (holder instanceof FormatContentHolder && item.equals(((FormatContentHolder) holder).getPrimary())) {
            ((FormatContentHolder) holder).setPrimary(null);
        }
    }

    public void deleteContent(wt.fc.collections.WTCollection items) throws WTException, WTPropertyVetoException {
        for (java.util.Iterator i = items.persistableIterator(); i.hasNext();) {
            ContentItem item = (ContentItem) i.next();
            // The holder is taken from the item's own reference. With no reference the holder is
            // null, and deleteContent then skips the primary step.
            Persistable holder = item.getHolderReference() == null ? null : item.getHolderReference().getObject();
            deleteContent((ContentHolder) holder, item);
        }
    }

    /** Stores the item as one of the holder's, or saves its changes when it is stored already. */
    private static ContentItem store(ContentHolder holder, ContentItem item) throws WTException {
        // The holder reference is set on both paths, so an update also points the item at this
        // holder.
        item.setHolderReference(ObjectReference.newObjectReference(holder));
        if (PersistenceHelper.isPersistent(item)) {
            PersistenceServerHelper.manager.update(item);
            return item;
        }
        // The insert assigns the object id. The link below is added only on this first store, so a
        // later update never adds a second link.
        PersistenceServerHelper.manager.insert(item);
        // the link by which the holder's queries (a unit's manifest, its sent content) find the item
        PersistenceServerHelper.manager.insert(HolderToContent.newHolderToContent(holder, item));
        return item;
    }

    // ------------------------------------------------------------------ the vault

    private static void copyFile(InputStream in, ApplicationData data) throws IOException, WTException {
        File file = vaultFile(data);
        // mkdirs creates the vault folder the first time a file is written.
        file.getParentFile().mkdirs();
        // The try-with-resources closes the caller's stream even when the copy fails.
        try (InputStream input = in) {
            // The file size becomes the byte count that Files.copy returns.
            data.setFileSize(Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING));
        }
    }

    /** The file that holds the bytes of the item. */
    static File vaultFile(ApplicationData data) throws WTException {
        // The name is the object id alone, without the class. For example, id 4711 gives the file
        // 4711 inside the vault folder.
        return new File(folder("wt.content.vaultFolder", "vault"), String.valueOf(PersistenceHelper.getObjectIdentifier(data).getId()));
    }

    private static File folder(String property, String defaultFolder) throws WTException {
        try {
            WTProperties properties = WTProperties.getServerProperties();
            String folder = properties.getProperty(property);
            // The property wins when it is set. Otherwise the default folder goes under wt.home,
            // and wt.home itself defaults to "."; with wt.home set to /srv/wt and no vault
            // property, this gives /srv/wt/vault.
            return new File((folder != null) ? folder : properties.getProperty("wt.home", ".") + File.separator + defaultFolder);
        } catch (IOException e) {
            throw new WTException(e);
        }
    }
}
