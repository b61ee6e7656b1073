/*
 * Wraps Android's Storage Access Framework so the rest of the app can treat content URIs much like
 * file paths. Listing methods query a folder's child-documents URI through the ContentResolver and
 * turn rows into JSONObjects with the keys isDirectory, displayName, path, formatName, isArchive,
 * size and so on, filled from ArchiveFormat, so GetRootContent, GetFolderContent, GetContentData
 * and GetContent produce records of one shape. Parent lookup, split-volume discovery and
 * breadcrumbs all work on document ids of the form "volume:relative/path". Creation methods build
 * on GetChildUri, which finds an existing child with the same name, and they report failure as
 * Uri.EMPTY. The only shared state is PermissionRequestCode, which ShowDocumentTreeRequest hands
 * to startActivityForResult so the activity can recognise the picker result and pass its tree URI
 * to TakePermission.
 */
package com.fendefen.unzip.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.fendefen.unzip.R;
import com.fendefen.unzip.models.ArchiveFormat;
import com.fendefen.unzip.nativeCompression.NativeCompressionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import fileutils.FileExtensions;

/**
 * Holds no instance state; every member is static except getPath, so nothing has to be set up
 * before the helpers are called.
 */
public class DocumentTreeHelper {
    /**
     * Request code passed to startActivityForResult by ShowDocumentTreeRequest; the folder-picker
     * reply reaches the activity under this value. It is public, static and not final, so any code
     * can change it, and the change applies to every later request.
     */
    public static int PermissionRequestCode = 4200;

    /********************************** Path Helper Static functions **************************************/

    /**
     * Get parent directory path.
     */
    public static String GetParentDirectory(ContentResolver resolver, String path) {
        // For normal file paths, all is simple.
        if (!IsContentPath(path)) {
            // Plain paths are split by java.io.File, which returns null when the path has no
            // parent part, e.g. "a.zip".
            File file = new File(path);
            return file.getParent();
        }

        // Stays null when the API level is below 26, when the provider cannot report the document
        // path, or when no shorter id can be derived; getAllSplitVolumes treats null as "no
        // parent".
        String parent = null;

        // Resolve the parent through the document path (API 26+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri childUri = Uri.parse(path);
            DocumentsContract.Path childPath = null;
            try {
                // Providers that do not support path lookup throw here; the exception is swallowed
                // and childPath stays null.
                childPath = DocumentsContract.findDocumentPath(resolver, childUri);
            } catch (Exception ex) {
            }

            if (childPath != null) {
                // The path is the ordered list of document ids from the tree root down to the
                // document itself.
                List<String> pathParts = childPath.getPath();
                int parts = pathParts == null ? 0 : pathParts.size();
                String child = null;
                if (parts > 0) {
                    if (parts > 1) {
                        // The second to last document id is the parent.
                        child = childPath.getPath().get(parts - 2);
                    } else {
                        // Cut the last segment off the only document id.
                        String docId = childPath.getPath().get(0);
                        // Cuts at whichever comes later, the last '/' or just after the last ':'.
                        // Example: "primary:Docs/a.zip" has '/' at 12 and ':'+1 at 8, so divider
                        // is 12 and the parent id is "primary:Docs"; "primary:a.zip" gives 8 and
                        // "primary:", keeping the colon; an id with neither character gives 0 and
                        // no parent.
                        int divider = Math.max(docId.lastIndexOf('/'), docId.lastIndexOf(':') + 1);
                        if (divider > 0) {
                            child = docId.substring(0, divider);
                        }
                    }

                    if (child != null && child.length() > 0) {
                        // Encoding turns ':' and '/' into %3A and %2F, the form document ids take
                        // in a URI's last segment, so plain concatenation below yields a parseable
                        // URI.
                        child = Uri.encode(child);

                        // Replace the last uri segment with the encoded parent document id
                        int index = path.lastIndexOf('/');
                        // index points just past the last '/', so the kept prefix ends with the
                        // slash, e.g. ".../document/" followed by the encoded parent id; with no
                        // slash lastIndexOf gives -1, index becomes 0 and nothing is built.
                        index++;
                        if (index > 0) {
                            parent = path.substring(0, index) + child;
                            // A result identical to the input is reported as null, so a caller
                            // climbing parent by parent stops instead of getting the same URI
                            // again.
                            if (parent.equals(path)) {
                                parent = null;
                            }
                        }
                    }
                }
            }

        }

