package wt.replication.unit;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;

import org.w3c.dom.Document;

import wt.util.WTException;

/**
 * Serializes a manifest's DOM document into a pipe on a thread of its own, so that the document
 * can be stored as content by reading the other end of the pipe.
 */
public class ManifestReader implements Runnable {

    private final Manifest manifest;
    private final Document document;
    private final PipedInputStream in = new PipedInputStream();
    private final PipedOutputStream out;

    public ManifestReader(Manifest manifest, Document document) throws WTException {
        this.manifest = manifest;
        this.document = document;
        try {
            // The pipe is connected here, before the writer thread starts, so the thread's first
            // write has a reader end.
            out = new PipedOutputStream(in);
        }
        catch (IOException e) {
            throw new WTException(e);
        }
        Thread writer = new Thread(this, "ManifestReader");
        // A daemon thread, so a writer blocked on an unread pipe does not keep the JVM from
        // exiting.
        writer.setDaemon(true);
        writer.start();
    }

    public PipedInputStream getInputStream() {
        return in;
    }

    public void run() {
        // The encoding is set explicitly, so the bytes do not depend on the platform default.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, java.nio.charset.StandardCharsets.UTF_8));
        try {
            manifest.writeDomTreeToManifest(document, writer, 0, false);
        }
        finally {
            // The reader sees end of stream only after this close.
            writer.close();
        }
    }
}
