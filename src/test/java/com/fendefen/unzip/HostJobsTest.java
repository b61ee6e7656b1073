/*
 * Drives the running app through its host channels and checks both the direct replies and the
 * messages pushed back on the UI channel. It covers watched-folder state, typed preferences,
 * permission prompts, ads, consent, native ad views, incoming intents, background picking, saved
 * passwords, folder count options and the context holder. Each test starts from the activity the
 * base class launches. Results arrive either as the return value of call, which asserts the call
 * was answered, or as messages found later with waitForSent. Prompts are answered with
 * answerActivityResult or answerPermission after the call that raised them.
 */
package com.fendefen.unzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import ads.request.AdImage;

import adcontent.NativeAdContent;

import app.context.ContextHolder;
import app.context.ContextListener;

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.host.Host;

/** Jobs 2, 20 to 27 and 31 to 33: the host-facing channels, intents and the context holder. */
public class HostJobsTest extends HostTest {

    @Test
    public void nativeStateReportsWatchedItemsAndClearEmptiesThem() throws Exception {
        // Listening on dir starts before the file is written, so the new file is reported as an
        // updateNewItem message within the five-second wait.
        call("storage", "listen", "path", dir.getPath());
        file("a.txt", "a");
        host.waitForSent(UI, "updateNewItem", a -> a.toString().contains("a.txt"), 5000);
        // native_state get returns a JSON string, so it is parsed before fields are read;
        // listeningOn echoes the path passed to listen.
        JSONObject state = new JSONObject((String) call("native_state", "get"));
        assertEquals(dir.getPath(), state.getString("listeningOn"));
        // Deleting the file yields an updateRemovedItem message, after which its name is listed in
        // removedItems.
        new File(dir, "a.txt").delete();
        host.waitForSent(UI, "updateRemovedItem", a -> true, 5000);
        assertTrue(new JSONObject((String) call("native_state", "get")).getString("removedItems").contains("a.txt"));
        // After clear, get leaves out both item lists entirely rather than sending them empty, and
        // job reads as an empty string.
        assertEquals(true, call("native_state", "clear"));
        state = new JSONObject((String) call("native_state", "get"));
        assertFalse(state.has("newItems") || state.has("removedItems"));
        assertEquals("", state.getString("job"));
    }

    @Test
    public void preferencesStoreAndReadEveryType() {
        // This channel does not use the com.fendefen.unzip/ prefix that call adds, so host.call is
        // given the full name.
        String channel = "com.fendefen.zip/nativePreferences";
        // Each row holds a type suffix, a stored value and a default, and the method names are
        // built from the suffix, e.g. setLong and getLong. The Long value 1L << 40 is above the
        // int range, so a value narrowed to int would fail the equality.
        Object[][] values = {{"Bool", true, false}, {"String", "s", "d"}, {"Int", 7, 0}, {"Long", 1L << 40, 0L}, {"Double", 0.1, 1.0}};
        for (Object[] v : values) {
            assertEquals(true, host.call(channel, "set" + v[0], args("key", "k" + v[0], "value", v[1])).value);
            assertEquals(v[1], host.call(channel, "get" + v[0], args("key", "k" + v[0], "default", v[2])).value);
            // A key that was never set must come back as the default passed in.
            assertEquals(v[2], host.call(channel, "get" + v[0], args("key", "missing", "default", v[2])).value);
        }
    }

    @Test
    public void allFilesPermissionIsAskedForAndReported() throws Exception {
        // The first request is cancelled: onAllFilesPermissionDone is still sent and the
        // permission stays off. The second request is answered with RESULT_OK and is then reported
        // as granted.
        assertEquals(false, call("permissions", "has_all_files_permission"));
        call("permissions", "request_all_files_permission");
        assertTrue(host.answerActivityResult(Activity.RESULT_CANCELED, null));
        assertNotNull(host.waitForSent(UI, "onAllFilesPermissionDone", a -> true, 1000));
        assertEquals(false, call("permissions", "has_all_files_permission"));
        call("permissions", "request_all_files_permission");
        assertTrue(host.answerActivityResult(Activity.RESULT_OK, null));
        assertEquals(true, call("permissions", "has_all_files_permission"));
    }

    @Test
    public void interstitialAdsRunThroughTheStandIn() {
        // init and loadAd both answer true, yet isReady and showAd then report false, so a
        // successful load call still leaves nothing to show.
        String ads = "com.fendefen.zip/ads";
        assertEquals(true, host.call(ads, "init", args("adId", "unit")).value);
        assertEquals(true, host.call(ads, "loadAd", args()).value);
        assertEquals(false, host.call(ads, "isReady", args()).value);
        assertEquals(false, host.call(ads, "showAd", args()).value);
    }

