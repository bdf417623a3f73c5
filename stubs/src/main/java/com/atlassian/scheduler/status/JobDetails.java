// Stand-in for the scheduler API: a scheduled job.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import java.util.Date;

public class JobDetails {
    private final JobId jobId;
    private final JobConfig config;
    private final Date nextRunTime;

    public JobDetails(JobId jobId, JobConfig config, Date nextRunTime) { this.jobId = jobId; this.config = config; this.nextRunTime = nextRunTime; }
    public JobId getJobId() { return jobId; }
    public JobConfig getJobConfig() { return config; }
    public Date getNextRunTime() { return nextRunTime; }
}
