/*
 * Reacts to project deletion events by clearing that project's plugin state, if it had any.
 */
package ch.callavan.stash.templates.pluginsettings.project

import com.atlassian.bitbucket.event.project.ProjectDeletedEvent
import com.atlassian.event.api.EventListener
import ch.callavan.stash.templates.Logging
import ch.callavan.stash.templates.job.ResetSettingsJobManager
import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsDao

class ProjectDeletionHandler(
    projectSettingsDao: ProjectSettingsDao,
    resetSettingsJobManager: ResetSettingsJobManager) extends Logging {

  @EventListener
  def onProjectDeleted(evt: ProjectDeletedEvent): Unit = {
    // Nothing happens for projects without stored settings. The reset job is unscheduled from the
    // loaded settings before those settings are deleted.
    projectSettingsDao.get(evt.getProject).foreach(settings => {
      resetSettingsJobManager.unscheduleResetJob(settings)
      projectSettingsDao.deleteSettingsFor(evt.getProject)
    })
  }

}
