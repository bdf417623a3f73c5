/*
 * Reads project template settings to answer three questions: whether the template feature is on
 * for a project, whether a repository has any branch, and which template repository a new
 * repository should copy from.
 */
package ch.callavan.stash.templates

import ch.callavan.stash.templates.chosentmpl.ChosenTemplateInfoDao
import ch.callavan.stash.templates.pluginsettings.project.db.{
  ProjectSettingsDao,
  ProjectTemplatesDao
}
import com.atlassian.bitbucket.project.Project
import com.atlassian.bitbucket.repository._
import com.atlassian.bitbucket.user.SecurityService
import com.atlassian.bitbucket.util.{PageRequest, PageUtils}
import ch.callavan.stash.templates.Utils._

class RepoTemplatesContext(
    projectSettingsDao: ProjectSettingsDao,
    chosenTemplateInfoDao: ChosenTemplateInfoDao,
    projectTemplatesDao: ProjectTemplatesDao,
    implicit val securityService: SecurityService,
    refService: RefService,
    implicit val repositoryService: RepositoryService)
    extends Logging {

  /**
   * A project with no settings row counts as disabled.
   */
  def isTemplateFeatureEnabled(project: Project): Boolean =
    projectSettingsDao.get(project) match {
      case Some(projSettings) if projSettings.isTemplateFeatureEnabled =>
        true
      case _ => false
    }

  /**
    * Determine whether the given repository is empty (i.e. does not have any branches)
    */
  def isRepoEmpty(repository: Repository): Boolean = {
    // A page of one entry from offset 0 is enough: the repository is empty exactly when that page
    // holds no branch.
    val pr: PageRequest = PageUtils.newRequest(0, 1)
    val req: RepositoryBranchesRequest =
      new RepositoryBranchesRequest.Builder(repository).build
    executeWithProjectRead(() =>
      !refService.getBranches(req, pr).getValues.iterator().hasNext)
  }

  def getTemplateForNewRepo(newRepo: Repository): Option[Repository] = {

    projectSettingsDao.get(newRepo.getProject) match {
      case Some(projectSettings) if projectSettings.isTemplateFeatureEnabled =>
        // With overrides allowed, only the template chosen for this project and repository name is
        // used; a missing choice or a null id yields None rather than falling back to the project
        // default.
        if (projectSettings.isTemplateOverrideAllowed) {
          chosenTemplateInfoDao.find(newRepo.getProject, newRepo.getName) match {
            case Some(repoTemplateOverride)
                if repoTemplateOverride.getRepoTemplateId != null =>
              getRepositorySafely(repoTemplateOverride.getRepoTemplateId)
            case _ => None
          }
        } else {
          // Otherwise the first project template flagged as default is taken; with none flagged
          // the result is None.
          val projectTemplates =
            projectTemplatesDao.findBy(newRepo.getProject)
          val maybeDefaultTemplate =
            projectTemplates.find(_.isDefaultTemplate)
          maybeDefaultTemplate.flatMap(template =>
            getRepositorySafely(template.getRepoTemplateId))
        }
      case _ => None
    }
  }

}
