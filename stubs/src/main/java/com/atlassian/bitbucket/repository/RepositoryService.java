// Stand-in for the host's Java API: repositories.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface RepositoryService {
    Repository create(RepositoryCreateRequest request);
    Repository getById(int id);
    Repository getBySlug(String projectKey, String slug);
    Page<Repository> search(RepositorySearchRequest request, PageRequest pageRequest);
    Repository update(RepositoryUpdateRequest request);
}
