// Stand-in for the scheduler API: a scheduled job.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

public class JobDetails {
    private final JobId jobId;
    private final JobConfig config;

    public JobDetails(JobId jobId, JobConfig config) { this.jobId = jobId; this.config = config; }
    public JobId getJobId() { return jobId; }
    public JobConfig getJobConfig() { return config; }
}
