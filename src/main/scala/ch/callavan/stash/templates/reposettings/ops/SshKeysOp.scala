/*
 * Makes a repository's SSH access keys match those of its template repository. executeReset reads
 * both key lists once, then sets every template key the repository lacks or holds with another
 * permission, then revokes the repository keys whose id the template lacks. Both steps compare the
 * lists read before any change, so the first step's writes do not alter what the second step
 * deletes. Whether this runs is decided by the accessKeys flag of the settings in use.
 */
package ch.callavan.stash.templates.reposettings.ops

import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsDao
import ch.callavan.stash.templates.pluginsettings.project.model.SettingsToUse
import com.atlassian.bitbucket.permission.Permission
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.bitbucket.scope.RepositoryScope
import com.atlassian.bitbucket.ssh.{SetSshAccessKeyRequest, SshAccessKey, SshAccessKeySearchRequest, SshAccessKeyService}
import com.atlassian.bitbucket.util.PageRequestImpl
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory

import scala.collection.JavaConverters._

class SshKeysOp(pluginSettingsFactory: PluginSettingsFactory,
                sshAccessKeyService: SshAccessKeyService,
                projectSettingsDao: ProjectSettingsDao)
  extends AbstractSettingsOp(projectSettingsDao, pluginSettingsFactory) {

  /**
   * Creation runs before deletion, but both use the same lists. A key on both repositories with
   * differing permissions is therefore only set, never revoked.
   */
  override protected def executeReset(repoTemplate: Repository, associatedRepo: Repository): Unit = {
    val templateKeys: Iterable[SshAccessKey] = getSshKeys(repoTemplate)
    val repoKeys: Iterable[SshAccessKey] = getSshKeys(associatedRepo)

    createMissingAccessKeys(associatedRepo, templateKeys, repoKeys)
    deleteObsoleteSshKeys(associatedRepo, templateKeys, repoKeys)
  }

  private def deleteObsoleteSshKeys(associatedRepo: Repository, templateKeys: Iterable[SshAccessKey],
                                    repoKeys: Iterable[SshAccessKey]) = {

    // Keys are matched by key id, so a key on both repositories stays; createMissingAccessKeys has
    // given it the template's permission.
    val toDelete = repoKeys.filterNot(h => templateKeys.exists(_.getKey.getId == h.getKey.getId))
    // Revoking by key id removes that key only from the associated repository, not from the
    // template.
    toDelete.foreach(k => sshAccessKeyService.revoke(k.getKey.getId, associatedRepo))
  }


  private def createMissingAccessKeys(associatedRepo: Repository,
                                      templateKeys: Iterable[SshAccessKey], repoKeys: Iterable[SshAccessKey]) = {
    // A key that the repository lacks, or grants with another permission, is set as the template
    // grants it.
    val toCreate = templateKeys.filterNot(h =>
      repoKeys.exists(r => r.getKey.getId == h.getKey.getId && r.getPermission == h.getPermission))
    toCreate.foreach(k => {
      val keyRequest = new SetSshAccessKeyRequest.Builder()
        .key(k.getKey.getId)
        .repositoryAccess(associatedRepo, k.getPermission)
        .build()
      sshAccessKeyService.set(keyRequest)
    })
  }

  /**
   * Reads keys at repository scope with REPO_READ or higher permission, from one page starting at
   * 0 with a limit of 9999. Keys past that page are not returned.
   */
  private def getSshKeys(repo: Repository): List[SshAccessKey] = {
    val sshKeyRequest = new SshAccessKeySearchRequest.Builder(new RepositoryScope(repo))
      .minimumPermission(Permission.REPO_READ)
      .build()
    sshAccessKeyService.search(sshKeyRequest, new PageRequestImpl(0, 9999)).getValues.asScala.toList
  }

  override def getSettingsName: String = "Access keys settings"

  override protected def shouldResetThisSettingType(settingsToUse: SettingsToUse): Boolean = settingsToUse.accessKeys

}
