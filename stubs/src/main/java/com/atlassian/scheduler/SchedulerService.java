// Stand-in for the scheduler API: job runners and their jobs.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

public interface SchedulerService {
    void registerJobRunner(JobRunnerKey key, JobRunner runner);
    void unregisterJobRunner(JobRunnerKey key);
    void scheduleJob(JobId jobId, JobConfig config) throws SchedulerServiceException;
    void unscheduleJob(JobId jobId);
    JobDetails getJobDetails(JobId jobId);
}
