/*
 * Builds a JSON list of recently added files from the MediaStore and returns it as a JSON string,
 * capped at limit entries, using one of three query strategies chosen by Android version. Each row
 * becomes an object with path, displayPath, displayName, isDirectory, format data from
 * ArchiveFormat, size (files only), modifiedDate in milliseconds and extension. Every object that
 * ends up in the returned list is also posted to the main looper and sent over the file query
 * channel as "onFileQueryResult", so the Flutter side can show rows one by one. The pre-Q strategy
 * also starts from the list DocumentTreeHelper.GetRootContentList returns for a volume, then sorts
 * and caps the merged list itself.
 */
package com.fendefen.unzip.helpers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.fendefen.unzip.models.ArchiveFormat;
import com.fendefen.unzip.models.Volume;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fileutils.FileExtensions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentFileHelper {

    /**
     * Upper bound on the entries each strategy returns and sends; the API 30 strategy hands it to
     * the provider as QUERY_ARG_LIMIT, while the other two count kept rows themselves.
     */
    public static final int limit = 100;

    /**
     * R and above lets the provider filter, sort and limit through Bundle query args; Q filters
     * rows by storage volume and reports content URIs as path; older versions read every row and
     * sort in Java. If the query yields no cursor, the result is "[]".
     */
    public String getFilesByModifiedDate(Context context) {

        JSONArray list = new JSONArray();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            list = getRecentFiles30AndAbove(context);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            list = getRecentFiles29(context);
        } else {
            list = getRecentFiles28(context);
        }


        return list.toString();
    }


    /**
     * Every row the provider returns is kept, so the MIME filter, the newest-first sort and the
     * row limit all come from the query args; path and displayPath are both the raw DATA file
     * path.
     */
    private JSONArray getRecentFiles30AndAbove(Context context) {

        JSONArray list = new JSONArray();

        Uri queryUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);

        Bundle queryArgs = new Bundle();

        // Rows whose MIME type is null are excluded.
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, MediaStore.Files.FileColumns.MIME_TYPE+"  IS NOT NULL");
        queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT,limit);
        // Sorting descending on DATE_ADDED puts the most recently added files first, so the limit
        // keeps the newest ones.
        String[] columnsToSortBy = new String[]{MediaStore.Files.FileColumns.DATE_ADDED};

        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, columnsToSortBy);
        queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);



        // A null projection returns all columns, which is what lets the DATA, DATE_ADDED,
        // MIME_TYPE and SIZE lookups below find their indexes.
        Cursor cursor =  context.getContentResolver().query(queryUri, null, queryArgs, null);


        if (cursor != null) {
            while (cursor.moveToNext()) {

                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                long seconds = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED));
                // DATE_ADDED is stored in seconds; 90 seconds becomes 90000, the millisecond unit
                // modifiedDate uses in every strategy.
                long mSec = seconds * 1000;
                String mime = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));

                File f = new File(path);

                size = FileUtil.sizeOrFileLength(size, path);


                JSONObject obj = new JSONObject();

                try {
                    // The format is derived from both path and MIME type, and the four archive
                    // flags below all come from it.
                    ArchiveFormat format = ArchiveFormat.GetArchiveFormatFromPath(path,mime);

                    obj.put("path", path);
                    obj.put("isDirectory", f.isDirectory());
                    obj.put("displayName", f.getName());
                    obj.put("formatName", format.Name);
                    obj.put("displayPath", path);
                    obj.put("formatMime", mime == null ? "" : mime);
                    obj.put("isArchive", format.IsArchive);
                    obj.put("isArchiver", ArchiveFormat.IsArchiver(format));
                    obj.put("isCompressor", ArchiveFormat.IsCompressor(format));
                    obj.put("extractsToSingleFile", ArchiveFormat.ExtractsToSingleFile(format));
                    // isDirectory checks the real filesystem through File, and size is only
                    // written for non-directories.
                    if (!f.isDirectory()) {
                        obj.put("size", size);
                    }
                    obj.put("modifiedDate", mSec);
                    obj.put("extension", FileExtensions.getExtension(path));

                }catch (Exception e){

                }

                // The object is added even when the try block stopped early, so it can hold only
                // the keys put before the exception.
                list.put(obj);
                // Channel calls are posted to the main looper so they run on the main thread; each
                // row goes out as its own JSON text message.
                Handler handler = new Handler(Looper.getMainLooper());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MethodChannel channel = MethodChannelHelper.getInstance().getFileQueryChannel();
                        // With no channel from MethodChannelHelper the row still reaches the
                        // returned list, just not the live update.
                        if(channel != null){
                            channel.invokeMethod("onFileQueryResult", obj.toString());
                        }

                    }
                });
            }

            cursor.close();
        }
        return list;
    }

    /**
     * Keeps only MediaStore rows whose file path starts with one of the storage volume paths,
     * skipping volume entries whose path begins with "[add]" or "[allfiles]", and reports a
     * content URI built from _ID as path while displayPath keeps the file path.
     */
    private JSONArray getRecentFiles29(Context context){


        ArrayList<Volume> volumes = PathHelper.GetStorageVolumes(context);

        ArrayList<String> paths = new ArrayList<>();

        for (Volume item:volumes) {
            if(item.path.startsWith("[add]") || item.path.startsWith("[allfiles]")){
                continue;
            }
            paths.add(item.displayPath);
        }

        // Volume paths nested under an earlier one are dropped so a row matches at most one
        // prefix.
        List<String> uniquePaths = getUniquePaths(paths);

        // Only rows that pass the volume check are counted, so rows outside every volume do not
        // use up the limit.
        int count = 0;

        JSONArray list = new JSONArray();

        Uri queryUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);

        // This query form has no row limit, so the loop stops itself once count reaches limit.
        Cursor cursor =  context.getContentResolver().query(queryUri, null, MediaStore.Files.FileColumns.MIME_TYPE+"  IS NOT NULL", null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if(count >= limit){
                    break;
                }

                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                long seconds = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED));
                long mSec = seconds * 1000;
                String mime = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));

                File f = new File(path);

                size = FileUtil.sizeOrFileLength(size, path);


                // The break after a match ensures one object per row even if several volume paths
                // would match it.
                for (String myVolumePath : uniquePaths) {
                    if(path.startsWith(myVolumePath)){

                        count++;
                        JSONObject obj = new JSONObject();

                        try {
                            ArchiveFormat format = ArchiveFormat.GetArchiveFormatFromPath(path,mime);
                            // Appends the row's _ID to the files URI, so id 42 gives that URI
                            // followed by "/42".
                            Uri contentUri = ContentUris.withAppendedId(
                                    MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
                                    cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)));

                            obj.put("path", contentUri.toString());
                            obj.put("isDirectory", f.isDirectory());
                            obj.put("displayName", f.getName());
                            obj.put("formatName", format.Name);
                            obj.put("displayPath", path);
                            obj.put("formatMime", mime == null ? "" : mime);
                            obj.put("isArchive", format.IsArchive);
                            obj.put("isArchiver", ArchiveFormat.IsArchiver(format));
                            obj.put("isCompressor", ArchiveFormat.IsCompressor(format));
                            obj.put("extractsToSingleFile", ArchiveFormat.ExtractsToSingleFile(format));

                            if (!f.isDirectory()) {
                                obj.put("size", size);
                            }
                            obj.put("modifiedDate", mSec);



                            obj.put("extension", FileExtensions.getExtension(path));

                        } catch (Exception e) {

                        }
                        list.put(obj);
                        Handler handler = new Handler(Looper.getMainLooper());

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MethodChannel channel = MethodChannelHelper.getInstance().getFileQueryChannel();
                                if(channel != null){
                                    channel.invokeMethod("onFileQueryResult", obj.toString());
                                }

                            }
                        });

                        break;
                    }
                }

            }

            cursor.close();
        }

        return list;
    }


    /**
     * Picks the last volume whose path parses as a file: or content: URI and seeds the list from
     * its document tree root, then adds every non-directory MediaStore row with no MIME filter and
     * no limit, sorts everything by modifiedDate newest first and keeps the first limit entries.
     */
    private JSONArray getRecentFiles28(Context context) {
        int count = 0;

        JSONArray list = new JSONArray();

        Uri docTreeUri = null;

        ArrayList<Volume> volumes = PathHelper.GetStorageVolumes(context);

        for (Volume item:volumes) {
            if(item.path.startsWith("[add]") || item.path.startsWith("[allfiles]")){
                continue;
            }
            Uri u = Uri.parse(item.path);
            // Later matching volumes overwrite earlier ones, so docTreeUri ends up as the last
            // match in volume order.
            if(isSDCard(u)){
                docTreeUri = u;
            }
        }

        if(docTreeUri != null) {
           list = DocumentTreeHelper.GetRootContentList(context,docTreeUri.toString(),list);
        }


        Uri queryUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);

        queryUri = queryUri.buildUpon().build();

        // No selection, so rows with a null MIME type are included, and no limit, so the cap is
        // only applied after the sort below.
        Cursor cursor =  context.getContentResolver().query(queryUri, null, null, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                long seconds = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED));
                long mSec = seconds * 1000;
                String mime = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));

                File f = new File(path);

                size = FileUtil.sizeOrFileLength(size, path);

                JSONObject obj = new JSONObject();

                try {
                    ArchiveFormat format = ArchiveFormat.GetArchiveFormatFromPath(path,mime);

                    obj.put("path", path);
                    obj.put("isDirectory", f.isDirectory());
                    obj.put("displayName", f.getName());
                    obj.put("formatName", format.Name);
                    obj.put("displayPath", path);
                    obj.put("formatMime", mime == null ? "" : mime);
                    obj.put("isArchive", format.IsArchive);
                    obj.put("isArchiver", ArchiveFormat.IsArchiver(format));
                    obj.put("isCompressor", ArchiveFormat.IsCompressor(format));
                    obj.put("extractsToSingleFile", ArchiveFormat.ExtractsToSingleFile(format));
                    if (!f.isDirectory()) {
                        obj.put("size", size);
                    }
                    obj.put("modifiedDate", mSec);
                    obj.put("extension", FileExtensions.getExtension(path));

                }catch (Exception e){

                }

                // Only cursor rows are filtered for directories here; entries already placed in
                // the list from the document tree are not.
                if(!f.isDirectory()) {
                    list.put(obj);
                }
            }

            cursor.close();
        }

        // The JSONArray is copied into a List so Collections.sort can reorder it; entries that are
        // not JSON objects are skipped.
        List<JSONObject> resultList = new ArrayList<>();

        for (int i = 0; i < list.length(); i++) {
            try {
                resultList.add(list.getJSONObject(i));
            } catch (JSONException e) {

            }
        }


        // Comparing valB to valA orders descending, so 5000 sorts before 3000; if either object
        // lacks modifiedDate the pair compares as equal.
        Collections.sort(resultList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                long valA = 0;
                long valB = 0;
                try {
                    valA = a.getLong("modifiedDate");
                    valB = b.getLong("modifiedDate");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    return 0;
                }
                return Long.compare(valB, valA);
            }
        });


        JSONArray lastList = new JSONArray();

        for (JSONObject item:resultList) {

            // The cap is applied after sorting, so the newest limit entries across both sources
            // survive; count is still 0 from the start of the method.
            if(count >= limit ){
                break;
            }

            lastList.put(item);
            count++;
            // Only the entries kept after the cap are sent over the channel, in sorted order.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    MethodChannel channel = MethodChannelHelper.getInstance().getFileQueryChannel();
                    if(channel != null){
                        channel.invokeMethod("onFileQueryResult", item.toString());
                    }

                }
            });
        }

        return lastList;
    }

    /**
     * Keeps paths in input order, dropping any path that starts with one already kept;
     * ["/storage/emulated/0", "/storage/emulated/0/Download", "/storage/sd1"] keeps the first and
     * third. The test is a plain string prefix, and a shorter path listed after a longer one it
     * prefixes is still kept. The map only serves as the set of kept paths.
     */
    private List<String> getUniquePaths(List<String> paths) {
        Map<String, Boolean> uniquePathsMap = new HashMap<>();
        List<String> uniquePathsList = new ArrayList<>();

        for (String path : paths) {
            boolean isUnique = true;

            for (String uniquePath : uniquePathsMap.keySet()) {
                if (path.startsWith(uniquePath)) {
                    isUnique = false;
                    break;
                }
            }

            if (isUnique) {
                uniquePathsList.add(path);
                uniquePathsMap.put(path, true);
            }
        }

        return uniquePathsList;
    }

    /**
     * Returns true when the URI scheme is file or content, ignoring case; a bare path such as
     * /storage/x has no scheme and returns false.
     */
    public boolean isSDCard(Uri currentUri) {
        String scheme = currentUri.getScheme();
        return scheme != null && (scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE) || scheme.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT));
    }
}
