package ri.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import ri.core.panel.Emit;

/**
 * Static helpers for listing, reading and extracting ZIP archive entries; the private constructor
 * keeps the class from being instantiated.
 */
public class ZipUtils {

    private ZipUtils() { }

    /**
     * Return a List of all zip entrys represented within the passed-in Zip file.
     * @param zipFile the zip file we're interested in
     * @return an (possible empty list) of entry names in the ZIP file
     */
    public static ArrayList getEntryNames(ZipFile zipFile) {
        ArrayList list = new ArrayList();
        // Names come in the order ZipFile.entries() yields them; an archive with no entries gives
        // an empty list.
        Enumeration entries = zipFile.entries();
        ZipEntry zipEntry;
        while (entries.hasMoreElements()) {
            zipEntry = (ZipEntry) entries.nextElement();
            if (zipEntry != null) {
                list.add(zipEntry.getName());
            }
        }
        return list;
    }


    /**
     * Extracts a ZIP held entirely in memory; descrip only labels the error messages.
     */
    public static void unzipTo(byte[] bytes, String destPath, String descrip) {
        unzipTo(new ZipInputStream(new ByteArrayInputStream(bytes)),destPath, descrip);
    }

    /**
     * The archive is opened from getPathnameFor(destPath, zipFilename), so it must sit inside the
     * destination directory, e.g. ("a.zip", "out") reads "out/a.zip" and extracts into "out/". The
     * file name also serves as the description in messages.
     */
    public static void unzipTo(String zipFilename, String destPath) throws FileNotFoundException {
        unzipTo(new ZipInputStream(new BufferedInputStream(new FileInputStream(getPathnameFor(destPath, zipFilename)))),destPath, zipFilename);
    }

    /**
     * This is a generalized method of taking a 'zipped' stream and putting
     * the unzipped contents in a particular spot on the filesystem. The stream is closed when done.
     * @param in specifies where to get the zip contents from
     * @param destPath where to save the unzipped contents
     * @param descrip the name of the zip file/zip content 'description'. This is used in error messages
     */
    public static void unzipTo(ZipInputStream in, String destPath, String descrip) {
        /* ensure this function always has some 'defaults' to work with just in case. */
        int plen = (destPath == null ? 0 : destPath.length());
        // A null or empty destination falls back to the current directory.
        if (plen == 0) {
            destPath = "./";
        }
        // A path already ending in '/' or '\\' is kept; otherwise the platform separator is
        // appended, e.g. "out" becomes "out/" on Unix, so entry names can be concatenated
        // directly.
        char lastChar = destPath.charAt(destPath.length()-1);
        if (lastChar != '/' && lastChar != '\\') {
            destPath = destPath + System.getProperty("file.separator");
        }
        /* check and make sure the destPath exists and is a directory: */
        File dir = new File(destPath);
        // The result of mkdirs is not checked here; the isDirectory test below covers both a
        // failed mkdirs and a destination that exists as a plain file.
        if (dir.exists() == false) {
            dir.mkdirs();
        }
        if (dir.isDirectory() == false) {
            System.out.println("Error unzipping " + descrip + ": destination pathname is not a directory. No action taken.");
            try { in.close(); } catch (IOException e) {}
            return;
        }
        boolean done = false;
        ZipEntry zipEntry = null;
        String entryName = null;
        int expectedLen = 0;
        BufferedOutputStream out = null;
        // One 32 KB buffer is reused for every entry.
        byte[] data = new byte[32768];
        while (done == false) {
            try {
                // getNextEntry positions the stream at the next entry's data; null means the
                // archive is exhausted and ends the loop.
                zipEntry = null;
                zipEntry = in.getNextEntry();
                if (zipEntry != null) {
                    entryName = zipEntry.getName();
                    String destPathname = destPath + entryName;
                    // The containment check runs before any directory is created or file opened,
                    // so an entry such as "../x" writes nothing outside destPath.
                    ensureInsideDirectory(destPath, destPathname);
                    ensureDirectoryAvailableFor(destPathname);
                    out = new BufferedOutputStream(new FileOutputStream(destPathname));
                    // For streamed entries the size can be -1 when it is not known up front, in
                    // which case the warning below is printed even after a full read.
                    expectedLen = (int) zipEntry.getSize();
                    int len;
                    int totalLen = 0;
                    // read returns -1 at the end of the current entry, not of the whole archive.
                    while ((len = in.read(data)) != -1) {
                        totalLen += len;
                        out.write(data, 0, len);
                    }
                    out.flush();   // a failed write (e.g. a full disk) is reported, not lost with the close
                    if (totalLen != expectedLen) {
                        //just a warning
                        System.out.println("ZipUtils.unzipTo: expected a zip entry of size " + expectedLen + " but got " + totalLen + " instead");
                    }
                }
                else {
                    done = true;
                }
            }
            catch (Exception e) {
                // A failure on one entry is logged and the loop moves on to the next entry;
                // entryName may still hold the previous entry's name if getNextEntry itself threw.
                // Then the archive cannot be read on (e.g. it is cut short), and the loop ends.
                if (zipEntry == null)
                    done = true;
                Emit.out("Error unzipping entry (" + entryName + ") in " + descrip + " (skipped): '" + e.getMessage() + "'. Expected len=" + expectedLen);
                e.printStackTrace();
            }
            finally {
                // The stream is closed after every pass, and any exception from close is swallowed
                // so the remaining entries are still processed.
                try { out.close(); } catch (Exception e) {}
            }
        }
        try { in.close(); } catch (IOException e) {}
    }


