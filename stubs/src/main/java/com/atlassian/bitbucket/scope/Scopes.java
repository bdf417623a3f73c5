// Stand-in for the host's Java API: scope factories.
package com.atlassian.bitbucket.scope;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;

public class Scopes {
    public static ProjectScope project(Project project) { return new ProjectScope(project); }
    public static RepositoryScope repository(Repository repository) { return new RepositoryScope(repository); }
}
