/*
 * Turns a submitted project settings form into a ProjectSettings value plus field-keyed validation
 * errors, and rebuilds the same value from a stored ProjectSettingsEntity. The request path reads
 * boolean flags by whether their parameter is present and reads text fields as trimmed non-blank
 * strings. It then checks the cron text with Quartz and rejects mirroring when the project has an
 * enabled signature or committer verification pre-receive hook. The case class is a mutable JAXB
 * and bean-style model with field access, generated getters and setters, and a private no-arg
 * constructor that sets booleans to false and references to null.
 */
package ch.callavan.stash.templates.pluginsettings.project.model

import com.atlassian.bitbucket.hook.repository.RepositoryHook
import ch.callavan.stash.templates.pluginsettings.project.model.ProjectSettings._
import javax.servlet.http.HttpServletRequest
import javax.xml.bind.annotation._

import scala.annotation.meta.field
import scala.beans.{BeanProperty, BooleanBeanProperty}
import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsEntity
import com.atlassian.bitbucket.hook.repository.RepositoryHookSearchRequest
import com.atlassian.bitbucket.pull.PullRequestService
import com.atlassian.bitbucket.scope.ProjectScope
import io.swagger.annotations.ApiModelProperty
import com.atlassian.bitbucket.project.Project
import ch.callavan.stash.templates.Utils
import org.quartz.CronExpression
import ch.callavan.stash.templates.repocreate.GitMirrorType;
import com.atlassian.bitbucket.hook.repository.RepositoryHookService

object ProjectSettings {

  type xmlElement = XmlElement @field

  /**
   * These request parameter names also key the ValidationErrors map, so each error can be matched
   * to its form field.
   */
  val TemplateFeatureEnabledParamName = "templateFeatureEnabled"
  val AllowUsersToChooseTemplateParamName = "allowUsersToChooseTemplate"
  val RepoMirrorEnabledParamName = "repoMirrorEnabled"
  val ForkTemplateSyncEnabledParamName = "forkTemplateSyncEnabled"
  val GitMirrorTypeParamName = "gitMirrorType"
  val CronExpressionParamName = "cronExpression"
  val SettingsToUseParamName = "settingsToUse"

  /**
   * An empty map means the settings passed validation; in the shown checks each key holds exactly
   * one message.
   */
  case class ValidationErrors(errors: Map[String, List[String]])

  def from(
      req: HttpServletRequest,
      project: Project,
      pullRequestService: PullRequestService,
      repositoryHookService: RepositoryHookService
  ): (ProjectSettings, ValidationErrors) = {
    // A flag is true whenever its parameter is present, so an empty value still counts as enabled,
    // while an absent or blank gitMirrorType or cron text becomes null.
    val projectSettings = ProjectSettings(
      templateFeatureEnabled = isFieldEnabled(TemplateFeatureEnabledParamName, req),
      allowUsersToChooseTemplate = isFieldEnabled(AllowUsersToChooseTemplateParamName, req),
      repoMirrorEnabled = isFieldEnabled(RepoMirrorEnabledParamName, req),
      gitMirrorType = getValueIfNonEmpty(req, GitMirrorTypeParamName).getOrElse(null),
      forkTemplateSyncEnabled = isFieldEnabled(ForkTemplateSyncEnabledParamName, req),
      settingsToUse = SettingsToUse.from(req),
      // set to null if we didn't receive a non-empty cron expression in the request parameters
      cronExpression = getValueIfNonEmpty(req, CronExpressionParamName).getOrElse(null)
    )

    projectSettings -> ValidationErrors(
      validate(projectSettings, project, pullRequestService, repositoryHookService)
    )
  }

  private def validate(
      projectSettings: ProjectSettings,
      project: Project,
      pullRequestService: PullRequestService,
      repositoryHookService: RepositoryHookService
  ): Map[String, List[String]] = {
    // Each check adds at most one entry under its own parameter name, so the checks never
    // overwrite each other.
    var validationErrors = Map[String, List[String]]()

    // A null cron means periodic reset is off and is not checked; for example "0 0 * * * ?"
    // parses, while "every night" makes the Quartz constructor throw and is reported.
    if (
      projectSettings.getCronExpression != null && !validateCronJobExpression(projectSettings.getCronExpression)
    ) {
      validationErrors += (CronExpressionParamName -> List("Cron job expression format invalid"))
    }

    if (
      projectSettings.isRepoMirrorEnabled && hasCommitVerifyHooksEnabled(repositoryHookService, project)
    ) {
      validationErrors += (RepoMirrorEnabledParamName -> List("Mirroring is not possible if your project has \"Verify Commit Signature\" or \"Verify Committer\" hooks enabled."))
    }

    validationErrors
  }

