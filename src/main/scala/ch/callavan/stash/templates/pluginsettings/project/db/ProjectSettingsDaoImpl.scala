/*
 * Stores each project's settings as an ActiveObjects row keyed by project id. save either reuses
 * the row that findSettings returns or creates a new one, then copies the model's fields onto it
 * in saveAllSettings and persists it. get and deleteSettingsFor reuse the same PROJECT_ID lookup,
 * and all returns every row.
 */
package ch.callavan.stash.templates.pluginsettings.project.db

import ch.callavan.stash.templates.Logging
import ch.callavan.stash.templates.pluginsettings.project.model.ProjectSettings
import ch.callavan.stash.templates.repocreate.GitMirrorType
import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.activeobjects.tx.Transactional
import com.atlassian.bitbucket.project.Project
import net.java.ao.{DBParam, Query}

import scala.collection.JavaConverters._

@Transactional
class ProjectSettingsDaoImpl(ao: ActiveObjects) extends ProjectSettingsDao with Logging {

  override def save(project: Project, settings: ProjectSettings): ProjectSettingsEntity = {
    // getOrElse takes its argument by name, so ao.create runs only when no row exists yet;
    // PROJECT_ID must be supplied at creation because the column is NotNull and has no mutator.
    val entity = findSettings(project).getOrElse(ao.create(classOf[ProjectSettingsEntity],
      new DBParam("PROJECT_ID", project.getId)))

    saveAllSettings(settings, entity)
    entity
  }

  override def deleteSettingsFor(project: Project): Unit = {
    // Does nothing when the project has no settings row.
    findSettings(project).foreach(settings => ao.delete(settings))
  }

  private def saveAllSettings(settings: ProjectSettings, entity: ProjectSettingsEntity) = {
    entity.setForkTemplateSyncEnabled(settings.forkTemplateSyncEnabled)
    entity.setTemplateFeatureEnabled(settings.templateFeatureEnabled)
    entity.setTemplateOverrideAllowed(settings.allowUsersToChooseTemplate)
    entity.setRepoMirrorEnabled(settings.repoMirrorEnabled)

    // settingsToUse may be null; in that case the copy flags and the git mirror type on the entity
    // keep their current or default values.
    Option(settings.settingsToUse).foreach(settingsToUse => {
      entity.setRepoDetailsEnabled(settingsToUse.repositoryDetails)
      // A null gitMirrorType on the model falls back to the MIRROR constant's string.
      entity.setGitMirrorType(
        Option(settings.gitMirrorType).getOrElse(GitMirrorType.MIRROR.toString)
      )
      entity.setRepoHooksEnabled(settingsToUse.repositoryHooks)
      // The ignore list is stored as one comma-joined string, e.g. hooks a and b become "a,b"; an
      // empty list gives an empty string.
      entity.setRepoHooksToIgnore(settingsToUse.repositoryHooksToIgnore.asScala.mkString(","))
      entity.setRepoPermissionsEnabled(settingsToUse.repositoryPermissions)
      entity.setBranchPermissionsEnabled(settingsToUse.branchPermissions)
      entity.setPullRequestSettingsEnabled(settingsToUse.pullRequestSettings)
      entity.setWebhooksEnabled(settingsToUse.webhooks)
      entity.setAccessKeysEnabled(settingsToUse.accessKeys)
    })

    entity.setCronJobExpression(settings.cronExpression)
    // The setters above only change the entity proxy in memory, and save() writes them to the
    // table.
    entity.save()
  }

  override def get(project: Project): Option[ProjectSettingsEntity] = findSettings(project)

  private def findSettings(project: Project): Option[ProjectSettingsEntity] = {
    val where = Query.select().where(s"PROJECT_ID = ?", project.getId)
    // headOption returns the first matching row, or None when the project has no row.
    ao.find(classOf[ProjectSettingsEntity], where).headOption
  }

  /**
   * Loads the settings rows of all projects.
   */
  override def all(): List[ProjectSettingsEntity] = ao.find(classOf[ProjectSettingsEntity]).toList

}