        return parent;
    }

    public static String GetExternalStorageDocumentUri(Context context, String path) {
        // Empty strings and non-content paths are returned unchanged; only content URIs are
        // rewritten.
        String uri = path;
        if (!path.equals("") && IsContentPath(path)) {
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, Uri.parse(path));
            // DocumentFile.fromTreeUri anchors the URI in its tree, so a bare tree URI comes back
            // as the document URI of the tree's root.
            uri = documentFile.getUri().toString();
        }
        return uri;
    }

    private static Uri getTreeUri(Context context, Uri uri) {
        // A URI that already names a document keeps that document id; a bare tree URI gets its
        // tree root id. Example: ".../tree/primary%3ADocs" becomes
        // ".../tree/primary%3ADocs/document/primary%3ADocs", which lets the listing methods accept
        // either form.
        String root = DocumentsContract.isDocumentUri(context, uri) ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
        return DocumentsContract.buildDocumentUriUsingTree(uri, root);
    }

    /**
     * Load an external storage.
     */
    public static String LoadExternalStorage(Context context, String tmpExternalFolderPath) {
        // Returns "" when the path resolves to empty; otherwise the JSON array text from
        // GetRootContent, with the directory size limit taken from SubDirCounter.getLimit.
        String str = "";
        // GetExternalStorageDocumentUri returns non-content paths unchanged, so such a path still
        // reaches GetRootContent, where getTreeUri's id lookup throws and the catch there returns
        // "".
        if (!DocumentTreeHelper.IsContentPath(tmpExternalFolderPath)) {
            tmpExternalFolderPath = GetExternalStorageDocumentUri(context, tmpExternalFolderPath);
        }
        if (tmpExternalFolderPath != null && tmpExternalFolderPath.length() > 0) {
            str = GetRootContent(context, tmpExternalFolderPath, SubDirCounter.getLimit(context));
        }
        return str;
    }

    /**
     * (Synchronous) Get a directory content.
     */
    public static String GetRootContent(Context context, String path, int maximumSize) {
        // Lists only the direct children of a tree or document URI and returns them as JSON array
        // text; a failure outside the per-row catch blocks returns "" rather than a partial list.
        JSONArray folders = new JSONArray();
        try {
            final Uri treeUri = Uri.parse(path);
            final DocumentFile root = DocumentFile.fromTreeUri(context, treeUri);
            // Children are listed from the tree-anchored document URI produced by getTreeUri, so a
            // bare tree URI and the root document URI give the same listing.
            final Uri contentUri = DocumentsContract.buildChildDocumentsUriUsingTree(getTreeUri(context, treeUri), DocumentsContract.getDocumentId(getTreeUri(context, treeUri)));
            // A null projection asks for every column the provider offers; columns are found by
            // name except the document id, read from column 0, which relies on the provider
            // putting COLUMN_DOCUMENT_ID first.
            Cursor c = context.getContentResolver().query(contentUri, null, null, null, null);
            while (c != null && c.moveToNext()) {
                String displayName = c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                String tmpDocId = c.getString(0);
                // The child URI is built under the tree so it is covered by the tree's permission
                // grant when it is later opened or listed.
                Uri childUri = DocumentsContract.buildDocumentUriUsingTree(root.getUri(), tmpDocId);
                long modifiedDate = c.getLong(c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED));
                String mimeType = c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE));
                long cSize = c.getLong(c.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE));
                boolean isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
                JSONObject content = new JSONObject();
                // The nested catch blocks stop filling the record at the first failing key, but
                // the record is still appended below, so a row can appear with only some of its
                // keys.
                try {
                    ArchiveFormat format = ArchiveFormat.GetArchiveFormatFromPath(displayName, mimeType);
                    content.put("isDirectory", isDirectory);
                    content.put("displayName", displayName);
                    try {
                        content.put("path", childUri.toString());
                        content.put("formatName", format.Name);
                        // org.json drops a key whose value is null, so a missing MIME type is
                        // stored as "" to keep formatMime present.
                        if (mimeType == null) {
                            mimeType = "";
                        }
                        content.put("formatMime", mimeType);
                        content.put("isArchive", format.IsArchive);
                        content.put("isArchiver", ArchiveFormat.IsArchiver(format));
                        content.put("isCompressor", ArchiveFormat.IsCompressor(format));
                        content.put("extractsToSingleFile", ArchiveFormat.ExtractsToSingleFile(format));
                        if (format.IsArchive) {
                            // isSplitArchive is written only for archive formats; readers must
                            // treat a missing key as not split.
                            content.put("isSplitArchive", isSplitFile(context, childUri.toString(), format));
                        }
                        if (isDirectory) {
                            // maximumSize comes unchanged from the caller; LoadExternalStorage
                            // passes SubDirCounter.getLimit.
                            content.put("size", SubDirCounter.GetContentDirChildCount(context, childUri.toString(), maximumSize)); // Size is unknown, so dir-child-count is used as size.
                        } else {
                            content.put("size", cSize); // Actual file size.
                        }
                        content.put("modifiedDate", modifiedDate);
                        content.put("extension", FileExtensions.getExtension(displayName));
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
                folders.put(content);
            }
            if (c != null) c.close();
        } catch (Exception e) {
            return "";
        }
        return folders.toString();
    }

    public static boolean IsContentPath(String path) {
        // Case-sensitive prefix test; null gives false, so callers can pass unchecked strings.
        return path != null && path.startsWith("content://");
    }

    /**
     * Recursively get all the files from an content root directory.
     */
    public static JSONArray GetRootContentList(Context context, String path, JSONArray mem) {
        // Walks the tree depth-first, appending file records to mem and recursing into each
        // directory; the same array instance is filled and returned. There is no outer catch, so a
        // failing query or id lookup propagates to the caller.
        final Uri treeUri = Uri.parse(path);
        final Uri contentUri = DocumentsContract.buildChildDocumentsUriUsingTree(getTreeUri(context, treeUri), DocumentsContract.getDocumentId(getTreeUri(context, treeUri)));
        Cursor c = context.getContentResolver().query(contentUri, null, null, null, null);
        while (c != null && c.moveToNext()) {
            String displayName = c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
            String tmpDocId = c.getString(0);
            // Unlike GetRootContent, the child URI is built from getTreeUri's document URI rather
            // than DocumentFile.getUri, and getTreeUri is recomputed on every row.
            Uri childUri = DocumentsContract.buildDocumentUriUsingTree(getTreeUri(context, treeUri), tmpDocId);
            long modifiedDate = c.getLong(c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED));
            String mimeType = c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE));
            long cSize = c.getLong(c.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE));
            boolean isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
            JSONObject content = new JSONObject();
            try {
                DocumentFile tmpDoc = DocumentFile.fromTreeUri(context, childUri);
                ArchiveFormat format = ArchiveFormat.GetArchiveFormatFromPath(displayName, mimeType);
                // displayPath is whatever FileUtil.getFullPathFromTreeUri derives from the child
                // URI and its document id; it is stored next to the content URI.
                String displayPath = FileUtil.getFullPathFromTreeUri(tmpDoc.getUri(), context, tmpDocId);
                content.put("isDirectory", isDirectory);
                content.put("displayName", displayName);
                content.put("path", childUri.toString());
                content.put("displayPath", displayPath);
                content.put("formatName", format.Name);
                if (mimeType == null) {
                    mimeType = "";
                }
                content.put("formatMime", mimeType);
                content.put("isArchive", format.IsArchive);
                content.put("isArchiver", ArchiveFormat.IsArchiver(format));
                content.put("isCompressor", ArchiveFormat.IsCompressor(format));
                content.put("extractsToSingleFile", ArchiveFormat.ExtractsToSingleFile(format));
                if (isDirectory) {
                    // A directory's size is its immediate child count from listFiles, with no
                    // maximumSize involved.
                    content.put("size", tmpDoc.listFiles().length); // Dir-child-count is used as size.
                } else {
                    content.put("size", cSize); // Actual file size.
                }
                content.put("modifiedDate", modifiedDate);
                content.put("extension", FileExtensions.getExtension(displayName));
            } catch (Exception ex) {
            }
            // Directories are not recorded themselves; their files arrive through the recursive
            // call, which receives and returns the same array. A file whose record failed half way
            // is still added.
            if (!isDirectory) {
                mem.put(content);
            }
            if (isDirectory) {
                mem = GetRootContentList(context, childUri.toString(), mem);
            }
        }
        if (c != null) c.close();
        return mem;
    }

    /**
     * Get storage name.
     */
    public static String GetStorageName(Context context, String uri) {
        // Picks a label for a storage root: the internal-storage string for the primary root tree,
        // "External Storage" when the name matches a volume directory found through
        // getExternalFilesDirs, otherwise the document's name.
        DocumentFile doc = DocumentFile.fromTreeUri(context, Uri.parse(uri));
        String pathName = doc.getName();
        // Without a provider name the raw last URI segment is used as it is, still
        // percent-encoded, e.g. "primary%3A".
        if (pathName == null && !uri.isEmpty()) {
            pathName = uri.substring(uri.lastIndexOf('/') + 1);
        }
        String uriStr = DocumentsContract.getDocumentId(doc.getUri());
        // Both tests must hold, the document id being exactly "primary:" and the URI ending in the
        // encoded tree form, so a subfolder of primary storage does not get the internal label.
        if (uriStr.equals("primary:") && uri.endsWith("/tree/primary%3A")) {
            return context.getString(R.string.internalStorageLabel);
        }
        // getExternalFilesDirs returns one entry per storage volume, with null for a volume that
        // is not available; a null entry keeps a null label and is skipped below.
        File[] files = ContextCompat.getExternalFilesDirs(context, null);
        String[] otherStorageLabels = new String[files.length];
        for (int j = 0; j < files.length; j++) {
            File file = files[j];
            if (file != null) {
                otherStorageLabels[j] = "";
                String appExternalFolderStorageRoot = ("android/data/" + context.getPackageName() + "/files").toLowerCase();
                String curPath = file.getAbsolutePath();
                String curPathLowerCase = curPath.toLowerCase();
                if (curPathLowerCase.endsWith(appExternalFolderStorageRoot)) {
                    // Strips the app-specific suffix and keeps the volume directory name. Example:
                    // "/storage/ABCD-1234/Android/data/<pkg>/files" lowercases to
                    // ".../abcd-1234/android/data/<pkg>/files", the suffix is removed and getName
                    // gives "abcd-1234"; the primary volume under "/storage/emulated/0" yields
                    // "0".
                    otherStorageLabels[j] = (new File(curPathLowerCase.substring(0, curPathLowerCase.length() - appExternalFolderStorageRoot.length()))).getName();
                }
            }
        }
        for (String otherStorageLabel : otherStorageLabels) {
            // Labels are lowercase, so pathName is lowercased for the comparison; the first match
            // replaces the name and ends the loop.
            if (pathName == null || otherStorageLabel == null || !otherStorageLabel.equals(pathName.toLowerCase())) {
                continue;
            }
            pathName = "External Storage";
            break;
        }
        return pathName;
    }

    /**
     * Create directories.
     */
    public static Uri MakeDirs(Context context, String targetUri, String child) {
        // Splits the relative path on '/' and creates or reuses each level in turn with
        // CreateFolder, returning the URI of the deepest folder. Example: "a/b" calls
        // CreateFolder(target, "a") and then CreateFolder(uriOfA, "b"). Empty segments, such as
        // from a leading slash, are passed on as empty names, and a failed level hands Uri.EMPTY
        // to the next call as its parent.
        String[] folders = child.split("/");
        Uri tmp = Uri.parse(targetUri);
        for (String folder : folders) {
            tmp = DocumentTreeHelper.CreateFolder(context, tmp, folder);
        }
        return tmp;
    }

    /**
     * Get folder name from the path.
     */
    public static String GetFolderName(Context context, String uri) {
        try {
            // Takes the text between the first and second ':' of the document id and returns its
            // last '/' segment. Example: "primary:Docs/Sub" gives "Sub". "primary:" splits to a
            // single element, split[1] throws and "" is returned, as for any URI without a
            // document id.
            final String docId = DocumentsContract.getDocumentId(Uri.parse(uri));
            String[] split = docId.split(":");
            split = split[1].split("/");
            String subFolder = split[split.length - 1];
            return subFolder;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * (Synchronous) Get a directory content under external storage folders.
     */
    public static JSONArray GetFolderContent(Context context, String path, int maximumSize) {
        // Same record shape as GetRootContent, but with a fixed five-column projection read by
        // index and a JSONArray result. The URI must carry a document id: getDocumentId throws for
        // a bare tree URI and the whole call then returns an empty array.
        JSONArray folders = new JSONArray();
        try {
            DocumentFile doc = DocumentFile.fromTreeUri(context, Uri.parse(path));
            final Uri treeUri = Uri.parse(path);
            final Uri contentUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(treeUri));
            Cursor c = context.getContentResolver().query(contentUri,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                            DocumentsContract.Document.COLUMN_SIZE},
                    null, null, null
            );
            while (c != null && c.moveToNext()) {
                // A failing entry ends the listing with what was read so far.
                try {
                    String displayName = c.getString(1);
                    String tmpDocId = c.getString(0);
                    Uri childUri = DocumentsContract.buildDocumentUriUsingTree(doc.getUri(), tmpDocId);
                    String mimeType = c.getString(2);
                    long modifiedDate = c.getLong(3);
                    long mSize = c.getLong(4);
                    boolean isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
                    JSONObject content = new JSONObject();
                    // The format is looked up from the name alone, and formatMime comes from the
                    // format rather than the provider, whose MIME type is used here only to detect
                    // directories.
                    ArchiveFormat format = ArchiveFormat.GetArchiveFormatFromPath(context, displayName);
                    content.put("isDirectory", isDirectory);
                    content.put("displayName", displayName);
                    content.put("path", childUri.toString());
                    content.put("formatName", format.Name);
                    content.put("formatMime", format.Mime);
                    content.put("isArchive", format.IsArchive);
                    content.put("isArchiver", ArchiveFormat.IsArchiver(format));
                    content.put("isCompressor", ArchiveFormat.IsCompressor(format));
                    content.put("extractsToSingleFile", ArchiveFormat.ExtractsToSingleFile(format));
                    // isSplitFile fetches the name again through FileUtil for each archive entry.
                    if (format.IsArchive) {
                        content.put("isSplitArchive", isSplitFile(context, childUri.toString(), format));
                    }
                    if (isDirectory) {
                        content.put("size", SubDirCounter.GetContentDirChildCount(context, childUri.toString(), maximumSize)); // Size is unknown, so dir-child-count is used as size.
                    } else {
                        content.put("size", mSize); // Actual file size.
                    }
                    content.put("modifiedDate", modifiedDate);
                    content.put("extension", FileExtensions.getExtension(displayName));
                    folders.put(content);
                } catch (Exception ex) {
                    ex.getMessage();
                    break;
                }
            }
            if (c != null) c.close();
        } catch (Exception e) {
            return new JSONArray();
        }
        return folders;
    }

    public static JSONObject GetContentData(final Context context, final String path, int maximumSize) {
        // Document URIs are read through DocumentsContract columns; any other URI goes to
        // GetExternalContentData.
        if (DocumentsContract.isDocumentUri(context, Uri.parse(path))) {
            try {
                Uri uri = Uri.parse(path);
                Cursor c = context.getContentResolver().query(uri,
                        new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                DocumentsContract.Document.COLUMN_MIME_TYPE,
                                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                                DocumentsContract.Document.COLUMN_SIZE},
                        null, null, null
                );
                try {
                    // moveToFirst's result is not checked; on an empty or null cursor the first
                    // access throws, the inner catch closes what it can and null is returned.
                    c.moveToFirst();
                    String docId = c.getString(0);
                    String displayName = c.getString(1);
                    String mimeType = c.getString(2);
                    long modifiedDate = c.getLong(3);
                    long mSize = c.getLong(4);
                    boolean isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);

                    JSONObject content = new JSONObject();
                    ArchiveFormat format = ArchiveFormat.GetArchiveFormatFromPath(context, displayName);
                    // docId appears only in records built by this method.
                    content.put("docId", docId);
                    content.put("isDirectory", isDirectory);
                    content.put("displayName", displayName);
                    content.put("path", path);
                    content.put("formatName", format.Name);
                    content.put("formatMime", format.Mime);
                    content.put("isArchive", format.IsArchive);
                    // The split flag here comes from ArchiveFormat.GetSplitArchiveFormat on the
                    // display name and is written for every entry, archive or not, unlike the
                    // isSplitFile checks elsewhere.
                    content.put("isSplitArchive", ArchiveFormat.GetSplitArchiveFormat(displayName) != null);
                    content.put("isArchiver", ArchiveFormat.IsArchiver(format));
                    content.put("isCompressor", ArchiveFormat.IsCompressor(format));
                    content.put("extractsToSingleFile", ArchiveFormat.ExtractsToSingleFile(format));
                    if (isDirectory) {
                        content.put("size", SubDirCounter.GetContentDirChildCount(context, path, maximumSize)); // Size is unknown, so dir-child-count is used as size.
                    } else {
                        content.put("size", mSize); // Actual file size.
                    }
                    content.put("modifiedDate", modifiedDate);
                    content.put("extension", FileExtensions.getExtension(displayName));
                    c.close();
                    return content;
                } catch (Exception ex) {
                    ex.getMessage();
                    if (c != null) c.close();
                    return null;
                }
            } catch (Exception ex) {
            }

            return null;
        }

        return GetExternalContentData(context, path, maximumSize);
    }

    public static JSONObject GetExternalContentData(final Context context, final String path, int maximumSize) {
        try {
            Uri uri = Uri.parse(path);
            // The projection mixes document columns with MediaStore's DATE_MODIFIED; each column
            // is then looked up by name, and -1 (absent) leaves its default of "" or 0.
            Cursor c = context.getContentResolver().query(uri,
                    new String[]{
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            MediaStore.Files.FileColumns.DATE_MODIFIED,
                            DocumentsContract.Document.COLUMN_SIZE},
                    null, null, null
            );
            try {
                c.moveToFirst();
                String displayName = "";
                int displayNameIndex = c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                if (displayNameIndex != -1) {
                    displayName = c.getString(displayNameIndex);
                }
                // An empty name ends in null; a null name throws on isEmpty and also ends in null
                // through the catch.
                if (displayName.isEmpty()) {
                    c.close();
                    return null;
                }
                long modifiedDate = 0;
                int modifiedDateIndex = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
                if (modifiedDateIndex != -1) {
                    modifiedDate = c.getLong(modifiedDateIndex);
                }
                long mSize = 0;
                int mSizeIndex = c.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);
                if (mSizeIndex != -1) {
                    mSize = c.getLong(mSizeIndex);
                }

                JSONObject content = new JSONObject();
                // Such URIs are always reported as files, and isExternal is set to true only in
                // records built here.
                boolean isDirectory = false;
                ArchiveFormat format = ArchiveFormat.GetArchiveFormatFromPath(context, displayName);
                content.put("isDirectory", isDirectory);
                content.put("displayName", displayName);
                content.put("path", path);
                content.put("formatName", format.Name);
                content.put("formatMime", format.Mime);
                content.put("isArchive", format.IsArchive);
                content.put("isArchiver", ArchiveFormat.IsArchiver(format));
                content.put("isCompressor", ArchiveFormat.IsCompressor(format));
                content.put("extractsToSingleFile", ArchiveFormat.ExtractsToSingleFile(format));
                if (format.IsArchive) {
                    content.put("isSplitArchive", isSplitFile(context, path, format));
                }
                content.put("size", mSize); // Actual file size.
                content.put("modifiedDate", modifiedDate);
                content.put("extension", FileExtensions.getExtension(displayName));
                content.put("isExternal", true);
                c.close();
                return content;
            } catch (Exception ex) {
                ex.getMessage();
                if (c != null) c.close();
                return null;
            }
        } catch (Exception ex) {
        }

        return null;
    }

    public static boolean isSplitFile(Context context, String volumeUriStr, ArchiveFormat format) {
        // The name comes from FileUtil.getFileName on the URI.
        String contentName = FileUtil.getFileName(Uri.parse(volumeUriStr), context);
        // Only 7z, RAR and ZIP have a split naming rule, all case-sensitive. Examples: "a.7z.001"
        // matches (exactly three digits) but "a.7z.1" does not; "a.part2.rar" matches; "a.zip.1"
        // and "a.zip.001" match; "A.ZIP.001" and "a.z01" do not.
        Pattern splitPattern = Pattern.compile(
                ArchiveFormat.format_SevenZip == format ? "^.*\\.7z\\.\\d{3}$" :
                        ArchiveFormat.format_Rar == format ? ".*\\.part\\d+\\.rar$" :
                                ArchiveFormat.format_Zip == format ? "^.*\\.zip\\.[0-9]+$" :
                                        ""
        );
        Matcher matcher = splitPattern.matcher(contentName);
        // Other formats have no split naming; an empty pattern would match any name.
        boolean matches = !splitPattern.pattern().isEmpty() && matcher.find();
        return matches;
    }

    public static ArrayList<String> getAllSplitVolumes(Context context, String volumeUriStr) {
        // The input URI always comes first, so the result is never empty and a lone volume returns
        // a one-element list.
        Uri volumeUri = Uri.parse(volumeUriStr);
        ArrayList<String> splitVolumes = new ArrayList<>();
        splitVolumes.add(volumeUriStr); // add current path

        String contentName = FileUtil.getFileName(volumeUri, context);
        if (contentName == null) return splitVolumes;
        if (!contentName.contains(".")) return splitVolumes;
        String[] nameParts = contentName.split(Pattern.quote("."));
        // At least three dot-separated parts are needed. Example: "a.7z.001" gives
        // ["a","7z","001"] and "x.part2.rar" gives ["x","part2","rar"], while "a.zip" stops here.
        if (nameParts.length <= 2) return splitVolumes;

        // volumeType is the last part, volumeType2 the one before, and the base is every earlier
        // part followed by a dot: "a.7z.001" gives "001", "7z", "a."; "x.part2.rar" gives "rar",
        // "part2", "x.".
        String volumeType = nameParts[nameParts.length - 1];
        String volumeType2 = nameParts[nameParts.length - 2];
        String contentNameBase = "";
        int i = 0;
        while (i < nameParts.length - 2) {
            contentNameBase += nameParts[i];
            contentNameBase += ".";
            i++;
        }

        ContentResolver cr = context.getContentResolver();
        // Siblings are found through the parent folder; without one (API below 26 or an unresolved
        // parent) only the input is returned.
        String parentDir = GetParentDirectory(cr, volumeUriStr);
        if (parentDir == null) return splitVolumes;

        // The parent's listing supplies each sibling's name and URI; -2 is handed on as
        // maximumSize, which GetFolderContent uses only for directory entries.
        JSONArray files = DocumentTreeHelper.GetFolderContent(context, parentDir, -2);
        for (int j = 0; j < files.length(); j++) {
            String curVolumeUri = null;
            String curVolumeType = null;
            String curVolumeType2 = null;
            String curContentNameBase = "";
            // A name with fewer than three parts leaves curContentNameBase as "" (a single part
            // also throws part way), so the base check below skips it.
            try {
                JSONObject f = files.getJSONObject(j);
                curVolumeUri = f.getString("path");
                String curContentName = f.getString("displayName");
                String[] curNameParts = curContentName.split(Pattern.quote("."));
                curVolumeType = curNameParts[curNameParts.length - 1];
                curVolumeType2 = curNameParts[curNameParts.length - 2];
                int k = 0;
                while (k < curNameParts.length - 2) {
                    curContentNameBase += curNameParts[k];
                    curContentNameBase += ".";
                    k++;
                }
            } catch (Exception ex) {
            }
            // Bases compare ignoring case, so "A." and "a." belong to one set.
            if (!contentNameBase.equalsIgnoreCase(curContentNameBase)) continue;
            boolean isSplitTypeMatch = false;
            // Numbered-extension sets: both last parts are digits and the middle parts agree, e.g.
            // "a.7z.001" with "a.7z.002" or "a.zip.001" with "a.zip.002".
            if (TextUtils.isDigitsOnly(volumeType) && TextUtils.isDigitsOnly(curVolumeType) && volumeType2.equalsIgnoreCase(curVolumeType2)) {
                isSplitTypeMatch = true;
            } else if (TextUtils.isDigitsOnly(volumeType2.replace("part", "")) && TextUtils.isDigitsOnly(curVolumeType2.replace("part", "")) && volumeType.equalsIgnoreCase(curVolumeType)) {
                isSplitTypeMatch = true;
            }
            if (!isSplitTypeMatch) continue;
            // The contains check drops URIs already in the list, including the input when the
            // listing gives it in the same string form; otherwise order follows the folder
            // listing.
            if (!splitVolumes.contains(curVolumeUri)) splitVolumes.add(curVolumeUri);// adding split volume
        }
        return splitVolumes;
    }

    /**
     * Checks whether the document exists and has an id and a name.
     */
    public static boolean Exists(Context context, String path) {
        try {
            Uri uri = Uri.parse(path);
            Cursor c = context.getContentResolver().query(uri,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    null, null, null
            );
            // True only when the provider returns a row whose id and display name are both
            // non-empty; a null cursor, no row or any exception gives false.
            if (c != null && c.moveToFirst()) {
                String subDocumentId = c.getString(0);
                String subFolderName = c.getString(1);
                c.close();
                return (subDocumentId != null && subDocumentId.length() > 0 && subFolderName != null && subFolderName.length() > 0);
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * The "breadcrumbs" links for external storage folder navigation.
     */
    public static String GetBreadcrumbs(Context context, String loadPath) {
        try {
            // Builds crumbs from the first folder of the document id down to the loaded folder,
            // each a name and a URI, and puts a "[storage]" crumb in front when the tree root sits
            // above the first folder. Any failure returns "".
            JSONArray breadcrumbs = new JSONArray();
            DocumentFile doc = DocumentFile.fromTreeUri(context, Uri.parse(loadPath));
            // The id splits at ':' into volume and relative path: "primary:Docs/Sub" gives
            // "primary" and "Docs/Sub"; an id with nothing after the colon throws here and yields
            // "".
            String documentId = DocumentsContract.getDocumentId(Uri.parse(loadPath));
            String documentVolume = documentId.split(":")[0]; // storage volume
            String subFolders = documentId.split(":")[1]; // top folder or sub-folders is here
            JSONObject rootCrumb = new JSONObject();

            boolean downloadsFolderInPath = false;
            String downloadsStr = "Download/";
            String docUriPartToStripFromBreadcrumbsChildPathsPart = "";
            String docUriPartToStripFromBreadcrumbsChildPathsFull = "";
            if (loadPath.startsWith("content://com.android.providers.downloads.documents")) {
                try {
                    // The downloads folder name is taken from the public Downloads directory; if
                    // that lookup throws, "Download/" stays.
                    downloadsStr = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getName() + "/";
                } catch (Exception ex) {
                }
                if (subFolders.contains(downloadsStr)) {
                    downloadsFolderInPath = true;
                    // Everything before the downloads folder is kept aside and only the folders
                    // below it become crumbs. Example: subFolders
                    // "/storage/emulated/0/Download/x/y" gives the kept part
                    // "/storage/emulated/0/" and subFolders "x/y", and the full prefix is loadPath
                    // up to the first occurrence of the volume text.
                    int idx = subFolders.indexOf(downloadsStr);
                    docUriPartToStripFromBreadcrumbsChildPathsPart = subFolders.substring(0, idx);
                    subFolders = subFolders.substring(idx + downloadsStr.length());
                    docUriPartToStripFromBreadcrumbsChildPathsFull = loadPath.substring(0, loadPath.indexOf(documentVolume));
                }
            }

            String[] folders = subFolders.split("/");
            StringBuilder pathSegment = new StringBuilder();
            for (int j = 0; j < folders.length; j++) {
                String p = folders[j];
                JSONObject crumb = new JSONObject();

                // Folder name
                if (pathSegment.toString().equals("")) pathSegment.append(p);
                else pathSegment.append("/").append(p);

                // Directories tree
                String docUri = documentVolume + ":" + pathSegment.toString();
                // Each crumb's URI adds one more segment under the same tree: "primary:Docs", then
                // "primary:Docs/Sub".
                Uri uri = DocumentsContract.buildDocumentUriUsingTree(doc.getUri(), docUri);
                // Only for the first segment: if its document has no parent in DocumentFile terms,
                // the root crumb is prepared with that document's URI.
                if (breadcrumbs.length() == 0) {
                    DocumentFile rootDoc = DocumentFile.fromTreeUri(context, uri);
                    DocumentFile rootParent = rootDoc.getParentFile();
                    if (rootParent == null) {
                        rootCrumb.put("name", "[storage]");
                        rootCrumb.put("path", rootDoc.getUri().toString());
                    }
                }
                crumb.put("name", p);
                if (downloadsFolderInPath) {
                    // Downloads crumbs get their URI rebuilt from the kept prefix instead. Example
                    // for j = 1 with folders ["x","y"]: childPath is "/x/y" and docUri is
                    // "/storage/emulated/0/Download//x/y" until doubled slashes collapse to
                    // "/storage/emulated/0/Download/x/y"; ":" plus that id is then encoded and
                    // appended to the full prefix and volume.
                    String downloadlLoadPath = docUriPartToStripFromBreadcrumbsChildPathsFull + documentVolume;
                    String childPath = "";
                    for (int k = 0; k < j; k++) {
                        childPath += "/" + folders[k];
                    }
                    childPath += "/" + p;
                    docUri = docUriPartToStripFromBreadcrumbsChildPathsPart + downloadsStr + childPath;
                    while (docUri.contains("//")) {
                        docUri = docUri.replace("//", "/");
                    }
                    crumb.put("path", Uri.parse(downloadlLoadPath + Uri.encode(":" + docUri)));
                } else {
                    crumb.put("path", uri);
                }
                // For ids starting with "msd:" or "msf:" the segment text is replaced by the
                // display name the provider reports for the crumb URI.
                if (documentId.startsWith("msd:") || documentId.startsWith("msf:")) {
                    crumb.put("name", getDownloadSubfolderName(context, crumb.get("path").toString()));
                }

                breadcrumbs.put(crumb);
            }

            // Prepend the storage root when the first crumb is not the root itself.
            if (rootCrumb.has("path") && !breadcrumbs.getJSONObject(0).getString("path").equals(rootCrumb.getString("path"))) {
                // A new array is built because JSONArray cannot insert at the front; the root goes
                // first and the crumbs are copied after it.
                JSONArray rootCrumbs = new JSONArray();
                rootCrumbs.put(rootCrumb);
                for (int k = 0; k < breadcrumbs.length(); k++) {
                    rootCrumbs.put(breadcrumbs.getJSONObject(k));
                }
                breadcrumbs = rootCrumbs;
            }

            return breadcrumbs.toString();

        } catch (Exception ex) {
            return "";
        }
    }

    public static String getDownloadSubfolderName(Context context, String folderPath) {
        // Returns "" when the cursor is null or has no row; a failing query throws to the caller,
        // which in GetBreadcrumbs ends in "".
        String subfolderName = "";

        // query the content resolver to get the display name of the subfolder
        Cursor cursor = context.getContentResolver().query(
                Uri.parse(folderPath),
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                null,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // get the value of the display name column from the cursor
                    int displayNameColumnIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                    subfolderName = cursor.getString(displayNameColumnIndex);
                }
            } finally {
                // finally closes the cursor even when the column lookup throws.
                cursor.close();
            }
        }

        return subfolderName;
    }

    /********************************** Document Helper Static functions **************************************/

    /**
     * Returns true if the folder path maps to an empty document uri.
     */
    public static boolean RequiresDocumentTreePermission(Activity parentActivity, String folderPath) {
        // True only when GetExternalStorageDocumentUri yields an empty string; non-content paths
        // come back unchanged, so any non-empty plain path gives false.
        return GetExternalStorageDocumentUri(parentActivity, folderPath).equals("");
    }

    public static void ShowDocumentTreeRequest(Activity parentActivity, String folderPath) {
        // The picker is given folderPath's location only on API 26 and above, where
        // EXTRA_INITIAL_URI exists.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (currentapiVersion >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, GetExternalStorageDocumentUri(parentActivity, folderPath));
        }
        // The picked tree URI comes back to the activity's onActivityResult under
        // PermissionRequestCode.
        parentActivity.startActivityForResult(intent, PermissionRequestCode);
    }

    public static void TakePermission(Activity activity, Uri treeUri) {
        // Both read and write are persisted; the grant from the picker must include them,
        // otherwise takePersistableUriPermission throws SecurityException.
        final int modeFlags =
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        activity.getContentResolver().takePersistableUriPermission(treeUri, modeFlags);
    }

    public static void ReleasePermission(Activity activity, Uri treeUri) {
        final int modeFlags =
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Removes the persisted read and write grant that TakePermission stored for this tree.
        activity.getContentResolver().releasePersistableUriPermission(treeUri, modeFlags);
    }

    public static DocumentFile PathToDocumentFile(String path) {
        // Wraps the path as a file-scheme DocumentFile without checking that it exists.
        File file = new File(path);
        return DocumentFile.fromFile(file);
    }

    /**
     * Maps a file path to a document uri.
     */
    public static Uri PathToDocumentUri(String path) {
        DocumentFile documentFile = PathToDocumentFile(path);
        return documentFile.getUri();
    }

    /**
     * Create Child Document (File). Returns non-empty Uri if creation successful.
     */
    public static Uri CreateChild(Context context, Uri documentUri, String name) {
        // Tries up to three ways to end with a child URI: reuse an existing child with the same
        // name, create one, and after a failure look again and retry creation under the
        // DocumentFile root. Uri.EMPTY means every step failed.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        try {
            if (ChildExists(context, documentUri.toString(), name)) {
                Uri childUri = GetChildUri(context, documentUri.toString(), name);
                return childUri;
            }
            Uri root;
            // On API 25 and lower the tree URI is turned into its root document URI through
            // DocumentFile before createDocument; newer versions pass documentUri as given.
            if (currentapiVersion <= 25) {
                DocumentFile directory = DocumentFile.fromTreeUri(context, documentUri);
                if (directory != null) {
                    root = directory.getUri();
                } else {
                    root = documentUri;
                }
            } else {
                root = documentUri;
            }
            String extension = FileExtensions.getExtension(name);
            // The MIME type comes from the lowercased extension, with application/octet-stream
            // when unknown. Example: "Report.PDF" gives "pdf" and application/pdf, while an
            // unknown extension gives octet-stream.
            String mimeType = "application/octet-stream";
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            if (mimeType == null) mimeType = "application/octet-stream";
            Uri resultUri = DocumentsContract.createDocument(context.getContentResolver(), root, mimeType, name);
            return resultUri;
        } catch (Exception ex) {
        }
        try {
            // After any failure the name is looked up again, so a child that now exists is
            // returned before creation is retried.
            if (ChildExists(context, documentUri.toString(), name)) {
                Uri childUri = GetChildUri(context, documentUri.toString(), name);
                return childUri;
            }
        } catch (Exception ex) {
        }
        // The retry always goes through the tree's root document URI, whatever the API level.
        DocumentFile directory = DocumentFile.fromTreeUri(context, documentUri);
        if (directory != null) {
            Uri root = directory.getUri();
            try {
                String extension = FileExtensions.getExtension(name);
                String mimeType = "application/octet-stream";
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                if (mimeType == null) mimeType = "application/octet-stream";
                Uri resultUri = DocumentsContract.createDocument(context.getContentResolver(), root, mimeType, name);
                return resultUri;
            } catch (FileNotFoundException e2) {
                // Only FileNotFoundException is caught here; other exceptions from this second
                // attempt reach the caller.
                return Uri.EMPTY;
            }
        }
        return Uri.EMPTY;
    }

    /**
     * Create Child Document (File). Returns non-empty Uri if creation successful.
     */
    public static Uri CreateChildForExtract(Context context, Uri documentUri, String name) {
        // Unlike CreateChild, one attempt is made directly on documentUri with a fixed
        // application/octet-stream type, and any exception gives Uri.EMPTY.
        try {
            if (ChildExists(context, documentUri.toString(), name)) {
                Uri childUri = GetChildUri(context, documentUri.toString(), name);
                return childUri;
            }
            Uri resultUri = DocumentsContract.createDocument(context.getContentResolver(), documentUri, "application/octet-stream", name);
            return resultUri;
        } catch (Exception ex) {
            return Uri.EMPTY;
        }
    }

    public static boolean ChildExists(final Context context, String treeUri, String childName) {
        // A reference comparison works because GetChildUri returns the Uri.EMPTY constant itself
        // on every miss or error.
        return GetChildUri(context, treeUri, childName) != Uri.EMPTY;
    }

    public static void CopyContentFileToContentFile(Context context, String source, String targetUri, String name) {
        try {
            // An empty projection is used only to check that the source answers with a row;
            // nothing is read from it.
            Cursor cursor = context.getContentResolver().query(Uri.parse(source), new String[]{}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The target name goes through ContentHelper.GetFileName before creation, and
                // CreateChildForExtract then reuses a child that already has the resulting name.
                name = ContentHelper.GetFileName(context, targetUri, name);
                Uri resultUri = CreateChildForExtract(context, Uri.parse(targetUri), name);
                InputStream is = GetInputStream(context, Uri.parse(source));
                OutputStream os = GetOutputStream(context, resultUri);
                // Here we transfer the file data
                byte[] buff = new byte[1024];
                int read;

                // Read data.
                while ((read = is.read(buff)) > 0) {
                    os.write(buff, 0, read);
                }
                is.close();
                os.close();
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    public static void CopyContentFileToPathFile(Context context, String source, String target) {
        try {
            Cursor cursor = context.getContentResolver().query(Uri.parse(source),
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                            DocumentsContract.Document.COLUMN_SIZE},
                    null, null, null
            );
            if (cursor != null && cursor.moveToFirst()) {
                // The display name is used only when target is an existing directory.
                String name = cursor.getString(1);
                cursor.close();
                InputStream is = GetInputStream(context, Uri.parse(source));
                File tmp = new File(target);
                // Creates the parent folders of target first, so a file path inside a missing
                // folder can be written.
                tmp.getParentFile().mkdirs();
                // If target is an existing directory the copy goes inside it under a name from
                // PathHelper.getNewFileName; otherwise target is the file itself and is
                // overwritten.
                if (tmp.isDirectory()) {
                    String newName = PathHelper.getNewFileName(target, name);
                    tmp = new File(target, newName);
                }
                OutputStream os = new FileOutputStream(tmp);
                // Here we transfer the file data
                byte[] buff = new byte[1024];
                int read;

                // Read data.
                while ((read = is.read(buff)) > 0) {
                    os.write(buff, 0, read);
                }
                is.close();
                os.close();
                // After the data is written, MediaQueryHelper.UpdateFile is called with the new
                // file's absolute path.
                new MediaQueryHelper().UpdateFile(context,tmp.getAbsolutePath());
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    public static void CopyPathFileToContentFile(Context context, String source, String target) {
        try {
            // target must already be a document; openOutputStream opens it for writing and
            // FileUtils.copyFile streams the whole file into it. Failures are swallowed.
            OutputStream os = GetOutputStream(context, Uri.parse(target));
            FileUtils.copyFile(new File(source), os);
            os.close();
        } catch (Exception ex) {

        }
    }

    public static void GetAllContentFilesInFolder(Context context, String sourceUri) {

    }

    public static void CopyContentFolderToContentFolder(Context context, String source, String targetUri) {
        // Copies one level and recurses into each subfolder: CreateFolder makes or reuses the
        // matching folder under targetUri and the recursive call fills it, while files go through
        // CopyContentFileToContentFile. source must carry a document id.
        try {
            DocumentFile doc = DocumentFile.fromTreeUri(context, Uri.parse(source));
            final Uri treeUri = Uri.parse(source);
            final Uri contentUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(treeUri));
            Cursor c = context.getContentResolver().query(contentUri,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE},
                    null, null, null
            );
            // One try covers the whole loop, so an error on any child stops the copy of its
            // remaining siblings at this level.
            try {
                while (c != null && c.moveToNext()) {
                    String tmpDocId = c.getString(0);
                    String displayName = c.getString(1);
                    String mimeType = c.getString(2);
                    Uri childUri = DocumentsContract.buildDocumentUriUsingTree(doc.getUri(), tmpDocId);
                    boolean isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
                    if (isDirectory) {
                        Uri folderUri = CreateFolder(context, Uri.parse(targetUri), displayName);
                        CopyContentFolderToContentFolder(context, childUri.toString(), folderUri.toString());
                    } else {
                        CopyContentFileToContentFile(context, childUri.toString(), targetUri, displayName);
                    }
                }
            } catch (Exception ex) {
            }
            if (c != null) c.close();
        } catch (Exception ex) {
        }
    }

    public static void CopyPathFolderToContentFolder(Context context, String source, String target) {
        // Uses NativeCompressionManager.OVERWRITE_REPLACE as the mode.
        CopyPathFolderToContentFolder(context, source, target, NativeCompressionManager.OVERWRITE_REPLACE);
    }

    public static void CopyPathFolderToContentFolder(Context context, String sourcePath, String targetUri, int mode) {
        for (File file : PathHelper.GetAllFiles(new File(sourcePath))) {
            String fullPath = file.getAbsolutePath();
            // The relative path drops sourcePath plus one separator character. Example: source
            // "/s" and file "/s/a/b.txt" give "a/b.txt"; folder "/s/a" gives "a".
            String child = fullPath.substring(sourcePath.length() + 1);
            if (file.isDirectory()) {
                // Folders are made through MakeDirs, so empty folders are reproduced too.
                MakeDirs(context, targetUri, child);
                continue;
            }
            String name = child;
            Uri targetUriTmp = Uri.parse(targetUri);
            // For nested files the folder chain is made or reused and the name is the last
            // segment, so "a/b.txt" writes "b.txt" inside folder "a".
            if (child.contains("/")) {
                int idx = child.lastIndexOf("/");
                name = child.substring(idx + 1);
                targetUriTmp = MakeDirs(context, targetUri, child.substring(0, idx));
            }
            try {
                // OVERWRITE_REPLACE skips the existence check, so CreateChild returns the existing
                // child and it is written over. OVERWRITE_SKIP leaves an existing file alone, and
                // any other mode asks ContentHelper.GetFileName for the name to use.
                if (mode != NativeCompressionManager.OVERWRITE_REPLACE && ChildExists(context, targetUriTmp.toString(), name)) {
                    if (mode == NativeCompressionManager.OVERWRITE_SKIP) {
                        //skip
                        continue;
                    }
                    name = ContentHelper.GetFileName(context, targetUriTmp.toString(), name);
                }
                OutputStream os = GetOutputStream(context, CreateChild(context, targetUriTmp, name));
                FileUtils.copyFile(file, os);
                os.close();
            } catch (Exception ex) {
            }
        }
    }

    public static void CopyContentFolderToPathFolder(Context context, String source, String target) {
        // Works in two passes: an iterative walk creates local folders and records each file's
        // source URI and destination path, then every file is copied. imagePaths and pathsWithSize
        // stay index-aligned, one entry per file.
        ArrayList<String> imagePaths = new ArrayList<>();
        ArrayList<String> pathsForQueue = new ArrayList<>();
        ArrayList<String> pathsForQueueChild = new ArrayList<>();
        ArrayList<String> pathsWithSize = new ArrayList<>();
        ArrayList<String> sizes = new ArrayList<>();
        pathsForQueue.add(source);
        // The two queue lists run in parallel, a folder URI and its path relative to target, with
        // "" for the source itself.
        pathsForQueueChild.add("");
        while (!pathsForQueue.isEmpty()) {
            try {
                // The last entry is taken, so the walk is depth-first; both lists lose the same
                // index and stay aligned.
                int lastIndex = pathsForQueue.size() - 1;
                final Uri treeUri = Uri.parse(pathsForQueue.get(lastIndex));
                String currentChild = pathsForQueueChild.get(lastIndex);
                DocumentFile doc = DocumentFile.fromTreeUri(context, treeUri);
                pathsForQueue.remove(lastIndex);
                pathsForQueueChild.remove(lastIndex);
                final Uri contentUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(treeUri));
                Cursor c = context.getContentResolver().query(contentUri,
                        new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                DocumentsContract.Document.COLUMN_MIME_TYPE,
                                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                                DocumentsContract.Document.COLUMN_SIZE}, null, null, null
                );
                try {
                    while (c != null && c.moveToNext()) {
                        String displayName = c.getString(1);
                        String tmpDocId = c.getString(0);
                        String mimeType = c.getString(2);
                        Uri childUri = DocumentsContract.buildDocumentUriUsingTree(doc.getUri(), tmpDocId);
                        boolean isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
                        if (isDirectory) {
                            // currentChild is "" or starts with "/", so target "/out" with
                            // currentChild "/a" and folder "b" gives "/out/a/b".
                            File folder = new File(target + currentChild, displayName);
                            folder.mkdirs();
                            pathsForQueue.add(childUri.toString());
                            pathsForQueueChild.add(currentChild + "/" + displayName);
                        } else {
                            imagePaths.add(childUri.toString());
                            String path = target + currentChild;
                            File file = new File(path, displayName);
                            file.getParentFile().mkdirs();
                            pathsWithSize.add(file.getAbsolutePath());
                            sizes.add(currentChild);
                        }
                    }
                } catch (Exception ex) {
                }
                // A failure inside one folder's rows ends that folder only; the walk goes on with
                // the queued folders.
                if (c != null) c.close();
            } catch (Exception ex) {

            }
        }

        // Each file is copied in its own try, so one failing file does not stop the rest;
        // FileOutputStream replaces any file already at the destination.
        for (int k = 0; k < imagePaths.size(); k++) {
            String path = imagePaths.get(k);
            try {
                InputStream is = GetInputStream(context, Uri.parse(path));
                OutputStream os = new FileOutputStream(pathsWithSize.get(k));

                // Here we transfer the file data
                byte[] buff = new byte[1024];
                int read;

                // Read data.
                while ((read = is.read(buff)) > 0) {
                    os.write(buff, 0, read);
                }
                is.close();
                os.close();
            } catch (Exception ex) {
            }
        }
    }

    public static void CopyContentFolderToPathFolder_Old(Context context, String source, String target) {
        // Copies only the top level of source: subfolders are created empty in target and each
        // file is handed to CopyContentFileToPathFile with target as the destination.
        try {
            DocumentFile doc = DocumentFile.fromTreeUri(context, Uri.parse(source));
            final Uri treeUri = Uri.parse(source);
            final Uri contentUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(treeUri));
            Cursor c = context.getContentResolver().query(contentUri,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                            DocumentsContract.Document.COLUMN_SIZE},
                    null, null, null
            );
            try {
                while (c != null && c.moveToNext()) {
                    String tmpDocId = c.getString(0);
                    String displayName = c.getString(1);
                    String mimeType = c.getString(2);
                    long modifiedDate = c.getLong(3);
                    long cSize = c.getLong(4);
                    Uri childUri = DocumentsContract.buildDocumentUriUsingTree(doc.getUri(), tmpDocId);
                    boolean isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
                    if (isDirectory) {
                        File folder = new File(target, displayName);
                        folder.mkdirs();
                    } else {
                        CopyContentFileToPathFile(context, childUri.toString(), target);
                    }
                }
            } catch (Exception ex) {
            }
            if (c != null) c.close();
        } catch (Exception ex) {

        }

    }

    public static Uri CreateFolder(Context context, Uri targetUri, String folderName) {
        try {
            //Create a new directory. Returns non-empty Uri if creation successful.
            //if folder already exists return folder uri and do not create it
            if (ChildExists(context, targetUri.toString(), folderName)) {
                Uri childUri = GetChildUri(context, targetUri.toString(), folderName);
                return childUri;
            }
            // The directory MIME type makes createDocument create a folder; any exception here or
            // in the lookup gives Uri.EMPTY, which MakeDirs passes on as the next parent.
            Uri resultUri = DocumentsContract.createDocument(context.getContentResolver(), targetUri, DocumentsContract.Document.MIME_TYPE_DIR, folderName);
            return resultUri;
        } catch (Exception ex) {
            ex.getMessage();
            return Uri.EMPTY;
        }
    }

    public static boolean ContentIsDir(final Context context, String path) {
        try {
            // True only when the first row's MIME type is the directory type; a null cursor, an
            // empty result or an error gives false.
            Cursor c = context.getContentResolver().query(Uri.parse(path),
                    new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                            DocumentsContract.Document.COLUMN_SIZE},
                    null, null, null
            );
            if (c != null && c.moveToNext()) {
                String mimeType = c.getString(2);
                long modifiedDate = c.getLong(3);
                long mSize = c.getLong(4);
                return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
            }
        } catch (Exception ex) {
        }
        return false;
    }

    public static void DeleteDocument(Context context, Uri uri) throws FileNotFoundException {
        // Exceptions from the provider, including FileNotFoundException, reach the caller
        // unchanged.
        DocumentsContract.deleteDocument(context.getContentResolver(), uri);
    }

    /********************************** Activity Helper Static functions **************************************/

    /**
     * Get query data.
     */
    public static String QueryContentDisplayName(Activity parentActivity, Uri contentUri) {
        String fileName = null;
        // Only content URIs are queried; other schemes, or a query with no row, return null. The
        // scheme must not be null, or equals throws.
        if (contentUri.getScheme().equals("content")) {
            Cursor cursor = parentActivity.getContentResolver().query(contentUri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return fileName;
    }

    public static OutputStream GetOutputStream(Context context, Uri contentId) {
        // A document that cannot be opened gives null instead of an exception, so callers must
        // check it; the copy methods here let the following NullPointerException land in their
        // catch blocks.
        try {
            return context.getContentResolver().openOutputStream(contentId);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public static InputStream GetInputStream(Context context, Uri contentId) {
        // Same null-on-failure rule as GetOutputStream.
        try {
            return context.getContentResolver().openInputStream(contentId);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public String getPath(Context context, Uri uri) {
        // Reads MediaStore's DATA column; a null cursor gives null, and a provider without that
        // column makes getColumnIndexOrThrow throw.
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(columnIndex);
        cursor.close();
        return path;
    }

    public static Uri GetChildUri(final Context context, final String parent, final String childName) {
        // Lists the parent's children and returns the first whose display name equals childName
        // ignoring case, as a URI under the parent's tree; Uri.EMPTY on no match or any error. The
        // parent must carry a document id.
        try {
            String[] selectionArgs = new String[]{childName};
            DocumentFile doc = DocumentFile.fromTreeUri(context, Uri.parse(parent));
            final Uri treeUri = Uri.parse(parent);
            final Uri contentUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(treeUri));
            // The display-name column is passed as the selection, but every returned row is still
            // compared below, so the result does not depend on the provider honouring it.
            String selection = DocumentsContract.Document.COLUMN_DISPLAY_NAME;
            Cursor c = context.getContentResolver().query(contentUri,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    selection, selectionArgs, null
            );
            try {
                while (c != null && c.moveToNext()) {
                    String tmpDocId = c.getString(0);
                    String displayName = c.getString(1);
                    // Lowercase comparison, so "Photos" finds "photos". A row with a null name
                    // throws, and the inner catch ends the search with Uri.EMPTY.
                    if (childName.toLowerCase().equals(displayName.toLowerCase())) {
                        c.close();
                        return DocumentsContract.buildDocumentUriUsingTree(doc.getUri(), tmpDocId);
                    }
                }
            } catch (Exception ex) {
            }
            if (c != null) c.close();
            return Uri.EMPTY;
        } catch (Exception ex) {
            return Uri.EMPTY;
        }
    }

    public static JSONObject GetContent(Context context, DocumentFile documentFile) {
        // Builds the same record keys from a DocumentFile instead of a cursor, without an
        // isSplitArchive key; on an error the partly filled object is returned.
        JSONObject content = new JSONObject();
        try {
            ArchiveFormat format = ArchiveFormat.GetArchiveFormatFromPath(context, documentFile.getName());
            content.put("isDirectory", documentFile.isDirectory());
            content.put("displayName", documentFile.getName());
            content.put("path", documentFile.getUri().toString());
            content.put("formatName", format.Name);
            content.put("formatMime", format.Mime);
            content.put("isArchive", format.IsArchive);
            content.put("isArchiver", ArchiveFormat.IsArchiver(format));
            content.put("isCompressor", ArchiveFormat.IsCompressor(format));
            content.put("extractsToSingleFile", ArchiveFormat.ExtractsToSingleFile(format));
            content.put("modifiedDate", documentFile.lastModified());
            content.put("extension", FileExtensions.getExtension(documentFile.getName()));


            if (documentFile.isDirectory()) {
                // A directory's size is its immediate child count from listFiles; a file uses its
                // byte length.
                content.put("size", documentFile.listFiles().length);
            } else {
                content.put("size", documentFile.length());
            }
        } catch (Exception ex) {

        }
        return content;
    }

}
