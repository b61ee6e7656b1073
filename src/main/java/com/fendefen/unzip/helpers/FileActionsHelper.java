package com.fendefen.unzip.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.StatFs;

import com.fendefen.unzip.nativeCompression.NativeCompressionManager;
import com.fendefen.unzip.nativeCompression.callbacks.SimpleExtractCallback;
import com.fendefen.unzip.nativeCompression.models.NativeExtractResult;

import fileutils.FileExtensions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/** Helpers for the open / properties / share / rename actions. Handles both
 *  real paths and content:// document uris (DocumentsContract). */
public class FileActionsHelper {
    /**
     * FileProvider authority used by shareableUri to turn real file paths into content uris for
     * open and share intents.
     */
    public static final String Authority = "com.fendefen.unzip.fileprovider";
    private static final String OpenCacheFolder = "open";
    private static final String SharedCacheFolder = "shared";
    /**
     * Callback of the most recent ExtractToCache call, kept so CancelExtractToCache can flag it
     * from another call site; null when no extraction is registered.
     */
    private static SimpleExtractCallback openCallback = null;

    /** Cancel an in-flight open-in-place extraction. */
    public static void CancelExtractToCache() {
        // Reading the field once means the null check and the write target the same callback even
        // if ExtractToCache clears the field meanwhile.
        SimpleExtractCallback callback = openCallback;
        if (callback != null)
            callback.cancelled = true;
    }

    /** Drop cached entries older than a day. */
    public static void ClearOldCache(Context context) {
        // Cutoff is now minus 86,400,000 ms; an entry last modified 25 hours ago is deleted, one
        // from 23 hours ago is kept.
        long cutoff = System.currentTimeMillis() - (24L * 60 * 60 * 1000);
        for (String sub : new String[]{OpenCacheFolder, SharedCacheFolder}) {
            File folder = new File(context.getCacheDir(), sub);
            // listFiles gives null when the folder has not been created yet or cannot be read, so
            // that folder is skipped.
            File[] entries = folder.listFiles();
            if (entries == null)
                continue;
            for (File entry : entries) {
                if (entry.lastModified() < cutoff) {
                    try {
                        // forceDelete removes a whole per-call folder recursively; a failure is
                        // ignored so the remaining entries are still swept.
                        FileUtils.forceDelete(entry);
                    } catch (Exception ex) {
                        /* best-effort */
                    }
                }
            }
        }
    }

