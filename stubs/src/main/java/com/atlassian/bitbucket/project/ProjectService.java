// Stand-in for the host's Java API: project lookup.
package com.atlassian.bitbucket.project;

public interface ProjectService {
    Project getById(int id);
    Project getByKey(String key);
}
