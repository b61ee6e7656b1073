/*
 * Tests for the storage, document_tree, files, content, permissions and file_actions channels,
 * built on HostTest's host. Files go either into the temporary dir or, through shared, into
 * external storage, which Robolectric exposes as a real folder. Tree URIs point under Download and
 * are built from TREE by doc. Most tests that use them first call grantDownloadTree, which answers
 * the picker the way the system would. Job results come from finished or settled, keyed by id, and
 * pushed events come from waitForSent on UI.
 */
package com.fendefen.unzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 3 to 6, 8 to 11, 19 and 30: storage, folders, watching, document trees, file jobs, content paths, file actions. */
public class FileJobsTest extends HostTest {
    /**
     * The tree id is "primary:Download", with the colon URL-encoded as %3A.
     */
    static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3ADownload";

    File storage() {
        return Environment.getExternalStorageDirectory();
    }

    /** A file under shared storage. */
    File shared(String path, String text) throws Exception {
        // dir is swapped so that file writes under external storage. The finally block puts it
        // back even if the write throws, so later calls still use the temporary dir.
        File saved = dir;
        dir = storage();
        try {
            return file(path, text);
        } finally {
            dir = saved;
        }
    }

    /** The tree URI of a document below Download. */
    static String doc(String path) {
        // The document id is "primary:Download" plus "/path" when path isn't empty, so doc("") is
        // the tree's root document and doc("sub") is the id "primary:Download/sub" under that
        // tree.
        return DocumentsContract.buildDocumentUriUsingTree(Uri.parse(TREE), "primary:Download" + (path.isEmpty() ? "" : "/" + path)).toString();
    }

    void grantDownloadTree() {
        // The request is expected to return true and open a picker. The next line answers that
        // picker with RESULT_OK and TREE as the chosen data.
        assertEquals(true, call("document_tree", "request_permission", "path", TREE));
        assertTrue(host.answerActivityResult(Activity.RESULT_OK, new Intent().setData(Uri.parse(TREE))));
    }

    static List<String> names(JSONArray entries) throws Exception {
        List<String> names = new ArrayList<>();
        // Names are sorted in natural order, so the checks don't depend on the order in which the
        // app lists entries.
        for (int i = 0; i < entries.length(); i++) names.add(entries.getJSONObject(i).getString("displayName"));
        names.sort(null);
        return names;
    }

    @Test
    public void storageVolumesListInternalStorageOnceAllFilesAccessIsGranted() throws Exception {
        // Before all-files access is granted, the volume list must not contain Internal storage.
        assertFalse(call("storage", "get_storage_volumes").toString().contains("Internal storage"));
        call("permissions", "request_all_files_permission");
        // A null data Intent with RESULT_OK is enough to stand for the user granting access.
        assertTrue(host.answerActivityResult(Activity.RESULT_OK, null));
        JSONObject first = new JSONArray((String) call("storage", "get_storage_volumes")).getJSONObject(0);
        assertEquals("Internal storage", first.getString("name"));
        assertEquals(storage().getPath(), first.getString("path"));
    }

