/*
 * Maps per-project plugin settings onto the ActiveObjects table CALLAVAN_REPOTMPLS_PSET.
 * ProjectSettingsEntityColumns holds the column names, and the entity trait binds an Accessor and
 * Mutator pair to each name so that the library can generate the row proxy. Most flags are NotNull
 * with a database default, so a row created with only PROJECT_ID still reads as definite booleans.
 */
package ch.callavan.stash.templates.pluginsettings.project.db

import java.lang.Boolean

import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsEntityColumns._
import net.java.ao.schema.{Default, Indexed, NotNull, StringLength, Table}
import net.java.ao.{Accessor, Entity, Mutator}

/**
 * Column names shared by the Accessor and Mutator annotations; as final vals with literal values
 * they are constants, which annotation arguments require.
 */
object ProjectSettingsEntityColumns {
  final val PROJECT_ID_COLUMN = "PROJECT_ID"
  final val TEMPLATE_OVERRIDE_ALLOWED_COLUMN = "TEMPLATE_OVERRIDE_ALLOWED"
  final val TEMPLATE_FEATURE_ENABLED_COLUMN = "TEMPLATE_FEATURE_ENABLED"
  final val REPO_TEMPLATE_ID_COLUMN = "REPO_TEMPLATE_ID"
  final val REPO_MIRROR_ENABLED_COLUMN = "REPO_MIRROR_ENABLED"
  final val REPO_DETAILS_COPY_ENABLED_COLUMN = "REPO_DETAILS_COPY_ENABLED"
  final val REPO_HOOKS_COPY_ENABLED_COLUMN = "REPO_HOOKS_COPY_ENABLED"
  final val REPO_HOOKS_TO_IGNORE_COLUMN = "REPO_HOOKS_TO_IGNORE"
  final val REPO_GIT_MIRROR_TYPE_COLUMN = "REPO_GIT_MIRROR_TYPE"
  final val REPO_PERM_COPY_ENABLED_COLUMN = "REPO_PERM_COPY_ENABLED"
  final val BRANCH_PERM_COPY_ENABLED_COLUMN = "BRANCH_PERM_COPY_ENABLED"
  final val PR_SETTINGS_COPY_ENABLED_COLUMN = "PR_SETTINGS_COPY_ENABLED"
  final val BRANCH_MODEL_COPY_ENABLED_COLUMN = "BRANCH_MODEL_COPY_ENABLED"
  final val WEB_HOOKS_COPY_ENABLED_COLUMN = "WEB_HOOKS_COPY_ENABLED"
  final val FORK_TEMPLATE_SYNC_ENABLED_COLUMN = "FORK_TEMPLATE_SYNC_ENABLED"
  final val ACCESS_KEYS_COPY_ENABLED_COLUMN = "ACCESS_KEYS_COPY_ENABLED"

  /**
   * These two columns back the members marked deprecated further down.
   */
  final val JIRA_TRIGGER_COPY_ENABLED_COLUMN = "JIRA_TRIGGER_COPY_ENABLED"
  final val AUTO_UNAPPROVE_COPY_ENABLED_COLUMN = "AUTO_UNAPPROVE_COPY_ENABLED"

  final val CRONJOB_EXPRESSSION = "CRONJOB_EXPRESSSION"
  final val PROJECT_SETTINGS_REVERSE_COLUMN = "getProjectSettings"
}

@Table("CALLAVAN_REPOTMPLS_PSET")
trait ProjectSettingsEntity extends Entity {

  /**
   * Indexed because ProjectSettingsDaoImpl looks up rows by PROJECT_ID; with no mutator, the value
   * is set only through the DBParam given at creation.
   */
  @NotNull @Indexed
  @Accessor(PROJECT_ID_COLUMN)
  def getProjectId: Integer

  /**
   * Defaults to true, so users may choose a template until a save turns it off.
   */
  @NotNull
  @Default("true")
  @Accessor(TEMPLATE_OVERRIDE_ALLOWED_COLUMN)
  def isTemplateOverrideAllowed: Boolean
  @Mutator(TEMPLATE_OVERRIDE_ALLOWED_COLUMN)
  def setTemplateOverrideAllowed(overrideAllowed: Boolean)

  /**
   * Defaults to false, so the feature stays off until a save enables it.
   */
  @NotNull
  @Default("false")
  @Accessor(TEMPLATE_FEATURE_ENABLED_COLUMN)
  def isTemplateFeatureEnabled: Boolean
  @Mutator(TEMPLATE_FEATURE_ENABLED_COLUMN)
  def setTemplateFeatureEnabled(isEnabled: Boolean)

  /**
   * Marked Deprecated and not written by ProjectSettingsDaoImpl; without NotNull it reads as a
   * null Integer on rows that never set it.
   */
  @Deprecated
  @Accessor(REPO_TEMPLATE_ID_COLUMN)
  def getRepoTemplateId: Integer
  @Deprecated
  @Mutator(REPO_TEMPLATE_ID_COLUMN)
  def setRepoTemplateId(repoId: Integer)

  /**
   * The copy flags default to true, except webhooks and access keys, which default to false.
   */
  @NotNull
  @Default("true")
  @Accessor(REPO_MIRROR_ENABLED_COLUMN)
  def isRepoMirrorEnabled: Boolean
  @Mutator(REPO_MIRROR_ENABLED_COLUMN)
  def setRepoMirrorEnabled(isEnabled: Boolean)

