/*
 * Turns content and document URIs from the system pickers into local file-system paths, and adds
 * helpers for names, MIME types, sizes and copying. realPathOfDocument is the main entry point: it
 * reads the document id and sends Downloads-provider URIs to downloadsDocumentPath and all other
 * URIs to getFullPathFromTreeUri. getFullPathFromTreeUri joins a storage volume's directory with
 * the part of the id after the colon. It finds that volume through getVolumeIdFromTreeUri,
 * getVolumePath and reflection over StorageManager. Unresolvable inputs give null, the URI string
 * or a bare separator, depending on the method, and no state is kept beyond two constants.
 */
package com.fendefen.unzip.helpers;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;


/**
 * Utils to determine the real local file path based on uri returned by file picker.
 */

public class FileUtil {
    /**
     * Log tag, used only by getMimeTypes.
     */
    private static final String TAG = "FilePickerUtils";
    /**
     * Volume id that tree URIs use for shared primary storage. getVolumePath matches it against
     * the volume flagged primary, not by UUID.
     */
    private static final String PRIMARY_VOLUME_NAME = "primary";

    /**
     * Only checks existence, so it also returns true when the path is a regular file.
     */
    public static boolean directoryExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Resolves a Downloads-provider document id. An id starting with "raw:" carries the path after
     * the prefix, and "downloads" is the public Downloads root. On API 26+ a tree URI is resolved
     * by walking the id chain from findDocumentPath. Every other case, including any exception,
     * yields null.
     */
    private static String downloadsDocumentPath(Context pContext, Uri pUri, String docId) {
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getPath();

        if (docId.startsWith("raw:")) {
            return docId.substring(4);
        }
        else if (docId.equals("downloads")) {
            return path;
        }

        // Since API 26 the document path can be resolved from a tree uri
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && DocumentsContract.isTreeUri(pUri)) {
            try {
                DocumentsContract.Path documentPath = DocumentsContract.findDocumentPath(
                        pContext.getContentResolver(),
                        DocumentsContract.buildDocumentUriUsingTree(pUri, docId));

                // The path list runs from the tree root down to the document, so its first element
                // decides the base folder.
                if (documentPath != null && documentPath.getPath() != null && !documentPath.getPath().isEmpty()) {
                    StringBuilder currentPath = null;
                    String folderName;
                    List<String> path1 = documentPath.getPath();
                    folderName = path1.get(0);
                    if (folderName.equals("downloads")) {
                        currentPath = new StringBuilder(path);
                    } else if (folderName.startsWith("raw:")) {
                        currentPath = new StringBuilder(folderName.substring(4));
                    } else {
                        return null;
                    }
                    // Each later id is turned into its display name and appended. For example,
                    // ["downloads","msd:12","msd:34"] with names "a" and "b" gives
                    // <Downloads>/a/b. A "raw:" element replaces everything built so far, and a
                    // missing name aborts with null.
                    for (int i = 1; i < path1.size(); i++) {
                        folderName = path1.get(i);
                        if (folderName.startsWith("raw:")) {
                            currentPath = new StringBuilder(folderName.substring(4));
                            continue;
                        }

                        String uri = DocumentsContract.buildDocumentUriUsingTree(pUri, folderName).toString();
                        folderName = getDownloadSubfolderName(pContext, uri);

                        if (folderName != null && !folderName.isEmpty()) {
                            currentPath.append(File.separator).append(folderName);
                        } else {
                            return null;
                        }
                    }

                    return currentPath != null ? currentPath.toString() : null;
                }
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Queries only the "_data" column and returns the first row's value, or null when there is no
     * row. Exceptions from the query propagate to the caller, while the cursor is closed in every
     * case.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Before API 30 it calls StorageVolume's getPath by reflection, and from API 30 it uses
     * getDirectory, which returns a File. A reflection failure or a null directory yields null.
     */
    private static String getDirectoryPath(Class<?> storageVolumeClazz, Object storageVolumeElement) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return (String) storageVolumeClazz.getMethod("getPath").invoke(storageVolumeElement);
            }
            File file = (File) storageVolumeClazz.getMethod("getDirectory").invoke(storageVolumeElement);
            if (file != null) {
                return file.getPath();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns the second colon-separated piece of a document id, e.g. "primary:Music/Rock" gives
     * "Music/Rock". With no colon, or nothing after it ("primary:" splits to one piece), it
     * returns the separator.
     */
    @TargetApi(21)
    private static String getDocumentPathFromTreeUri(String treeUri) {
        final String[] split = treeUri.split(":");
        String path = null;
        if (split.length >= 2) {
            path = split[1];
            if (path != null) {
                return path;
            }
        }
        return File.separator;
    }

    /**
     * Returns the display name from the first row, or "" when the cursor is null or empty. The
     * query sits outside the try, so its exceptions reach the caller.
     */
    public static String getDownloadSubfolderName(Context pContext, String pUri) {
        String name = "";
        Cursor cursor = pContext.getContentResolver().query(Uri.parse(pUri), new String[]{MediaStore.Files.FileColumns.DISPLAY_NAME}, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return name;
    }

    //Extracting a file's name from the display name column of the content resolver,
//falling back to the last segment of the uri path
    public static String getFileName(Uri uri, Context pContext) {
        String fileName = null;
        // Try to get the filename from the display name column
        try {
            String schemeFile = "content://";
            if (uri.toString().startsWith(schemeFile)) {
                Cursor cursor = pContext.getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns.DISPLAY_NAME}, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        fileName = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
            // If the filename could not be retrieved from the display name, use the Uri
            if (fileName == null) {
                fileName = uri.getPath();
                int lastSlashIndex = fileName.lastIndexOf('/');
                if (lastSlashIndex != -1) {
                    fileName = fileName.substring(lastSlashIndex + 1);
                }
            }
        } catch (Exception ex) {
            return fileName;
        }
        return fileName;
    }

    /**
     * Before API 30, Downloads URIs are resolved by the form of the id: "downloads", ms[df] ids,
     * "raw:" ids or numeric ids. Any other Downloads id returns null because volumePath is never
     * set. All other URIs join volume and document paths; e.g. id "primary:Download/x" on volume
     * "/storage/emulated/0" gives "/storage/emulated/0/Download/x".
     */
    public static String getFullPathFromTreeUri(Uri treeUri, Context pContext, String pDocId) {
        if (treeUri == null) return null;
        String volumePath = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && isDownloadsDocument(treeUri)) {
            //Getting the Download's env full path
            String defaultDownloadPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getPath();
            if (pDocId.equals("downloads")) {
                return defaultDownloadPath;
            } else if (pDocId.matches("^ms[df]\\:.*")) {
                // On API 29 the file's own display name is put under external storage's Download
                // folder. Older versions name it from the tree URI itself.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    String uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, pDocId).toString();
                    String fileName = getDownloadSubfolderName(pContext, uri);
                    return Environment.getExternalStorageDirectory().toString() + "/Download/" + fileName;
                }
                return defaultDownloadPath + "/" + getFileName(treeUri, pContext);
            } else if (pDocId.startsWith("raw:")) {
                //this assumes the path is "raw:/storage/emulated/0/Download/myFile.txt" for example
                return pDocId.split(":")[1];
            } else if (TextUtils.isDigitsOnly(pDocId)) {
                //numeric document id, resolved through the public downloads provider
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, pDocId);
                    String fileName = getFileName(documentUri, pContext);
                    return Environment.getExternalStorageDirectory().toString() + "/Download/" + fileName;

                }
                // Below API 29, numeric ids are looked up in the public downloads provider and
                // read from its "_data" column.
                final Uri id = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(pDocId));
                return getDataColumn(pContext, id, null, null);
            }
        } else {
            String volumeId = getVolumeIdFromTreeUri(treeUri);
            volumePath = getVolumePath(volumeId, pContext);
            // An unmatched volume gives only the separator, which realPathOfDocument rejects
            // because its length is 1.
            if (volumePath == null) {
                return File.separator;
            }
            // Trailing separators are trimmed from both parts so the join below inserts exactly
            // one.
            if (volumePath.endsWith(File.separator)) {
                volumePath = volumePath.substring(0, volumePath.length() - 1);
            }

            String documentPath = getDocumentPathFromTreeUri(pDocId);
            if (documentPath.endsWith(File.separator)) {
                documentPath = documentPath.substring(0, documentPath.length() - 1);
            }
            if (documentPath.length() > 0) {
                if (documentPath.startsWith(File.separator)) {
                    volumePath += documentPath;
                } else {
                    volumePath += File.separator + documentPath;
                }
            }
        }
        return volumePath;
    }

    /**
     * Each extension is mapped through MimeTypeMap, and unknown ones are logged and dropped, so
     * the array can be empty. A null or empty list returns null.
     */
    public static String[] getMimeTypes(ArrayList<String> types) {
        // Convert list of filename extensions to mime types.
        if (types != null && !types.isEmpty()) {
            ArrayList<String> mimes = new ArrayList<>();
            for (int i = 0; i < types.size(); ++i) {
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(types.get(i));
                if (mimeType == null) {
                    Log.w(TAG, "Custom file type " + types.get(i) + " is unsupported and will be ignored.");
                } else {
                    mimes.add(mimeType);
                }
            }

            Log.d(TAG, "Allowed file extensions mimes: " + mimes);
            String[] mimeTypes = new String[mimes.size()];
            mimeTypes = mimes.toArray(mimeTypes);
            return mimeTypes;
        }

        return null;
    }

    /**
     * Used for resolving other uri types.
     *
     * @param context The application context.
     * @param uri     Uri to resolve.
     * @return Absolute file path or uri in string format
     */
    public static String getTraditionalPathFromUri(Context context, Uri uri) {
        // Downloads documents are first tried through realPathOfDocument. Otherwise the DATA
        // column is read, and the URI string is returned whenever it is null, the cursor is empty
        // or the query throws.
        if (isDownloadsDocument(uri)) {
            String path = realPathOfDocument(context, uri);
            if (path != null) return path;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        ContentResolver cr = context.getContentResolver();
        // Try-with-resources closes the cursor on every exit path.
        try (Cursor metaCursor = cr.query(uri, projection, null, null, null)) {
            if (metaCursor != null) {
                if (metaCursor.moveToFirst()) {
                    int columnIndex = metaCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                    if (metaCursor.getString(columnIndex) != null) {
                        return metaCursor.getString(columnIndex);
                    } else {
                        return uri.toString();
                    }
                }
            }
        } catch (Exception ignored) {
            return uri.toString();
        }
        return uri.toString();
    }

    /**
     * Extracts the volume id from a tree uri.
     *
     * @param uri that points to a directory in the device's file system
     * @return the volumeId
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String getVolumeIdFromTreeUri(Uri uri) {
        // getTreeDocumentId throws for a URI that is not a tree. The part before the first colon
        // is a volume UUID or "primary".
        final String docId = DocumentsContract.getTreeDocumentId(uri);
        final String[] split = docId.split(":");
        if (split.length > 0) {
            return split[0];
        } else {
            return null;
        }
    }

    /**
     * Walks StorageManager's volume list by reflection and returns the directory of the first
     * volume that is primary when the id is "primary", or whose UUID equals the id. No match, or
     * any reflection failure, returns null.
     */
    private static String getVolumePath(final String volumeId, Context context) {
        try {
            StorageManager mStorageManager =
                    (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
            Method getUuid = storageVolumeClazz.getMethod("getUuid");
            Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
            Object result = getVolumeList.invoke(mStorageManager);

            if (result == null) {
                return null;
            }
            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String uuid = (String) getUuid.invoke(storageVolumeElement);
                Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);

                // primary volume?
                if (Boolean.TRUE.equals(primary) && PRIMARY_VOLUME_NAME.equals(volumeId)) {
                    return getDirectoryPath(storageVolumeClazz, storageVolumeElement);
                }
                // other volumes?
                if (uuid != null && uuid.equals(volumeId)) {
                    return getDirectoryPath(storageVolumeClazz, storageVolumeElement);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Authority of the system Downloads documents provider.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Reads the document id, falling back to the tree document id, and returns null if neither is
     * present. Non-Downloads results are accepted only if they start with the separator and are
     * longer than one character, so the bare separator from an unknown volume becomes null.
     */
    public static String realPathOfDocument(Context pContext, Uri pUri) {
        String docId;
        String fullPath;

        try {
            docId = DocumentsContract.getDocumentId(pUri);
        } catch (Exception e) {
            try {
                docId = DocumentsContract.getTreeDocumentId(pUri);
            } catch (Exception ignore) {
                return null;
            }
        }
        try {
            if (isDownloadsDocument(pUri)) {
                return downloadsDocumentPath(pContext, pUri, docId);
            }
            //Getting the picked file's full path
            fullPath = getFullPathFromTreeUri(pUri, pContext, docId);
            if (fullPath != null && fullPath.length() > 1 && fullPath.startsWith(File.separator)) {
                return fullPath;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /*
    Save selected file to internal app storage
         */
    public static String saveFileInStorage(Context context, Uri uri) {
        // Copies the URI's content into a "Backgrounds" folder under the app's files directory and
        // returns the copy's absolute path. An existing file with the same name is overwritten.
        // Null is returned when the content type is unknown, the name is empty, or any step
        // throws, including a null name.
        try {
            if (context.getContentResolver().getType(uri) != null) {
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                String fileName = getFileName(uri, context);
                if (!fileName.equals("")) {
                    File copyFile = new File(context.getFilesDir().getAbsolutePath(), "Backgrounds");
                    if (!copyFile.exists()) {
                        copyFile.mkdir();
                    }
                    // keep only the last name segment so the copy stays inside the target folder
                    copyFile = new File(copyFile.getPath(), new File(fileName).getName());
                    OutputStream outputStream = new FileOutputStream(copyFile);

                    try {
                        // read returns -1 at end of stream; only the bytes actually read are
                        // written each pass.
                        byte[] buffer = new byte[32000];
                        while (true) {
                            int numBytesRead = inputStream.read(buffer);
                            if (numBytesRead == -1) break;
                            outputStream.write(buffer, 0, numBytesRead);
                        }
                        outputStream.flush();
                        return copyFile.getAbsolutePath();
                    } finally {
                        // Both streams are closed even if the copy throws, and that exception is
                        // then caught below.
                        inputStream.close();
                        outputStream.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The file length is consulted only when the size is not positive and the path names a regular
     * file. For example, size 0 with a 2048-byte file gives 2048, while size 500 is returned
     * unchanged.
     */
    public static long sizeOrFileLength(long size, String path) {
        if (size <= 0 && path != null) {
            try {
                File file = new File(path);
                if (file.isFile()) {
                    return file.length();
                }
            } catch (Exception e) {
                return size;
            }
        }

        return size;
    }

    /*
    Let's check if it is possible to open the InputStream from the Uri.
     */
    public static boolean uriExists(Context pContext, Uri pUri) {
        // The URI counts as existing if the query returns at least one row or an input stream
        // opens. Failures of either check are printed and treated as absent.
        boolean streamExists = false;
        boolean moveToFirst = false;
        ContentResolver contentResolver = pContext.getContentResolver();
        //query whether exists in cursor
        try (Cursor cursor = contentResolver.query(pUri, null, null, null, null)) {
            if (cursor != null) {
                moveToFirst = cursor.moveToFirst();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //query whether exists as a stream
        try (InputStream ignored = contentResolver.openInputStream(pUri)) {
            if (ignored != null) {
                streamExists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return moveToFirst || streamExists;
    }

    @TargetApi(21)
    private static String getDocumentPathFromTreeUri(Uri treeUri) {
        // Same split rule as the String overload, applied to the URI's tree document id.
        final String docId = DocumentsContract.getTreeDocumentId(treeUri);
        final String[] split = docId.split(":");
        String path = null;
        if (split.length >= 2) {
            path = split[1];
            if (path != null) {
                return path;
            }
        }
        return File.separator;
    }

    /**
     * Works like getDataColumn but reads the display-name column, with an optional selection.
     */
    public static String getFileName(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = MediaStore.Files.FileColumns.DISPLAY_NAME;
        String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
    
    //Will return a file/folder path based on the given uri (tree or traditional).
    public static String getFullPathFromTreeUri(Uri treeUri, Context pContext) {
        // Overload that reads the id from the URI itself, using the tree id for tree URIs and the
        // document id otherwise. For Downloads it returns folder-relative paths such as
        // "/Download" or "/Download/name" built from getName, not absolute paths. An unknown
        // volume returns the URI string instead of a separator.
        if (treeUri == null) return null;
        String volumePath = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && isDownloadsDocument(treeUri)) {
            //Getting the Download's folder name
            String defaultDownloadPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getName();
            String docId;
            if (DocumentsContract.isTreeUri(treeUri)) {
                docId = DocumentsContract.getTreeDocumentId(treeUri);
            } else {
                docId = DocumentsContract.getDocumentId(treeUri);
            }
            if (docId.equals("downloads")) {
                return "/" + defaultDownloadPath;
            } else if (docId.matches("^ms[df]\\:.*")) {
                // If no display name is found, the name comes from DocumentFile.fromTreeUri; a
                // failure there is ignored.
                String fileName = getFileName(treeUri, pContext);
                // When no display name is found, the tree's DocumentFile name is tried. If that
                // also fails, "null" ends up in the path.
                if (fileName == null) {
                    try {
                        fileName = DocumentFile.fromTreeUri(pContext, treeUri).getName();
                    } catch (Exception ignored) {
                    }
                }
                return "/" + defaultDownloadPath + "/" + fileName;
            } else if (docId.startsWith("raw:")) {
                //this assumes the path is "raw:/storage/emulated/0/Download/myFile.txt" for example
                return docId.split(":")[1];
            }
        } else {
            String volumeId = getVolumeIdFromTreeUri(treeUri);
            volumePath = getVolumePath(volumeId, pContext);
            if (volumePath == null) {
                return treeUri.toString();
            }
            if (volumePath.endsWith(File.separator)) {
                volumePath = volumePath.substring(0, volumePath.length() - 1);
            }
            String documentPath = getDocumentPathFromTreeUri(treeUri);

            if (documentPath.endsWith(File.separator)) {
                documentPath = documentPath.substring(0, documentPath.length() - 1);
            }
            if (documentPath.length() > 0) {
                if (documentPath.startsWith(File.separator)) {
                    volumePath += documentPath;
                } else {
                    volumePath += File.separator + documentPath;
                }
            }
        }
        // Null when a Downloads id matches none of the branches above.
        return volumePath;
    }

}
