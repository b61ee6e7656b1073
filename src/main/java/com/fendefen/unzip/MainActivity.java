/*
 * Hosts the Flutter UI and bridges it to native Android code. configureFlutterEngine registers one
 * MethodChannel per feature area, and each handler reads the call arguments, calls a helper or
 * starts a service, and answers through its Result. Slow work goes to fileActionExecutor (a cached
 * pool) or passwordExecutor (one thread) and posts its answer back through mainHandler, so channel
 * replies and invokeMethod calls happen on the main looper. Incoming intents (shares, opened files
 * and show-folder taps from showFolderIntent) go through checkOpenIntent, which either pushes JSON
 * to the UI channel or returns it. The static engine field and MethodChannelHelper are repointed
 * at the live engine on create, resume, new intent and activity result, and folder listeners live
 * in the shared NativeState singleton until stopListening removes them.
 */
package com.fendefen.unzip;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.room.Room;

import com.fendefen.unzip.dal.AppDatabase;
import com.fendefen.unzip.helpers.ContentHelper;
import com.fendefen.unzip.helpers.ContentListener;
import com.fendefen.unzip.helpers.DocumentTreeHelper;
import com.fendefen.unzip.helpers.FileActionsHelper;
import com.fendefen.unzip.helpers.FileUtil;
import com.fendefen.unzip.helpers.GDPRHelper;
import com.fendefen.unzip.helpers.MethodChannelHelper;
import com.fendefen.unzip.helpers.PasswordVault;
import com.fendefen.unzip.helpers.PathHelper;
import com.fendefen.unzip.helpers.PathListener;
import com.fendefen.unzip.helpers.PendingIntentHelper;
import com.fendefen.unzip.helpers.SearchHelper;
import com.fendefen.unzip.helpers.SubDirCounter;
import com.fendefen.unzip.models.ArchiveFormat;
import com.fendefen.unzip.models.Keys;
import com.fendefen.unzip.nativeCompression.NativeCompressionManager;