    @Test
    public void nativeAdFactoriesBindTheAd() {
        // Both factory ids bind the same views. Only the headline colour differs: white when the
        // id ends with dark, 0xDD000000 otherwise.
        for (String id : new String[]{"listTile", "listTile_dark"}) {
            NativeAdView view = GoogleMobileAdsPlugin.getNativeAdFactory(MainActivity.engine, id).createNativeAd(
                    new NativeAdContent("Head", "Body", new AdImage(new ColorDrawable(Color.RED), null, 1)), Map.of());
            assertEquals("Head", ((TextView) view.getHeadlineView()).getText().toString());
            assertEquals("Body", ((TextView) view.getBodyView()).getText().toString());
            assertEquals(view.findViewById(R.id.iv_list_tile_native_ad_icon), view.getIconView());
            assertEquals(id.endsWith("dark") ? Color.WHITE : 0xDD000000, ((TextView) view.getHeadlineView()).getCurrentTextColor());
            // With an icon present, the small attribution label is the one shown.
            assertEquals(View.VISIBLE, view.findViewById(R.id.tv_list_tile_native_ad_attribution_small).getVisibility());
        }
        // Content with no body and no icon hides the body view with INVISIBLE, which keeps its
        // space, and shows the large attribution label instead.
        NativeAdView plain = GoogleMobileAdsPlugin.getNativeAdFactory(MainActivity.engine, "listTile").createNativeAd(
                new NativeAdContent("Head", null, null), Map.of());
        assertEquals(View.INVISIBLE, plain.getBodyView().getVisibility());
        assertEquals(View.VISIBLE, plain.findViewById(R.id.tv_list_tile_native_ad_attribution_large).getVisibility());
    }

