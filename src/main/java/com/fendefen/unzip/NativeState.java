/*
 * Lazily created singleton holding public mutable fields that other code writes directly. get()
 * serializes the text fields, the listener's listeningTo value and both item lists into one JSON
 * string. clear() resets the text fields and lists. Only getInstance is synchronized, so field
 * reads and writes have no locking.
 */
package com.fendefen.unzip;

import com.fendefen.unzip.helpers.ContentListener;
import com.fendefen.unzip.helpers.PathListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeState {

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized NativeState getInstance() {

        if (INSTANCE == null)
            INSTANCE = new NativeState();

        return INSTANCE;
    }

    public PathListener pathList;
    public ContentListener contentList;
    /**
     * get() never writes this field into the JSON; the listeningOn key comes from a listener
     * instead.
     */
    public String listeningOn;
    public String JobDetail;
    public String OpenIntentContent;
    public String BrowseDetail;
    public List<JSONObject> newItems;
    public List<String> removedItems;

    private NativeState() {
    }

    private static NativeState INSTANCE;

    /**
     * Leaves pathList, contentList and listeningOn untouched, so a listener set earlier still
     * appears in the next get().
     */
    public void clear() {
        JobDetail = "";
        OpenIntentContent = "";
        BrowseDetail = "";
        newItems = new ArrayList<>();
        removedItems = new ArrayList<>();
    }

    public String get() {

        try {

            JSONObject map = new JSONObject();
            map.put("job", JobDetail);
            map.put("browseDetail", BrowseDetail);
            map.put("openIntentContent", OpenIntentContent);


            // When contentList is set it wins over pathList. When both are null, the listeningOn
            // key is left out.
            if (contentList != null) {
                map.put("listeningOn", contentList.listeningTo);
            } else if (pathList != null) {
                map.put("listeningOn", pathList.listeningTo);
            }

            // Null or empty lists leave the key out. Otherwise the array is stored as a string, so
            // the reader must parse twice; for example, removedItems ["a"] becomes
            // "removedItems":"[\"a\"]".
            if (newItems != null && newItems.size() > 0) {

                JSONArray newItemsJSONArray = new JSONArray();
                for (JSONObject item : newItems) {
                    newItemsJSONArray.put(item);
                }
                map.put("newItems", newItemsJSONArray.toString());
            }

            if (removedItems != null && removedItems.size() > 0) {
                JSONArray removedItemsJSONArray = new JSONArray();
                for (String item : removedItems) {
                    removedItemsJSONArray.put(item);
                }
                map.put("removedItems", removedItemsJSONArray.toString());
            }

            return map.toString();

        } catch (Exception x) {
            return "";
        }
    }

}