import com.google.gson.GsonBuilder;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FlutterActivity {
	/**
	 * Static so code outside the activity can reach the current engine; useThisEngine,
	 * configureFlutterEngine and cleanUpFlutterEngine all reassign it, so it can change during the
	 * app's life.
	 */
	public static io.flutter.embedding.engine.FlutterEngine engine;
	/**
	 * Cached pool: each queued task gets a free or new thread, so cache extraction, properties,
	 * storage stats, copying shared files, cache cleanup and job queries can run side by side.
	 */
	private final ExecutorService fileActionExecutor = java.util.concurrent.Executors.newCachedThreadPool();
	/**
	 * One thread, so vault add, remove, clear and list calls are applied one at a time in the
	 * order they were received.
	 */
	private final ExecutorService passwordExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
	/**
	 * Bound to the main looper; every worker task hands its channel reply or invokeMethod call to
	 * this handler.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Running search task; a new search call cancels it before starting another, so this activity
	 * runs at most one search at a time.
	 */
	SearchAsyncTask task;
	/**
	 * Running category query; each queryFiles call cancels the previous one, and cancel also
	 * clears the field.
	 */
	FileQueryAsyncTask fileQueryAsyncTask;
	/**
	 * Set in configureFlutterEngine; the gdpr channel handler forwards every call to it.
	 */
	private GDPRHelper gdprHelper;

	/**
	 * Extra carrying a folder to open, written by showFolderIntent and removed by checkOpenIntent
	 * once handled.
	 */
	public static final String extraShowFolder = "com.fendefen.unzip.extra.showFolder";

	/**
	 * Opens a system chooser limited to images; the pick comes back in onActivityResult under
	 * Keys.backgroundPickerCode, where it is saved and reported on the theme channel.
	 */
	private void openFilePicker() {
		Intent i = new Intent();
		i.setType("image/*");
		i.setAction(Intent.ACTION_OPEN_DOCUMENT);
		startActivityForResult(Intent.createChooser(i, getString(AppResources.string.chooseFileTitle)), Keys.backgroundPickerCode);
	}

	/**
	 * Checks three cases in order: the show-folder extra, ACTION_SEND or ACTION_SEND_MULTIPLE
	 * shares, then a data URI. The first two always report through the UI channel and return null.
	 * For a data URI, the JSON is pushed as updateIntentContent only when sharedOnly is true and a
	 * UI channel exists; otherwise it is returned, which is how getIncomingIntent answers Dart.
	 * Any other intent gives null.
	 */
	public String checkOpenIntent(Intent intent, boolean sharedOnly) {
		String showFolder = intent.getStringExtra(extraShowFolder);
		if (showFolder != null && !showFolder.isEmpty()) {
			// Removing the extra means checking the same Intent object again does not reopen the
			// folder.
			intent.removeExtra(extraShowFolder);
			// Posted, so the UI call runs on the main looper after the current callback returns;
			// if no UI channel is registered then, the request is dropped.
			mainHandler.post(() -> {
				MethodChannel mc = MethodChannelHelper.getInstance().getUIChannel();
				if (mc != null) mc.invokeMethod("openFolder", showFolder);
			});
			return null;
		}

		final String action = intent.getAction();
		// SEND carries one stream URI and SEND_MULTIPLE a list under the same EXTRA_STREAM key; a
		// missing extra just leaves the list empty.
		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			final ArrayList<Uri> uris = new ArrayList<>();
			if (Intent.ACTION_SEND.equals(action)) {
				Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (one != null) uris.add(one);
			} else {
				ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (many != null) uris.addAll(many);
			}
			// Resetting the action to ACTION_MAIN and dropping the stream turns this into a plain
			// launch, so a second check of the same intent skips this branch.
			intent.setAction(Intent.ACTION_MAIN);
			intent.removeExtra(Intent.EXTRA_STREAM);
			if (!uris.isEmpty()) {
				// Copying shared streams into the cache is I/O, so it runs on the pool. Each
				// copied path is turned into content JSON, and paths for which GetContent returns
				// null are left out of the array.
				fileActionExecutor.execute(() -> {
					ArrayList<String> paths = FileActionsHelper.CopySharedToCache(getApplicationContext(), uris);
					org.json.JSONArray results = new org.json.JSONArray();
					for (String path : paths) {
						JSONObject content = PathHelper.GetContent(getApplicationContext(), path, 0);
						if (content != null) results.put(content);
					}
					// The whole array is sent as one string through the main looper; with no UI
					// channel registered at that moment, nothing is delivered.
					mainHandler.post(() -> {
						MethodChannel mc = MethodChannelHelper.getInstance().getUIChannel();
						if (mc != null) mc.invokeMethod("updateSharedContent", results.toString());
					});
				});
			}
			return null;
		}

		if (intent.getData() != null) {
			Log.i("7Z-intent", intent.getDataString());
			Uri uri = intent.getData();
			if (uri != null) {
				if (uri.getScheme() != null && uri.getScheme().equals("content")) {
					JSONObject data = DocumentTreeHelper.GetExternalContentData(this, uri.toString(), -2);
					if (data != null) {
						MethodChannel mc = MethodChannelHelper.getInstance().getUIChannel();
						if (mc != null && sharedOnly) mc.invokeMethod("updateIntentContent", data.toString());
						else return data.toString();
					}
				} else {
					String path = uri.toString();
					if ("file".equals(uri.getScheme()) && uri.getPath() != null) path = uri.getPath();
					JSONObject data = PathHelper.GetContent(this, path, 0);
					if (data != null) {
						MethodChannel mc = MethodChannelHelper.getInstance().getUIChannel();
						if (mc != null && sharedOnly) mc.invokeMethod("updateIntentContent", data.toString());
						else return data.toString();
					}
				}
				// Clears the data on the activity's own intent, the one getIncomingIntent reads,
				// so that call does not report the same file again; the early returns above skip
				// this step.
				getIntent().setData(null);
			}
		}

		return null;
	}

	/**
	 * Points the static engine and MethodChannelHelper at this activity's engine. Does nothing
	 * while no engine is attached, so it is safe to call from lifecycle callbacks that may run
	 * before attachment.
	 */
	private void useThisEngine() {
		FlutterEngine currentEngine = getFlutterEngine();
		if (currentEngine != null) {
			engine = currentEngine;
			MethodChannelHelper.getInstance().setFlutterEngine(currentEngine);
		}
	}

	/**
	 * Runs when a new intent reaches the already running activity, for example a show-folder
	 * notification tap. sharedOnly is true, so results are pushed to Dart rather than returned.
	 */
	@Override
	public void onNewIntent(@NonNull Intent intent) {
		super.onNewIntent(intent);
		useThisEngine();
		checkOpenIntent(intent, true);
	}

	@Override
	public void onDestroy() {
		// Listeners are removed first so none stays registered after the activity is gone.
		stopListening();
		// Work already queued still runs; a new activity brings its own executors.
		fileActionExecutor.shutdown();
		passwordExecutor.shutdown();
		super.onDestroy();
	}

	/**
	 * Unregisters and disposes whichever listener NativeState holds and nulls the field. Calling
	 * it again, or with nothing active, does nothing. The content observer is also unregistered
	 * from the content resolver, because that is where the listen handler registered it; the path
	 * listener was never registered there.
	 */
	public void stopListening() {
		var state = NativeState.getInstance();
		if (state.contentList != null) {
			getContentResolver().unregisterContentObserver(state.contentList);
			state.contentList.dispose();
			state.contentList = null;
		}
		if (state.pathList != null) {
			state.pathList.dispose();
			state.pathList = null;
		}
	}

	/**
	 * Reverses configureFlutterEngine: removes both native ad factories and drops the engine from
	 * MethodChannelHelper. If the static field pointed at this engine, it falls back to whatever
	 * engine MethodChannelHelper now reports.
	 */
	@Override
	public void cleanUpFlutterEngine(@NonNull io.flutter.embedding.engine.FlutterEngine flutterEngine) {
		super.cleanUpFlutterEngine(flutterEngine);
		io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "listTile");
		io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "listTile_dark");
		MethodChannelHelper.getInstance().removeFlutterEngine(flutterEngine);
		if (engine == flutterEngine) {
			engine = MethodChannelHelper.getInstance().getFlutterEngine();
		}
	}

	/**
	 * Order here: ad factories, the static engine, MethodChannelHelper, generated plugins, then
	 * one channel per feature. Every handler captures this activity and uses it as the Context for
	 * its helpers.
	 */
	@Override
	public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
		super.configureFlutterEngine(flutterEngine);
		// Registered under listTile with false and listTile_dark with true; cleanUpFlutterEngine
		// unregisters the same two names.
		io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "listTile",
				new ListTileNativeAdFactory(getContext(), false));
		io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "listTile_dark",
				new ListTileNativeAdFactory(getContext(), true));

		engine = flutterEngine;
		gdprHelper = GDPRHelper.getInstance();

		MethodChannelHelper.getInstance().setFlutterEngine(flutterEngine);

		io.flutter.plugins.GeneratedPluginRegistrant.registerWith(flutterEngine);

		// get returns NativeState's snapshot unchanged and clear resets it and answers true; any
		// other method name is reported as not implemented.
		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/native_state").setMethodCallHandler((call, result) -> {
			var state = NativeState.getInstance();
			if (call.method.equals("get")) result.success(state.get());
			else if (call.method.equals("clear")) {
				state.clear();
				result.success(true);
			} else {
				result.notImplemented();
			}
		});

		// Handles plain filesystem paths; content URIs go through the document_tree channel
		// instead.
		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/storage").setMethodCallHandler((call, result) -> {
			if (call.method.equals("get_storage_volumes")) result.success(PathHelper.GetStorageVolumesJSON(this));
			else if (call.method.equals("get_folder_content")) {
				String path = call.argument("path");
				// allContent is passed into GetFolderContent but never sent back; only the
				// returned top-level content reaches Dart.
				var allContent = new JSONArray();
				var topContent = PathHelper.GetFolderContent(this, path, allContent);
				result.success(topContent.toString());
			} else if (call.method.equals("delete")) {
				String path = call.argument("path");
				PathHelper.Delete(path);
				result.success(true);
			} else if (call.method.equals("listen")) {
				var state = NativeState.getInstance();
				// remove old listeners
				if (state.contentList != null) {
					getContentResolver().unregisterContentObserver(state.contentList);
					state.contentList.dispose();
					state.contentList = null;
				}
				if (state.pathList != null) {
					state.pathList.dispose();
					state.pathList = null;
				}
				// add new listeners
				String path = call.argument("path");
				if (DocumentTreeHelper.IsContentPath(path)) {
					// A new HandlerThread is started on every listen call. Observer callbacks are
					// delivered on its looper rather than the main thread.
					var handlerThread = new android.os.HandlerThread("ContentListenerThread");
					handlerThread.start();
					var looper = handlerThread.getLooper();
					var handler = new Handler(looper);
					state.contentList = new ContentListener(handler, getApplicationContext());
					state.contentList.listeningTo = path;
					state.listeningOn = path;
					// notifyForDescendants is true, so changes to URIs below the folder also reach
					// the observer.
					getContentResolver().registerContentObserver(Uri.parse(path), true, state.contentList);
				} else {
					// Non-content paths are watched by PathListener, which begins watching when
					// start() is called.
					state.pathList = new PathListener(path);
					state.pathList.listeningTo = path;
					state.listeningOn = path;
					state.pathList.start();
				}
				result.success(true);
			} else if (call.method.equals("stop_listening")) {
				stopListening();
				result.success(true);
			}
		});

		// The path and search text are also stored on the SearchHelper singleton before the task
		// runs. A new search cancels any running task with cancel(true), which may interrupt it.
		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/search").setMethodCallHandler((call, result) -> {
			var activity = this.getActivity();
			if (call.method.equals("search")) {
				String path = call.argument("path");
				String search = call.argument("search");
				var searchHelper = SearchHelper.getInstance();
				searchHelper.path = path;
				searchHelper.toSearch = search;
				if (task != null) {
					task.cancel(true);
					task = null;
				}
				var params = new SearchTaskParams();
				params.path = path;
				params.search = search;
				task = new SearchAsyncTask(activity);
				task.execute(params);
			} else if (call.method.equals("cancel")) {
				if (this.task != null) this.task.cancel(true);
				result.success("");
			}
		});

		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/document_tree").setMethodCallHandler((call, result) -> {
			if (call.method.equals("requires_permission")) {
				String path = call.argument("path");
				// Whatever RequiresDocumentTreePermission returns for the path goes straight back
				// to Dart.
				var uri = DocumentTreeHelper.RequiresDocumentTreePermission(getActivity(), path);
				result.success(uri);
			} else if (call.method.equals("request_permission")) {
				String path = call.argument("path");
				// Only opens the tree request; the granted URI arrives in onActivityResult under
				// DocumentTreeHelper.PermissionRequestCode, where TakePermission keeps it. The
				// call itself answers true immediately.
				DocumentTreeHelper.ShowDocumentTreeRequest(getActivity(), path);
				result.success(true);
			} else if (call.method.equals("release_permission")) {
				String path = call.argument("path");
				DocumentTreeHelper.ReleasePermission(getActivity(), Uri.parse(path));
				result.success(true);
			} else if (call.method.equals("load_external_storage")) {
				String path = call.argument("path");
				String data = DocumentTreeHelper.LoadExternalStorage(this, path);
				result.success(data);
			} else if (call.method.equals("get_external_storage_tree_uri")) {
				String path = call.argument("path");
				String data = DocumentTreeHelper.GetExternalStorageDocumentUri(this, path);
				result.success(data);
			} else if (call.method.equals("get_external_storage_uri")) {
				String path = call.argument("path");
				String data = DocumentTreeHelper.GetExternalStorageDocumentUri(this, path);
				result.success(data);
			} else if (call.method.equals("get_folder_content")) {
				String path = call.argument("path");
				// The limit read from SubDirCounter is passed along with the path, and the
				// resulting JSON is sent as a string.
				var content = DocumentTreeHelper.GetFolderContent(this, path, SubDirCounter.getLimit(this));
				result.success(content.toString());
			} else if (call.method.equals("get_folder_name")) {
				String path = call.argument("path");
				result.success(DocumentTreeHelper.GetFolderName(this, path));
			} else if (call.method.equals("get_breadcrumbs")) {
				String path = call.argument("path");
				result.success(DocumentTreeHelper.GetBreadcrumbs(this, path));
			} else if (call.method.equals("delete")) {
				String path = call.argument("path");
				try {
					DocumentTreeHelper.DeleteDocument(this, Uri.parse(path));
				} catch (java.io.FileNotFoundException e) {
					// nothing to delete
				}
				// Answers true whether or not the document still existed.
				result.success(true);
			} else if (call.method.equals("openFilePicker")) {
				// Accepts any MIME type. The picked file reaches Dart later as onFilePicked from
				// onActivityResult under Keys.filePickerRequestCode, not through this result,
				// which answers true at once.
				Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				i.setType("*/*");
				startActivityForResult(Intent.createChooser(i, getString(AppResources.string.chooseFileTitle)), Keys.filePickerRequestCode);
				result.success(true);
			}
		});

		// move and copy take three lists (input, output_parents, output_children) converted to
		// arrays for FileService. The work itself is started through FileService, so the call
		// answers true without waiting for it.
		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/files").setMethodCallHandler((call, result) -> {
			if (call.method.equals("move") || call.method.equals("copy")) {
				String id = call.argument("id");
				ArrayList<String> input = call.argument("input");
				ArrayList<String> outputParents = call.argument("output_parents");
				ArrayList<String> outputChildren = call.argument("output_children");

				String[] inputItems = input.toArray(new String[input.size()]);
				String[] parentItems = outputParents.toArray(new String[outputParents.size()]);
				String[] childItems = outputChildren.toArray(new String[outputChildren.size()]);

				if (call.method.equals("move"))
					FileService.move(this, id, inputItems, parentItems, childItems);
				else
					FileService.copy(this, id, inputItems, parentItems, childItems);

				result.success(true);
			} else if (call.method.equals("delete")) {
				String id = call.argument("id");
				ArrayList<String> input = call.argument("input");
				FileService.delete(this, id, input.toArray(new String[input.size()]));
				result.success(true);
			} else if (call.method.equals("stop")) {
				// Stop requests are broadcasts to BackgroundReceiver with an action per feature;
				// the extract, browse and archive channels use the same pattern.
				var intent = new Intent(this, BackgroundReceiver.class);
				intent.setAction("com.fendefen.unzip.files.action.stop");
				this.sendBroadcast(intent);
				result.success(true);
			} else if (call.method.equals("getContent")) {
				var content = PathHelper.GetContent(this, call.argument("path"), -1);
				result.success(content.toString());
			} else if (call.method.equals("get_folder_name")) {
				// Answers with whatever name PathHelper.GetFolderName derives for the path.
				var path = PathHelper.GetFolderName(this, call.argument("path"));
				result.success(path);
			}
		});

		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/extract").setMethodCallHandler((call, result) -> {
			// Optional arguments get defaults: overwrite falls back to OVERWRITE_REPLACE, test and
			// delete_after to false, and a missing or empty items list becomes null. The id is
			// sent back as the answer.
			if (call.method.equals("start")) {
				String id = call.argument("id");
				String outputFolder = call.argument("output_folder");
				String outputFile = call.argument("output_file");
				String inputFile = call.argument("input");
				String password = call.argument("password");
				ArrayList<String> items = call.argument("items");
				String[] preparedItems = null;
				// An absent list and an empty list both give null, so ExtractService only ever
				// sees null for no selection.
				if (items != null && !items.isEmpty()) preparedItems = items.toArray(new String[0]);
				Integer o = call.argument("overwrite");
				int overwriteAction = NativeCompressionManager.OVERWRITE_REPLACE;
				if (o != null) overwriteAction = o;
				Boolean t = call.argument("test");
				// Boolean arguments are null when not sent; null counts as false.
				boolean testFiles = t != null && t;
				Boolean d = call.argument("delete_after");
				boolean deleteAfter = d != null && d;

				ExtractService.start(this, id, inputFile, outputFolder, outputFile, password, preparedItems, overwriteAction, testFiles, deleteAfter);
				result.success(id);
			} else if (call.method.equals("stop")) {
				var intent = new Intent(this, BackgroundReceiver.class);
				intent.setAction("com.fendefen.unzip.extract.action.stop");
				this.sendBroadcast(intent);
				result.success(true);
			} else if (call.method.equals("get_output_name")) {
				// Asks PathHelper for an output name built from the output folder and input file.
				result.success(
						PathHelper.GetOutputName(
								this,
								call.argument("output_folder"),
								call.argument("input_file")));
			}
		});

		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/browse").setMethodCallHandler((call, result) -> {
			if (call.method.equals("start")) {
				String id = call.argument("id");
				String inputFile = call.argument("input");
				String password = call.argument("password");
				// Starts a browse job for the archive and answers with the same id, without
				// waiting for the service to finish.
				BrowseService.start(this, id, inputFile, password);
				result.success(id);
			} else if (call.method.equals("stop")) {
				var intent = new Intent(this, BackgroundReceiver.class);
				intent.setAction("com.fendefen.unzip.browse.action.stop");
				this.sendBroadcast(intent);
				result.success(true);
			}
		});

		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/archive").setMethodCallHandler((call, result) -> {
			if (call.method.equals("start")) {
				String id = call.argument("id");
				String outputFolder = call.argument("output_folder");
				String outputFile = call.argument("output_file");
				String format = call.argument("format");
				ArrayList<String> inputFiles = call.argument("input_files");
				String[] preparedInput = inputFiles.toArray(new String[inputFiles.size()]);
				String password = call.argument("password");
				// CreateOptions keeps its own defaults for any of level, zip_aes or encrypt_names
				// that Dart does not send.
				var options = new NativeCompressionManager.CreateOptions();
				Integer level = call.argument("level");
				Boolean zipAes = call.argument("zip_aes");
				Boolean encryptNames = call.argument("encrypt_names");
				if (level != null) options.level = level;
				if (zipAes != null) options.zipAes = zipAes;
				if (encryptNames != null) options.encryptNames = encryptNames;
				// convert_source and source_password are passed through unchecked to
				// ArchiveService, together with the new archive's settings.
				String convertSource = call.argument("convert_source");
				String sourcePassword = call.argument("source_password");
				ArchiveService.start(this, id, preparedInput, outputFolder, outputFile, format, password, options, convertSource, sourcePassword);
				result.success(id);
			} else if (call.method.equals("stop")) {
				var intent = new Intent(this, BackgroundReceiver.class);
				intent.setAction("com.fendefen.unzip.archive.action.stop");
				this.sendBroadcast(intent);
				result.success(true);
			}
		});

		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/formats").setMethodCallHandler((call, result) -> {
			// Each answer is one of ArchiveFormat's lists serialized by FormatListToJSON; onCreate
			// calls ArchiveFormat.init.
			if (call.method.equals("get_all")) {
				result.success(ArchiveFormat.FormatListToJSON(ArchiveFormat.allFormats));
			} else if (call.method.equals("get_compressors")) {
				result.success(ArchiveFormat.FormatListToJSON(ArchiveFormat.compressorFormats));
			} else if (call.method.equals("get_archivers")) {
				result.success(ArchiveFormat.FormatListToJSON(ArchiveFormat.archiveFormats));
			}
		});

		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/jobs").setMethodCallHandler((call, result) -> {
			if (call.method.equals("get_all")) {
				// Room rejects database queries on the main thread by default, so the query runs
				// on the pool. serializeNulls keeps null fields in the JSON, so every job object
				// has the same keys.
				fileActionExecutor.execute(() -> {
					var json = new GsonBuilder().serializeNulls().create().toJson(Room.databaseBuilder(this, AppDatabase.class, AppDatabase.Name).build().JobAccessObject().getAll());
					mainHandler.post(() -> result.success(json));
				});
			}
		});

		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/content").setMethodCallHandler((call, result) -> {
			// Each of these methods takes a parent and a child and answers with ContentHelper's
			// result directly.
			if (call.method.equals("get_file_name")) {
				String parent = call.argument("parent");
				String child = call.argument("child");
				result.success(ContentHelper.GetFileName(this, parent, child));
			} else if (call.method.equals("file_exists")) {
				String parent = call.argument("parent");
				String child = call.argument("child");
				result.success(ContentHelper.FileExists(this, parent, child));
			} else if (call.method.equals("get_content_path")) {
				String parent = call.argument("parent");
				String child = call.argument("child");
				result.success(ContentHelper.GetChildPath(this, parent, child));
			} else if (call.method.equals("get_folder_name")) {
				String parent = call.argument("parent");
				String child = call.argument("child");
				result.success(ContentHelper.GetFolderName(this, parent, child));
			} else if (call.method.equals("create_folder")) {
				String parent = call.argument("parent");
				String child = call.argument("child");
				result.success(ContentHelper.CreateFolder(this, parent, child));
			} else if (call.method.equals("get_display_path")) {
				String path = call.argument("path");
				// For content paths the URI is converted to a conventional filesystem path for
				// display; any other path is returned unchanged.
				if (DocumentTreeHelper.IsContentPath(path)) {
					var uri = Uri.parse(path);
					path = FileUtil.getTraditionalPathFromUri(this, uri);
				}
				result.success(path);
			} else if (call.method.equals("folder_exists")) {
				String path = call.argument("path");
				// Content URIs are checked with uriExists and other paths as directories on disk.
				if (DocumentTreeHelper.IsContentPath(path)) {
					var uri = Uri.parse(path);
					result.success(FileUtil.uriExists(this, uri));
				} else {
					result.success(FileUtil.directoryExists(path));
				}
			}
		});

		// This channel's name starts with com.fendefen.zip, not com.fendefen.unzip, so Dart must
		// use exactly this string.
		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.zip/nativePreferences").setMethodCallHandler((call, result) -> {
			// Uses the default SharedPreferences; key is read once before the method name is
			// checked, so every get and set uses it.
			var preferences = PreferenceManager.getDefaultSharedPreferences(this);
			String key = call.argument("key");
			if (call.method.equals("getBool")) {
				Boolean defaultValue = call.argument("default");
				result.success(preferences.getBoolean(key, defaultValue));
			} else if (call.method.equals("getString")) {
				String defaultValue = call.argument("default");
				result.success(preferences.getString(key, defaultValue));
			} else if (call.method.equals("getInt")) {
				Integer defaultValue = call.argument("default");
				result.success(preferences.getInt(key, defaultValue));
			} else if (call.method.equals("getLong")) {
				Long defaultValue = call.argument("default");
				result.success(preferences.getLong(key, defaultValue));
			} else if (call.method.equals("getDouble")) {
				Double defaultValue = call.argument("default");
				// Doubles are stored as floats. Reading goes through Float.toString and
				// Double.valueOf so Dart gets the float's shortest decimal: a stored 0.1f comes
				// back as 0.1, not 0.10000000149011612.
				Double value = Double.valueOf(Float.valueOf(preferences.getFloat(key, defaultValue.floatValue())).toString());
				result.success(value);
			} else if (call.method.equals("setBool")) {
				var editor = preferences.edit();
				editor.putBoolean(key, call.argument("value"));
				// apply() writes to disk in the background, so the true answer does not wait for
				// the write.
				editor.apply();
				result.success(true);
			} else if (call.method.equals("setInt")) {
				var editor = preferences.edit();
				editor.putInt(key, call.argument("value"));
				editor.apply();
				result.success(true);
			} else if (call.method.equals("setString")) {
				var editor = preferences.edit();
				editor.putString(key, call.argument("value"));
				editor.apply();
				result.success(true);
			} else if (call.method.equals("setLong")) {
				var editor = preferences.edit();
				editor.putLong(key, call.argument("value"));
				editor.apply();
				result.success(true);
			} else if (call.method.equals("setDouble")) {
				var editor = preferences.edit();
				Double value = call.argument("value");
				// Narrowed to a float, so extra precision is lost: 0.123456789 is stored as about
				// 0.12345679.
				editor.putFloat(key, value.floatValue());
				editor.apply();
				result.success(true);
			}
		});

		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/permissions").setMethodCallHandler((call, result) -> {
			if (call.method.equals("has_all_files_permission")) {
				// All-files access exists only on Android 11 (R) and newer; older versions always
				// report false.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					result.success(Environment.isExternalStorageManager());
				} else {
					result.success(false);
				}
			} else if (call.method.equals("request_all_files_permission")) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					try {
						// First tries the settings screen for this package. If starting it throws,
						// falls back to the general all-files list. Either way onActivityResult
						// sends onAllFilesPermissionDone when the user comes back. On older
						// versions nothing is opened, yet the call still answers true.
						Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
						intent.addCategory("android.intent.category.DEFAULT");
						intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
						startActivityForResult(intent, Keys.allFilesRequestCode);
					} catch (Exception e) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
						startActivityForResult(intent, Keys.allFilesRequestCode);
					}
				}
				result.success(true);
			}
		});

		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.zip/ads").setMethodCallHandler((call, result) -> {
			if (call.method.equals("init")) {
				// Each ads method passes straight through to AdmobBidding; showAd and isReady
				// answer with its return values.
				AdmobBidding.init(this, call.argument("adId"));
				result.success(true);
			} else if (call.method.equals("showAd")) {
				result.success(AdmobBidding.showAd(this));
			} else if (call.method.equals("loadAd")) {
				AdmobBidding.loadAd(this);
				result.success(true);
			} else if (call.method.equals("isReady")) {
				result.success(AdmobBidding.isReady());
			}
		});

		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.7z/updates").setMethodCallHandler((call, result) -> {
			if (call.method.equals("getIncomingIntent")) {
				// Checks the launch intent with sharedOnly false, so a data URI comes back as
				// JSON. Show-folder and share intents are pushed through the UI channel instead,
				// and the answer is null.
				result.success(checkOpenIntent(getIntent(), false));
			}
		});

		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/theme").setMethodCallHandler((call, result) -> {
			if (call.method.equals("getBackground")) {
				// The chosen image arrives later as onBackgroundPicked on the theme channel; this
				// answer only reports that the chooser was opened.
				openFilePicker();
				result.success(true);
			}
		});

		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/notifications").setMethodCallHandler((call, result) -> {
			if (call.method.equals("permissionStatus")) {
				var isEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
				// Maps the enabled state to the strings authorized or denied.
				result.success(isEnabled ? "authorized" : "denied");
			} else if (call.method.equals("requestPermission")) {
				// only Android 13 and newer require this
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, Keys.permissionRequestCode);
				}
				// The result is stored and answered in onRequestPermissionsResult. Below Android
				// 13 no request is made, so the stored result stays unanswered until a later
				// permission callback.
				notificationResult = result;
			} else if (call.method.equals("shouldAsk")) {
				result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
			}
		});

		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/gdpr").setMethodCallHandler((call, result) -> {
			// Every call is handed to the GDPR helper, which replies on the same Result itself.
			gdprHelper.processChannelMessage(this, result, call);
		});

		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/file_queries").setMethodCallHandler((call, result) -> {
			var activity = this.getActivity();
			// Each queryFiles call cancels the previous task (without clearing the field) before
			// starting one for the new category.
			if (call.method.equals("queryFiles")) {
				String category = call.argument("category");
				if (fileQueryAsyncTask != null) {
					fileQueryAsyncTask.cancel(true);
				}
				fileQueryAsyncTask = new FileQueryAsyncTask(activity);
				fileQueryAsyncTask.execute(category);
			} else if (call.method.equals("cancel")) {
				if (fileQueryAsyncTask != null) {
					fileQueryAsyncTask.cancel(true);
					fileQueryAsyncTask = null;
				}
				result.success("");
			}
		});

		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/file_actions").setMethodCallHandler((call, result) -> {
			// Cache extraction, properties and storage stats do I/O on the pool and reply through
			// the main looper; rename, share and open_with reply on the calling thread.
			switch (call.method) {
				case "extract_to_cache":
					final String archiveForCache = call.argument("archive");
					final String itemForCache = call.argument("item");
					final String passwordForCache = call.argument("password");
					fileActionExecutor.execute(() -> {
						String cachePath = FileActionsHelper.ExtractToCache(getApplicationContext(), archiveForCache, itemForCache, passwordForCache);
						mainHandler.post(() -> result.success(cachePath));
					});
					break;
				case "rename":
					final String renamePath = call.argument("path");
					final String renameName = call.argument("name");
					try {
						result.success(FileActionsHelper.Rename(this, renamePath, renameName));
					} catch (Exception e) {
						// A failed rename becomes a channel error whose code is the exception
						// message, or failed when the message is null.
						result.error(e.getMessage() == null ? "failed" : e.getMessage(), e.toString(), null);
					}
					break;
				case "properties": {
					final String propsPath = call.argument("path");
					fileActionExecutor.execute(() -> {
						// Any exception leaves json null, so Dart receives null instead of an
						// error.
						String json = null;
						try {
							json = FileActionsHelper.Properties(getApplicationContext(), propsPath).toString();
						} catch (Exception e) {
							// result stays null
						}
						final String finalJson = json;
						mainHandler.post(() -> result.success(finalJson));
					});
					break;
				}
				case "storage_stats": {
					final ArrayList<String> statsPaths = call.argument("paths");
					fileActionExecutor.execute(() -> {
						// A missing paths argument is treated as an empty list.
						String json = FileActionsHelper.StorageStats(statsPaths == null ? new ArrayList<>() : statsPaths).toString();
						mainHandler.post(() -> result.success(json));
					});
					break;
				}
				case "cancel_extract_to_cache":
					FileActionsHelper.CancelExtractToCache();
					result.success(true);
					break;
				case "share": {
					final ArrayList<String> sharePaths = call.argument("paths");
					final ArrayList<String> shareNames = call.argument("names");
					final String shareTitle = call.argument("title");
					result.success(FileActionsHelper.Share(this, sharePaths, shareNames, shareTitle));
					break;
				}
				case "open_with": {
					final String openPath = call.argument("path");
					final String openName = call.argument("name");
					final String openTitle = call.argument("title");
					result.success(FileActionsHelper.OpenWith(this, openPath, openName, openTitle));
					break;
				}
				default:
					result.notImplemented();
					break;
			}
		});

		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/passwords").setMethodCallHandler((call, result) -> {
			// The password is read before the task is queued. Unknown method names still get a
			// reply, with null.
			final String password = call.argument("password");
			passwordExecutor.execute(() -> {
				Object response = null;
				switch (call.method) {
					case "add":
						response = PasswordVault.Add(getApplicationContext(), password);
						break;
					case "remove":
						PasswordVault.Remove(getApplicationContext(), password);
						response = true;
						break;
					case "clear":
						PasswordVault.Clear(getApplicationContext());
						response = true;
						break;
					case "list":
						// The vault's entries are sent as a JSON array string.
						response = new JSONArray(PasswordVault.List(getApplicationContext())).toString();
						break;
					default:
						break;
				}
				final Object finalResponse = response;
				mainHandler.post(() -> result.success(finalResponse));
			});
		});

		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/sub_dir_count").setMethodCallHandler((call, result) -> {
			// All sub_dir_count calls are passed to SubDirCounter, which answers the Result
			// itself.
			com.fendefen.unzip.helpers.SubDirCounter.processFlutterMethodCall(this, result, call);
		});

	}

	/**
	 * Pending reply for requestPermission, kept until onRequestPermissionsResult; a second request
	 * before then replaces it.
	 */
	MethodChannel.Result notificationResult;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Answers true whatever the user chose, then clears the field so the same Result is never
		// answered twice.
		if (requestCode == Keys.permissionRequestCode && notificationResult != null) {
			notificationResult.success(true);
			notificationResult = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ArchiveFormat.init runs synchronously on the main thread, while old cache cleanup goes
		// to the pool so startup does not wait for it.
		ArchiveFormat.init();
		fileActionExecutor.execute(() -> FileActionsHelper.ClearOldCache(getApplicationContext()));
	}

	@Override
	public void onResume() {
		super.onResume();
		useThisEngine();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		useThisEngine();

		// android 11 file system permission
		if (requestCode == Keys.allFilesRequestCode) {
			var mc = MethodChannelHelper.getInstance().getUIChannel();
			if (mc != null) mc.invokeMethod("onAllFilesPermissionDone", "");
		}

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == DocumentTreeHelper.PermissionRequestCode) {
				Uri uri = intent.getData();
				// Keeps the granted tree URI; the request was started by the request_permission
				// call.
				DocumentTreeHelper.TakePermission(getActivity(), uri);
			} else if (requestCode == Keys.filePickerRequestCode) {
				var mc = MethodChannelHelper.getInstance().getUIChannel();
				if (mc != null) {
					Uri uri = intent.getData();
					if (uri != null) {
						var data = DocumentTreeHelper.GetContentData(this, uri.toString(), -2);
						if (data != null) {
							// On Android 11 and newer, tries to map the document id to a real file
							// path and adds it as path. Any failure, including a missing docId,
							// leaves data unchanged.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								try {
									var document = data.getString("docId");
									var path = PathHelper.FindContentFilePath(document);
									if (path != null && path.length() > 0) {
										data.put("path", path);
									}
								} catch (Exception e) {
									// do nothing
								}
							}
							mc.invokeMethod("onFilePicked", data.toString());
						}
					}
				}
			} else if (requestCode == Keys.backgroundPickerCode) {
				// The picked image is copied into app storage, and its saved path is sent on the
				// theme channel rather than the UI channel.
				String path = FileUtil.saveFileInStorage(this, intent.getData());
				var mc = MethodChannelHelper.getInstance().getThemeChannel();
				if (mc != null) {
					mc.invokeMethod("onBackgroundPicked", path);
				}
			}
		}
	}

	/**
	 * Builds the PendingIntent for a show-folder tap. CLEAR_TOP together with SINGLE_TOP reuses a
	 * running MainActivity, so the tap arrives in onNewIntent and checkOpenIntent opens the
	 * folder. FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the
	 * same code, so two folders need different codes to keep separate taps.
	 */
	public static PendingIntent showFolderIntent(Context ctx, int code, String folder) {
		var intent = new Intent(ctx, MainActivity.class);
		intent.setAction("com.fendefen.unzip.action.SHOW_FOLDER");
		intent.putExtra(extraShowFolder, folder);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(ctx, code, intent, PendingIntentHelper.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
	}

}
