/*
 * Tests the reset-settings jobs. The run-now endpoint schedules a one-off job keyed by
 * ResetSettingsJobRunNowKeyPrefix plus the project ID, and that job's runner refuses to work
 * without a licence. ResetSettingsJobManager creates a cron job keyed by
 * ResetSettingsCronJobKeyPrefix only when the feature is enabled and a cron expression is set.
 */
package ch.callavan.stash.templates

import ch.callavan.stash.templates.job.ResetSettingsJobManager
import ch.callavan.stash.templates.job.ResetSettingsJobRunner._
import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsDao
import com.atlassian.scheduler.config.JobId
import org.junit.Assert._
import org.junit.{Before, Test}

class ResetSettingsTest extends HostFixture {

  @Before def project(): Unit = Seq("project P", "project Q").foreach(cmd)

  /**
   * Calling .get on a missing value throws, so this helper works only after saveSettings for that
   * project.
   */
  private def settingsOf(key: String) = host.wired(classOf[ProjectSettingsDao]).get(project(key)).get

  @Test def runNowSchedulesTheResetWhoseRunnerIsLicenceGated(): Unit = {
    saveSettings("P", settingsJson())
    val projectId = project("P").getId

    // A 200 answer means the job was scheduled. The runner's licence refusal is read afterwards
    // from the recorded job response.
    assertEquals(200, rest("POST", "run-now", s"""{"projectId":$projectId}""").status)

    val response = jobResponse(ResetSettingsJobRunNowKeyPrefix + projectId)
    assertFalse(response.isSuccess)
    assertEquals("Repository templates has no licence. Please install one.", response.getMessage)
    assertEquals("""{"error":"No project found with ID 999"}""", rest("POST", "run-now", """{"projectId":999}""").body)
    // Q exists but has no saved settings, which gives a different error from the unknown ID 999.
    assertEquals("""{"error":"No project settings found"}""", rest("POST", "run-now", s"""{"projectId":${project("Q").getId}}""").body)
    // PROJECT_READ is not enough: alice still gets 401.
    Seq("user alice", "grant alice PROJECT_READ P").foreach(cmd)
    assertEquals(401, rest("POST", "run-now", s"""{"projectId":$projectId}""", user = "alice").status)
  }

  @Test def resetJobsAreScheduledOnlyWhileTheFeatureIsOnAndACronIsSet(): Unit = {
    val manager = host.wired(classOf[ResetSettingsJobManager])
    def cronJob(key: String) = host.scheduler.getJobDetails(JobId.of(ResetSettingsCronJobKeyPrefix + project(key).getId))
    saveSettings("P", settingsJson(cron = "0 0 3 * * ?"))
    manager.scheduleResetCronJob(settingsOf("P"))
    // The saved cron expression reaches the scheduled job unchanged.
    assertEquals("0 0 3 * * ?", cronJob("P").getJobConfig.getSchedule.getCronExpression)
    manager.unscheduleResetJob(settingsOf("P"))
    assertNull(cronJob("P"))

    // Settings without a cron expression produce no cron job.
    saveSettings("Q", settingsJson())
    manager.scheduleResetCronJob(settingsOf("Q"))
    assertNull(cronJob("Q"))
    // With the feature disabled, neither a cron job nor a run-now job is created, and no job
    // response is recorded.
    saveSettings("P", settingsJson(enabled = false, cron = "0 0 3 * * ?"))
    manager.scheduleResetCronJob(settingsOf("P"))
    manager.scheduleResetJobNow(settingsOf("P"))
    assertNull(cronJob("P"))
    assertNull(host.scheduler.getJobDetails(JobId.of(ResetSettingsJobRunNowKeyPrefix + project("P").getId)))
    assertNull(host.scheduler.getLastResponse(JobId.of(ResetSettingsJobRunNowKeyPrefix + project("P").getId)))
  }
}
