/*
 * Follows a repository into another project. When a modification event shows that the project id
 * changed, the project template stored for the repository under its old project is moved to the
 * new project, and the move is logged. Other modifications, such as a rename within one project,
 * change nothing.
 */
package ch.callavan.stash.templates

import ch.callavan.stash.templates.pluginsettings.project.db.ProjectTemplatesDao
import ch.callavan.stash.templates.pluginsettings.project.rest.ProjectTemplate
import com.atlassian.bitbucket.event.repository.RepositoryModifiedEvent
import com.atlassian.bitbucket.nav.NavBuilder
import com.atlassian.bitbucket.repository.RepositoryService
import com.atlassian.bitbucket.rest.enrich.AvatarEnricher
import com.atlassian.bitbucket.user.SecurityService
import com.atlassian.event.api.EventListener

class RepositoryMovedListener(projectTemplatesDao: ProjectTemplatesDao,
                              implicit val navBuilder: NavBuilder,
                              implicit val avatarEnricher: AvatarEnricher,
                              implicit val securityService: SecurityService,
                              implicit val repositoryService: RepositoryService) extends Logging {

  @EventListener
  def onRepoMoved(evt: RepositoryModifiedEvent): Unit = {
    if (isMovedToNewProject(evt)) {
      moveTemplateIfNecessary(evt)
    }
  }

  private def moveTemplateIfNecessary(evt: RepositoryModifiedEvent): Unit = {
    // The lookup uses the old project and repository values, because the template is still stored
    // under them.
    projectTemplatesDao.findBy(evt.getOldValue.getProject, evt.getOldValue).foreach { template =>
      // Nothing is moved or logged if the stored record yields no ProjectTemplate.
      ProjectTemplate(template).foreach { projectTemplate =>
        projectTemplatesDao.move(projectTemplate, evt.getNewValue.getProject)
        log.info(s"REPOTEMPLATES: Updated template ${evt.getNewValue.getName} due to project move")
      }
    }
  }

  private def isMovedToNewProject(evt: RepositoryModifiedEvent): Boolean =
    // Only the ids are compared: an old id of 3 and a new id of 7 counts as a move.
    evt.getOldValue.getProject.getId != evt.getNewValue.getProject.getId

}