    @Test
    public void incomingIntentsReachDart() throws Exception {
        File a = file("a.zip", "zip");
        // The host from the base class is closed so that a new one can start from a VIEW intent;
        // getIncomingIntent then returns that intent's file path.
        host.close();
        host = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));
        assertEquals(a.getPath(), json(host.call(UI, "getIncomingIntent", args()).value).getString("path"));

        // Intents delivered to the running activity are pushed to Dart instead: VIEW as
        // updateIntentContent, and SEND with a stream extra as updateSharedContent.
        host.deliverIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));
        assertNotNull(host.waitForSent(UI, "updateIntentContent", s -> s.toString().contains("a.zip"), 1000));
        host.deliverIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a)));
        assertNotNull(host.waitForSent(UI, "updateSharedContent", s -> s.toString().contains("a.zip"), 5000));
        // Clearing the sent log makes the next updateSharedContent wait match only the reply to
        // the multiple share.
        host.messenger().sent.clear();
        File shared = new File(android.os.Environment.getExternalStorageDirectory(), "s.txt");
        java.nio.file.Files.writeString(shared.toPath(), "s");
        // A document URI for s.txt under primary storage. The shared list must resolve it to a
        // readable path, which is checked by reading back the content s.
        Uri document = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:s.txt");
        host.deliverIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(List.of(Uri.fromFile(a), document))));
        JSONArray sharedContent = new JSONArray((String) host.waitForSent(UI, "updateSharedContent", s -> true, 5000).arguments);
        // Both streams appear in the order given, the file URI first and the document URI second.
        assertEquals(2, sharedContent.length());
        assertEquals("s", read(new File(sharedContent.getJSONObject(1).getString("path"))));

        // An archive with one empty entry is extracted as job x. Once the job finishes, the
        // notification's Show in folder action must send openFolder with the output folder.
        File zip = new File(dir, "one.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("one.txt"));
        }
        call("extract", "start", "id", "x", "input", zip.getPath(), "output_folder", dir.getPath() + "/out");
        finished("updateJobDetails", "x");
        assertTrue(host.tapNotificationAction("Show in folder"));
        assertNotNull(host.waitForSent(UI, "openFolder", s -> (dir.getPath() + "/out").equals(s), 1000));
    }

    @Test
    public void pickedBackgroundIsSavedAndSent() throws Exception {
        File picture = new File(android.os.Environment.getExternalStorageDirectory(), "pic.png");
        java.nio.file.Files.write(picture.toPath(), new byte[]{1, 2, 3});
        // getBackground answers true and waits on a picker. The result carrying the document URI
        // leads to onBackgroundPicked on the theme channel with a saved path, and the bytes read
        // from that path must match the ones written.
        assertEquals(true, call("theme", "getBackground"));
        assertTrue(host.answerActivityResult(Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:pic.png"))));
        Object saved = host.waitForSent("com.fendefen.unzip/theme", "onBackgroundPicked", s -> s != null, 1000).arguments;
        assertTrue(java.util.Arrays.equals(new byte[]{1, 2, 3}, java.nio.file.Files.readAllBytes(new File((String) saved).toPath())));
    }

    @Test
    public void notificationPermissionIsReportedAndRequested() {
        assertEquals("authorized", call("notifications", "permissionStatus"));
        assertEquals(true, call("notifications", "shouldAsk"));
        // With 0 as the last argument, the request is still pending on return (done is false)
        // until answerPermission(false) settles it. The reply then reads true although the prompt
        // was refused.
        Host.Reply reply = host.call("com.fendefen.unzip/notifications", "requestPermission", args(), 0);
        assertFalse(reply.done);
        assertTrue(host.answerPermission(false));
        assertEquals(true, reply.value);
    }

    @Test
    public void consentRunsThroughTheStandIn() {
        // The consent calls give fixed answers: loaded, not required, no form and ads allowed;
        // show answers false while loadAndShow answers true.
        assertEquals(true, call("gdpr", "load"));
        assertEquals(false, call("gdpr", "isRequired"));
        assertEquals(false, call("gdpr", "hasConsentForm"));
        assertEquals(true, call("gdpr", "canRequestAds"));
        assertEquals(false, call("gdpr", "show"));
        assertEquals(true, call("gdpr", "loadAndShow"));
    }

    @Test
    public void savedPasswordsAreListedAndEncryptedAtRest() throws Exception {
        // Starting with clear keeps earlier entries out. Trace: first gives [first], second gives
        // [second, first], and re-adding first moves it to the front as [first, second] without
        // duplicating it. An empty password is refused with false.
        assertEquals(true, call("passwords", "clear"));
        assertEquals(true, call("passwords", "add", "password", "first"));
        assertEquals(true, call("passwords", "add", "password", "second"));
        assertEquals(true, call("passwords", "add", "password", "first"));
        assertEquals(false, call("passwords", "add", "password", ""));
        assertEquals("[\"first\",\"second\"]", call("passwords", "list"));
        // The raw password_vault preferences are read as one string, and neither password may
        // appear in it as plain text.
        String atRest = host.application.getSharedPreferences("password_vault", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(atRest.contains("first") || atRest.contains("second"));
        call("passwords", "remove", "password", "first");
        assertEquals("[\"second\"]", call("passwords", "list"));
        // Fifty more adds give 51 distinct entries; the list is cut to 50 by dropping the oldest,
        // second, leaving p49 at the front.
        for (int i = 0; i < 50; i++) call("passwords", "add", "password", "p" + i);
        JSONArray kept = new JSONArray((String) call("passwords", "list"));
        assertEquals("only the 50 newest are kept", 50, kept.length());
        assertEquals("p49", kept.getString(0));
    }

    @Test
    public void subFolderCountOptionsAreListed() throws Exception {
        // Options arrive as a JSON array of objects with key and isDefault. The keys must be
        // exactly these four in this order, and any option marked default must be thousand.
        JSONArray options = new JSONArray((String) call("sub_dir_count", "getOptions"));
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < options.length(); i++) {
            keys.add(options.getJSONObject(i).getString("key"));
            if (options.getJSONObject(i).getBoolean("isDefault")) assertEquals("thousand", options.getJSONObject(i).getString("key"));
        }
        assertEquals(List.of("disabled", "hundred", "thousand", "none"), keys);
    }

    @Test
    public void contextHolderTellsListenersOfTheContext() {
        // A listener added before any context exists is not called. attachContext calls the
        // registered listener once, and a listener added while a context is held is called at
        // once, which here adds null.
        ContextHolder holder = new ContextHolder();
        List<Context> told = new ArrayList<>();
        ContextListener listener = told::add;
        holder.addListener(listener);
        assertTrue(told.isEmpty());
        holder.attachContext(host.application);
        assertEquals(List.of(host.application), told);
        holder.addListener(c -> told.add(null));
        assertEquals(2, told.size());
        // After the first listener is removed, only the second hears the activity, adding the last
        // null; clearContext itself adds nothing.
        holder.removeListener(listener);
        holder.clearContext();
        holder.attachContext(host.activity);
        assertEquals(host.activity, holder.getContext());
        assertEquals(java.util.Arrays.asList(host.application, null, null), told);
    }
}
