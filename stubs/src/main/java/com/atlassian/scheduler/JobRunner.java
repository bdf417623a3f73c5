// Stand-in for the scheduler API: runs the jobs of one runner key.
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
