/*
 * The four kinds of progress update. Ordinals follow declaration order, so reordering changes
 * their values.
 */
package com.fendefen.unzip.nativeCompression.models;

public enum UpdateType {
    UPDATE_TYPE_ERROR,
    UPDATE_TYPE_COMPRESSION_RATIO,
    UPDATE_TYPE_CURRENT_FILE,
    UPDATE_TYPE_PROGRESS_PERCENTAGE,
}
