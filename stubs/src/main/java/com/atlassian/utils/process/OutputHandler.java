// Stand-in for the process library: takes a process's standard output.
package com.atlassian.utils.process;

import java.io.InputStream;

public interface OutputHandler {
    void process(InputStream output);
}
