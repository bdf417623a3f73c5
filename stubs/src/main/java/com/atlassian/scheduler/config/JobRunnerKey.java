// Stand-in for the scheduler API: a job runner's key.
package com.atlassian.scheduler.config;

public final class JobRunnerKey {
    private final String key;

    private JobRunnerKey(String key) { this.key = key; }
    public static JobRunnerKey of(String key) { return new JobRunnerKey(key); }
    public boolean equals(Object o) { return o instanceof JobRunnerKey && ((JobRunnerKey) o).key.equals(key); }
    public int hashCode() { return key.hashCode(); }
    public String toString() { return key; }
}
