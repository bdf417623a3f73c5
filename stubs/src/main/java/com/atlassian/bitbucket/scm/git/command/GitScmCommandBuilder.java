// Stand-in for the host's Java API: one builder for the Git commands the plugin runs (clone, config,
// reset, push, any command); it collects git's arguments and builds a GitCommand that runs them.
package com.atlassian.bitbucket.scm.git.command;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.scm.CommandOutputHandler;
import com.atlassian.bitbucket.scm.git.command.push.GitPushBuilder;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class GitScmCommandBuilder {
    protected final Function<Repository, File> gitDirectories;
    protected final List<String> arguments = new ArrayList<>();
    protected final Map<String, String> environment = new HashMap<>();
    protected File workingDirectory;

    public GitScmCommandBuilder(Function<Repository, File> gitDirectories, File workingDirectory) {
        this.gitDirectories = gitDirectories;
        this.workingDirectory = workingDirectory;
    }

    @Override
    public GitScmCommandBuilder clone() { return command("clone"); }
    public GitScmCommandBuilder bare() { return argument("--bare"); }
    public GitScmCommandBuilder normal() { return this; }
    public GitScmCommandBuilder origin(Repository repository) { return argument(gitDirectories.apply(repository).getAbsolutePath()); }
    public GitScmCommandBuilder directory(Path directory) { return argument(directory.toAbsolutePath().toString()); }
    public GitScmCommandBuilder config() { return command("config"); }
    public GitScmCommandBuilder set(String name, String value) { return argument(name).argument(value); }
    public GitScmCommandBuilder reset() { return command("reset"); }
    public GitScmCommandBuilder commit(String commitId) { return argument(commitId); }
    public GitScmCommandBuilder hard() { return argument("--hard"); }
    public GitPushBuilder push() { return new GitPushBuilder(gitDirectories, workingDirectory); }

    public GitScmCommandBuilder command(String command) { return argument(command); }

    public GitScmCommandBuilder argument(String argument) {
        arguments.add(argument);
        return this;
    }

    public GitScmCommandBuilder workingDirectory(String directory) {
        workingDirectory = new File(directory);
        return this;
    }

    public GitScmCommandBuilder withEnvironment(String name, String value) {
        environment.put(name, value);
        return this;
    }

    public GitCommand<Void> build() {
        return build(null);
    }

    public <T> GitCommand<T> build(CommandOutputHandler<T> handler) {
        return new GitCommand<>(workingDirectory, environment, commandArguments(), handler);
    }

    protected List<String> commandArguments() { return arguments; }
}
