// Stand-in for the host's Java API: logger levels.
package com.atlassian.bitbucket.log;

public interface LoggingService {
    String getLevel(String loggerName);
    void setLevel(String loggerName, String level);
}
