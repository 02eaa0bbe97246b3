/*
 * Builds and manages cache paths for ad media under the app's cache storage. Every path uses the
 * same root: the external cache directory when DeviceInfo reports the SD card mounted and that
 * directory exists, otherwise the internal cache directory. A folder name and a name from
 * buildFileName follow, so getCachedFilePath, isFileCached and deleteCacheFiles agree on where a
 * url's file lives. The folder getters append the current AdManager app id, so caches for
 * different app ids stay apart.
 */
package ad.util;

import android.content.Context;

import ad.analytics.AdManager;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import logging.Logger;
import exceptions.AdException;

public class CacheFiles {
    /**
     * Reads the app id on each call, so the name follows whatever id AdManager holds at that
     * moment; the leading dot hides the folder.
     */
    public static String getArFolder() {
        return ".Acmeads/AR" + "_" + AdManager.getInstance().getAppId();
    }

    public static String getCachedFilePath(Context app, String url, String type, String folderName) {
        // Only computes the path; unlike getOrCreateFolder it does not create the folder.
        String path = DeviceInfo.isSdCardMounted() && app.getExternalCacheDir() != null ? app.getExternalCacheDir().getPath() : app.getCacheDir().getPath();
        path += "/" + folderName;
        path += "/" + buildFileName(url, type);
        return path;
    }

    public static String buildFileName(String url, String adType) {
        try {
            if (Validator.isUsable(url)) {
                // Decoding first makes the encoded and plain forms of a url share one name:
                // "a%20b.mp4" and "a b.mp4" both hash "a b.mp4".
                String decodedUrl = URLDecoder.decode(url, "UTF-8");
                String extension = getFileExtension(decodedUrl);
                // For url "a/b.mp4?x=1" and type "PV" the name is "." plus the 32-character MD5
                // hex of the decoded url, then "_PV.mp4".
                String fileName = HashUtils.md5(decodedUrl);
                // Any type containing "TELLALIN" collapses to "TELLALIN", so those variants share one
                // cache file per url; the leading dot hides the file.
                return "." + fileName + "_" + (adType.contains("TELLALIN") ? "TELLALIN" : adType) + extension;
            }
        } catch (UnsupportedEncodingException | AdException e) {
            Logger.printStackTrace(e);
        }
        // An unusable url, a decode failure or a hash failure all end here with an empty name.
        return "";
    }

    public static void deleteCacheFiles(Context app, String folderName) {
        try {
            List<String> files = listCacheFiles(app, folderName);
            if (files.isEmpty()) return;
            for (String fileName : files) {
                File file = new File(getOrCreateFolder(app, folderName), fileName);
                // A subdirectory loses only its direct children, each result logged, and is itself
                // kept; a non-empty child directory fails because File.delete removes only files
                // and empty directories.
                if (file.isDirectory()) {
                    for (String child : file.list()) {
                        Logger.error("Delete :: " + child + " :: " + new File(file, child).delete());
                    }
                } else if (file.exists()) {
                    if (!file.delete()) {
                        Logger.error("Could not delete file " + file);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including listCacheFiles being unable to create or read the folder, is
            // logged and swallowed, so callers get no signal.
            Logger.printStackTrace(e);
        }
    }

    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        // Returns true only when the file existed and was removed; a missing file gives false
        // without logging.
        if (file.exists()) {
            if (file.delete()) return true;
            else Logger.error("Could not delete file " + filePath);
        }
        return false;
    }

    public static String getIgaFolder() {
        return ".Acmeads/IGA" + "_" + AdManager.getInstance().getAppId();
    }

    /**
     * Takes the text from the last dot and cuts it at the first '?', '&' or '$'. For
     * "a/b.mp4?x=1&y=2" this gives ".mp4"; with no dot, or a dot before the last '/', it gives "".
     */
    public static String getFileExtension(String url) {
        String extension = url.contains(".") ? url.substring(url.lastIndexOf(".")).trim() : "";
        if (Validator.isUsable(extension)) {
            String[] parts = extension.split("[?&$]");
            extension = parts[0].contains("/") ? "" : parts[0];
        }
        return extension;
    }

    public static List<String> listCacheFiles(Context context, String folderName) throws AdException {
        try {
            File dir;
            if (DeviceInfo.isSdCardMounted() && context.getExternalCacheDir() != null) {
                String videoFolder = context.getExternalCacheDir().getPath() + "/" + folderName;
                dir = new File(videoFolder);
            } else dir = new File(context.getCacheDir().getPath() + "/" + folderName);
            // Listing also creates a missing folder; the AdException thrown on failure is caught
            // below and replaced by the generic one.
            if (!dir.exists() && !dir.mkdirs())
                throw new AdException("Could not create the videos folder!!.");

            if (dir.isDirectory()) {
                String[] children = dir.list();
                if (children != null && children.length > 0) return Arrays.asList(children);
            }
            return new ArrayList<>();
        } catch (Exception e) {
            Logger.printStackTrace(e);
            throw new AdException("Exception in getting files !");
        }
    }

    public static boolean isFileCached(Context context, String url, String type, String folder) {
        boolean status;
        try {
            String cacheFolder = getOrCreateFolder(context, folder);
            String cachedFilePath = cacheFolder + "/" + buildFileName(url, type);
            File file = new File(cachedFilePath);
            // A directory with the same name or an unreadable file counts as not cached, and any
            // Throwable also yields false.
            status = file.exists() && file.isFile() && file.canRead();
        } catch (Throwable t) {
            status = false;
            Logger.info("File is not cached earlier. Stream It.");
        }
        return status;
    }

    public static String getPiFolder() {
        return ".Acmeads/PI" + "_" + AdManager.getInstance().getAppId();
    }

    public static String getOrCreateFolder(Context app, String folderName) {
        String folderPath = "";
        try {
            if (DeviceInfo.isSdCardMounted() && app.getExternalCacheDir() != null)
                folderPath = app.getExternalCacheDir().getPath() + "/" + folderName;
            else folderPath = app.getCacheDir() + "/" + folderName;
            if (Validator.isUsable(folderPath)) {
                File folder = new File(folderPath);
                // The path is returned even when mkdirs fails; an exception before it is set
                // returns an empty path.
                if (!folder.exists()) {
                    if (folder.mkdirs()) {
                        Logger.debug("Folder Created ! " + folderPath);
                    }
                }

            }
        } catch (Exception e) {
            Logger.error("error getting file path: ", e);
        }
        return folderPath;
    }

    public static String getPniFolder() {
        return ".Acmeads/PNI" + "_" + AdManager.getInstance().getAppId();
    }

    public static String getPvFolder() {
        return ".Acmeads/PV" + "_" + AdManager.getInstance().getAppId();
    }
}
