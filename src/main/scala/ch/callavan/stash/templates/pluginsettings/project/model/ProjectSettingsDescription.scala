/*
 * Constant strings used as Swagger ApiModelProperty descriptions for the ProjectSettings fields.
 * Because they are final vals with literal values and no type annotation, they are compile-time
 * constants, which annotation arguments require.
 */
package ch.callavan.stash.templates.pluginsettings.project.model

object ProjectSettingsDescription {

  final val TemplateFeatureEnabledDescription =
    "Enables/disables repository templates for project "

  final val AllowUsersToChooseTemplateDescription =
    "true if a user is allowed to choose another template than the default when creating a new repository"

  final val RepoMirrorEnabledDescription =
    "true if you want the content of a template being mirrored to a repository on its creation"

  /**
   * A null cronExpression here matches how the request path stores a missing or blank cron field.
   */
  final val CronExpressionDescription =
    "the cron expression to use for resetting the settings of associated repositories to the one of" +
      " the configured template (use null to deactivate the periodic reset)"

  /**
   * The settingsToUse field covers both copying at creation from a template and each periodic
   * reset.
   */
  final val SettingsToUseDescription =
    "choose all settings which should be copied (when creating a new repository with a template) or reset" +
      " (when you have the periodic settings reset enabled below) from templates to their associated repositories"

  final val ForkTemplateSyncEnabledDescription =
    "Sync settings from template to new repository forks"

  final val GitMirrorTypeDescription =
    "Configure how the repository template content should be copied to the new repository."
}
