// Stand-in for the host's Java API: what a new service user is made with.
package com.atlassian.bitbucket.user;

public class ServiceUserCreateRequest {
    private final String displayName;

    private ServiceUserCreateRequest(String displayName) { this.displayName = displayName; }
    public String getDisplayName() { return displayName; }

    public static class Builder {
        private String displayName;

        public Builder displayName(String value) { displayName = value; return this; }
        public ServiceUserCreateRequest build() { return new ServiceUserCreateRequest(displayName); }
    }
}
