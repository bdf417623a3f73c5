// Stand-in for the scheduler API: when a job runs, once at a date or by a cron expression.
package com.atlassian.scheduler.config;

import java.util.Date;

public final class Schedule {
    private final Date runOnce;
    private final String cronExpression;

    private Schedule(Date runOnce, String cronExpression) { this.runOnce = runOnce; this.cronExpression = cronExpression; }
    public static Schedule runOnce(Date date) { return new Schedule(date, null); }
    public static Schedule forCronExpression(String expression) { return new Schedule(null, expression); }
    public Date getRunOnce() { return runOnce; }
    public String getCronExpression() { return cronExpression; }
}
