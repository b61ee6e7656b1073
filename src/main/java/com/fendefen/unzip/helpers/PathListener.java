/*
 * Watches one folder with FileObserver and passes additions and removals on to the Flutter UI. For
 * an addition, onEvent stores a GetContent object tagged with its parent in NativeState.newItems;
 * for a removal it stores the absolute path in NativeState.removedItems. JSON from
 * MethodChannelHelper is then sent over the UI channel on the main thread. context and listeningTo
 * are public fields to set before start, since each event name is joined to listeningTo.
 */
package com.fendefen.unzip.helpers;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import com.fendefen.unzip.NativeState;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class PathListener extends FileObserver {
    public Context context;
    public String listeningTo;
    public boolean IsDisposed = false;

    public PathListener(String path) {
        super(path);
    }

    /**
     * Sets the flag before stopWatching so any later onEvent call returns at once.
     */
    public void dispose() {
        IsDisposed = true;
        stopWatching();
    }

    @Override
    public void onEvent(int event, String path) {
        if (IsDisposed) return;

        // Events with no name, or naming the watched folder itself, are ignored.
        if (path == null || path.length() == 0 || path.equals(this.listeningTo)) return;

        NativeState state = NativeState.getInstance();

        // CREATE always counts as an addition. MOVED_TO or CLOSE_WRITE count only when the same
        // mask has no DELETE or MOVED_FROM bit. A written file is sent again once, when it is
        // closed, not for every write.
        boolean isAdded = (event & FileObserver.CREATE) != 0
                || ((event & FileObserver.DELETE) == 0 && (event & FileObserver.MOVED_FROM) == 0
                && ((event & FileObserver.MOVED_TO) != 0 || (event & FileObserver.CLOSE_WRITE) != 0));
        boolean isRemoved = !isAdded && ((event & FileObserver.DELETE) != 0 || (event & FileObserver.MOVED_FROM) != 0);

        //full path
        File fullPath = new File(this.listeningTo, path);

        if (isAdded) {
            if (state.newItems == null) {
                state.newItems = new ArrayList<JSONObject>();
            }

            JSONObject item = PathHelper.GetContent(this.context, fullPath.getAbsolutePath(), -1);

            try {
                item.put("parent", this.listeningTo);
            } catch (Exception e) {
            }

            state.newItems.add(item);

            // dispatch
            final String contentListUpdate = MethodChannelHelper.buildContentListJSON();

            // onEvent runs on FileObserver's own thread, while Flutter method channels must be
            // invoked on the main thread, so the call is posted there; a null channel drops the
            // update.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MethodChannel channel = MethodChannelHelper.getInstance().getUIChannel();

                    if (channel != null) {
                        channel.invokeMethod("updateNewItem", contentListUpdate);
                    }
                }
            });
        } else if (isRemoved) {
            if (state.removedItems == null) {
                state.removedItems = new ArrayList<String>();
            }

            state.removedItems.add(fullPath.getAbsolutePath());

            // dispatch
            final String contentListUpdate = MethodChannelHelper.buildRemovedItemJSON();

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MethodChannel channel = MethodChannelHelper.getInstance().getUIChannel();

                    if (channel != null) {
                        channel.invokeMethod("updateRemovedItem", contentListUpdate);
                    }
                }
            });
        }
    }

    public void start() {
        this.startWatching();
    }
}
