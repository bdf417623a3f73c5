// Stand-in for the host's Java API: access keys of repositories.
package com.atlassian.bitbucket.ssh;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface SshAccessKeyService {
    Page<SshAccessKey> search(SshAccessKeySearchRequest request, PageRequest pageRequest);
    SshAccessKey set(SetSshAccessKeyRequest request);
    void revoke(int keyId, Repository repository);
}
