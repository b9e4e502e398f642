/*
 * Declares the notebook operations that callers reach remotely, normally through the static
 * service field of NotebookHelper, which the ServiceFactory looks up by this interface. The
 * operations cover a subject's notebooks (create, attach, list and delete), the folders and
 * bookmarks inside a notebook or other collaboration container, and the templates that new
 * notebooks are made from. Every operation except getOidString declares WTException, so callers
 * must handle server-side failures.
 */
package wt.workflow.notebook;

import java.util.Enumeration;
import java.util.Vector;
import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.fc.WTObject;
import wt.fv.uploadtocache.CachedContentDescriptor;
import wt.inf.container.WTContainerRef;
import wt.org.WTUser;
import wt.util.WTException;
import wt.workflow.collaboration.CollaborationContainer;

import wt.method.RemoteInterface;

/**
 * The remote interface of the notebook service: the notebooks of subjects, their folders and bookmarks. Implemented by StandardNotebookService.
 */
@RemoteInterface
public interface NotebookService {

    public Notebook saveStructuredReference(SubjectOfNotebook subject, Notebook link) throws WTException;

    /**
     * createNotebook takes its template either as a NotebookTemplate object or as a namespace
     * string. A four-argument form further down also names a container reference.
     */
    public Notebook createNotebook(NotebookTemplate template, String name, SubjectOfNotebook subject) throws WTException;

    public Notebook createNotebook(String namespace, String name, SubjectOfNotebook subject) throws WTException;

    public void addNotebook(NotebookIfc notebook, SubjectOfNotebook subject, boolean flag) throws WTException;

    public Enumeration getNotebooks(WTObject subject) throws WTException;

    public Enumeration getNotebooks(WTObject wtObject, boolean getAllNotebooks) throws WTException;

    public NotebookFolder saveFolder(NotebookFolder folder) throws WTException;

    public Bookmark saveBookmark(Bookmark bookmark) throws WTException;

    public void deleteNotebook(Notebook notebook, SubjectOfNotebook subject) throws WTException;

    public void deleteFolder(NotebookFolder folder) throws WTException;

    public void saveWindchillBookmark(String name, String wcurl, CollaborationContainer cc) throws WTException;

    public Enumeration getChildren(Notebook notebook) throws WTException;

    /**
     * getDefaultTemplate is overloaded by which of the object and the container reference the
     * caller has. The forms with only one of them, or with neither, come later in the interface.
     */
    public NotebookTemplate getDefaultTemplate(WTObject wtobject, WTContainerRef containerRef) throws WTException;

    public Vector getFolders(CollaborationContainer cc) throws WTException;

    /**
     * Only the boolean separates notebook templates from other object templates here. A second
     * form later in the interface leaves out the container reference.
     */
    public NotebookTemplate getDefaultObjectTemplate(boolean isNotebook, WTContainerRef containerRef) throws WTException;

    public NotebookTemplate getDefaultTemplate(WTContainerRef containerRef) throws WTException;

    public ApplicationData getApplicationData(String s, ContentHolder contentHolder, CachedContentDescriptor CachedContentDescriptor) throws WTException;

    public Notebook createNotebookForUser(WTUser user) throws WTException;

    public NotebookTemplate getDefaultTemplate(WTObject object) throws WTException;

    public NotebookTemplate getDefaultTemplate() throws WTException;

    public NotebookTemplate getDefaultObjectTemplate(boolean isNotebook) throws WTException;

    public Notebook createNotebook(NotebookTemplate notebookTemplate, String name, SubjectOfNotebook subject, WTContainerRef containerRef) throws WTException;

    public void propogateDelete(Enumeration cderw) throws WTException;

    public String getOidString(String urlString);

    public NotebookTemplate getObjectTemplate(WTContainerRef containerRef) throws WTException;

    public Vector getAllChildrenOfFolder(NotebookFolder folder) throws WTException;
}
