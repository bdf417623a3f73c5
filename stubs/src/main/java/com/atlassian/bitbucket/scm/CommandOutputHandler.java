// Stand-in for the host's Java API: turns a command's output into its result.
package com.atlassian.bitbucket.scm;

import com.atlassian.utils.process.OutputHandler;

public interface CommandOutputHandler<T> extends OutputHandler {
    T getOutput();
}
