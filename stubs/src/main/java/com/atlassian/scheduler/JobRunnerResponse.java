// Stand-in for the scheduler API: how a job run ended.
package com.atlassian.scheduler;

public class JobRunnerResponse {
    private final boolean success;
    private final String message;

    private JobRunnerResponse(boolean success, String message) { this.success = success; this.message = message; }
    public static JobRunnerResponse success(String message) { return new JobRunnerResponse(true, message); }
    public static JobRunnerResponse failed(String message) { return new JobRunnerResponse(false, message); }
    public static JobRunnerResponse failed(Throwable cause) { return new JobRunnerResponse(false, String.valueOf(cause)); }
    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public String toString() { return (success ? "success: " : "failed: ") + message; }
}
