/*
 * Keeps template data consistent with repository deletion. When a deletion is requested, it
 * cancels the request if the repository still backs a global template or any project template, and
 * gives a localized reason. After the deletion, it removes the synced-repo and chosen-template
 * records for the repository and logs each removal that happened.
 */
package ch.callavan.stash.templates

import ch.callavan.stash.templates.chosentmpl.ChosenTemplateInfoDao
import ch.callavan.stash.templates.pluginsettings.global.db.GlobalTemplatesDao
import ch.callavan.stash.templates.pluginsettings.project.db.{ProjectTemplatesDao, SyncRepoDao}
import com.atlassian.bitbucket.event.repository.{RepositoryDeletedEvent, RepositoryDeletionRequestedEvent}
import com.atlassian.bitbucket.i18n.{I18nKey, I18nService}
import com.atlassian.bitbucket.project.ProjectService
import com.atlassian.event.api.EventListener

class RepositoryDeletionListener(
    chosenTemplateInfoDao: ChosenTemplateInfoDao,
    projectTemplatesDao: ProjectTemplatesDao,
    syncRepoDao: SyncRepoDao,
    globalTemplatesDao: GlobalTemplatesDao,
    projectService: ProjectService,
    i18nService: I18nService)
  extends Logging {

  @EventListener
  def onRepositoryDeleted(evt: RepositoryDeletedEvent): Unit = {
    val deletedRepo = evt.getRepository

    // cleanup returns whether records were removed, so the log line appears only when something
    // changed.
    if (syncRepoDao.cleanup(deletedRepo)) {
      log.info(s"REPOTEMPLATES: Deleted synced repo template information for repository ${deletedRepo.getName}.")
    }

    if (chosenTemplateInfoDao.cleanup(deletedRepo)) {
      log.info(s"REPOTEMPLATES: Deleted chosen template information for repository ${deletedRepo.getName}.")
    }
  }

  @EventListener
  def preventTemplateDeletionWhenStillReferenced(evt: RepositoryDeletionRequestedEvent): Unit = {
    val repoToDelete = evt.getRepository

    // A global template using this repository cancels the deletion with a message naming the
    // repository.
    globalTemplatesDao.findGlobalTemplateUsing(repoToDelete).foreach { globalTemplate =>
      val i18nKey = new I18nKey("templates4stash.settings.globaltemplate.deletion.warning", repoToDelete.getName)
      evt.cancel(i18nService.getKeyedText(i18nKey))
    }

    // This check runs even after a global match. Each project template using the repository adds
    // its own cancellation, whose message also names the owning project.
    projectTemplatesDao.findBy(repoToDelete).foreach { template =>
      val project = projectService.getById(template.getProjectId)
      val i18nKey = new I18nKey("templates4stash.settings.projecttemplate.deletion.warning", repoToDelete.getName,
        project.getName)
      evt.cancel(i18nService.getKeyedText(i18nKey))
    }
  }

}