  private def hasCommitVerifyHooksEnabled(repositoryHookService: RepositoryHookService, project: Project): Boolean = {
    // Returns true as soon as any hook found is enabled and has one of the two keys; disabled
    // hooks of those kinds do not block mirroring.
    return getAllPreReceiveHooksIn(repositoryHookService, project).exists(h =>
      h.isEnabled && h.getDetails.getKey == "com.atlassian.bitbucket.server.bitbucket-gpg:verify-gpg-signature-hook" ||
      h.isEnabled && h.getDetails.getKey == "com.atlassian.bitbucket.server.bitbucket-bundled-hooks:verify-committer-hook"
      )
  }

  private def getAllPreReceiveHooksIn(repositoryHookService: RepositoryHookService, project: Project): Iterable[RepositoryHook] = {
    // Limits the search to pre-receive hooks configured at the project's scope.
    val searchRequest = new RepositoryHookSearchRequest.Builder(new ProjectScope(project)).`type`(com.atlassian.bitbucket.hook.repository.RepositoryHookType.PRE_RECEIVE).build()
    // Utils.page is given a size of 50 and a function that runs the search for a given page
    // request.
    Utils.page[RepositoryHook](50)(repositoryHookService.search(searchRequest, _))
  }

  private def validateCronJobExpression(cronExpr: String): Boolean = {
    try {
      // Only whether the constructor parses matters, and any exception it throws, not only a parse
      // error, marks the text invalid.
      new CronExpression(cronExpr)
      true
    } catch {
      case _: Exception => false
    }
  }

  private def isFieldEnabled(fieldName: String, req: HttpServletRequest): Boolean = {
    // The value itself is ignored, so a parameter sent as "false" still yields true.
    Option(req.getParameter(fieldName)).nonEmpty
  }

  private def getValueIfNonEmpty(req: HttpServletRequest, paramName: String): Option[String] = {
    Option(req.getParameter(paramName)) match {
      case Some(value) => {
        // For example "  0 0 * * * ?  " comes back trimmed, while "   " yields None, just like a
        // missing parameter.
        if (value.trim.nonEmpty) {
          Some(value.trim)
        } else {
          None
        }
      }
      case _ => None
    }
  }
  def from(entity: Option[ProjectSettingsEntity]): Option[ProjectSettings] = {
    // from(e) builds a value from every entity, so this maps Some to Some and None to None.
    entity.flatMap(e => Option(from(e)))
  }

  /**
   * The entity's template-override flag fills allowUsersToChooseTemplate. A null stored mirror
   * type falls back to the MIRROR name, whereas the request path keeps it null, and the cron text
   * is copied as stored.
   */
  def from(entity: ProjectSettingsEntity): ProjectSettings = {
    ProjectSettings(
      entity.isTemplateFeatureEnabled,
      entity.isTemplateOverrideAllowed,
      entity.isRepoMirrorEnabled,
      Option(entity.getGitMirrorType).getOrElse(GitMirrorType.MIRROR.toString),
      entity.isForkTemplateSyncEnabled,
      SettingsToUse.from(entity),
      entity.getCronJobExpression
    )
  }
}

// scalastyle:off
@XmlRootElement @XmlAccessorType(XmlAccessType.FIELD)
case class ProjectSettings(
    @ApiModelProperty(ProjectSettingsDescription.TemplateFeatureEnabledDescription)
    @BooleanBeanProperty var templateFeatureEnabled: Boolean,
    @ApiModelProperty(ProjectSettingsDescription.AllowUsersToChooseTemplateDescription)
    @BooleanBeanProperty var allowUsersToChooseTemplate: Boolean,
    @ApiModelProperty(ProjectSettingsDescription.RepoMirrorEnabledDescription)
    @BooleanBeanProperty var repoMirrorEnabled: Boolean,
    @ApiModelProperty(value = ProjectSettingsDescription.GitMirrorTypeDescription, allowableValues = "MIRROR,WITHOUTHISTORY")
    @BeanProperty var gitMirrorType: String,
    @ApiModelProperty(ProjectSettingsDescription.ForkTemplateSyncEnabledDescription)
    @BooleanBeanProperty var forkTemplateSyncEnabled: Boolean,
    @ApiModelProperty(ProjectSettingsDescription.SettingsToUseDescription)
    @BeanProperty var settingsToUse: SettingsToUse,
    @ApiModelProperty(ProjectSettingsDescription.CronExpressionDescription)
    @BeanProperty @xmlElement(nillable = true) var cronExpression: String
) {
  // No-arg constructor
  private def this() = this(
    templateFeatureEnabled = false,
    allowUsersToChooseTemplate = false,
    repoMirrorEnabled = false,
    gitMirrorType = null,
    forkTemplateSyncEnabled = false,
    settingsToUse = null,
    cronExpression = null
  )
}
// scalastyle:on
