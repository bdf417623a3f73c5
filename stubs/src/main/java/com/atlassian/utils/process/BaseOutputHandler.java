// Stand-in for the process library: base of output handlers.
package com.atlassian.utils.process;

public abstract class BaseOutputHandler implements OutputHandler {
}
