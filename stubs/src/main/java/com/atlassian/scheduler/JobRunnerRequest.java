// Stand-in for the scheduler API: the job being run.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

public class JobRunnerRequest {
    private final JobId jobId;
    private final JobConfig jobConfig;

    public JobRunnerRequest(JobId jobId, JobConfig jobConfig) { this.jobId = jobId; this.jobConfig = jobConfig; }
    public JobId getJobId() { return jobId; }
    public JobConfig getJobConfig() { return jobConfig; }
}
