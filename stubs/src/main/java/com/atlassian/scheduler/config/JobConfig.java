// Stand-in for the scheduler API: what a job runs with.
package com.atlassian.scheduler.config;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class JobConfig {
    private final JobRunnerKey jobRunnerKey;
    private Schedule schedule = Schedule.runOnce(null);
    private Map<String, Serializable> parameters = Collections.emptyMap();

    private JobConfig(JobRunnerKey jobRunnerKey) { this.jobRunnerKey = jobRunnerKey; }
    public static JobConfig forJobRunnerKey(JobRunnerKey key) { return new JobConfig(key); }
    public JobConfig withSchedule(Schedule value) { schedule = value; return this; }
    public JobConfig withParameters(Map<String, Serializable> values) { parameters = Collections.unmodifiableMap(new HashMap<>(values)); return this; }
    /**
     * The run mode is ignored here, unlike the scheduler API, whose JobConfig keeps it.
     */
    public JobConfig withRunMode(RunMode value) { return this; }
    public JobRunnerKey getJobRunnerKey() { return jobRunnerKey; }
    public Schedule getSchedule() { return schedule; }
    public Map<String, Serializable> getParameters() { return parameters; }
}