    /** Copy shared content uris into the app cache; file uris are passed
     *  through. Returns the resulting absolute paths. */
    public static ArrayList<String> CopySharedToCache(Context context, ArrayList<Uri> uris) {
        ArrayList<String> paths = new ArrayList<>();
        // A fresh random folder per call keeps two shared items with the same display name in
        // different batches from overwriting each other.
        File root = new File(new File(context.getCacheDir(), SharedCacheFolder),
                UUID.randomUUID().toString());
        root.mkdirs();
        for (Uri uri : uris) {
            if (uri == null)
                continue;
            try {
                // file uris are not copied: the path is returned as is, but only if it exists and
                // resolves outside the app's own data directory.
                if ("file".equals(uri.getScheme())) {
                    File f = new File(uri.getPath());
                    if (f.exists() && !isInsideAppData(context, f))
                        paths.add(f.getAbsolutePath());
                    continue;
                }
                String name = null;
                // The provider's display name is preferred; a failed or empty query leaves name
                // null and falls to the next step.
                try (android.database.Cursor cursor = context.getContentResolver().query(uri,
                        new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                        name = cursor.getString(0);
                } catch (Exception ex) {
                    /* fall through */
                }
                // Fallback is the final name component of the uri's last path segment, or "shared"
                // when the uri has none.
                if (name == null || name.isEmpty())
                    name = uri.getLastPathSegment() != null ?
                            new File(uri.getLastPathSegment()).getName() : "shared";
                // Slashes become underscores so the name cannot point into a subfolder of root.
                name = name.replace("/", "_");
                File out = new File(root, ContentHelper.GetFileName(context, root.getAbsolutePath(), name));
                try (InputStream in = context.getContentResolver().openInputStream(uri);
                     OutputStream os = new FileOutputStream(out)) {
                    // continue skips adding this path; try-with-resources still closes both
                    // streams before the next uri.
                    if (in == null)
                        continue;
                    byte[] buf = new byte[65536];
                    int len;
                    while ((len = in.read(buf)) != -1)
                        os.write(buf, 0, len);
                }
                // Only reached after a full copy; any exception in the body drops this uri and
                // keeps going with the rest.
                paths.add(out.getAbsolutePath());
            } catch (Exception ex) {
                /* skip the unreadable entry */
            }
        }
        return paths;
    }

    /** Extract one file of an archive to a throwaway cache dir for "open
     *  in…". Returns the cached file path, "" on failure/cancel, or
     *  "password" when the archive is encrypted and no password matched. */
    public static String ExtractToCache(Context context, String archivePath,
                                        String internalPath, String password) {
        // Each extraction gets its own random folder, so repeated opens of the same entry never
        // collide.
        File dir = new File(new File(context.getCacheDir(), OpenCacheFolder),
                UUID.randomUUID().toString());
        dir.mkdirs();
        SimpleExtractCallback callback = new SimpleExtractCallback();
        // Published before the extraction starts so CancelExtractToCache can set cancelled while
        // ExtractArchive runs.
        openCallback = callback;
        NativeCompressionManager.ExtractOptions options =
                new NativeCompressionManager.ExtractOptions();
        // Limits extraction to the one requested entry instead of the whole archive.
        options.items = new String[]{internalPath};
        NativeExtractResult result = new NativeCompressionManager(context).ExtractArchive(
                context, archivePath, dir.getAbsolutePath(), callback, password, options);
        // Cleared only if no later call has replaced the field with its own callback.
        if (openCallback == callback)
            openCallback = null;
        // The entry keeps its internal relative path, so "docs/a.pdf" lands at dir/docs/a.pdf.
        File out = new File(dir, internalPath);
        // This result code is checked before the existence test, so it yields "password" whatever
        // was written to disk.
        if (result.ResultCode == -88)
            return "password";
        // Cancelled or missing output returns ""; the leftover folder is removed later by
        // ClearOldCache.
        if (callback.cancelled || !out.exists())
            return "";
        return out.getAbsolutePath();
    }

    /** MIME type for chooser intents, from the file extension. */
    public static String MimeFor(String name) {
        // A null name is treated as empty rather than failing.
        String base = name == null ? "" : name;
        // Lower-casing lets "PHOTO.JPG" resolve the same as "photo.jpg", since MimeTypeMap looks
        // up lower-case extensions.
        String ext = FileExtensions.getExtension(base).toLowerCase();
        String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // Unknown extensions fall back to the wildcard type so any app can be offered.
        return mime != null ? mime : "*/*";
    }

    /** Open a file (real path or content uri) in an app chooser; false when
     *  the chooser cannot be started. */
    public static boolean OpenWith(Activity activity, String path, String extensionWith, String title) {
        Uri uri = shareableUri(activity, path);
        // extensionWith, when given, supplies the name the type comes from instead of the path.
        String mime = MimeFor(extensionWith != null ? extensionWith : path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        // Lets the chosen app read the uri, which it otherwise has no permission for.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Any failure to start the chooser is reported as false instead of propagating.
            activity.startActivity(chooserWithoutThisApp(activity, intent, title));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** Recursive size/counts/modified/path for the properties sheet. */
    public static JSONObject Properties(Context context, String path) throws JSONException {
        JSONObject props = new JSONObject();
        // Shared accumulator filled by walkFile and walkContent: index 0 bytes, 1 file count, 2
        // folder count.
        long[] totals = new long[3]; /* size, files, folders */
        String display;
        if (DocumentTreeHelper.IsContentPath(path)) {
            Uri uri = Uri.parse(path);
            boolean isDir = DocumentTreeHelper.ContentIsDir(context, path);
            props.put("isDirectory", isDir);
            props.put("modified", queryLong(context.getContentResolver(), uri,
                    android.provider.DocumentsContract.Document.COLUMN_LAST_MODIFIED));
            // For a folder only its descendants are counted; for a single file the counts stay 0
            // and only the size is filled.
            if (isDir)
                walkContent(context.getContentResolver(), uri,
                        android.provider.DocumentsContract.getDocumentId(uri), totals, 0);
            else
                totals[0] = queryLong(context.getContentResolver(), uri,
                        android.provider.DocumentsContract.Document.COLUMN_SIZE);
            display = FileUtil.getTraditionalPathFromUri(context, uri);
        } else {
            File file = new File(path);
            props.put("isDirectory", file.isDirectory());
            props.put("modified", file.lastModified());
            // The starting folder itself is not added to the folder count.
            if (file.isDirectory())
                walkFile(file, totals, 0);
            else
                totals[0] = file.length();
            display = file.getAbsolutePath();
        }
        props.put("displayPath", display);
        props.put("size", totals[0]);
        props.put("files", totals[1]);
        props.put("folders", totals[2]);
        return props;
    }

    /** Rename a file or folder; returns its new path or document uri.
     *  Throws IllegalArgumentException for an invalid name and
     *  IllegalStateException when the target exists or the rename fails. */
    public static String Rename(Context context, String path, String input) throws java.io.FileNotFoundException {
        // Names containing a slash or equal to "." or ".." are rejected before any filesystem or
        // provider call.
        if (input == null || input.trim().isEmpty() || input.contains("/")
                || input.equals(".") || input.equals(".."))
            throw new IllegalArgumentException("invalid");
        input = input.trim();
        if (DocumentTreeHelper.IsContentPath(path)) {
            // The provider may return a different uri for the renamed document, so the returned
            // one is passed back rather than the old path.
            Uri renamed = android.provider.DocumentsContract.renameDocument(
                    context.getContentResolver(), Uri.parse(path), input);
            if (renamed == null)
                throw new IllegalStateException("failed");
            return renamed.toString();
        }
        File file = new File(path);
        // The target stays in the same parent folder; only the last name changes.
        File dest = new File(file.getParentFile(), input);
        // An existing target that is the same path apart from case is allowed when the folder lists
        // no entry of that exact name: on a case-insensitive volume a case-only rename like "a.txt"
        // to "A.txt" finds the file itself; on a case-sensitive one it would replace another file.
        if (dest.exists() && (!dest.getAbsolutePath().equalsIgnoreCase(file.getAbsolutePath())
                || !dest.equals(file) && java.util.Arrays.asList(file.getParentFile().list()).contains(input)))
            throw new IllegalStateException("exists");
        // renameTo reports failure by returning false, which is turned into an exception.
        if (!file.renameTo(dest))
            throw new IllegalStateException("failed");
        // Both old and new paths are scanned so the media index drops the old entry and picks up
        // the new one.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath(), dest.getAbsolutePath()}, null, null);
        return dest.getAbsolutePath();
    }

    /** Share one or more files (real paths or content uris) through the
     *  chooser; false when there is nothing to share or the chooser fails. */
    public static boolean Share(Activity activity, ArrayList<String> paths,
                                ArrayList<String> extensionsWith, String title) {
        if (paths == null || paths.isEmpty())
            return false;
        ArrayList<Uri> uris = new ArrayList<>();
        String mime = null;
        for (int i = 0; i < paths.size(); i++) {
            uris.add(shareableUri(activity, paths.get(i)));
            // Each item's type comes from the matching extensionsWith entry when present,
            // otherwise from its path.
            String itemMime = MimeFor(extensionsWith != null && i < extensionsWith.size()
                    ? extensionsWith.get(i) : paths.get(i));
            if (mime == null)
                mime = itemMime;
            else if (!mime.equals(itemMime)) {
                String major = mime.split("/")[0];
                mime = itemMime.startsWith(major + "/") && !major.equals("*")
                        ? major + "/*" : "*/*";
            }
        }
        Intent intent;
        // One item goes through ACTION_SEND with a single stream; several go through
        // ACTION_SEND_MULTIPLE with the uri list.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mime);
        // Every uri is placed in the ClipData so the read-grant flag covers all streams, not just
        // the first.
        android.content.ClipData clip = android.content.ClipData.newRawUri("", uris.get(0));
        for (int i = 1; i < uris.size(); i++)
            clip.addItem(new android.content.ClipData.Item(uris.get(i)));
        intent.setClipData(clip);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(chooserWithoutThisApp(activity, intent, title));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** Free/total bytes for the non-saf storage volumes (JSON array). */
    public static org.json.JSONArray StorageStats(ArrayList<String> paths) {
        org.json.JSONArray out = new org.json.JSONArray();
        for (String path : paths) {
            if (path == null)
                continue;
            try {
                // Content uris are skipped because StatFs needs a filesystem path.
                if (DocumentTreeHelper.IsContentPath(path))
                    continue;
                // StatFs throws for a path it cannot stat; the catch drops that entry and
                // continues with the rest.
                StatFs stat = new StatFs(path);
                JSONObject item = new JSONObject();
                item.put("path", path);
                item.put("free", stat.getAvailableBytes());
                item.put("total", stat.getTotalBytes());
                out.put(item);
            } catch (Exception ex) {
                /* unmounted/unparsable volume: skip */
            }
        }
        return out;
    }

    private static Intent chooserWithoutThisApp(Activity activity, Intent intent, String title) {
        Intent chooser = Intent.createChooser(intent, title);
        // Excludes the calling activity's component so this app is not offered as a target of its
        // own chooser.
        chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new android.content.ComponentName[]{
                new android.content.ComponentName(activity, activity.getClass())});
        return chooser;
    }

    private static boolean isInsideAppData(Context context, File file) throws java.io.IOException {
        // Canonical paths resolve symlinks and ".." segments, so "/data/x/../x/files" is compared
        // as "/data/x/files".
        String target = file.getCanonicalPath();
        String base = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
        // The appended separator keeps "/data/app.xyz" from matching a base of "/data/app.x".
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    /**
     * Reads a single long column from the uri's first row; a null cursor, empty result, null value
     * or exception all give 0.
     */
    private static long queryLong(android.content.ContentResolver resolver, Uri uri, String column) {
        try (android.database.Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                return cursor.getLong(0);
        } catch (Exception ex) {
            /* fall through */
        }
        return 0;
    }

    private static Uri shareableUri(Context context, String path) {
        // Content uris are passed through as is; real paths become FileProvider uris under
        // Authority.
        if (DocumentTreeHelper.IsContentPath(path))
            return Uri.parse(path);
        return androidx.core.content.FileProvider.getUriForFile(context, Authority, new File(path));
    }

    private static void walkContent(android.content.ContentResolver resolver, Uri tree, String documentId,
                                    long[] totals, int depth) {
        // Recursion stops below depth 64, bounding very deep or cyclic trees.
        if (depth > 64)
            return;
        // Children are listed through the tree uri plus the parent's document id, so path must be
        // a tree-based document uri.
        Uri children = android.provider.DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId);
        try (android.database.Cursor cursor = resolver.query(children, new String[]{
                android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE,
                android.provider.DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
            if (cursor == null)
                return;
            while (cursor.moveToNext()) {
                String childId = cursor.getString(0);
                // Folders are recognized by the directory MIME type; everything else counts as a
                // file with its size, or 0 when the size is null.
                if (android.provider.DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(1))) {
                    totals[2]++;
                    walkContent(resolver, tree, childId, totals, depth + 1);
                } else {
                    totals[1]++;
                    totals[0] += cursor.isNull(2) ? 0 : cursor.getLong(2);
                }
            }
        } catch (Exception ex) {
            /* unreadable subtree: count what we have */
        }
    }

    private static void walkFile(File folder, long[] totals, int depth) {
        if (depth > 64)
            return;
        File[] children = folder.listFiles();
        // listFiles gives null for an unreadable folder, which then contributes nothing.
        if (children == null)
            return;
        for (File child : children) {
            try {
                // Symlinks are skipped so a linked folder is not counted twice or followed in a
                // loop; if the check throws, the entry is counted.
                if (FileUtils.isSymlink(child))
                    continue;
            } catch (Exception ex) {
                /* keep the entry */
            }
            if (child.isDirectory()) {
                totals[2]++;
                walkFile(child, totals, depth + 1);
            } else {
                totals[1]++;
                totals[0] += child.length();
            }
        }
    }
}
