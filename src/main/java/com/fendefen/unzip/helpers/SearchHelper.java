/*
 * Searches a folder for entries whose names contain a text, ignoring case, by walking a document
 * tree through DocumentsContract for content paths and by querying the MediaStore by path
 * otherwise. Matches become JSON objects with the same keys the recent-file lists use. During a
 * search, the matches gathered so far are posted to the main looper and sent over the search
 * channel as "onSearchResult" once more than updateInterval ms have passed, and a new batch is
 * started, so the string Search returns holds only the matches found after the last send. An empty
 * search text matches every entry. The class is reached as a lazily created singleton.
 */
package com.fendefen.unzip.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.fendefen.unzip.models.ArchiveFormat;


import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import fileutils.FileExtensions;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchHelper {
    private static SearchHelper instance;

    /**
     * Milliseconds between partial sends; a send happens on the first match found more than 1000
     * ms after the start or the previous send.
     */
    static int updateInterval = 1000;
    /**
     * Extra column for the document projection: RELATIVE_PATH from Android Q on, DATA before it.
     */
    String dataColumn =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.MediaColumns.RELATIVE_PATH : MediaStore.MediaColumns.DATA;


    /**
     * Created on first call; the private constructor keeps this the only way to get an instance.
     */
    public static SearchHelper getInstance() {
        if (instance == null) {
            instance = new SearchHelper();
        }
        return instance;
    }
    public String path;
    public String toSearch;



    /**
     * DocumentTreeHelper.IsContentPath picks the tree walk or the MediaStore query; for the tree
     * walk the send timer starts now and the batch starts empty.
     */
    public String Search(Context context, String path, String toSearch) {
        if (DocumentTreeHelper.IsContentPath(path)) {
             long storedTime = System.currentTimeMillis();
             JSONArray array = new JSONArray();
             return searchInContentFolder(context, path, toSearch, array, storedTime).toString();
        } else {
            return searchInPathFolder(context, path, toSearch);
        }
    }

    /**
     * A document URI keeps its own document ID while a bare tree URI uses the tree root's ID, so
     * the child query starts from the folder the URI points to.
     */
    private Uri getTreeUri(Context context, Uri uri){
        return DocumentsContract.isDocumentUri(context, uri) ?
                DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getDocumentId(uri)) :
                DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
    }


    /**
     * Depth-first walk that carries the current batch and send time through recursive calls; it
     * returns the batch in use at the end, which is a new array if a send happened during this
     * call or a nested one.
     */
    private JSONArray searchInContentFolder(Context context, String path, String toSearch,JSONArray foundFiles,long saveTime) {

        Uri subUri =  Uri.parse(path);
        Uri tree = getTreeUri(context, subUri);
        // Lists the direct children of the folder document; deeper levels come from the recursion
        // below.
        Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(tree));
        ContentResolver resolver = context.getContentResolver();
        String[] projection = getDocumentProjection();
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
            // Column 0 is COLUMN_DOCUMENT_ID, the first entry of getDocumentProjection.
            String documentId = cursor.getString(0);
            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(getTreeUri(context, Uri.parse(path)), documentId);
            long modifiedTime = cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED));
            String mime = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE));
            long size = cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE));

            // Directories are recognised by the MIME_TYPE_DIR type, not by name.
            boolean isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(mime);

             // A search for "zip" matches "Backup.ZIP", since both sides are lower-cased before
             // the contains test.
             if (name.toLowerCase().contains(toSearch.toLowerCase()) || toSearch.equals("")) {

                 JSONObject item = new JSONObject();
                 try {

                     DocumentFile folder = DocumentFile.fromTreeUri(context, documentUri);
                     ArchiveFormat format = ArchiveFormat.GetArchiveFormatFromPath(name,mime);
                     String fullpath =FileUtil.getFullPathFromTreeUri(folder.getUri(), context, documentId);

                     item.put("isDirectory",isDirectory);
                     item.put("displayName",name);
                     item.put("path",documentUri.toString());
                     item.put("displayPath",fullpath);
                     item.put("formatName", format.Name);
                     item.put("formatMime", mime == null ? "" : mime);
                     item.put("isArchive", format.IsArchive);
                     item.put("isArchiver", ArchiveFormat.IsArchiver(format));
                     item.put("isCompressor", ArchiveFormat.IsCompressor(format));
                     item.put("extractsToSingleFile", ArchiveFormat.ExtractsToSingleFile(format));

                     if(isDirectory){
                         // For a directory, size holds its child count from listFiles rather than
                         // bytes.
                         item.put("size",folder.listFiles().length);
                     }
                     else{
                         item.put("size",size);
                     }
                     item.put("modifiedDate", modifiedTime);
                     item.put("extension", FileExtensions.getExtension(name));

                 }catch (Exception e){

                 }

                 foundFiles.put(item);

                 // Send the results gathered so far once the update interval has passed
                 long currentTime = System.currentTimeMillis();
                 if(saveTime+updateInterval < currentTime) {
                     // The runnable keeps the array being sent while a fresh array takes its
                     // place, so items already sent are not sent again.
                     JSONArray finalFolder = foundFiles;
                     Handler handler = new Handler(Looper.getMainLooper());

                     handler.post(new Runnable() {
                         @Override
                         public void run() {
                             MethodChannel channel = MethodChannelHelper.getInstance().getSearchChannel();
                             if(channel != null){
                                 channel.invokeMethod("onSearchResult", finalFolder.toString());
                             }
                         }
                     });
                     foundFiles = new JSONArray();
                     saveTime = currentTime;
                 }
             }

            // Every directory is descended into whether or not its own name matched, and the
            // returned batch replaces foundFiles so matches keep accumulating in the current
            // batch.
            if(isDirectory){
                foundFiles = searchInContentFolder(context,documentUri.toString(),toSearch,foundFiles,saveTime);
            }
        }
        if (cursor != null) cursor.close();

        return foundFiles;
    }

    /**
     * Queries MediaStore rows whose DATA path contains the folder path, then filters them by file
     * name; all of the search runs on one cursor with a timer local to this call.
     */
    private String searchInPathFolder(Context context, String path, String toSearch) {
        long beginTime = System.currentTimeMillis();

        String selection;
        String[] selectionArgs;

        // Collapses runs of slashes, so "//storage///x" becomes "/storage/x".
        path = path.replaceAll("/{2,}", "/");

        if (path.isEmpty()) {
            selection = null;
        } else {
            selection = "_data LIKE ?";
        }

        // With the trailing separator, "/storage/x" becomes the pattern "%/storage/x/%", which
        // matches entries at any depth below the folder but not the folder's own row.
        if (!path.endsWith(File.separator) && !path.isEmpty()) {
            path = path + File.separator;
        }

        if (!path.isEmpty()) {
            selectionArgs = new String[]{"%" + path + "%"};
        } else {
            selectionArgs = null;
        }

        // From Q on, a path under the primary external storage directory queries only the primary
        // volume; other paths, and an empty path, query all external volumes.
        boolean isPrimary = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && path.startsWith(Environment.getExternalStorageDirectory().getPath());

        String storage = isPrimary ?  MediaStore.VOLUME_EXTERNAL_PRIMARY : MediaStore.VOLUME_EXTERNAL;

        Uri queryUri = MediaStore.Files.getContentUri(storage);

        String[] projection = getProjection();

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(queryUri, projection, selection, selectionArgs, null);
        JSONArray foundFiles = new JSONArray();
        while (cursor != null && cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            long modifiedTime = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
            String mime = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
            size = FileUtil.sizeOrFileLength(size, filePath);
            File file = new File(filePath);

            // The name tested is taken from the file path, not from the DISPLAY_NAME column.
            if (file.getName().toLowerCase().contains(toSearch.toLowerCase()) || toSearch.equals("")) {

                JSONObject item = new JSONObject();

                try {
                    ArchiveFormat format = ArchiveFormat.GetArchiveFormatFromPath(filePath,mime);

                    item.put("isDirectory",file.isDirectory());
                    item.put("displayName",file.getName());
                    item.put("path",filePath);
                    item.put("displayPath",filePath);
                    item.put("formatName", format.Name);
                    item.put("formatMime", mime == null ? "" : mime);
                    item.put("isArchive", format.IsArchive);
                    item.put("isArchiver", ArchiveFormat.IsArchiver(format));
                    item.put("isCompressor", ArchiveFormat.IsCompressor(format));
                    item.put("extractsToSingleFile", ArchiveFormat.ExtractsToSingleFile(format));

                    if(file.isDirectory()){
                        // For a directory, size holds its entry count from listFiles rather than
                        // bytes.
                        item.put("size",file.listFiles().length);
                    }
                    else{
                        item.put("size",size);
                    }
                    // MediaStore stores seconds; sent in milliseconds, as the tree search does.
                    item.put("modifiedDate", modifiedTime * 1000);
                    item.put("extension", FileExtensions.getExtension(filePath));



                }catch (Exception e){

                }

                foundFiles.put(item);

                // Send the results gathered so far once the update interval has passed
                long currentTime = System.currentTimeMillis();
                if(beginTime+updateInterval < currentTime) {
                    JSONArray finalFolder = foundFiles;
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MethodChannel channel = MethodChannelHelper.getInstance().getSearchChannel();
                            if(channel != null){
                                channel.invokeMethod("onSearchResult", finalFolder.toString());
                            }
                        }
                    });
                    foundFiles = new JSONArray();
                    beginTime = currentTime;
                }
            }
        }
        if (cursor != null) cursor.close();


        return foundFiles.toString();
    }

    private SearchHelper() {

    }

    /**
     * The order matters: searchInContentFolder reads the document ID by index 0.
     */
    private String[] getDocumentProjection() {
        return new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_SIZE,
                dataColumn,
                DocumentsContract.Document.COLUMN_MIME_TYPE

        };
    }

    /**
     * Columns for the MediaStore search; they are read by name, so their order is free.
     */
    private String[] getProjection() {
        return new String[]{
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.PARENT
        };
    }
}
