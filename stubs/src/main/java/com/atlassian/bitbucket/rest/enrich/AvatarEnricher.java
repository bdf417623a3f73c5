// Stand-in for the host's Java API: puts avatar URLs on REST objects.
package com.atlassian.bitbucket.rest.enrich;

import com.atlassian.bitbucket.avatar.AvatarRequest;

public interface AvatarEnricher {
    void enrich(Object restObject, AvatarRequest request);
}
