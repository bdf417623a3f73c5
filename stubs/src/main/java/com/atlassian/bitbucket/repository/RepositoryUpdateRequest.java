// Stand-in for the host's Java API: changes to a repository.
package com.atlassian.bitbucket.repository;

public class RepositoryUpdateRequest {
    private final Repository repository;
    private final boolean forkable;
    private final boolean publiclyAccessible;

    private RepositoryUpdateRequest(Builder b) { repository = b.repository; forkable = b.forkable; publiclyAccessible = b.publiclyAccessible; }
    public Repository getRepository() { return repository; }
    public boolean isForkable() { return forkable; }
    public boolean isPublic() { return publiclyAccessible; }

    public static class Builder {
        private final Repository repository;
        private boolean forkable;
        private boolean publiclyAccessible;

        /**
         * The builder starts from the repository's current forkable and public flags, so a flag
         * left unset keeps its value. It carries nothing else, while Bitbucket's update request
         * also has the name and description, so a rename cannot be expressed with this stub.
         */
        public Builder(Repository repository) {
            this.repository = repository;
            forkable = repository.isForkable();
            publiclyAccessible = repository.isPublic();
        }
        public Builder forkable(boolean value) { forkable = value; return this; }
        public Builder publiclyAccessible(boolean value) { publiclyAccessible = value; return this; }
        public RepositoryUpdateRequest build() { return new RepositoryUpdateRequest(this); }
    }
}
