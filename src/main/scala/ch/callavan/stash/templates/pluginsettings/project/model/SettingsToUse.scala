/*
 * Holds the per-template choices of which repository settings to apply, plus a list of hooks to
 * skip, as a JAXB bean with field access and Swagger descriptions. The companion builds one either
 * from a submitted HTML form, where a flag is on when its parameter is present, or from a stored
 * ProjectSettingsEntity, which keeps the ignored hooks as one comma-separated string. Both paths
 * go through the full constructor, which chains to the private no-argument one that JAXB uses.
 */
package ch.callavan.stash.templates.pluginsettings.project.model

import java.util.{List => JavaList}
import javax.servlet.http.HttpServletRequest
import javax.xml.bind.annotation.{XmlAccessType, XmlAccessorType, XmlRootElement}

import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsEntity
import ch.callavan.stash.templates.pluginsettings.project.model.SettingsToUseDescriptions._
import io.swagger.annotations.ApiModelProperty

import scala.beans.{BeanProperty, BooleanBeanProperty}
import scala.collection.JavaConverters._

/**
  * Which parts of a template get applied to associated repositories, as a JAXB bean.
  */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class SettingsToUse private () {

  @ApiModelProperty(value = RepositoryDetailsDescription)
  @BooleanBeanProperty var repositoryDetails: Boolean = false

  @ApiModelProperty(value = RepositoryHooksDescription)
  @BooleanBeanProperty var repositoryHooks: Boolean = false

  @ApiModelProperty(value = RepositoryHooksToIgnoreDescription)
  @BeanProperty var repositoryHooksToIgnore: JavaList[String] = _

  @ApiModelProperty(value = RepositoryPermissionsDescription)
  @BooleanBeanProperty var repositoryPermissions: Boolean = false

  @ApiModelProperty(value = BranchPermissionsDescription)
  @BooleanBeanProperty var branchPermissions: Boolean = false

  @ApiModelProperty(value = PullRequestSettingsDescription)
  @BooleanBeanProperty var pullRequestSettings: Boolean = false

  @ApiModelProperty(value = WebhooksDescription)
  @BooleanBeanProperty var webhooks: Boolean = false

  @ApiModelProperty(value=AccessKeysDescription)
  @BooleanBeanProperty var accessKeys: Boolean = false

  def this(
            repositoryDetails: Boolean,
            repositoryHooks: Boolean,
            repositoryHooksToIgnore: JavaList[String],
            repositoryPermissions: Boolean,
            branchPermissions: Boolean,
            pullRequestSettings: Boolean,
            webhooks: Boolean,
            accessKeys: Boolean
          ) = {
    // Running the primary constructor first applies the field defaults, so the assignments below
    // win over them.
    this()
    this.repositoryDetails = repositoryDetails
    this.repositoryHooks = repositoryHooks
    this.repositoryHooksToIgnore = repositoryHooksToIgnore
    this.repositoryPermissions = repositoryPermissions
    this.branchPermissions = branchPermissions
    this.pullRequestSettings = pullRequestSettings
    this.webhooks = webhooks
    this.accessKeys = accessKeys
  }

}

object SettingsToUse {

  /**
   * These must match the form field names the request factory reads; the hooks-to-ignore parameter
   * may repeat, one value per hook.
   */
  val RepositoryDetailsParamName = "repositoryDetails"
  val RepositoryHooksParamName = "repositoryHooks"
  val RepositoryHooksToIgnoreParamName = "repositoryHooksToIgnore"
  val RepositoryPermissionsParamName = "repositoryPermissions"
  val BranchPermissionsParamName = "branchPermissions"
  val PullRequestSettingsParamName = "pullRequestSettings"
  val WebhooksParamName = "webhooks"
  val AccessKeysParamName = "accessKeys"

  def from(req: HttpServletRequest): SettingsToUse =
    new SettingsToUse(
      isFieldEnabled(RepositoryDetailsParamName, req),
      isFieldEnabled(RepositoryHooksParamName, req),
      getRepoHooksToIgnore(req).asJava,
      isFieldEnabled(RepositoryPermissionsParamName, req),
      isFieldEnabled(BranchPermissionsParamName, req),
      isFieldEnabled(PullRequestSettingsParamName, req),
      isFieldEnabled(WebhooksParamName, req),
      isFieldEnabled(AccessKeysParamName, req)
    )

  def from(entity: ProjectSettingsEntity): SettingsToUse =
    new SettingsToUse(
      entity.isRepoDetailsEnabled,
      entity.isRepoHooksEnabled,
      getRepoHooksToIgnore(entity).asJava,
      entity.isRepoPermissionsEnabled,
      entity.isBranchPermissionsEnabled,
      entity.isPullRequestSettingsEnabled,
      entity.isWebhooksModelEnabled,
      entity.isAccessKeysEnabled
    )

  /**
    * HTML checkboxes and their values are only submitted if checked.
    */
  private def isFieldEnabled(fieldName: String, req: HttpServletRequest): Boolean =
    // Only presence matters, so a parameter sent with any value, even "false", counts as enabled;
    // a missing one gives null and so false.
    Option[String](req.getParameter(fieldName)).nonEmpty

  private def getRepoHooksToIgnore(req: HttpServletRequest): List[String] =
    // getParameterValues returns null when the parameter is absent, which maps to an empty list
    // rather than a null.
    Option(req.getParameterValues(RepositoryHooksToIgnoreParamName)) match {
      case Some(repoHooks) => repoHooks.toList
      case _ => List.empty
    }

  private def getRepoHooksToIgnore(entity: ProjectSettingsEntity): List[String] =
    Option(entity.getRepoHooksToIgnore) match {
      // For example "a,b" gives List("a", "b"). The nonEmpty guard matters because an empty string
      // would otherwise split into one empty-string element instead of no hooks.
      case Some(hooks) if hooks.nonEmpty => hooks.split(",").toList
      case _ => List.empty
    }

}
