// Stand-in for the scheduler API: a job could not be scheduled.
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception {
    public SchedulerServiceException(String message, Throwable cause) { super(message, cause); }
}
