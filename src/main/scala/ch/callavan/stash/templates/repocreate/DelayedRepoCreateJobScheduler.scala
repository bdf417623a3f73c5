/*
 * Defers the template process for a new repository to a one-shot scheduled job instead of running
 * it inline. The job runs about three seconds later, on one node of the cluster. Its parameters
 * hold the current user's name, the new repository's id and the template's id, using keys defined
 * in OnRepoCreateJobRunner. Scheduling errors are logged and not rethrown.
 */
package ch.callavan.stash.templates.repocreate

import java.util.{Calendar, Date}

import ch.callavan.stash.templates.Logging
import com.atlassian.bitbucket.auth.AuthenticationContext
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.scheduler.config.{JobConfig, JobId, RunMode, Schedule}
import com.atlassian.scheduler.{SchedulerService, SchedulerServiceException}

import scala.collection.JavaConversions._

class DelayedRepoCreateJobScheduler(authenticationContext: AuthenticationContext,
                                    schedulerService: SchedulerService) extends Logging {

  /**
   * Needs an authenticated current user, because createJobConfig reads that user's name.
   */
  def runDelayedRepoTemplateProcess(templateRepo: Repository, newRepo: Repository, isGlobal: Boolean) {

    val jobConfig = createJobConfig(templateRepo, newRepo, isGlobal)

    try {
      schedulerService.scheduleJob(
        JobId.of(OnRepoCreateJobRunner.OnRepoCreateJobKeyPrefix + newRepo.getId),
        jobConfig)
    } catch {
      case e: SchedulerServiceException =>
        log.error("REPOTEMPLATES: Unable to schedule repository template job", e)
    }
  }

  private def createJobConfig(templateRepo: Repository, newRepo: Repository, isGlobal: Boolean): JobConfig = {
    import OnRepoCreateJobRunner._

    JobConfig.forJobRunnerKey(OnRepoCreateJobRunnerKey)
      .withSchedule(Schedule.runOnce(getDelayedJobStartTime))
      .withParameters(Map[String, java.io.Serializable](
        CurrentStashUserName -> authenticationContext.getCurrentUser.getName,
        NewRepoIdParameter -> newRepo.getId.toString
      ) + ((if (isGlobal) GlobalTemplateIdParameter else TemplateRepoIdParameter) -> templateRepo.getId.toString))
      .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
  }

  private def getDelayedJobStartTime: Date = {
    // For example, a call at 10:00:00 gives a start time of 10:00:03.
    val c = Calendar.getInstance
    c.setTime(new Date)
    // start the job 3 seconds from now
    c.add(Calendar.SECOND, 3)

    c.getTime
  }

}