    @Test
    public void folderListingGivesNameSizeFormatExtensionAndSplitFlag() throws Exception {
        File a = file("a.txt", "alpha");
        file("v.7z.001", "x");
        file("sub/b.txt", "beta");
        file("t.tar", "x");
        JSONArray entries = new JSONArray((String) call("storage", "get_folder_content", "path", dir.getPath()));
        // The folder sub is listed next to the files, and the sorted names put it between a.txt
        // and t.tar.
        assertEquals(List.of("a.txt", "sub", "t.tar", "v.7z.001"), names(entries));
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            // The size is 5 because "alpha" has five bytes.
            if (e.getString("displayName").equals("a.txt")) assertEquals(5, e.getLong("size"));
            if (e.getString("displayName").equals("v.7z.001")) {
                assertEquals("7-Zip", e.getString("formatName"));
                assertTrue(e.getBoolean("isSplitArchive"));
            }
            // A plain .tar must not be taken for a split archive, while v.7z.001 is one.
            if (e.getString("displayName").equals("t.tar")) assertFalse("a single tar", e.getBoolean("isSplitArchive"));
        }
        JSONObject content = new JSONObject((String) call("files", "getContent", "path", a.getPath()));
        assertEquals("txt", content.getString("extension"));
        // The folder name is the last segment of dir's path.
        assertEquals(dir.getName(), call("files", "get_folder_name", "path", dir.getPath()));
    }

    @Test
    public void deleteRemovesThePath() throws Exception {
        File a = file("a.txt", "alpha");
        assertEquals(true, call("storage", "delete", "path", a.getPath()));
        assertFalse(a.exists());
    }

    @Test
    public void watchingAFolderOrATreePushesNewAndRemovedItems() throws Exception {
        call("storage", "listen", "path", dir.getPath());
        File a = file("a.txt", "alpha");
        assertNotNull(host.waitForSent(UI, "updateNewItem", s -> s.toString().contains("a.txt"), 5000));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, "b.txt"))) {
            // Five single bytes are written 100 ms apart while the file stays open, so every write
            // could raise a change event.
            for (int i = 0; i < 5; i++) {
                out.write('b');
                host.runUntil(() -> false, 100);
            }
        }
        // The 500 ms wait lets any late events arrive before the pushes are counted.
        host.runUntil(() -> false, 500);
        long pushes = host.messenger().sent.stream().filter(s -> s.method.equals("updateNewItem") && s.arguments.toString().contains("b.txt")).count();
        // 1 to 2 pushes are allowed: one when the file is made and one when it is closed, never
        // one per write.
        assertTrue("a written file is sent when made and when closed, not for every write: " + pushes, pushes >= 1 && pushes <= 2);
        a.delete();
        assertNotNull(host.waitForSent(UI, "updateRemovedItem", s -> s.toString().contains("a.txt"), 5000));
        call("storage", "stop_listening");

        // The folder watch is stopped first. The same listen call is then pointed at a document
        // tree, which needs the grant.
        grantDownloadTree();
        call("storage", "listen", "path", TREE);
        call("content", "create_folder", "parent", doc(""), "child", "made");
        assertNotNull(host.waitForSent(UI, "updateNewItem", s -> s.toString().contains("made"), 5000));
        call("document_tree", "delete", "path", doc("made"));
        assertNotNull(host.waitForSent(UI, "updateRemovedItem", s -> s.toString().contains("made"), 5000));
    }

    @Test
    public void documentTreeAccessIsTakenAndReleased() throws Exception {
        shared("Download/one.txt", "one");
        // For the Download tree, requires_permission is expected to answer false even before the
        // grant.
        assertEquals(false, call("document_tree", "requires_permission", "path", TREE));
        grantDownloadTree();
        // The picker answer must leave exactly one persisted URI grant, and release_permission
        // must remove it.
        assertEquals(1, host.application.getContentResolver().getPersistedUriPermissions().size());
        // Both the tree-URI and the plain-URI queries map TREE to the root document, doc("").
        assertEquals(doc(""), call("document_tree", "get_external_storage_tree_uri", "path", TREE));
        assertEquals(doc(""), call("document_tree", "get_external_storage_uri", "path", TREE));
        assertEquals(List.of("one.txt"), names(new JSONArray((String) call("document_tree", "load_external_storage", "path", TREE))));
        call("document_tree", "release_permission", "path", TREE);
        assertTrue(host.application.getContentResolver().getPersistedUriPermissions().isEmpty());
    }

    @Test
    public void documentTreeBrowsingListsNamesCrumbsAndDeletes() throws Exception {
        File two = shared("Download/sub/two.txt", "two");
        shared("Download/sub/t.tar", "x");
        grantDownloadTree();
        JSONArray entries = new JSONArray((String) call("document_tree", "get_folder_content", "path", doc("sub")));
        assertEquals(List.of("t.tar", "two.txt"), names(entries));
        for (int i = 0; i < entries.length(); i++)
            if (entries.getJSONObject(i).getString("displayName").equals("t.tar")) assertFalse("a single tar", entries.getJSONObject(i).getBoolean("isSplitArchive"));
        assertEquals("sub", call("document_tree", "get_folder_name", "path", doc("sub")));
        JSONArray crumbs = new JSONArray((String) call("document_tree", "get_breadcrumbs", "path", doc("sub")));
        // The last breadcrumb is the folder itself, with its name and its tree URI.
        assertEquals("sub", crumbs.getJSONObject(crumbs.length() - 1).getString("name"));
        assertEquals(doc("sub"), crumbs.getJSONObject(crumbs.length() - 1).getString("path"));
        call("document_tree", "delete", "path", doc("sub/two.txt"));
        assertFalse(two.exists());
    }

    @Test
    public void pickingAFileSendsItsData() throws Exception {
        File one = shared("Download/one.txt", "one");
        call("document_tree", "openFilePicker");
        assertTrue(host.answerActivityResult(Activity.RESULT_OK, new Intent().setData(Uri.parse(doc("one.txt")))));
        JSONObject picked = json(host.waitForSent(UI, "onFilePicked", s -> true, 5000).arguments);
        assertEquals("one.txt", picked.getString("displayName"));
        assertEquals(one.getPath(), picked.getString("path"));
        // The pairs are a file name and the split flag expected when that file is picked. Only a
        // numbered volume such as v.7z.001 counts as split.
        for (String[] name : new String[][]{{"v.7z.001", "true"}, {"a.7z", "false"}, {"r.2023.zip", "false"}}) {
            shared("Download/" + name[0], "x");
            call("document_tree", "openFilePicker");
            assertTrue(host.answerActivityResult(Activity.RESULT_OK, new Intent().setData(Uri.parse(doc(name[0])))));
            // The wait filters on the file name, so an earlier onFilePicked push is not taken by
            // mistake.
            picked = json(host.waitForSent(UI, "onFilePicked", s -> s.toString().contains(name[0]), 5000).arguments);
            assertEquals(name[0] + " split", Boolean.parseBoolean(name[1]), picked.getBoolean("isSplitArchive"));
        }
    }

    @Test
    public void copyMoveAndDeleteWorkOnPathsAndTrees() throws Exception {
        File one = shared("Download/one.txt", "one");
        File target = new File(dir, "target");
        target.mkdirs();
        grantDownloadTree();
        // input, output_parents and output_children match by index. The same source goes once to a
        // plain folder and once to the tree root, both times as copy.txt.
        call("files", "copy", "id", "c1", "input", new ArrayList<>(List.of(one.getPath(), one.getPath())),
                "output_parents", new ArrayList<>(List.of(target.getPath(), doc(""))), "output_children", new ArrayList<>(List.of("copy.txt", "copy.txt")));
        assertTrue(finished("updateJobDetails", "c1").getBoolean("Success"));
        assertEquals("one", read(new File(target, "copy.txt")));
        assertEquals("one", read(new File(storage(), "Download/copy.txt")));
        // The move crosses from a plain path into the tree and must remove the source.
        call("files", "move", "id", "m1", "input", new ArrayList<>(List.of(new File(target, "copy.txt").getPath())),
                "output_parents", new ArrayList<>(List.of(doc(""))), "output_children", new ArrayList<>(List.of("moved.txt")));
        assertTrue(finished("updateJobDetails", "m1").getBoolean("Success"));
        assertFalse(new File(target, "copy.txt").exists());
        assertEquals("one", read(new File(storage(), "Download/moved.txt")));
        call("files", "delete", "id", "d1", "input", new ArrayList<>(List.of(new File(storage(), "Download/moved.txt").getPath())));
        assertTrue(finished("updateJobDetails", "d1").getBoolean("Success"));
        assertFalse(new File(storage(), "Download/moved.txt").exists());
        shared("Download/tree/sub/inner/i.txt", "i");
        // The empty folder sits two levels down, so the copy has to keep it at tree/sub/empty and
        // not move it up a level.
        new File(storage(), "Download/tree/sub/empty").mkdirs();
        call("files", "copy", "id", "c2", "input", new ArrayList<>(List.of(doc("tree"))),
                "output_parents", new ArrayList<>(List.of(target.getPath())), "output_children", new ArrayList<>(List.of("tree")));
        assertTrue(finished("updateJobDetails", "c2").getBoolean("Success"));
        assertEquals("i", read(new File(target, "tree/sub/inner/i.txt")));
        assertTrue("a nested empty folder keeps its place", new File(target, "tree/sub/empty").isDirectory());
        assertFalse(new File(target, "tree/empty").exists());
    }

    @Test
    public void archivesAreMadeFromAndExtractedToTrees() throws Exception {
        shared("Download/one.txt", "one");
        shared("Download/sub/two.txt", "two");
        grantDownloadTree();
        // Both the inputs and the output folder are tree URIs. A folder input, sub, keeps its name
        // as the prefix of the paths inside the archive.
        call("archive", "start", "id", "a1", "format", "7-Zip", "output_folder", doc(""), "output_file", "t.7z",
                "input_files", new ArrayList<>(List.of(doc("one.txt"), doc("sub"))));
        assertTrue(finished("updateJobDetails", "a1").getBoolean("Success"));
        assertEquals(new java.util.TreeSet<>(List.of("one.txt", "sub/two.txt")), ArchiveJobsTest.names(new File(storage(), "Download/t.7z")));
        // Only sub/two.txt is chosen, so one.txt must not appear in out.
        call("extract", "start", "id", "x1", "input", doc("t.7z"), "output_folder", doc(""), "output_file", "out",
                "items", new ArrayList<>(List.of("sub/two.txt")));
        assertTrue(finished("updateJobDetails", "x1").getBoolean("Success"));
        assertEquals("two", read(new File(storage(), "Download/out/sub/two.txt")));
        assertFalse(new File(storage(), "Download/out/one.txt").exists());
        // missing.txt has no file behind it. The job must still succeed and pack only one.txt.
        call("archive", "start", "id", "a2", "format", "Zip", "output_folder", doc(""), "output_file", "m.zip",
                "input_files", new ArrayList<>(List.of(doc("missing.txt"), doc("one.txt"))));
        assertTrue("an unreadable input is left out", finished("updateJobDetails", "a2").getBoolean("Success"));
        assertEquals(new java.util.TreeSet<>(List.of("one.txt")), ArchiveJobsTest.names(new File(storage(), "Download/m.zip")));
    }

    @Test
    public void stopCancelsAFileJob() throws Exception {
        File one = file("one.txt", "one");
        // send is used rather than call so that the stop follows at once, before the copy can
        // finish.
        send("files", "copy", "id", "s1", "input", new ArrayList<>(List.of(one.getPath())), "output_parents", new ArrayList<>(List.of(dir.getPath())),
                "output_children", new ArrayList<>(List.of("copy.txt")));
        send("files", "stop");
        assertEquals("Cancelled", finished("updateJobDetails", "s1").getString("Message"));
        // A cancelled copy must leave no partial target, and the source stays in place.
        assertFalse("the partial copy is removed", new File(dir, "copy.txt").exists());
        assertTrue(one.exists());
        grantDownloadTree();
        send("files", "move", "id", "s2", "input", new ArrayList<>(List.of(one.getPath())), "output_parents", new ArrayList<>(List.of(doc(""))),
                "output_children", new ArrayList<>(List.of("moved.txt")));
        send("files", "stop");
        assertEquals("Cancelled", finished("updateJobDetails", "s2").getString("Message"));
        assertEquals("a stopped move keeps its source", "one", read(one));
        send("files", "delete", "id", "s3", "input", new ArrayList<>(List.of(one.getPath())));
        send("files", "stop");
        assertEquals("Cancelled", finished("updateJobDetails", "s3").getString("Message"));
    }

    @Test
    public void aMoveThatFailsIsReported() throws Exception {
        grantDownloadTree();
        String missing = new File(dir, "missing.txt").getPath();
        for (String parent : List.of(dir.getPath(), doc(""))) {
            // The id is the parent string itself, so each of the two failures can be told apart in
            // settled and in the assertion message.
            call("files", "move", "id", parent, "input", new ArrayList<>(List.of(missing)), "output_parents", new ArrayList<>(List.of(parent)),
                    "output_children", new ArrayList<>(List.of("moved.txt")));
            assertFalse(parent, settled(parent).getBoolean("Success"));
        }
    }

    @Test
    public void contentPathsAnswerForTreesAndPlainPaths() throws Exception {
        shared("Download/one.txt", "one");
        grantDownloadTree();
        // one.txt already exists, so the free name is "one (1).txt". This holds for a tree parent
        // and for a plain parent alike.
        assertEquals("one (1).txt", call("content", "get_file_name", "parent", doc(""), "child", "one.txt"));
        assertEquals("one (1).txt", call("content", "get_file_name", "parent", new File(storage(), "Download").getPath(), "child", "one.txt"));
        assertEquals(true, call("content", "file_exists", "parent", doc(""), "child", "one.txt"));
        assertEquals(false, call("content", "file_exists", "parent", doc(""), "child", "none.txt"));
        assertEquals(doc("one.txt"), call("content", "get_content_path", "parent", doc(""), "child", "one.txt"));
        // create_folder returns the new folder's tree URI. The second request for made is then
        // given the name "made (1)".
        assertEquals(doc("made"), call("content", "create_folder", "parent", doc(""), "child", "made"));
        assertTrue(new File(storage(), "Download/made").isDirectory());
        assertEquals("made (1)", call("content", "get_folder_name", "parent", doc(""), "child", "made"));
        // For a plain parent the answer is an ordinary path, and a plain path's display path is
        // that path itself.
        assertEquals(new File(dir, "plain").getPath(), call("content", "create_folder", "parent", dir.getPath(), "child", "plain"));
        assertEquals(dir.getPath(), call("content", "get_display_path", "path", dir.getPath()));
        assertNotNull(call("content", "get_display_path", "path", doc("made")));
        assertEquals(true, call("content", "folder_exists", "path", doc("made")));
        assertEquals(true, call("content", "folder_exists", "path", new File(dir, "plain").getPath()));
        assertEquals(false, call("content", "folder_exists", "path", new File(dir, "none").getPath()));
    }

    @Test
    public void fileActionsRenameDescribeShareAndOpen() throws Exception {
        File one = file("one.txt", "one");
        assertEquals(new File(dir, "two.txt").getPath(), call("file_actions", "rename", "path", one.getPath(), "name", "two.txt"));
        // A new name containing a slash must come back as an error, not a result.
        assertNotNull(host.call("com.fendefen.unzip/file_actions", "rename", args("path", new File(dir, "two.txt").getPath(), "name", "a/b")).error);
        JSONObject properties = new JSONObject((String) call("file_actions", "properties", "path", dir.getPath()));
        // After the rename, dir holds only two.txt, whose text "one" has 3 bytes, so properties
        // reports 1 file and a size of 3.
        assertEquals(1, properties.getInt("files"));
        assertEquals(3, properties.getLong("size"));
        JSONObject stats = new JSONArray((String) call("file_actions", "storage_stats", "paths", new ArrayList<>(List.of(storage().getPath())))).getJSONObject(0);
        // Free space has to be positive and can't exceed the total.
        assertTrue(stats.getLong("total") >= stats.getLong("free") && stats.getLong("free") > 0);
        File shared = shared("Download/s.txt", "s");
        assertEquals(true, call("file_actions", "share", "paths", new ArrayList<>(List.of(shared.getPath())), "names", new ArrayList<>(List.of("s.txt")), "title", "Share"));
        // share starts a chooser whose EXTRA_INTENT is the ACTION_SEND that carries a FileProvider
        // content URI.
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.fendefen.unzip.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertEquals(true, call("file_actions", "open_with", "path", shared.getPath(), "name", "s.txt", "title", "Open"));
        Intent view = shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The MIME type text/plain is expected for s.txt.
        assertEquals("text/plain", view.getType());
        // Exactly two activities were started: the share chooser and the open-with chooser.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        File lower = file("case/c.txt", "lower");
        File upper = file("case/C.txt", "upper");
        // c.txt and C.txt are separate files here. Renaming c.txt to C.txt would land on the other
        // file, so it must fail and leave both texts unchanged.
        assertNotNull("a case-only rename onto another file", host.call("com.fendefen.unzip/file_actions", "rename", args("path", lower.getPath(), "name", "C.txt")).error);
        assertEquals("upper", read(upper));
        assertEquals("lower", read(lower));
    }
}
