/*
 * Copies repository hook state from a template repository onto an associated repository, as one
 * settings type in the reset flow of AbstractSettingsOp. The template's pre-receive and
 * post-receive hooks are gathered page by page, and hooks on the associated repository's project
 * ignore list are dropped. For each remaining hook key, the associated repository's hook is then
 * deleted, enabled with the template's settings, or disabled. Hook service errors are caught and
 * logged per hook, so one failing hook does not stop the rest.
 */
package ch.callavan.stash.templates.reposettings.ops

import ch.callavan.stash.templates.Utils
import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsDao
import ch.callavan.stash.templates.pluginsettings.project.model.SettingsToUse
import com.atlassian.bitbucket.IllegalEntityStateException
import com.atlassian.bitbucket.hook.repository._
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.bitbucket.scope.{RepositoryScope, ScopeType}
import com.atlassian.bitbucket.validation.{ArgumentValidationException, FormValidationException}
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory

import scala.collection.JavaConverters._

class RepoHooksOp(
    repositoryHookService: RepositoryHookService,
    pluginSettingsFactory: PluginSettingsFactory,
    projectSettingsDao: ProjectSettingsDao
) extends AbstractSettingsOp(projectSettingsDao, pluginSettingsFactory) {

  /**
   * Hook reset is gated by the repositoryHooks flag of the project's chosen settings.
   */
  override def shouldResetThisSettingType(settingsToUse: SettingsToUse): Boolean = {
    settingsToUse.repositoryHooks
  }

  override protected def executeReset(repoTemplate: Repository, associatedRepo: Repository): Unit = {
    resetRepositoryHooks(repoTemplate, associatedRepo)
  }

  override def getSettingsName: String = "Repository hook settings"

  private def resetRepositoryHooks(repoTemplate: Repository, associatedRepo: Repository): Unit = {

    getPreAndPostReceiveHooks(repoTemplate, associatedRepo).foreach(templateHook => {
      val hookKey = templateHook.getDetails.getKey
      // The scope type tells whether the template takes this hook from its project or configures
      // it at repository level.
      val templateHookScope = templateHook.getScope.getType

      // getByKey may return null, so it is wrapped in Option; a key missing from the associated
      // repository only logs a warning and is skipped.
      Option(repositoryHookService.getByKey(new RepositoryScope(associatedRepo), hookKey)) match {
        case Some(associatedRepoHook) =>
          try {

            // This branch is tested before the enabled state, so a project-scoped template hook
            // facing a repository-scoped override is only deleted, never enabled or disabled in
            // the same pass.
            if (templateHookScope == ScopeType.PROJECT && associatedRepoHook.getScope.getType == ScopeType.REPOSITORY) {
              // If the associated repo has a repo-level hook but the template uses its project-level hook, the
              // associated repo-level hook is removed.
              val requestBuilder = new DeleteRepositoryHookRequest.Builder(new RepositoryScope(associatedRepo), hookKey)
              repositoryHookService.delete(requestBuilder.build())

            } else if (templateHook.isEnabled) {

              // get settings from hook in template repository
              val settings = repositoryHookService.getSettings(
                new GetRepositoryHookSettingsRequest.Builder(new RepositoryScope(repoTemplate), hookKey).build()
              )

              // enable hook in associated repository, using settings from template, if there are any
              var enableHookRequest = new EnableRepositoryHookRequest.Builder(new RepositoryScope(associatedRepo), hookKey)
              // Settings can be null when the template hook has none stored; the enable request is
              // then built without settings.
              if (Option(settings).isDefined) {
                enableHookRequest = enableHookRequest.settings(settings.getSettings)
              }

              repositoryHookService.enable(enableHookRequest.build())

            } else if (!templateHook.isEnabled) {
              // disable hook
              val requestBuilder = new DisableRepositoryHookRequest.Builder(new RepositoryScope(associatedRepo), hookKey)
              repositoryHookService.disable(requestBuilder.build())
            }

          } catch {
            // Field errors are joined as one "key = value" per line, and form errors are logged
            // only when present.
            case e: FormValidationException =>
              log.error(s"REPOTEMPLATES: failed to enable template hook $hookKey")
              val fieldErrors = e.getErrors.getFieldErrors.asScala.map { case (key, value) => s"$key = $value" }.mkString("\n")
              log.error(s"REPOTEMPLATES: field errors: $fieldErrors")
              val formErrors = e.getErrors.getFormErrors.asScala
              if (formErrors.nonEmpty) {
                log.error(s"REPOTEMPLATES: form errors: ${formErrors.mkString("\n")}")
              }
            case e: ArgumentValidationException =>
              log.error(s"REPOTEMPLATES: error saving hook settings for $hookKey", e)
            // Logged at info level only, because this case is reported as the hook not being
            // configured in the associated repository.
            case e: IllegalEntityStateException =>
              log.info(s"REPOTEMPLATES: hook $hookKey not configured in associated repository")
          }
        case None =>
          log.warn(s"REPOTEMPLATES: hook $hookKey not found in associated repository ${associatedRepo.getName}")
      }

    })
  }

  private def getPreAndPostReceiveHooks(repoTemplate: Repository, associatedRepo: Repository): Iterable[RepositoryHook] = {
    // Pre-receive hooks come first, then post-receive hooks, and they are applied in that order.
    findHooksExceptOnesToIgnore(repoTemplate, associatedRepo, RepositoryHookType.PRE_RECEIVE) ++
      findHooksExceptOnesToIgnore(repoTemplate, associatedRepo, RepositoryHookType.POST_RECEIVE)
  }

  private def findHooksExceptOnesToIgnore(
    repoTemplate: Repository,
    associatedRepo: Repository,
    hookType: RepositoryHookType
  ): Iterable[RepositoryHook] = {

    // Utils.page is given a page size of 50 and a function that turns a page request into one page
    // of the template repository's hooks of the given type.
    Utils.page(50)((pageRequest) =>
      repositoryHookService.search(
        new RepositoryHookSearchRequest.Builder(new RepositoryScope(repoTemplate))
          .`type`(hookType).build(),
        pageRequest
      )
    ).filter { repoHook =>
      // The ignore list is read from the associated repository's project, not the template's.
      !shouldBeIgnored(associatedRepo, repoHook)
    }
  }

  private def shouldBeIgnored(repo: Repository, hook: RepositoryHook): Boolean = {
    getProjectSettings(repo) match {
      case Some(settings) => settings.settingsToUse.repositoryHooksToIgnore.contains(hook.getDetails.getKey)
      // With no project settings for the associated repository, every hook counts as ignored, so
      // nothing is reset for it.
      case None => true
    }
  }

}
