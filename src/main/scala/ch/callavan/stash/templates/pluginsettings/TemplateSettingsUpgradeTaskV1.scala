/*
 * Upgrades the stored data from model version 0 to version 1 inside one transaction. It first
 * checks that the global settings row exists and has no version, then migrates the six entity
 * tables. Next it turns chosen-template rows into project templates with their synced
 * repositories, marks each project's configured template as default, and records version 1 last.
 * Project templates must exist before they can be flagged default, and any exception rolls back
 * the whole transaction.
 */
package ch.callavan.stash.templates.pluginsettings

import ch.callavan.stash.templates.Logging
import ch.callavan.stash.templates.chosentmpl.ChosenTemplateInfoEntity
import ch.callavan.stash.templates.pluginsettings.global.db.{GlobalSettingsEntity, GlobalTemplateEntity}
import ch.callavan.stash.templates.pluginsettings.project.db.{SyncRepoEntity, ProjectTemplateEntity, ProjectSettingsEntity}
import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.sal.api.transaction.TransactionCallback
import net.java.ao.{DBParam, Query}

/**
  * Upgrades the stored data model from version 0 to version 1.
  */
class TemplateSettingsUpgradeTaskV1(ao: ActiveObjects) extends Logging {

  def upgrade(): Unit = {
    log.warn("REPOTEMPLATES: Starting model upgrade to version 1...")
    ao.executeInTransaction(new TransactionCallback[Unit] {
      override def doInTransaction(): Unit = {
        // Only the first settings row is used; if there is none, the exception aborts the
        // transaction before anything changes.
        val globalSettings = ao
          .find(classOf[GlobalSettingsEntity])
          .headOption
          .getOrElse { throw new IllegalStateException("Global settings should exist at this point") }
        // A non-null version fails this check, so the upgrade never runs twice over already
        // migrated data.
        require(
          Option(globalSettings.getModelVersion).isEmpty,
          "This upgrade task should only run for model version 0"
        )
        // Schema migration must come first so the later create calls find the new tables and
        // columns.
        ao.migrate(
          classOf[ProjectSettingsEntity],
          classOf[ChosenTemplateInfoEntity],
          classOf[ProjectTemplateEntity],
          classOf[GlobalSettingsEntity],
          classOf[GlobalTemplateEntity],
          classOf[SyncRepoEntity]
        )
        migrateChosenTemplateInfoToProjectTemplates(ao)
        configureDefaultTemplates(ao)
        globalSettings.setModelVersion(1)
        globalSettings.save()
      }
    })
    log.warn("REPOTEMPLATES: Finished model upgrade to version 1.")
  }

  private def migrateChosenTemplateInfoToProjectTemplates(ao: ActiveObjects) = {
    val whereTemplates = Query.select().where("REPO_TEMPLATE_ID IS NOT NULL")
    ao.find(classOf[ChosenTemplateInfoEntity], whereTemplates).foreach(cti => {
      // Several chosen-template rows can share a template and project, and only the first creates
      // the project template. For example, three rows for template 5 in project 2 yield one
      // project template linked to up to three synced repositories.
      if(ao.count(
          classOf[ProjectTemplateEntity],
          Query.select().where("REPO_TEMPLATE_ID = ? AND PROJECT_ID = ?",
            cti.getRepoTemplateId,
            cti.getProjectId
          )
      ) == 0) {
        val newProjectTemplate = ao.create(classOf[ProjectTemplateEntity],
          new DBParam("REPO_TEMPLATE_ID", cti.getRepoTemplateId),
          new DBParam("PROJECT_ID", cti.getProjectId)
        )
        val whereAssos = Query.select().where(
          "REPO_TEMPLATE_ID = ?  AND PROJECT_ID = ?",
          cti.getRepoTemplateId,
          cti.getProjectId
        )
        // Rows without a repository id are skipped, so a project template may end up with no
        // synced repositories.
        val templateInfoEntities = ao.find(classOf[ChosenTemplateInfoEntity], whereAssos)
          .filter(e => Option(e.getRepoId).isDefined)

        templateInfoEntities.foreach(a => {
          val syncRepoEntity = ao.create(classOf[SyncRepoEntity], new DBParam("REPO_ID", a.getRepoId))
          syncRepoEntity.setProjectTemplate(newProjectTemplate)
          syncRepoEntity.save()
        })
        newProjectTemplate.save()
      }
    })
  }

  private def configureDefaultTemplates(ao: ActiveObjects) = {
    val whereTemplateIdNotNull = Query.select().where("REPO_TEMPLATE_ID IS NOT NULL")
    // If no project template matches a settings row, that project gets no default.
    ao.find(classOf[ProjectSettingsEntity], whereTemplateIdNotNull).foreach(ps => {
      val whereDefaultTemplate = Query.select().where("REPO_TEMPLATE_ID = ? AND PROJECT_ID = ?",
        ps.getRepoTemplateId, ps.getProjectId)
      val defaultTemplates = ao.find(classOf[ProjectTemplateEntity], whereDefaultTemplate)
      defaultTemplates.foreach(defaultTemplate => {
        defaultTemplate.setDefaultTemplate(true)
        defaultTemplate.save()
      })
    })
  }

}