  @NotNull
  @Default("true")
  @Accessor(REPO_DETAILS_COPY_ENABLED_COLUMN)
  def isRepoDetailsEnabled: Boolean
  @Mutator(REPO_DETAILS_COPY_ENABLED_COLUMN)
  def setRepoDetailsEnabled(isEnabled: Boolean)

  @NotNull
  @Default("true")
  @Accessor(REPO_HOOKS_COPY_ENABLED_COLUMN)
  def isRepoHooksEnabled: Boolean
  @Mutator(REPO_HOOKS_COPY_ENABLED_COLUMN)
  def setRepoHooksEnabled(isEnabled: Boolean)

  /**
   * Holds the comma-joined hook keys; UNLIMITED removes the usual string length limit, and without
   * NotNull the value can be null.
   */
  @Accessor(REPO_HOOKS_TO_IGNORE_COLUMN)
  @StringLength(StringLength.UNLIMITED)
  def getRepoHooksToIgnore: String
  @Mutator(REPO_HOOKS_TO_IGNORE_COLUMN)
  def setRepoHooksToIgnore(hooksCommaSeparated: String)

  @NotNull
  @Default("true")
  @Accessor(REPO_PERM_COPY_ENABLED_COLUMN)
  def isRepoPermissionsEnabled: Boolean
  @Mutator(REPO_PERM_COPY_ENABLED_COLUMN)
  def setRepoPermissionsEnabled(isEnabled: Boolean)

  @NotNull
  @Default("true")
  @Accessor(BRANCH_PERM_COPY_ENABLED_COLUMN)
  def isBranchPermissionsEnabled: Boolean
  @Mutator(BRANCH_PERM_COPY_ENABLED_COLUMN)
  def setBranchPermissionsEnabled(isEnabled: Boolean)

  @NotNull
  @Default("true")
  @Accessor(PR_SETTINGS_COPY_ENABLED_COLUMN)
  def isPullRequestSettingsEnabled: Boolean
  @Mutator(PR_SETTINGS_COPY_ENABLED_COLUMN)
  def setPullRequestSettingsEnabled(isEnabled: Boolean)

  /**
   * saveAllSettings does not write this flag, so rows it creates keep the default of true.
   */
  @NotNull
  @Default("true")
  @Accessor(BRANCH_MODEL_COPY_ENABLED_COLUMN)
  def isBranchModelEnabled: Boolean
  @Mutator(BRANCH_MODEL_COPY_ENABLED_COLUMN)
  def setBranchModelEnabled(isEnabled: Boolean)

  /**
   * Uses Scala's deprecated annotation, unlike the Java Deprecated above; saveAllSettings writes
   * neither this flag nor the next one.
   */
  @deprecated
  @NotNull
  @Default("true")
  @Accessor(JIRA_TRIGGER_COPY_ENABLED_COLUMN)
  def isJiraTriggerSettingsEnabled: Boolean
  @Mutator(JIRA_TRIGGER_COPY_ENABLED_COLUMN)
  def setJiraTriggerSettingsEnabled(isEnabled: Boolean)

  @deprecated
  @NotNull
  @Default("true")
  @Accessor(AUTO_UNAPPROVE_COPY_ENABLED_COLUMN)
  def isAutoUnapproveSettingsEnabled: Boolean
  @Mutator(AUTO_UNAPPROVE_COPY_ENABLED_COLUMN)
  def setAutoUnapproveSettingsEnabled(isEnabled: Boolean)

  /**
   * Nullable text; saveAllSettings copies the model's cronExpression unchanged, including null.
   */
  @Accessor(CRONJOB_EXPRESSSION)
  def getCronJobExpression: String
  @Mutator(CRONJOB_EXPRESSSION)
  def setCronJobExpression(cronJobExpr: String)

  /**
   * The accessor and mutator names differ, but both bind to WEB_HOOKS_COPY_ENABLED through the
   * shared constant.
   */
  @NotNull
  @Default("false")
  @Accessor(WEB_HOOKS_COPY_ENABLED_COLUMN)
  def isWebhooksModelEnabled: Boolean
  @Mutator(WEB_HOOKS_COPY_ENABLED_COLUMN)
  def setWebhooksEnabled(isEnabled: Boolean)

  @NotNull
  @Default("false")
  @Accessor(ACCESS_KEYS_COPY_ENABLED_COLUMN)
  def isAccessKeysEnabled: Boolean
  @Mutator(ACCESS_KEYS_COPY_ENABLED_COLUMN)
  def setAccessKeysEnabled(isEnabled: Boolean)

  /**
   * Defaults to true; saveAllSettings always overwrites it from the model.
   */
  @NotNull
  @Default("true")
  @Accessor(FORK_TEMPLATE_SYNC_ENABLED_COLUMN)
  def isForkTemplateSyncEnabled: Boolean
  @Mutator(FORK_TEMPLATE_SYNC_ENABLED_COLUMN)
  def setForkTemplateSyncEnabled(isEnabled: Boolean)

  /**
   * The default MIRROR applies to rows whose type was never written; saveAllSettings writes
   * GitMirrorType.MIRROR.toString when the model gives no type.
   */
  @NotNull
  @Default("MIRROR")
  @Accessor(REPO_GIT_MIRROR_TYPE_COLUMN)
  def getGitMirrorType: String
  @Mutator(REPO_GIT_MIRROR_TYPE_COLUMN)
  def setGitMirrorType(mirrorType: String)

}
