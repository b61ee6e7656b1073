/*
 * Watches content changes and forwards them to the Flutter UI. For each changed URI it fetches
 * item data; a null result is queued as a removal, anything else as a new item. Both queues live
 * on the shared NativeState singleton, and each update is sent from the main thread over the UI
 * method channel.
 */
package com.fendefen.unzip.helpers;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fendefen.unzip.NativeState;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

import org.json.JSONObject;

public class ContentListener extends ContentObserver {
	public ContentListener(Handler handler, Context context) {
		super(handler);
		this.context = context;
	}

	/**
	 * Only sets a flag; the observer stays registered and later callbacks return early.
	 */
	public void dispose(){ this.IsDisposed =true; }

	@Override
	public void onChange(boolean selfChange){
		this.onChange(selfChange, null);
	}
	@Override
	public void onChange (boolean selfChange, Uri uri){
		if (IsDisposed)
			return;
		final NativeState ns = NativeState.getInstance();
		// This limit is passed to GetContentData as how many subdirectory levels to include.
		int parentSubDirCount = SubDirCounter.getLimit(this.context);
		final JSONObject result = DocumentTreeHelper.GetContentData(this.context, uri.toString(), parentSubDirCount);
		// No data for the URI is read as the item having been removed.
		if (result == null) {
			// The lists are created lazily and keep growing across changes. The JSON is built
			// afterwards so that it includes this URI.
			if (ns.removedItems==null){
				ns.removedItems = new ArrayList<String>();
			}
			ns.removedItems.add(uri.toString());
			final String contentListUpdate = MethodChannelHelper.buildRemovedItemJSON();
			// Method channel calls must run on the platform main thread, so the send is posted to
			// the main looper.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					MethodChannel methodChannel = MethodChannelHelper.getInstance().getUIChannel();
					// With no UI channel the message is dropped, though the item stays queued in
					// NativeState.
					if (methodChannel != null)
						methodChannel.invokeMethod("updateRemovedItem", contentListUpdate);
				}
			};
			mainHandler.post(myRunnable);
			return;
		}
		if (ns.newItems == null){
			ns.newItems = new ArrayList<JSONObject>();
		}
		ns.newItems.add(result);
		final String contentListUpdate = MethodChannelHelper.buildContentListJSON();
		Handler mainHandler = new Handler(Looper.getMainLooper());
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				MethodChannel methodChannel = MethodChannelHelper.getInstance().getUIChannel();
				if (methodChannel != null)
					methodChannel.invokeMethod("updateNewItem", contentListUpdate);
			}
		};
		mainHandler.post(myRunnable);
	}
	public String listeningTo;
	public boolean IsDisposed = false;
	public Context context;
}
