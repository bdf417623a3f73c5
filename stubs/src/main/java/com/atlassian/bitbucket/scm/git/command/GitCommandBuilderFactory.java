// Stand-in for the host's Java API: builders of Git commands.
package com.atlassian.bitbucket.scm.git.command;

import com.atlassian.bitbucket.repository.Repository;

public interface GitCommandBuilderFactory {
    /** A builder whose working directory is the host's own. */
    GitScmCommandBuilder builder();
    /** A builder whose working directory is the repository's Git directory. */
    GitScmCommandBuilder builder(Repository repository);
}
