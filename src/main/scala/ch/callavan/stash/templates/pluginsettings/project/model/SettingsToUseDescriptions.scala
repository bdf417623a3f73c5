/*
 * Holds one fixed description string per option of the settings model, all plain English text with
 * no logic. Each is a final val set to a constant string expression, so Scala treats it as a
 * constant and inlines its value at each use site.
 */
package ch.callavan.stash.templates.pluginsettings.project.model

/**
 * Description texts of the settings, shared with the API documentation of [[SettingsToUse]].
 */
object SettingsToUseDescriptions {

  /**
   * Built from two concatenated literals; the escaped quotes make the setting name appear quoted
   * in the final text.
   */
  final val RepositoryDetailsDescription =
    "true if the repository details (default branch and \"Allow forks\" setting) of the " +
      "template should be applied to associated repositories" 

  final val RepositoryHooksDescription =
    "true if the hook settings of the template should be applied to associated repositories"

  /**
   * Unlike its neighbours, this describes a list rather than a boolean: the listed hook keys are
   * exceptions to the hook settings described above.
   */
  final val RepositoryHooksToIgnoreDescription =
    "a list of Bitbucket Server hook keys for which settings should not get overwritten " +
      "by the ones from the template"

  final val RepositoryPermissionsDescription =
    "true if the repository permissions of the template should be applied to associated repositories"

  final val BranchPermissionsDescription =
    "true if the branch permissions of the template should be applied to associated repositories"

  final val PullRequestSettingsDescription =
    "true if the pull request settings of the template should be applied to associated repositories"

  /**
   * This text and the access-keys text begin with a version marker inside the string, so it shows
   * verbatim wherever the description appears.
   */
  final val WebhooksDescription =
    "(since version 2.2.0) true if the webhooks of the template should be applied to associated repositories"

  final val AccessKeysDescription =
    "(since version 2.2.0) true if the access keys of the template should be applied to associated repositories"

}
