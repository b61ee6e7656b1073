/*
 * Static helpers that turn storage locations into paths and JSON for the UI layer. Local folders
 * are read through java.io.File, and GetContent turns each entry into a JSON object with its size,
 * date and the archive facts from ArchiveFormat. traverseDirectoryEntries builds objects with the
 * same keys for Storage Access Framework trees, using document URIs as paths. GetStorageVolumes
 * picks storage roots by Android version and by persisted URI grants, and GetStorageVolumesJSON
 * serializes and reorders them. The rest pick unused output names in the cache or target folders
 * and match split-archive volume names by regex; every method is static and no state is shared.
 */
package com.fendefen.unzip.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.core.content.ContextCompat;

import com.fendefen.unzip.R;
import com.fendefen.unzip.models.ArchiveFormat;
import com.fendefen.unzip.models.Volume;
import fileutils.FileExtensions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PathHelper {
    /**
     * Removes a file or an empty folder; the boolean from delete is ignored, so a failure is not
     * reported.
     */
    public static void Delete(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * From API level R up, resolves a document ID of the form "primary:<relative path>" under the
     * external storage root, e.g. "primary:Download/a.zip" becomes <root>/Download/a.zip when that
     * file exists; any other prefix, a missing file or an older API gives null.
     */
    public static String FindContentFilePath(String uriStr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (uriStr.startsWith("primary:")) {
                String path = Environment.getExternalStorageDirectory().getPath();
                String relativePath = uriStr.substring("primary:".length());

                File result = new File(path, relativePath);
                if (result.exists()) {
                    return result.getAbsolutePath();
                }
            }
        }

        return null;
    }

    /**
     * Walks the tree depth first into a flat list in which each folder comes right before its own
     * contents; parentDirectory itself is not in the list.
     */
    public static ArrayList<File> GetAllFiles(File parentDirectory) {
        ArrayList<File> result = new ArrayList<File>();

        File[] files = parentDirectory.listFiles();
        // null when the folder can't be read; it then adds nothing.
        if (files == null) return result;
        for (File file : files) {
            if (file.isDirectory()) {
                result.add(file);
                result.addAll(GetAllFiles(file));
            } else {
                result.add(file);
            }
        }

        return result;
    }

    /**
     * Any exception is swallowed and the map comes back with only the keys set before it, so
     * callers must cope with missing keys.
     */
    public static JSONObject GetContent(Context context, String filePath, int subDirLimit) {
        JSONObject map = new JSONObject();

        try {
            File path = new File(filePath);
            ArchiveFormat format = ArchiveFormat.GetArchiveFormatFromPath(context, filePath);

            map.put("isDirectory", path.isDirectory());
            map.put("displayName", path.getName());
            map.put("path", filePath);
            map.put("formatName", format.Name);
            map.put("formatMime", format.Mime);
            map.put("isArchive", format.IsArchive);
            map.put("isArchiver", ArchiveFormat.IsArchiver(format));
            map.put("isCompressor", ArchiveFormat.IsCompressor(format));
            map.put("extractsToSingleFile", ArchiveFormat.ExtractsToSingleFile(format));
            // isSplitArchive is written only for archive formats, so for anything else the key is
            // absent rather than false.
            if(format.IsArchive)
                map.put("isSplitArchive", isSplitFile(filePath, format));

            // The one size key holds a child count from SubDirCounter for folders but a byte
            // length for files.
            if (path.isDirectory()) {
                map.put("size", SubDirCounter.GetSubDirCountForFile(path, subDirLimit));
            } else {
                map.put("size", path.length());
            }

            map.put("modifiedDate", path.lastModified());
            map.put("extension", FileExtensions.getExtension(filePath));
        } catch (Exception e) {
        }

        return map;
    }

    /**
     * Appends one GetContent object per direct child to the caller's array and returns that same
     * array. The count limit is read once and reused for every child; a path that is not a folder
     * adds nothing, and an exception stops the loop but keeps what was already appended.
     */
    public static JSONArray GetFolderContent(Context context, String folderPath, JSONArray result) {
        try {
            new SubDirCounter();
            int subDirCountLimit = SubDirCounter.getLimit(context);

            File folder = new File(folderPath);

            if (folder.isDirectory() && folder.exists()) {
                File[] children = folder.listFiles();

                for (File file : children)
                    result.put(GetContent(context, file.getAbsolutePath(), subDirCountLimit));
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Gives the last path segment of an existing folder, otherwise an empty string.
     */
    public static String GetFolderName(Context context, String folderPath) {
        try {
            File folder = new File(folderPath);

            if (folder.isDirectory() && folder.exists()) {
                return folder.getName();
            }
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Chooses a path under outputPath that does not exist yet for the extraction of sourcePath: a
     * file name for formats that extract to a single file, a folder name otherwise, with a number
     * added until the name is free. Nothing is created here.
     */
    public static String GetOutputName(Context context, String outputPath, String sourcePath) {
        ArchiveFormat format = ArchiveFormat.GetArchiveFormatFromPath(context, sourcePath);
        boolean extractToSingleFile = ArchiveFormat.ExtractsToSingleFile(format);
        File result = null;
        int count = 0;

        if (extractToSingleFile) {
            String filename = FileExtensions.getFileNameWithoutExtension(sourcePath);
            String extension = FileExtensions.getExtension(filename);
            String strippedOfExtension = filename;

            // Strips repeatedly until no dot is left; this dot-free base is used only for the
            // numbered alternatives.
            while (strippedOfExtension.contains(".")) {
                strippedOfExtension = FileExtensions.getFileNameWithoutExtension(strippedOfExtension);
            }

            String file = outputPath + "/" + filename;
            result = new File(file);

            // The first try is filename itself; later tries are base(1).ext, base(2).ext and so
            // on, with no space, and with no dot when extension is empty.
            while (result.exists()) {
                count++;
                result = new File(outputPath, strippedOfExtension + "(" + count + ")" + (extension.length() > 0 ? ("." + extension) : ""));
            }
        } else {
            String folder = outputPath + "/" + FileExtensions.getFileNameWithoutExtension(sourcePath);

            // Collapses repeated slashes, so outputPath "out/" gives "out//data" and then
            // "out/data".
            while (folder.contains("//")) {
                folder = folder.replace("//", "/");
            }

            result = new File(folder);

            count = 0;

            // Folders are numbered with a space: name, "name (1)", "name (2)", until one is free.
            while (result.exists()) {
                count++;
                result = new File(folder + " (" + count + ")");
            }
        }

        return result.getAbsolutePath();
    }

    /**
     * Builds the storage roots offered to the user. Each Volume holds a name, a path and a display
     * path; volumes from persisted grants keep the tree URI as path and a resolved file path for
     * display. Every branch ends with an entry whose path is "[add]", and from API R up without
     * all-files access an "[allfiles]" entry comes first.
     */
    public static ArrayList<Volume> GetStorageVolumes(Context context) {
        String internalStorageLabel = context.getString(R.string.internalStorageLabel);
        ArrayList<Volume> result = new ArrayList<>();
        ArrayList<String> resultPaths = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // With all-files access the primary storage root comes first, then the root of each
            // other volume, derived from the app's external files folders.
            if (Environment.isExternalStorageManager()) {
                var storageDir = Environment.getExternalStorageDirectory().getPath();
                result.add(new Volume(internalStorageLabel, storageDir, storageDir));

                // The array holds one folder per volume and may contain null for a volume that is
                // not available.
                for (var dir : ContextCompat.getExternalFilesDirs(context, null)) {
                    if (dir != null) {
                        String path = dir.getAbsolutePath();
                        // Cuts the app-specific suffix so the path names the volume root, e.g.
                        // "<volume>/Android/data/com.fendefen.unzip/files" becomes "<volume>".
                        path = path.replace("/Android/data/com.fendefen.unzip/files", "");

                        if (!resultPaths.contains(path) && !path.equals(storageDir)) { // skip duplicates
                            resultPaths.add(path);
                            result.add(new Volume(context.getString(R.string.externalStorageLabel), path, path));
                        }
                    }
                }

                // Numbering starts only with two or more extra volumes: internal plus one card
                // stays unchanged, internal plus two cards gives "<external label> 1" and
                // "<external label> 2". It runs before grant-based volumes are added, so those
                // never get a number.
                if (result.size() > 2) {
                    for (int i = 1; i < result.size(); i++) {
                        result.get(i).name += " " + i;
                    }
                }
            } else {
                result.add(new Volume("", "[allfiles]", "[allfiles]"));
            }

            for (var perm : context.getContentResolver().getPersistedUriPermissions()) {
                var volume = new Volume();
                volume.path = perm.getUri().toString();
                volume.displayPath = FileUtil.getFullPathFromTreeUri(perm.getUri(), context);
                volume.name = DocumentTreeHelper.GetStorageName(context, volume.path);
                result.add(volume);
            }

            // add volume
            result.add(new Volume("", "[add]", "[add]"));

            return result;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API Q only granted trees are listed, with no file-path root.
            for (var perm : context.getContentResolver().getPersistedUriPermissions()) {
                var volume = new Volume();
                volume.path = perm.getUri().toString();
                volume.displayPath = FileUtil.getFullPathFromTreeUri(perm.getUri(), context);
                volume.name = DocumentTreeHelper.GetStorageName(context, volume.path);
                result.add(volume);
            }

            // add volume
            result.add(new Volume("", "[add]", "[add]"));

            return result;
        } else {
            // legacy approach
            String mainStorage = Environment.getExternalStorageDirectory().getPath();
            result.add(new Volume(internalStorageLabel, mainStorage, mainStorage));

            for (var perm : context.getContentResolver().getPersistedUriPermissions()) {
                var volume = new Volume();
                volume.path = perm.getUri().toString();
                volume.displayPath = FileUtil.getFullPathFromTreeUri(perm.getUri(), context);
                volume.name = DocumentTreeHelper.GetStorageName(context, volume.path);
                result.add(volume);
            }

            // add volume
            result.add(new Volume("", "[add]", "[add]"));

            return result;
        }
    }

    /**
     * Serializes GetStorageVolumes as a JSON array string, moving each volume named with the
     * internal storage label forward. It goes to index 0, unless the array already begins with an
     * internal-labelled entry and this volume's path is a content path; then it goes to index 1.
     * Any exception yields an empty array string.
     */
    public static String GetStorageVolumesJSON(Context context) {
        String internalStorageLabel = context.getString(R.string.internalStorageLabel);

        try {
            ArrayList<Volume> volumes = GetStorageVolumes(context);
            JSONArray array = new JSONArray();

            for (int i = 0; i < volumes.size(); i++) {
                var volume = new JSONObject();

                volume.put("name", volumes.get(i).name);
                volume.put("path", volumes.get(i).path);
                volume.put("displayPath", volumes.get(i).displayPath);

                if (volumes.get(i).name.equals(internalStorageLabel)) {
                    var internalStorageIsFirst = array.length() > 0 && array.getJSONObject(0).getString("name").equals(internalStorageLabel);
                    var realInternalFolder = internalStorageIsFirst && DocumentTreeHelper.IsContentPath(volumes.get(i).path);
                    // With key 0 the volume is placed first and earlier entries follow. With key 1
                    // and array [A, B, C], A is copied, then the volume, then B and C.
                    var key = internalStorageIsFirst && realInternalFolder ? 1 : 0;
                    JSONArray array2 = new JSONArray();

                    if (key == 0) {
                        array2.put(volume);
                    }

                    for (int ii = 0; ii < array.length(); ii++) {
                        if (ii == key && key > 0) {
                            array2.put(volume);
                        }

                        array2.put(array.get(ii));
                    }
                    // Second place after a lone first entry is the end.
                    if (key > 0 && key == array.length()) array2.put(volume);

                    array = array2;
                } else {
                    array.put(volume);
                }
            }

            return array.toString();
        } catch (Exception e) {
            return new JSONArray().toString();
        }
    }

    /**
     * Only builds a path in the cache folder, named by a random UUID plus "." and extension; the
     * file is not created.
     */
    public static String GetTempFile(Context context, String extension) {
        String dir = context.getCacheDir().getAbsolutePath();
        String tempFile = UUID.randomUUID().toString();
        return new File(dir, tempFile + "." + extension).getAbsolutePath();
    }

    /**
     * Gives the cache-folder path for filename as given; the file is not created and an existing
     * file of that name is not avoided.
     */
    public static String GetTempFileWithName(Context context, String filename) {
        String dir = context.getCacheDir().getAbsolutePath();
        String tempFile = UUID.randomUUID().toString();
        return new File(dir, filename).getAbsolutePath();
    }

    /**
     * Unlike the file variants, this creates its UUID-named folder, so the returned path exists
     * unless mkdirs failed.
     */
    public static String GetTempFolder(Context context) {
        String dir = context.getCacheDir().getAbsolutePath();
        String tempFolder = UUID.randomUUID().toString();

        File tempFolderFile = new File(dir, tempFolder);
        tempFolderFile.mkdirs();

        return tempFolderFile.getAbsolutePath();
    }

    /**
     * After collapsing repeated slashes it tries outputPath, then "outputPath (1)", "outputPath
     * (2)" and so on, and creates the first free one. mkdir makes only that last level, so the
     * parent must already exist. The result always ends with a separator, ready for a file name.
     */
    public static String getFolderForSplitArchive(String outputPath) {
        while (outputPath.contains("//")) {
            outputPath = outputPath.replace("//", "/");
        }

        File outputFile = new File(outputPath);
        int count = 0;

        while (outputFile.exists()) {
            count++;
            outputFile = new File(outputPath + " (" + count + ")");
        }

        if (!outputFile.exists()) {
            outputFile.mkdir();
        }

        if (!outputFile.getAbsolutePath().endsWith("/")) {
            return outputFile.getAbsolutePath() + File.separator;
        } else {
            return outputFile.getAbsolutePath();
        }
    }

    /**
     * Gives only the name of an unused file in path2, built from the base and extension of
     * filename. On a collision the numbering starts at 2: "base (2).ext", then "base (3).ext".
     */
    public static String getNewFileName(String path2, String filename) {
        String originalFilename = FileExtensions.getFileNameWithoutExtension(filename);
        String normalizedExtension = FileExtensions.getExtension(filename);
        File file = new File(path2, originalFilename + "." + normalizedExtension);
        int r = 1;

        while (file.exists()) {
            r++;
            file = new File(path2, originalFilename + " (" + r + ")." + normalizedExtension);
        }

        return file.getName();
    }

    /**
     * Collects files in the same folder whose names fit the volume naming of format. For 7z and
     * zip, the name up to and including its last dot is put before "*[0-9]+", so that dot and the
     * star mean any characters, then trailing digits: "a.7z.001" gives ^a.7z.*[0-9]+$, which
     * matches "a.7z.002". For rar, the part before the first dot and the last extension surround
     * ".*".
     */
    public static ArrayList<File> getOtherVolumes(String path, ArchiveFormat format) {
        File file = new File(path);
        File filesDir = file.getParentFile();
        ArrayList<File> files = new ArrayList();
        String fileName = file.getName();

        for (File findFile : filesDir.listFiles()) {
            String pattern = "";
            if (ArchiveFormat.format_SevenZip == format || ArchiveFormat.format_Zip == format) {
                pattern = "^firstpart*[0-9]+$".replaceFirst("firstpart", fileName.substring(0, fileName.lastIndexOf(".") + 1));
            } else if (ArchiveFormat.format_Rar == format) {
                pattern = "^" + fileName.substring(0, fileName.indexOf(".")) + ".*" + fileName.substring(fileName.lastIndexOf(".")) + "$";
            }

            String name = findFile.getName();
            final Pattern p = Pattern.compile(pattern);
            final Matcher m = p.matcher(name);

            if (m.find()) {
                files.add(findFile);
            }
        }

        return files;
    }

    /**
     * True only for the Storage Access Framework folder MIME type; null gives false.
     */
    private static boolean isDirectory(String mimeType) {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
    }

    /**
     * Judges from the file name alone whether it is one volume of a split archive, e.g.
     * "a.7z.001", "a.part1.rar", "a.rar.001" or "a.zip.001".
     */
    public static boolean isSplitFile(String path, ArchiveFormat format) {
        var file = new File(path);
        String filename = file.getName();
        String regexp = "";

        if (ArchiveFormat.format_SevenZip == format) {
            regexp = ".7z.[0-9]+$";
        } else if (ArchiveFormat.format_Rar == format) {
            // legacy + normal naming
            regexp = ".*\\.part[0-9]+\\.rar$|^.*\\.rar\\.\\d{3}$";
        } else if (ArchiveFormat.format_Zip == format) {
            regexp = "^.*\\.zip\\.[0-9]+$";
        }

        final Pattern p = Pattern.compile(regexp);
        final Matcher m = p.matcher(filename);

        // Other formats have no split naming; an empty pattern would match any name.
        return !regexp.isEmpty() && m.find();
    }

    /**
     * Returns mount points under /mnt or /storage that exist, skipping lines for secure, asec,
     * obb, device-mapper and tmpfs mounts.
     */
    private static ArrayList<String> readMounts() {
        ArrayList<String> results = new ArrayList<>();
        try {

            BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("/mnt/secure")) continue;
                if (line.contains("/mnt/asec")) continue;
                if (line.contains("/mnt/obb")) continue;
                if (line.contains("/dev/mapper")) continue;
                if (line.contains("tmpfs")) continue;
                if (!line.contains("/mnt") & !line.contains("/storage")) continue;

                // Fields are separated by spaces and the mount point is the second one, so
                // "/dev/block/x /storage/card vfat ..." gives "/storage/card".
                var elements = line.split(" ", 99);

                if (elements.length > 1) {

                    String path = elements[1];

                    if (path.equals("/storage/emulated/legacy"))
                        continue;

                    File mount = new File(path);

                    if (mount.exists()) {
                        results.add(mount.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
        }

        return results;
    }

    /**
     * Lists a document tree into list, using GetContent's keys but with document URIs as paths. If
     * uriIsChild is false, treeUri is a tree URI and the children of its root are queried; if
     * true, it is already a child-documents URI, which is how the method calls itself for
     * subfolders. It recurses only when fileNameEnder is non-empty, and then each folder's entries
     * follow the folder itself.
     */
    public static JSONArray traverseDirectoryEntries(Context context, Uri treeUri, JSONArray list, boolean uriIsChild, String fileNameEnder) {
        ContentResolver resolver = context.getContentResolver();
        Uri childrenUri;

        DocumentsContract.isDocumentUri(context, treeUri);

        if (!uriIsChild) {
            childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        } else {
            childrenUri = treeUri;
        }

        List<Uri> nodeUrisToParse = new LinkedList<Uri>();

        nodeUrisToParse.add(childrenUri);

        // The queue only ever holds the starting URI; subfolders are reached through recursion.
        while (!nodeUrisToParse.isEmpty()) {
            var nodeUri = nodeUrisToParse.remove(0);

            // Only these five columns are requested, and the loop reads them by index 0 to 4 in
            // this order.
            Cursor c = resolver.query(nodeUri, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                    DocumentsContract.Document.COLUMN_SIZE
            }, null, null, null);

            try {
                while (c.moveToNext()) {
                    var m = new JSONObject();

                    final String docId = c.getString(0);
                    final String docName = c.getString(1);
                    final String docMimeType = c.getString(2);
                    final long docUpdatedAt = c.getLong(3);
                    long size = c.getLong(4);

                    Uri childChildrenUri = null;

                    if (isDirectory(docMimeType)) {
                        // folders report their child count as size
                        childChildrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId);
                        var childChildrenUriCursor = resolver.query(childChildrenUri, new String[]{
                                DocumentsContract.Document.COLUMN_DOCUMENT_ID
                        }, null, null, null);
                        try {
                            // The child query is run only to count rows; finally closes it even if
                            // counting fails.
                            var childCount = childChildrenUriCursor.getCount();
                            size = childCount;
                        } finally {
                            childChildrenUriCursor.close();
                        }
                    }

                    m.put("size", size);

                    // The path is built under the tree, so later access goes through the tree's
                    // grant.
                    final Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
                    ArchiveFormat format = ArchiveFormat.GetArchiveFormatFromPath(context, docName);

                    m.put("isDirectory", isDirectory(docMimeType));
                    m.put("displayName", docName);
                    m.put("path", docUri.toString());
                    m.put("formatName", format.Name);
                    m.put("formatMime", format.Mime);
                    m.put("isArchive", format.IsArchive);
                    m.put("isArchiver", ArchiveFormat.IsArchiver(format));
                    m.put("isCompressor", ArchiveFormat.IsCompressor(format));
                    m.put("extractsToSingleFile", ArchiveFormat.ExtractsToSingleFile(format));
                    m.put("modifiedDate", docUpdatedAt);
                    m.put("extension", FileExtensions.getExtension(docName));

                    list.put(m);

                    if (isDirectory(docMimeType) && fileNameEnder != null && !fileNameEnder.isEmpty()) {
                        // childChildrenUri is the child-documents URI set above for this folder,
                        // so the call passes uriIsChild true.
                        traverseDirectoryEntries(context, childChildrenUri, list, true, fileNameEnder);
                    }
                }
            } catch (Exception e) {
                // a failing entry ends the listing of this folder
            } finally {
                c.close();
            }
        }

        return list;
    }
}
