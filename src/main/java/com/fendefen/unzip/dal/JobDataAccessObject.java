/*
 * Declares the job store operations: list all, insert, update, delete and look up by ID.
 */
package com.fendefen.unzip.dal;

import com.fendefen.unzip.models.Job;

import java.util.List;

public interface JobDataAccessObject {
    List<Job> getAll();

    void insert(Job job);

    void update(Job job);

    void delete(Job job);

    Job get(String ID);
}
