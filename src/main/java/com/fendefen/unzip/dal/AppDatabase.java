/*
 * Declares the Room database that stores jobs and supplies their data access object.
 */
package com.fendefen.unzip.dal;

import androidx.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {
    public static final String Name = "jobs.db";

    public abstract JobDataAccessObject JobAccessObject();
}
