/*
 * Reacts to repository-created and repository-forked events by choosing a template repository and
 * passing it, with the target repo, to the delayed job scheduler, which populates the repo later.
 * Both handlers first require validateLicense to report no error; otherwise they only log. For a
 * new repo the template comes from the shared context; for a fork, findTemplateFor picks either
 * the origin itself or the origin's own template.
 */
package ch.callavan.stash.templates.repocreate

import ch.callavan.stash.templates.Logging
import ch.callavan.stash.templates.Utils.getRepositorySafely
import ch.callavan.stash.templates.chosentmpl.ChosenTemplateInfoDao
import ch.callavan.stash.templates.license.LicenseChecker
import ch.callavan.stash.templates.pluginsettings.project.db.{ProjectSettingsDao, ProjectSettingsEntity, ProjectTemplatesDao}
import ch.callavan.stash.templates.RepoTemplatesContext
import com.atlassian.bitbucket.event.repository.{RepositoryCreatedEvent, RepositoryForkedEvent}
import com.atlassian.bitbucket.project.{Project, ProjectService}
import com.atlassian.bitbucket.repository.{Repository, RepositoryService}
import com.atlassian.bitbucket.user.SecurityService
import com.atlassian.event.api.EventListener

/**
  * The listener has two purposes:
  *
  * 1. populate a newly created repo with files from a template
  * 2. populate a forked repo with files from a template
  **/
class OnRepositoryCreatedListener(licenseChecker: LicenseChecker,
                                  projectTemplatesDao: ProjectTemplatesDao,
                                  projectService: ProjectService,
                                  chosenTemplateInfoDao: ChosenTemplateInfoDao,
                                  implicit val repositoryService: RepositoryService,
                                  implicit val securityService: SecurityService,
                                  projectSettingsDao: ProjectSettingsDao,
                                  delayedRepoCreateJobScheduler: DelayedRepoCreateJobScheduler,
                                  repoTemplatesContext: RepoTemplatesContext) extends Logging {

  @EventListener
  def onRepositoryCreated(evt: RepositoryCreatedEvent): Unit = {
    // A Some result means the license is invalid, so the event is only logged and no template is
    // applied.
    licenseChecker.validateLicense match {
      case Some(licenseError) =>
        log.error(s"REPOTEMPLATES: template handling disabled due to license error: ${licenseError.reason}")
      case None =>
        val newRepo = evt.getRepository

        // None means no template applies to this repo; that case is only logged at debug level.
        repoTemplatesContext.getTemplateForNewRepo(newRepo) match {
          case Some(repoTemplate) =>
            val chosenTemplate =
              // The chosen-template record is fetched or created before scheduling, and its
              // isGlobalTemplate flag is what the scheduler receives.
              chosenTemplateInfoDao.getOrCreateForNewRepo(newRepo.getProject, newRepo.getName, repoTemplate)

            delayedRepoCreateJobScheduler.runDelayedRepoTemplateProcess(
              repoTemplate, newRepo, chosenTemplate.isGlobalTemplate)
          case _ =>
            log.debug(s"REPOTEMPLATES: no template is used for ${newRepo.getName}")
        }
    }
  }

  @EventListener
  def onRepositoryForked(evt: RepositoryForkedEvent): Unit = {
    licenseChecker.validateLicense match {
      case Some(licenseError) =>
        log.error(s"REPOTEMPLATES: template handling disabled due to license error: ${licenseError.reason}")
      case None =>
        val forkedRepo = evt.getRepository

        // Settings come from the origin's project, not the fork's; a null origin or missing
        // settings yields None, which falls through to the ignore branch.
        val projectSettings = Option(forkedRepo.getOrigin)
          .flatMap(originRepo => projectSettingsDao.get(originRepo.getProject))

        projectSettings match {
          case Some(ps) if ps.isForkTemplateSyncEnabled =>
            // The template id from findTemplateFor is resolved to a Repository; if either step
            // gives None, nothing is assigned or scheduled.
            val template = Option(forkedRepo.getOrigin).flatMap(findTemplateFor(_)
              .flatMap(repoTemplateId => getRepositorySafely(repoTemplateId)(repositoryService, securityService)))
            template.foreach { t =>
              log.info(s"REPOTEMPLATES: assigning template ${t.getName} to forked repository ${forkedRepo.getName}")

              chosenTemplateInfoDao.updateTemplate(forkedRepo, template)

              // Forks are always scheduled with isGlobal = false, even when the origin was
              // templated from a global template.
              delayedRepoCreateJobScheduler.runDelayedRepoTemplateProcess(t, forkedRepo, isGlobal = false)
            }
          case _ =>
            log.info("REPOTEMPLATES: ignore fork because sync feature is disabled")
        }
    }
  }

  /**
    * Lookup the correct template to use for the repo being forked from.
    *
    * Possible results:
    *
    * 1. repo is the default repo template for the project
    * 2. repo is templated from a global template
    * 3. repo is templated from a project template
    * 4. repo is not using a template at the moment
    **/
  private def findTemplateFor(originRepo: Repository): Option[Int] = {
    // True only when the settings' project has a template flagged default whose repo id equals the
    // origin's id; an unknown project id gives false.
    def isDefaultRepo(settings: ProjectSettingsEntity): Boolean = {
      val defaultTemplate = Option(projectService.getById(settings.getProjectId))
        .flatMap { project: Project =>
          projectTemplatesDao.findBy(project)
            .find(_.isDefaultTemplate)
            .filter(_.getRepoTemplateId == originRepo.getId)
        }

      defaultTemplate.isDefined
    }

    // True when at least one repository records the origin as its template.
    def isUsedAsTemplate: Boolean = {
      chosenTemplateInfoDao.findAllReposUsingTemplate(originRepo).nonEmpty
    }

    projectSettingsDao
      .get(originRepo.getProject)
      .flatMap { settings: ProjectSettingsEntity =>

        // Example: if the origin is its project's default template or serves as a template for
        // others, the fork gets the origin's id; if the origin was created from template 7, the
        // fork gets 7; if the origin has no recorded template, the result is None.
        if (isDefaultRepo(settings) || isUsedAsTemplate) {
          // use origin repo as template for the fork
          Option(originRepo.getId)
        } else {
          // use the repo template which was used for the origin repo as template
          chosenTemplateInfoDao.findByAssociatedRepo(originRepo).map(_.getRepoTemplateId)
        }

      }
  }

}
