/*
 * Checks the search and file query channels against seven files written under Docs in external
 * storage, each holding its own name. Calls pass 0 as the last argument so they return before
 * results arrive. done then waits for the completion message, removes it from the sent log so a
 * later wait finds the next one, and returns the sorted displayName values. dateGap checks that
 * modifiedDate is in milliseconds by comparing it with File.lastModified.
 */
package com.fendefen.unzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.fendefen.unzip.helpers.SearchHelper;

import io.flutter.plugin.common.BinaryMessenger;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 7 and 28: search, and the recent and per-type file lists of the media store. */
public class SearchJobsTest extends HostTest {

    @Override
    public void launch() throws Exception {
        super.launch();
        // dir is replaced after super.launch, so the files go under external storage, where the
        // Docs tree URI and the per-type queries look, rather than into the temporary folder.
        dir = new File(Environment.getExternalStorageDirectory(), "Docs");
        for (String name : new String[]{"alpha.txt", "beta.txt", "sub/alpha2.txt", "image.png", "clip.mp4", "song.mp3", "pack.zip"})
            file(name, name);
    }

    static List<String> names(Object json) throws Exception {
        JSONArray entries = new JSONArray((String) json);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) names.add(entries.getJSONObject(i).getString("displayName"));
        // Sorting makes the comparisons independent of the order in which results arrive.
        names.sort(null);
        return names;
    }

    /** The names sent by the last call of that method on that channel. */
    List<String> done(String channel, String method) throws Exception {
        BinaryMessenger.Sent sent = host.waitForSent("com.fendefen.unzip/" + channel, method, a -> true, 10000);
        assertNotNull(method, sent);
        host.messenger().sent.remove(sent);
        return names(sent.arguments);
    }

    /** Milliseconds between the modifiedDate the search sent first and the files' own. */
    long dateGap() throws Exception {
        Object found = host.waitForSent("com.fendefen.unzip/search", "onSearchDone", a -> true, 10000).arguments;
        // The first entry is compared with alpha.txt's time because all files are written moments
        // apart; a date in seconds would miss by far more than 5000.
        return Math.abs(new JSONArray((String) found).getJSONObject(0).getLong("modifiedDate") - new File(dir, "alpha.txt").lastModified());
    }

    @Test
    public void searchFindsNamesUnderAPathAndUnderATree() throws Exception {
        // ALPHA matches both alpha.txt and sub/alpha2.txt, so matching ignores case and descends
        // into sub folders.
        host.call("com.fendefen.unzip/search", "search", args("path", dir.getPath(), "search", "ALPHA"), 0);
        assertTrue("dates in milliseconds", dateGap() < 5000);
        assertEquals(List.of("alpha.txt", "alpha2.txt"), done("search", "onSearchDone"));

        // Searching through a tree URI first needs the tree permission, granted by answering the
        // pending activity result with that URI.
        String tree = "content://com.android.externalstorage.documents/tree/primary%3ADocs";
        call("document_tree", "request_permission", "path", tree);
        host.answerActivityResult(Activity.RESULT_OK, new Intent().setData(Uri.parse(tree)));
        host.call("com.fendefen.unzip/search", "search", args("path", tree, "search", "alpha"), 0);
        assertTrue("dates in milliseconds", dateGap() < 5000);
        assertEquals(List.of("alpha.txt", "alpha2.txt"), done("search", "onSearchDone"));
        // cancel answers an empty string once the searches are done.
        assertEquals("", call("search", "cancel"));
    }

    @Test
    public void searchSendsBatchesOnceTheIntervalPasses() throws Exception {
        // With updateInterval made negative, results are expected in onSearchResult batches. The
        // finally block restores 1000 because the field is static and would otherwise carry over
        // into other tests.
        ReflectionHelpers.setStaticField(SearchHelper.class, "updateInterval", -1);
        try {
            host.call("com.fendefen.unzip/search", "search", args("path", dir.getPath(), "search", "a"), 0);
            done("search", "onSearchDone");
            List<String> batched = new ArrayList<>();
            for (BinaryMessenger.Sent s : host.messenger().sent)
                if (s.method.equals("onSearchResult")) batched.addAll(names(s.arguments));
            batched.sort(null);
            // Every name containing a, gathered across all batches; clip.mp4 and song.mp3 have
            // none.
            assertEquals(List.of("alpha.txt", "alpha2.txt", "beta.txt", "image.png", "pack.zip"), batched);
        } finally {
            ReflectionHelpers.setStaticField(SearchHelper.class, "updateInterval", 1000);
        }
    }

    @Test
    public void fileQueriesListEachCategory() throws Exception {
        // Each category must return only its own file, both in onFileQueryDone and in
        // onFileQueryResult. The latter's argument is a single JSON object, so it is wrapped in
        // brackets before names parses it. The log is cleared between categories.
        String[][] expected = {{"image", "image.png"}, {"video", "clip.mp4"}, {"audio", "song.mp3"}, {"archive", "pack.zip"}};
        for (String[] e : expected) {
            host.call("com.fendefen.unzip/file_queries", "queryFiles", args("category", e[0]), 0);
            assertEquals(e[0], List.of(e[1]), done("file_queries", "onFileQueryDone"));
            assertEquals(e[0], List.of(e[1]), names("[" + host.waitForSent("com.fendefen.unzip/file_queries", "onFileQueryResult", a -> true, 1000).arguments + "]"));
            host.messenger().sent.clear();
        }
        host.call("com.fendefen.unzip/file_queries", "queryFiles", args("category", "recent"), 0);
        // recent must include all seven files; containsAll lets other files in storage appear as
        // well.
        assertTrue(done("file_queries", "onFileQueryDone").containsAll(List.of("alpha.txt", "alpha2.txt", "beta.txt", "clip.mp4", "image.png", "pack.zip", "song.mp3")));
        assertEquals("", call("file_queries", "cancel"));
    }
}
