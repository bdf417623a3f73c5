// Stand-in for the scheduler API: a job's id.
package com.atlassian.scheduler.config;

public final class JobId {
    private final String id;

    private JobId(String id) { this.id = id; }
    public static JobId of(String id) { return new JobId(id); }
    public boolean equals(Object o) { return o instanceof JobId && ((JobId) o).id.equals(id); }
    public int hashCode() { return id.hashCode(); }
    public String toString() { return id; }
}
