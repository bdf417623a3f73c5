// Stand-in for the process library: a process's output could not be handled.
package com.atlassian.utils.process;

public class ProcessException extends RuntimeException {
    public ProcessException(Throwable cause) { super(cause); }
}