    /**
     * This is a generalized method of taking a zip file and putting
     * the unzipped contents in a particular spot on the filesystem.
     * @param zipFile specifies where to get the zip file from
     * @param destPath where to save the unzipped contents
     */
    public static void unzipTo(ZipFile zipFile, String destPath) {
        /* ensure this function always has some 'defaults' to work with just in case. */
        int plen = (destPath == null ? 0 : destPath.length());
        if (plen == 0) {
            destPath = "./";
        }
        char lastChar = destPath.charAt(destPath.length()-1);
        if (lastChar != '/' && lastChar != '\\') {
            destPath = destPath + System.getProperty("file.separator");
        }
        /* check and make sure the destPath exists and is a directory: */
        File dir = new File(destPath);
        if (dir.exists() == false) {
            dir.mkdirs();
        }
        if (dir.isDirectory() == false) {
            System.out.println("Error unzipping " + zipFile.getName() + ": destination pathname is not a directory. No action taken.");
            return;
        }
        // Unlike the stream variant, each entry is read fully into memory before its file is
        // opened, so an entry that cannot be read creates no file.
        Enumeration entries = zipFile.entries();
        ZipEntry zipEntry;
        while (entries.hasMoreElements()) {
            zipEntry = (ZipEntry) entries.nextElement();
            if (zipEntry != null) {
                BufferedOutputStream out = null;
                try {
                    byte[] data = getAsBytes(zipFile, zipEntry);
                    if (data != null) {
                        String destPathname = destPath + zipEntry.getName();
                        // Checked before any directory or file is created.
                        ensureInsideDirectory(destPath, destPathname);
                        ensureDirectoryAvailableFor(destPathname);
                        out = new BufferedOutputStream(new FileOutputStream(destPathname));
                        out.write(data);
                        out.flush();
                    }
                }
                catch (Exception e) {
                    // A failing entry is logged and the remaining entries are still extracted.
                    System.out.println("ZipUtils.unzipTo(): Error unzipping " + zipFile.getName() + ": " + e);
                }
                finally {
                    try { out.close(); } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Rejects an entry whose target pathname resolves to a location outside the destination directory.
     */
    private static void ensureInsideDirectory(String destPath, String destPathname) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links, so the comparison is made on the
        // real locations.
        String dirPath = new File(destPath).getCanonicalPath();
        // The trailing separator keeps a sibling sharing the prefix from passing, e.g. "/tmp/out"
        // would otherwise accept "/tmp/outside/x".
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        if (!new File(destPathname).getCanonicalPath().startsWith(dirPath)) {
            throw new IOException("zip entry is outside of the destination directory: " + destPathname);
        }
    }

    /**
     * Returns the bytes of the first entry whose name equals desiredEntryname exactly
     * (case-sensitive), or null when none matches.
     */
    public static byte[] getContentsForEntry(ZipFile zipFile, String desiredEntryname) throws IOException {
        Enumeration entries = zipFile.entries();
        ZipEntry zipEntry;
        String nm;
        while (entries.hasMoreElements()) {
            zipEntry = (ZipEntry) entries.nextElement();
            if (zipEntry != null) {
                nm = zipEntry.getName();
                if (nm != null && nm.equals(desiredEntryname)) {
                    return getAsBytes(zipFile, zipEntry);
                }
            }
        }
        return null;
    }

    /**
     * This method pulls the parent directory portion of the passed-in filename and
     * ensures that it exists. If it does, nothing happens. If it doesn't that directory
     * is created.
     * @param filename the name of the filename to ensure the directory for exists
     */
    public static void ensureDirectoryAvailableFor(String filename) {
        if (filename == null) {
            return;
        }
        File aFile = new File(filename);
        // getParent returns null for a bare file name, which ensurePathnameAvailable treats as
        // nothing to create.
        String parentDir = aFile.getParent();
        ensurePathnameAvailable(parentDir);
    }


    /**
     * This method ensures that the passed-in pathname exists as a directory. If this pathname
     * doesn't current exist as a directory, one is created for it.
     * @param pathname the pathname of the directory to ensure exists
     */
    public static void ensurePathnameAvailable(String pathname) {
        if (pathname == null) {
            return;
        }
        File dir = new File(pathname);
        // mkdirs also creates missing ancestors; an existing plain file at pathname is left as it
        // is.
        if (dir.exists() == false) {
            dir.mkdirs();
        }
    }

    /**
     * Same normalisation as unzipTo: ("data", "a.txt") gives "data/a.txt" on Unix, and a null or
     * empty path gives "./a.txt".
     */
    public static String getPathnameFor(String path, String filename) {
        /* ensure this function always has some 'defaults' to work with just in case. */
        int plen = (path == null ? 0 : path.length());
        if (plen == 0) {
            path = "./";
        }
        char lastChar = path.charAt(path.length()-1);
        if (lastChar != '/' && lastChar != '\\') {
            path = path + System.getProperty("file.separator");
        }
        return path + filename;
    }


    /**
     * Reads the whole entry into memory; returns null only for a null entry.
     */
    public static byte[] getAsBytes(ZipFile zipFile, ZipEntry zipEntry) throws IOException {
        if (zipEntry == null) {
            return null;
        }
        InputStream in = zipFile.getInputStream(zipEntry);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // getSize is -1 when the archive does not record the size, which makes the warning below
        // fire.
        int expectedLen = (int) zipEntry.getSize();
        byte buff[] = new byte[32768];
        int len;
        int totalLen = 0;
        // Stops at the first read that returns 0 or -1.
        while ((len = in.read(buff)) > 0) {
            baos.write(buff, 0, len);
            totalLen += len;
        }
        in.close();
        baos.flush();
        if (totalLen != expectedLen) {
            //just a warning
            System.out.println("ZipUtils.getAsBytes: expected a zip entry of size " + expectedLen + " but got " + totalLen + " instead");
        }
        return baos.toByteArray();
    }

    /**
     * Returns null when either argument is null; the buffer is sized from the entry's recorded
     * size.
     */
    public static byte[] getAsBytes_TRIAL(ZipFile zipFile, ZipEntry zipEntry) throws IOException {
        if (zipFile == null || zipEntry == null) {
            return null;
        }
        int expectedLen = (int) zipEntry.getSize();
        byte buff[] = new byte[expectedLen];
        InputStream in = zipFile.getInputStream(zipEntry);
        // One read call may inflate only part of the entry, so this reads until the buffer is full.
        int len = in.readNBytes(buff, 0, expectedLen);
        in.close();
        if (len != expectedLen) {
            //just a warning
            System.out.println("ZipUtils.getAsBytes: expected a zip entry of size " + expectedLen + " but got " + len + " instead");
        }
        return buff;
    }


    /**
     * Manual check against a fixed local archive: lists the entry names, prints one entry as text
     * and extracts everything next to the archive.
     */
    public static void main(String[] args) {
        try (ZipFile zipFile = new ZipFile("C:/temp/gzptest/trial2.gzp")) {

            ArrayList list = getEntryNames(zipFile);
            int len = list.size();
            System.out.println("\n-----------------------------");
            System.out.println("Entry names:");
            for (int i=0; i<len; i++) {
                System.out.println("    " + (i+1) + ") " + list.get(i));
            }
            System.out.println("\n-----------------------------");
            String findEntryName = "G9MG7DYABEYFZN00.GAT";
            byte[] contents = getContentsForEntry(zipFile, findEntryName);
            if (contents != null) {
                System.out.println("Contents of " + findEntryName + " = " + new String(contents));
            }
            else {
                System.out.println("No contents for file " + findEntryName);
            }
            System.out.println("\n-----------------------------");
            String destPath = "C:/temp/gzptest/";
            System.out.println("Extract files to " + destPath);
            unzipTo(zipFile,destPath);
            System.out.println("\nAll Done.");

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
