/*
 * Gathers an archive's entries in call order. Each addItem wraps its four arguments in an
 * immutable NativeArchiveItem and appends it, and getItems hands back that same list, not a copy,
 * so callers see later additions and can change it.
 */
package com.fendefen.unzip.nativeCompression.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of an archive, as the archiver lists them.
 */
public class NativeArchiveItemList {

    /**
     * The reference is final but the list is not: a repeated path is stored again, and nothing
     * clears it.
     */
    private final List<NativeArchiveItem> items = new ArrayList<>();

    /**
     * Called by the archiver once per entry. itemDateTime is "yyyy-MM-dd HH:mm".
     */
    public void addItem(String itemPath, long itemUnPackedSize, String itemDateTime, boolean folder) {
        items.add(new NativeArchiveItem(itemPath, itemUnPackedSize, itemDateTime, folder));
    }

    public List<NativeArchiveItem> getItems() {
        return items;
    }

    /**
     * The date is kept as the text passed to addItem and is never parsed, so an ill-formed value
     * passes through unchanged.
     */
    public static class NativeArchiveItem {
        private final String itemPath;
        private final long itemUnPackedSize;
        private final String itemDateTime;
        private final boolean folder;

        public NativeArchiveItem(String itemPath, long itemUnPackedSize, String itemDateTime, boolean folder) {
            this.itemPath = itemPath;
            this.itemUnPackedSize = itemUnPackedSize;
            this.itemDateTime = itemDateTime;
            this.folder = folder;
        }

        public String getItemPath() {
            return itemPath;
        }

        public long getItemUnPackedSize() {
            return itemUnPackedSize;
        }

        public String getItemDateTime() {
            return itemDateTime;
        }

        public boolean isFolder() {
            return folder;
        }
    }
}
