package wt.step.processor.content;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.FormatContentHolder;
import wt.fc.QueryResult;
import wt.step.Message;
import wt.util.WTException;

/**
 * Moves the content files of documents between a directory and the documents' content: the files
 * named in a STEP file are uploaded from the directory (or its sub-directory named after the
 * document number), and the content of exported documents is written into the directory.
 */
public class ContentHandler {
    /**
     * The root for both uploads and downloads. Uploaded files must resolve to a path inside it.
     */
    private final File directory;

    public ContentHandler(File directory) {
        this.directory = directory;
    }

    /**
     * Uploads the files into the holder: the first one as primary content when the holder has
     * none yet, the others as secondary content.
     */
    public void uploadContentsTo(FormatContentHolder holder, String number, Vector filenames)
            throws WTException, IOException, PropertyVetoException {
        for (int i = 0; i < filenames.size(); i++) {
            String filename = (String) filenames.elementAt(i);
            // A file in the sub-directory named after the document number takes precedence over
            // one of the same name directly in the directory. Without a number, only the directory
            // is searched.
            File file = number == null ? null : new File(new File(directory, number), filename);
            if (file == null || !file.isFile() || !isInsideDirectory(file))
                file = new File(directory, filename);
            // The fallback path is checked again, so a name containing ".." or an absolute path
            // cannot reach outside the directory. Files uploaded before a missing one stay stored.
            if (!file.isFile() || !isInsideDirectory(file))
                throw new FileNotFoundException(file.getPath());
            ApplicationData data = ApplicationData.newApplicationData(holder);
            data.setFileName(filename);
            // Only the first file can become primary, and only while the holder has no primary
            // content yet.
            data.setRole(ContentHelper.getPrimary(holder) == null && i == 0 ? ContentRoleType.PRIMARY : ContentRoleType.SECONDARY);
            ContentServerHelper.service.updateContent(holder, data, file.getPath());
            Message.println(this, "Uploaded " + file + " to " + holder);
        }
    }

    private boolean isInsideDirectory(File file) throws IOException {
        // The separator is appended so that a sibling such as "dir2" does not count as inside
        // "dir". The canonical paths resolve ".." first.
        String base = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /** Writes the primary and secondary content files of the holder into the directory. */
    public void downloadContentsOf(FormatContentHolder holder) throws PropertyVetoException, IOException, WTException {
        // The holder is reloaded with its contents so that getContentList sees them.
        holder = (FormatContentHolder) ContentHelper.service.getContents(holder);
        Vector items = ContentHelper.getContentList(holder);
        // Secondary items are appended after the items already listed.
        for (QueryResult qr = ContentHelper.service.getContentsByRole(holder, ContentRoleType.SECONDARY); qr.hasMoreElements();)
            items.addElement(qr.nextElement());
        for (int i = 0; i < items.size(); i++) {
            // Only ApplicationData has a content stream, so other items are passed over.
            if (!(items.elementAt(i) instanceof ApplicationData))
                continue;
            ApplicationData data = (ApplicationData) items.elementAt(i);
            // The directory is created only once there is a file to write.
            directory.mkdirs();
            // Items with the same file name overwrite each other, and the later one wins.
            File file = new File(directory, data.getFileName());
            try (InputStream in = ContentServerHelper.service.findContentStream(data)) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Message.println(this, "Downloaded " + file);
        }
    }
}
