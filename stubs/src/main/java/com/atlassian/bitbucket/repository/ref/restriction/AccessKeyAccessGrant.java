// Stand-in for the host's Java API: an access key exempted from a restriction.
package com.atlassian.bitbucket.repository.ref.restriction;

import com.atlassian.bitbucket.ssh.SshAccessKey;

public class AccessKeyAccessGrant implements AccessGrant {
    private final SshAccessKey accessKey;

    public AccessKeyAccessGrant(SshAccessKey accessKey) { this.accessKey = accessKey; }
    public SshAccessKey getAccessKey() { return accessKey; }
}
