// Stand-in for the host's Java API: taken by a constructor, never called.
package com.atlassian.bitbucket.server;

public interface ApplicationPropertiesService {
}
