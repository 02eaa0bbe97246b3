// Unpacks a zip file into a folder with java.util.zip.
package ad.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    public String zipFile;
    public String destination;

    /**
     * @param zipFile     path of the zip file
     * @param destination folder the entries are written into (created when missing)
     */
    public ZipExtractor(String zipFile, String destination) {
        this.zipFile = zipFile;
        this.destination = destination;
    }

    /** Writes every entry under the destination, keeping the entry paths; existing files are replaced. */
    public void extract() throws IOException {
        File destDir = new File(destination);
        // An existing directory is accepted. If it is missing and mkdirs fails, extraction stops
        // before the zip is opened.
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            throw new IOException("Could not create " + destination);
        }
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            // One buffer is reused for every entry.
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Entry names are resolved relative to destDir, so entries in subfolders keep
                // their relative path.
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    File parent = out.getParentFile();
                    // A file entry may come before its directory entry or have none. The result of
                    // mkdirs is ignored, so a failure shows up as an exception when the file is
                    // opened.
                    if (parent != null && !parent.isDirectory()) {
                        parent.mkdirs();
                    }
                    writeEntry(zis, out, buffer);
                }
                zis.closeEntry();
            }
        } finally {
            // Closing the zip stream also closes the wrapped file stream.
            zis.close();
        }
    }

    private static void writeEntry(InputStream in, File out, byte[] buffer) throws IOException {
        OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
        try {
            int read;
            // read returns -1 at the end of the current entry, not of the whole zip, so this
            // copies exactly one entry.
            while ((read = in.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        } finally {
            os.close();
        }
    }
}
