package wt.content;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.util.WTException;

/**
 * The bytes of a file content item (ApplicationData) in the vault folder of the content
 * service. It is not stored itself: the item gives it through getStreamData.
 */
public class StreamData extends WTObject implements Streamed, wt.fv.UniquelyIdentifiedContent {

    static final long serialVersionUID = 1L;

    private final ApplicationData data;

    StreamData(ApplicationData data) {
        this.data = data;
    }

    public String getConceptualClassname() {
        return StreamData.class.getName();
    }

    public InputStream retrieveStream() throws WTException {
        try {
            return Files.newInputStream(file().toPath());
        } catch (IOException e) {
            throw new WTException(e);
        }
    }

    public long getStreamId() {
        // The identifier is that of the content item, so a stream and the item whose bytes it
        // holds always share one id.
        return PersistenceHelper.getObjectIdentifier(data).getId();
    }

    public long getDbFileSize() {
        try {
            return file().length();
        } catch (WTException e) {
            // A vault file that cannot be found reports size 0, the same as File.length gives for
            // a missing file; callers cannot tell a failure from an empty file.
            return 0L;
        }
    }

    private File file() throws WTException {
        return StandardContentService.vaultFile(data);
    }
}
