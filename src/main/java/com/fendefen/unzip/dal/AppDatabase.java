package com.fendefen.unzip.dal;

import androidx.room.B_2;

/**
 * Jobs database with a single Job table, reached through JobAccessObject.
 */
public abstract class AppDatabase extends B_2 {
    public static final String Name = "jobs.db";

    public abstract JobDataAccessObject JobAccessObject();
}
