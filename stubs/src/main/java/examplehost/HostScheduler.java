// Host stand-in: the scheduler; runs each job for real on a background thread at its time (once at a date,
// or by a quartz cron expression, rescheduled after each run), with no current user, and logs the response.
package examplehost;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostScheduler implements SchedulerService {
    private static final Logger log = LoggerFactory.getLogger(HostScheduler.class);
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, JobDetails> jobs = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();
    private final Map<JobId, JobRunnerResponse> responses = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public void registerJobRunner(JobRunnerKey key, JobRunner runner) { runners.put(key, runner); }

    public void unregisterJobRunner(JobRunnerKey key) { runners.remove(key); }

    public boolean hasJobRunner(JobRunnerKey key) { return runners.containsKey(key); }

    public synchronized void scheduleJob(JobId jobId, JobConfig config) throws SchedulerServiceException {
        Date next;
        try {
            next = nextRun(config, new Date());
        } catch (ParseException e) {
            throw new SchedulerServiceException("Invalid cron expression " + config.getSchedule().getCronExpression(), e);
        }
        unscheduleJob(jobId);
        at(jobId, config, next);
    }

    private static Date nextRun(JobConfig config, Date after) throws ParseException {
        String cron = config.getSchedule().getCronExpression();
        if (cron != null) {
            return new CronExpression(cron).getNextValidTimeAfter(after);
        }
        return config.getSchedule().getRunOnce() == null ? after : config.getSchedule().getRunOnce();
    }

    private void at(JobId jobId, JobConfig config, Date next) {
        jobs.put(jobId, new JobDetails(jobId, config));
        futures.put(jobId, executor.schedule(() -> run(jobId, config), Math.max(0, next.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS));
    }

    private void run(JobId jobId, JobConfig config) {
        JobRunner runner = runners.get(config.getJobRunnerKey());
        JobRunnerResponse response;
        try {
            response = runner == null ? JobRunnerResponse.failed("No job runner registered for " + config.getJobRunnerKey())
                    : runner.runJob(new JobRunnerRequest(jobId, config));
        } catch (RuntimeException e) {
            response = JobRunnerResponse.failed(e);
        }
        log.info("Job {}: {}", jobId, response);
        synchronized (this) {
            responses.put(jobId, response);
            jobs.remove(jobId);
            futures.remove(jobId);
            if (config.getSchedule().getCronExpression() != null) {
                try {
                    at(jobId, config, nextRun(config, new Date()));
                } catch (ParseException e) {
                    log.error("Job {} not rescheduled", jobId, e);
                }
            }
        }
    }

    public synchronized void unscheduleJob(JobId jobId) {
        ScheduledFuture<?> future = futures.remove(jobId);
        if (future != null) {
            future.cancel(false);
        }
        jobs.remove(jobId);
    }

    public JobDetails getJobDetails(JobId jobId) { return jobs.get(jobId); }

    /** The response of the job's last run, or null. */
    public JobRunnerResponse getLastResponse(JobId jobId) { return responses.get(jobId); }

    public void shutdown() { executor.shutdownNow(); }
}
