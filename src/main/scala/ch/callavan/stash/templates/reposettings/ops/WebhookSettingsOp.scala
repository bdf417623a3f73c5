/*
 * Makes a repository's webhooks mirror those of a template repository, as the reset step this
 * class plugs into AbstractSettingsOp. Both repositories' hooks are read once. Then hooks missing
 * by name are created, same-named hooks take the template's URL, events, active flag and
 * configuration, and hooks whose names the template lacks are deleted. Every step works from the
 * two lists fetched before any change, so hooks created in the first step are neither updated nor
 * deleted afterwards.
 */
package ch.callavan.stash.templates.reposettings.ops

import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsDao
import ch.callavan.stash.templates.pluginsettings.project.model.SettingsToUse
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.bitbucket.scope.Scopes
import com.atlassian.bitbucket.webhook.WebhookScopeAdapter
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory
import com.atlassian.webhooks._

import scala.collection.JavaConverters._

class WebhookSettingsOp(pluginSettingsFactory: PluginSettingsFactory,
                        projectSettingsDao: ProjectSettingsDao,
                        webhookService: WebhookService)
  extends AbstractSettingsOp(projectSettingsDao, pluginSettingsFactory) {

  override protected def executeReset(repoTemplate: Repository, associatedRepo: Repository): Unit = {
    resetWebhooks(repoTemplate, associatedRepo)
  }

  private def resetWebhooks(repoTemplate: Repository, associatedRepo: Repository): Unit = {

    val webhooksTemplate = getWebhooks(repoTemplate)
    val webhooksRepo = getWebhooks(associatedRepo)

    createNonexistingWebhooks(webhooksRepo, webhooksTemplate, associatedRepo)
    updateExistingWebhooks(webhooksRepo, webhooksTemplate, associatedRepo)
    // Deletion runs last and compares only against the pre-change list, so a hook just created
    // from the template can never be removed here.
    deleteUnusedWebhooks(webhooksRepo, webhooksTemplate)

  }

  /**
   * The search is limited to the given repository's own scope.
   */
  private def getWebhooks(repo: Repository) = {
    val searchRequest = new WebhookSearchRequest.Builder()
      .scope(WebhookScopeAdapter.adapt(Scopes.repository(repo)))
      .build()
    webhookService.search(searchRequest).asScala
  }

  private def createNonexistingWebhooks(webhooksRepo: Seq[Webhook],
                                        webhooksTemplate: Seq[Webhook],
                                        associatedRepo: Repository): Unit = {
    // Template hooks are matched to repository hooks by name, since each hook has its own ID; URL
    // and events play no part.
    val createable = webhooksTemplate.filterNot(
      hookTemplate => webhooksRepo.exists(_.getName == hookTemplate.getName))

    // Each new hook copies the template hook's name, URL, events, active flag and configuration,
    // but is created in the associated repository's scope.
    createable.foreach(wh => {
      val webhookCreateRequest = WebhookCreateRequest.builder()
        .scope(WebhookScopeAdapter.adapt(Scopes.repository(associatedRepo)))
        .name(wh.getName)
        .url(wh.getUrl)
        .event(wh.getEvents)
        .active(wh.isActive)
        .configuration(wh.getConfiguration)
        .build()
      webhookService.create(webhookCreateRequest)
    })
  }

  private def updateExistingWebhooks(webhooksRepo: Seq[Webhook],
                                     webhooksTemplate: Seq[Webhook],
                                     associatedRepo: Repository): Unit = {
    // Each template/repository pair with equal names yields one update, in template order.
    val matchingHookPairs: Seq[(Webhook, Webhook)] = for (
      hookTemplate <- webhooksTemplate;
      hookRepo <- webhooksRepo if (hookTemplate.getName == hookRepo.getName)
    ) yield (hookTemplate, hookRepo)

    matchingHookPairs.foreach(hooks => {
      val (whTemplate, whRepo) = hooks
      // The builder starts from the repository hook, and each listed field is then overwritten
      // from the template. If the template holds two hooks named alike, the repository hook is
      // updated twice, and the later template hook wins.
      val updateRequest = WebhookUpdateRequest.builder(whRepo)
        .scope(WebhookScopeAdapter.adapt(Scopes.repository(associatedRepo)))
        .name(whTemplate.getName)
        .url(whTemplate.getUrl)
        .event(whTemplate.getEvents)
        .active(whTemplate.isActive)
        .configuration(whTemplate.getConfiguration)
        .build()
      webhookService.update(whRepo.getId, updateRequest)
    })
  }

  private def deleteUnusedWebhooks(webhooksRepo: Seq[Webhook],
                                   webhooksTemplate: Seq[Webhook]): Unit = {
    // Any repository hook whose name is not among the template's hooks is deleted.
    val toBeDeleted = webhooksRepo.filterNot(
      hookRepo => webhooksTemplate.exists(_.getName == hookRepo.getName))

    // Hooks are removed by their own ID, so two repository hooks sharing a missing name are both
    // deleted.
    toBeDeleted.foreach(h => webhookService.delete(h.getId))
  }

  /**
   * The op applies only when the webhooks flag is set.
   */
  override def shouldResetThisSettingType(settingsToUse: SettingsToUse) = settingsToUse.webhooks

  override def getSettingsName = "Webhook Settings"

}
