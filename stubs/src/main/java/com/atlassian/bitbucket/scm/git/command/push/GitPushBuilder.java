// Stand-in for the host's Java API: builds "git push <repository> <refspecs>".
package com.atlassian.bitbucket.scm.git.command.push;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.scm.git.command.GitScmCommandBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public class GitPushBuilder extends GitScmCommandBuilder {
    private final List<String> refspecs = new ArrayList<>();
    private Repository repository;

    public GitPushBuilder(Function<Repository, File> gitDirectories, File workingDirectory) { super(gitDirectories, workingDirectory); }

    public GitPushBuilder refspecs(String... values) {
        refspecs.addAll(Arrays.asList(values));
        return this;
    }

    public GitPushBuilder repository(Repository value) {
        repository = value;
        return this;
    }

    @Override
    protected List<String> commandArguments() {
        List<String> all = new ArrayList<>();
        all.add("push");
        all.add(gitDirectories.apply(repository).getAbsolutePath());
        all.addAll(refspecs);
        all.addAll(arguments);
        return all;
    }
}
