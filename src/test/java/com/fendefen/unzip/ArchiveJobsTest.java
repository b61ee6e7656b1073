/*
 * Tests for the extract, browse, archive, formats, jobs and file_actions channels, built on
 * HostTest's host and its temporary dir. Each job is started by a channel call with an id and is
 * judged by the JSON object that finished later returns for that id. Inputs are made with
 * java.util.zip, and outputs are read back with commons-compress, so the app's own archiver does
 * not check itself. notification reads what the app posted through Robolectric's shadow
 * NotificationManager.
 */
package com.fendefen.unzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Jobs 12 to 18 and 29: extract, test, browse, create, convert, formats, history, extract to cache. */
public class ArchiveJobsTest extends HostTest {

    /** A zip made here with java.util.zip: name, text, name, text... */
    File zip(String name, String... entries) throws Exception {
        // Entries come as name/text pairs, so an odd count would fail at entries[i + 1]. For
        // example, zip("a.zip", "a.txt", "alpha") makes one entry.
        File zip = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                // The text is written as UTF-8, which is the form the read checks later compare
                // against.
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    JSONObject extract(String id, File archive, Object... more) throws Exception {
        // output_folder is always dir/out. Extra pairs from more are appended after these base
        // pairs.
        List<Object> pairs = new ArrayList<>(Arrays.asList("id", id, "input", archive.getPath(), "output_folder", dir.getPath() + "/out"));
        pairs.addAll(Arrays.asList(more));
        // start answers with the job id at once; the outcome comes only from the later
        // updateJobDetails push for that id.
        assertEquals(id, call("extract", "start", pairs.toArray()));
        return finished("updateJobDetails", id);
    }

    JSONObject create(String id, String format, String name, Object... more) throws Exception {
        // The inputs are the file in/a.txt and the folder in/sub, which is b.txt's parent. An
        // archive made from them should therefore list "a.txt" and "sub/b.txt", which is the set
        // that createMakesEachFormatThatListsBackItsInputs expects.
        List<Object> pairs = new ArrayList<>(Arrays.asList("id", id, "format", format, "output_folder", dir.getPath(), "output_file", name,
                "input_files", new ArrayList<>(List.of(file("in/a.txt", "alpha").getPath(), file("in/sub/b.txt", "beta").getParent()))));
        pairs.addAll(Arrays.asList(more));
        call("archive", "start", pairs.toArray());
        return finished("updateJobDetails", id);
    }

    /** Names of the files an archive holds, read with commons-compress. */
    static TreeSet<String> names(File archive) throws Exception {
        TreeSet<String> names = new TreeSet<>();
        // A 7z file is read through SevenZFile, chosen by file name, because commons-compress
        // doesn't read 7z through the streaming ArchiveStreamFactory.
        if (archive.getName().endsWith(".7z")) {
            try (SevenZFile sevenZ = SevenZFile.builder().setFile(archive).get()) {
                // Folder entries are skipped, so only file paths are compared.
                for (SevenZArchiveEntry e : sevenZ.getEntries()) if (!e.isDirectory()) names.add(e.getName());
            }
            return names;
        }
        // The stream is buffered because createArchiveInputStream detects the format by marking
        // and resetting the stream, which needs mark support.
        try (InputStream in = new BufferedInputStream(new FileInputStream(archive));
             ArchiveInputStream<?> entries = new ArchiveStreamFactory().createArchiveInputStream(in)) {
            for (ArchiveEntry e; (e = entries.getNextEntry()) != null; ) if (!e.isDirectory()) names.add(e.getName());
        }
        return names;
    }

    Notification notification(int id) {
        NotificationManager manager = host.application.getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void extractWritesFilesRecordsTheJobAndNotifies() throws Exception {
        // output_file "a" puts the extracted tree under out/a, not directly in out.
        JSONObject job = extract("x1", zip("a.zip", "a.txt", "alpha", "sub/b.txt", "beta"), "output_file", "a");
        assertTrue(job.getBoolean("Success"));
        assertEquals("alpha", read(new File(dir, "out/a/a.txt")));
        assertEquals("beta", read(new File(dir, "out/a/sub/b.txt")));
        // The success notification is looked up by ExtractService's fixed id, and its title and
        // first action label are checked.
        Notification done = notification(ExtractService.NotificationSuccessID);
        assertEquals("Extraction done", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Show in folder", done.actions[0].title.toString());
    }

    @Test
    public void extractHonoursItemsOverwriteModesAndDeleteAfter() throws Exception {
        // Traced from the checks below: overwrite 1 keeps the existing file, overwrite 2 writes
        // the new one as "a (1).txt" and leaves the old one alone, and overwrite 0 replaces it.
        File archive = zip("a.zip", "a.txt", "new", "b.txt", "beta");
        file("out/a.txt", "old");
        extract("o1", archive, "overwrite", 1);
        assertEquals("old", read(new File(dir, "out/a.txt")));
        // With items given, only the listed entries should be written. b.txt still appears here
        // because the run with overwrite 1 had already extracted it.
        extract("o2", archive, "overwrite", 2, "items", new ArrayList<>(List.of("a.txt")));
        assertEquals("new", read(new File(dir, "out/a (1).txt")));
        assertEquals("old", read(new File(dir, "out/a.txt")));
        assertTrue(new File(dir, "out/b.txt").exists());
        // b.txt is removed so the next run can show that an entry not in items is not written.
        new File(dir, "out/b.txt").delete();
        // delete_after together with items keeps the archive. The run at o4 below, with no items,
        // deletes it.
        extract("o3", archive, "overwrite", 0, "items", new ArrayList<>(List.of("a.txt")), "delete_after", true);
        assertEquals("new", read(new File(dir, "out/a.txt")));
        assertFalse("only the chosen item", new File(dir, "out/b.txt").exists());
        assertTrue("kept when items were chosen", archive.exists());
        extract("o4", archive, "delete_after", true);
        assertFalse(archive.exists());
    }

    /** Sends a start and a stop on one channel before the service takes the job, as a quick tap on cancel does. */
    JSONObject startAndStop(String channel, String method, Map<String, Object> start) throws Exception {
        // The start is sent through messenger with NoReply and is not awaited, so the stop arrives
        // before the job has a chance to finish.
        host.messenger().send("com.fendefen.unzip/" + channel, new io.flutter.plugin.common.MethodCall("start", start), new AppStartTest.NoReply());
        send(channel, "stop");
        return finished(method, (String) start.get("id"));
    }

    @Test
    public void stopCancelsExtractCreateAndBrowse() throws Exception {
        File archive = zip("a.zip", "a.txt", "alpha");
        // A cancelled extract reports Success false with the Message "Cancelled" and leaves no
        // output file.
        JSONObject extract = startAndStop("extract", "updateJobDetails", args("id", "s1", "input", archive.getPath(), "output_folder", dir.getPath() + "/out"));
        assertFalse(extract.getBoolean("Success"));
        assertEquals("Cancelled", extract.getString("Message"));
        assertFalse(new File(dir, "out/a.txt").exists());
        JSONObject create = startAndStop("archive", "updateJobDetails", args("id", "s2", "format", "Zip", "output_folder", dir.getPath(),
                "output_file", "n.zip", "input_files", new ArrayList<>(List.of(archive.getPath()))));
        assertEquals("Cancelled", create.getString("Message"));
        assertFalse(new File(dir, "n.zip").exists());
        JSONObject browse = startAndStop("browse", "updateBrowseDetails", args("id", "s3", "input", archive.getPath()));
        assertEquals("Cancelled", browse.getString("Message"));
        // A stop ends the running job only: the one queued behind it still runs.
        send("extract", "start", "id", "s4", "input", archive.getPath(), "output_folder", dir.getPath() + "/out");
        // s4 was started just before and is the job the stop hits; s5 is queued behind it and
        // should still run to completion into its own folder, queued.
        JSONObject queued = startAndStop("extract", "updateJobDetails", args("id", "s5", "input", archive.getPath(), "output_folder", dir.getPath() + "/queued"));
        assertEquals("Cancelled", finished("updateJobDetails", "s4").getString("Message"));
        assertTrue(queued.getBoolean("Success"));
        assertEquals("alpha", read(new File(dir, "queued/a.txt")));
    }

    @Test
    public void testJobPassesAGoodArchiveAndFailsADamagedOne() throws Exception {
        File good = zip("good.zip", "a.txt", "alpha alpha alpha alpha");
        byte[] bytes = Files.readAllBytes(good.toPath());
        // The copy differs from good.zip by one changed byte, and the test expects that change to
        // make the archive fail its test run.
        bytes[40] ^= 0x55;
        File damaged = new File(dir, "damaged.zip");
        Files.write(damaged.toPath(), bytes);
        assertTrue(extract("t1", good, "test", true).getBoolean("Success"));
        JSONObject failed = extract("t2", damaged, "test", true);
        assertFalse(failed.getBoolean("Success"));
        // A damaged archive should fail without being reported as needing a password.
        assertFalse(failed.getBoolean("RequiresPassword"));
        // A test run should not create the output folder at all.
        assertFalse(new File(dir, "out").exists());
    }

    @Test
    public void browseSendsTheEntries() throws Exception {
        File archive = zip("a.zip", "a.txt", "alpha", "sub/b.txt", "beta");
        send("browse", "start", "id", "b1", "input", archive.getPath());
        // b2 is started while b1 may still be running; its result is awaited first to show that a
        // queued browse still gets an answer.
        send("browse", "start", "id", "b2", "input", archive.getPath());
        assertTrue("a browse queued behind another is answered", finished("updateBrowseDetails", "b2").getBoolean("Success"));
        JSONObject job = finished("updateBrowseDetails", "b1");
        assertTrue(job.getBoolean("Success"));
        // OutputChildren is JSON text held inside the job JSON, so it is parsed a second time
        // here.
        JSONArray entries = new JSONArray(job.getString("OutputChildren"));
        TreeSet<String> paths = new TreeSet<>();
        for (int i = 0; i < entries.length(); i++) paths.add(entries.getJSONObject(i).getString("path"));
        assertEquals(new TreeSet<>(List.of("a.txt", "sub/b.txt")), paths);
    }

    @Test
    public void createMakesEachFormatThatListsBackItsInputs() throws Exception {
        TreeSet<String> both = new TreeSet<>(List.of("a.txt", "sub/b.txt"));
        // Each archiver format is made at level 9 and must list back exactly a.txt and sub/b.txt.
        // The format name is the assertion message.
        for (String[] f : new String[][]{{"7-Zip", "n.7z"}, {"Zip", "n.zip"}, {"TAR", "n.tar"}}) {
            assertTrue(f[0], create(f[1], f[0], f[1], "level", 9).getBoolean("Success"));
            assertEquals(f[0], both, names(new File(dir, f[1])));
        }
        // The single-file compressors get one input, one.txt, and must decompress back to "alpha".
        for (String[] f : new String[][]{{"GZip", "a.gz"}, {"BZip2", "a.bz2"}, {"XZ", "a.xz"}}) {
            call("archive", "start", "id", f[1], "format", f[0], "output_folder", dir.getPath(), "output_file", f[1],
                    "input_files", new ArrayList<>(List.of(file("one.txt", "alpha").getPath())));
            assertTrue(f[0], finished("updateJobDetails", f[1]).getBoolean("Success"));
            // CompressorStreamFactory picks gz, bz2 or xz from the stream's header, which needs
            // the mark support that the buffer provides.
            try (InputStream in = new CompressorStreamFactory().createCompressorInputStream(
                    new BufferedInputStream(new FileInputStream(new File(dir, f[1]))))) {
                assertEquals("alpha", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void passwordsProtectZipAndAreReportedWhenWrong() throws Exception {
        // zip_aes asks for AES encryption. A wrong password then has to set RequiresPassword and
        // not just fail.
        assertTrue(create("p1", "Zip", "p.zip", "password", "pw", "zip_aes", true).getBoolean("Success"));
        JSONObject wrong = extract("p2", new File(dir, "p.zip"), "password", "nope");
        assertTrue(wrong.getBoolean("RequiresPassword"));
        assertTrue(extract("p3", new File(dir, "p.zip"), "password", "pw").getBoolean("Success"));
        assertEquals("alpha", read(new File(dir, "out/a.txt")));
        // encrypt_names hides the 7z listing as well, and a wrong password must still be reported
        // as RequiresPassword.
        assertTrue(create("p4", "7-Zip", "p.7z", "password", "pw", "encrypt_names", true).getBoolean("Success"));
        assertTrue(extract("p5", new File(dir, "p.7z"), "password", "nope").getBoolean("RequiresPassword"));
        assertTrue(extract("p6", new File(dir, "p.7z"), "password", "pw", "output_file", "s").getBoolean("Success"));
        assertEquals("beta", read(new File(dir, "out/s/sub/b.txt")));
    }

    @Test
    public void convertMakesANewArchiveFromTheSourceEntries() throws Exception {
        File source = zip("src.zip", "a.txt", "alpha", "sub/b.txt", "beta");
        // An empty input_files plus convert_source means that the entries come from the source
        // archive, not from files on disk.
        call("archive", "start", "id", "c1", "format", "7-Zip", "output_folder", dir.getPath(), "output_file", "c.7z",
                "input_files", new ArrayList<>(), "convert_source", source.getPath());
        assertTrue(finished("updateJobDetails", "c1").getBoolean("Success"));
        assertEquals(new TreeSet<>(List.of("a.txt", "sub/b.txt")), names(new File(dir, "c.7z")));
    }

    @Test
    public void splitVolumesAreJoinedAndAMissingOneIsReported() throws Exception {
        byte[] bytes = Files.readAllBytes(zip("whole.zip", "a.txt", "alpha", "b.txt", "beta").toPath());
        // The whole zip is cut at bytes.length / 2. For a 200-byte file, .001 would hold bytes 0
        // to 99 and .002 bytes 100 to 199.
        int half = bytes.length / 2;
        Files.write(new File(dir, "v.zip.001").toPath(), Arrays.copyOfRange(bytes, 0, half));
        Files.write(new File(dir, "v.zip.002").toPath(), Arrays.copyOfRange(bytes, half, bytes.length));
        // Extraction is started from the second volume, so the app has to find .001 on its own to
        // read the whole archive.
        assertTrue(extract("v1", new File(dir, "v.zip.002")).getBoolean("Success"));
        assertEquals("beta", read(new File(dir, "out/b.txt")));
        // Adding .003 and then deleting .002 leaves a gap between volumes that still exist, which
        // must produce the missing-volume message.
        Files.write(new File(dir, "v.zip.003").toPath(), new byte[]{0});
        new File(dir, "v.zip.002").delete();
        assertEquals("A volume of this archive is missing", extract("v2", new File(dir, "v.zip.001")).getString("Message"));
    }

    @Test
    public void formatsOutputNameHistoryAndExtractToCache() throws Exception {
        JSONArray compressors = new JSONArray((String) call("formats", "get_compressors"));
        JSONArray archivers = new JSONArray((String) call("formats", "get_archivers"));
        assertTrue(compressors.toString().contains("GZip") && archivers.toString().contains("7-Zip"));
        File archive = zip("a.zip", "a.txt", "alpha");
        // out/a already exists, so the suggested output name moves on to "a (1)".
        new File(dir, "out/a").mkdirs();
        assertEquals(dir.getPath() + "/out/a (1)", call("extract", "get_output_name", "output_folder", dir.getPath() + "/out", "input_file", archive.getPath()));
        extract("h1", archive, "output_file", "a");
        JSONArray jobs = new JSONArray((String) call("jobs", "get_all"));
        // The job just run is expected as the last entry of the history.
        assertEquals("h1", jobs.getJSONObject(jobs.length() - 1).getString("ID"));
        String cached = (String) call("file_actions", "extract_to_cache", "archive", archive.getPath(), "item", "a.txt");
        assertEquals("alpha", read(new File(cached)));
        create("e1", "Zip", "p.zip", "password", "pw");
        // For a password-protected archive, extract_to_cache answers with the word "password" in
        // place of a cached path.
        assertEquals("password", call("file_actions", "extract_to_cache", "archive", dir.getPath() + "/p.zip", "item", "a.txt"));
        assertEquals(true, call("file_actions", "cancel_extract_to_cache"));
    }
}
