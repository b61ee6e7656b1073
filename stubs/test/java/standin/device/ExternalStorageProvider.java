// Stand-in for the device's external-storage documents provider
// (com.android.externalstorage.documents): documents are the files under the emulated external
// storage, with ids "primary:<path below the storage root>".
package standin.device;

import android.content.UriPermission;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ExternalStorageProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    @Override
    public boolean onCreate() {
        return true;
    }

    static File root() {
        return Environment.getExternalStorageDirectory();
    }

    static File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith("primary:")) throw new FileNotFoundException(documentId);
        String path = documentId.substring("primary:".length());
        return path.isEmpty() ? root() : new File(root(), path);
    }

    static String documentId(File file) {
        String path = file.getAbsolutePath().substring(root().getAbsolutePath().length());
        return "primary:" + (path.startsWith("/") ? path.substring(1) : path);
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor roots = new MatrixCursor(projection != null ? projection : new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE});
        // Only the primary volume is listed, with just these three columns filled; the device's
        // provider also reports root flags, available space and any removable volumes.
        roots.newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, "primary:").add(Root.COLUMN_TITLE, "Internal storage");
        return roots;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File file = file(documentId);
        if (!file.exists()) throw new FileNotFoundException(documentId);
        addRow(cursor, file);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] children = file(parentDocumentId).listFiles();
        if (children != null) for (File child : children) addRow(cursor, child);
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, File file) {
        String mime = file.isDirectory() ? Document.MIME_TYPE_DIR : mimeType(file.getName());
        // No folder gets FLAG_DIR_BLOCKS_OPEN_DOCUMENT_TREE, so any folder can be picked as a
        // tree, whereas from API 30 the device's provider sets it on the storage root, Download
        // and the Android data folders.
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.equals(root()) ? "primary" : file.getName())
                .add(Document.COLUMN_MIME_TYPE, mime).add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_SIZE, file.isDirectory() ? 0 : file.length()).add(Document.COLUMN_FLAGS, flags);
    }

    static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return mime != null ? mime : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        File file = file(documentId);
        if (mode.contains("w")) file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File parent = file(parentDocumentId);
        File created = new File(parent, displayName);
        int dot = displayName.lastIndexOf('.');
        for (int i = 1; created.exists(); i++)
            created = new File(parent, dot > 0 && !Document.MIME_TYPE_DIR.equals(mimeType)
                    ? displayName.substring(0, dot) + " (" + i + ")" + displayName.substring(dot) : displayName + " (" + i + ")");
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !created.mkdirs() : !created.createNewFile())
                throw new FileNotFoundException("Can't create " + created);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        notifyChanged(documentId(created));
        return documentId(created);
    }

    /** Tells observers of each granted tree that holds the document that it changed. */
    private void notifyChanged(String documentId) {
        for (UriPermission grant : getContext().getContentResolver().getPersistedUriPermissions()) {
            String tree = DocumentsContract.getTreeDocumentId(grant.getUri());
            if (tree.equals(documentId) || isChildDocument(tree, documentId))
                getContext().getContentResolver().notifyChange(DocumentsContract.buildDocumentUriUsingTree(grant.getUri(), documentId), null);
        }
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        File file = file(documentId);
        if (!delete(file)) throw new FileNotFoundException("Can't delete " + documentId);
        notifyChanged(documentId);
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        return file.delete();
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File file = file(documentId), renamed = new File(file.getParentFile(), displayName);
        if (renamed.exists() || !file.renameTo(renamed)) throw new FileNotFoundException("Can't rename " + documentId);
        notifyChanged(documentId);
        notifyChanged(documentId(renamed));
        return documentId(renamed);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        try {
            String parent = file(parentDocumentId).getAbsolutePath(), child = file(documentId).getAbsolutePath();
            return child.startsWith(parent.endsWith("/") ? parent : parent + "/");
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    @Override
    public DocumentsContract.Path findDocumentPath(String parentDocumentId, String childDocumentId) throws FileNotFoundException {
        File top = parentDocumentId == null ? root() : file(parentDocumentId);
        LinkedList<String> path = new LinkedList<>();
        for (File f = file(childDocumentId); f != null; f = f.getParentFile()) {
            path.addFirst(documentId(f));
            if (f.equals(top)) return new DocumentsContract.Path(parentDocumentId == null ? "primary" : null, new ArrayList<>(path));
        }
        throw new FileNotFoundException(childDocumentId + " is not below " + parentDocumentId);
    }
}
