// Stand-in for the host's Java API: refs of a repository.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface RefService {
    Page<Branch> getBranches(RepositoryBranchesRequest request, PageRequest pageRequest);
    Branch getDefaultBranch(Repository repository);
    void setDefaultBranch(Repository repository, String branchId);
    Ref resolveRef(ResolveRefRequest request);
}
