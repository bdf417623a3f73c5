// Stand-in for the host's Java API: asks for one ref of a repository.
package com.atlassian.bitbucket.repository;

public class ResolveRefRequest {
    private final Repository repository;
    private final String refId;

    private ResolveRefRequest(Repository repository, String refId) { this.repository = repository; this.refId = refId; }
    public Repository getRepository() { return repository; }
    public String getRefId() { return refId; }

    public static class Builder {
        private final Repository repository;
        private String refId;

        public Builder(Repository repository) { this.repository = repository; }
        public Builder refId(String value) { refId = value; return this; }
        public ResolveRefRequest build() { return new ResolveRefRequest(repository, refId); }
    }
}
