// Stand-in for the host's Java API: a built Git command; call() runs the real git, hands its
// output to the handler and returns the handler's result. A failing git is an error with its message.
package com.atlassian.bitbucket.scm.git.command;

import com.atlassian.bitbucket.scm.CommandOutputHandler;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GitCommand<T> {
    private final File workingDirectory;
    private final Map<String, String> environment;
    private final List<String> arguments;
    private final CommandOutputHandler<T> handler;
    private long timeoutSeconds = 600;

    public GitCommand(File workingDirectory, Map<String, String> environment, List<String> arguments, CommandOutputHandler<T> handler) {
        this.workingDirectory = workingDirectory;
        this.environment = environment;
        this.arguments = arguments;
        this.handler = handler;
    }

    public void setExecutionTimeout(long seconds) { timeoutSeconds = seconds; }

    public T call() {
        byte[] output = run(workingDirectory, environment, arguments, timeoutSeconds);
        if (handler == null) {
            return null;
        }
        handler.process(new ByteArrayInputStream(output));
        return handler.getOutput();
    }

    /** Runs git with the arguments and gives its standard output. */
    public static byte[] run(File directory, Map<String, String> environment, List<String> arguments, long timeoutSeconds) {
        List<String> command = new ArrayList<>();
        // Runs whichever git the PATH finds first, while the host runs the git executable it is
        // configured to use.
        command.add("git");
        command.addAll(arguments);
        File errors = null;
        try {
            errors = File.createTempFile("git", ".err");
            ProcessBuilder builder = new ProcessBuilder(command).directory(directory).redirectError(errors);
            builder.environment().putAll(environment);
            Process process = builder.start();
            process.getOutputStream().close();
            byte[] output = process.getInputStream().readAllBytes();
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IllegalStateException(command + " timed out");
            }
            if (process.exitValue() != 0) {
                throw new IllegalStateException(command + " failed: " + new String(Files.readAllBytes(errors.toPath()), StandardCharsets.UTF_8).trim());
            }
            return output;
        } catch (IOException e) {
            throw new IllegalStateException(command + " failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(command + " interrupted", e);
        } finally {
            if (errors != null) {
                errors.delete();
            }
        }
    }
}
