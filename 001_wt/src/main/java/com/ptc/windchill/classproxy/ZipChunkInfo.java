package com.ptc.windchill.classproxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.activation.UnsupportedDataTypeException;

import wt.util.WTException;

/**
 * What the manifest (MANIFEST_NAME) of a delivery zip says of it: the package and delivery it
 * carries, where it comes from, and which chunk of how many it is.
 */
public class ZipChunkInfo implements Serializable {

    static final long serialVersionUID = 1L;

    /** The entry of a delivery zip that describes it. */
    public static final String MANIFEST_NAME = "delivery.properties";

    /**
     * Held as given, not copied.
     */
    private final Properties manifest;

    public ZipChunkInfo(Properties manifest) {
        this.manifest = manifest;
    }

    /** Reads the manifest of the zip; a file that is no zip, or has none, is refused. */
    public static ZipChunkInfo read(File zip) throws ZipException, UnsupportedDataTypeException, FileNotFoundException, WTException {
        // Checked first, so a missing path or a directory fails as FileNotFoundException.
        if (!zip.isFile())
            throw new FileNotFoundException(zip.getPath());
        try (ZipFile file = new ZipFile(zip)) {
            ZipEntry entry = file.getEntry(MANIFEST_NAME);
            if (entry == null)
                throw new UnsupportedDataTypeException(zip.getName() + ": no " + MANIFEST_NAME);
            Properties manifest = new Properties();
            try (InputStream in = file.getInputStream(entry)) {
                manifest.load(in);
            }
            return new ZipChunkInfo(manifest);
        }
        catch (ZipException | UnsupportedDataTypeException e) {
            throw e;
        }
        catch (IOException e) {
            throw new WTException(e);
        }
    }

    public String get(String key) {
        return manifest.getProperty(key);
    }

    public String getPackageName() {
        return get("packageName");
    }

    public String getDeliveryUfid() {
        return get("deliveryUfid");
    }

    public int getNumberOfChunks() {
        // No entry means a single chunk: a manifest without these keys is chunk 1 of 1. A
        // non-numeric value throws NumberFormatException.
        return Integer.parseInt(manifest.getProperty("numberOfChunks", "1"));
    }

    public int getChunkNumber() {
        return Integer.parseInt(manifest.getProperty("chunkNumber", "1"));
    }
}
