/*
 * Returns the given PendingIntent flags with FLAG_IMMUTABLE also set.
 */
package com.fendefen.unzip.helpers;

import android.app.PendingIntent;

public class PendingIntentHelper {
    public static int getImmutable(int flags) {
        return flags | PendingIntent.FLAG_IMMUTABLE;
    }
}
