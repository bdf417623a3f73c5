// Stand-in for the host's Java API: hooks and their state per scope.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.scope.Scope;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface RepositoryHookService {
    Page<RepositoryHook> search(RepositoryHookSearchRequest request, PageRequest pageRequest);
    RepositoryHook getByKey(Scope scope, String hookKey);
    RepositoryHookSettings getSettings(GetRepositoryHookSettingsRequest request);
    RepositoryHook enable(EnableRepositoryHookRequest request);
    RepositoryHook disable(DisableRepositoryHookRequest request);
    void delete(DeleteRepositoryHookRequest request);
}
