/*
 * Copies settings from a template repository onto an associated repository by running a fixed list
 * of settings operations one after another. Each operation decides for itself, from the project's
 * settings, whether its type is copied.
 */
package ch.callavan.stash.templates.reposettings

import ch.callavan.stash.templates.Logging
import ch.callavan.stash.templates.reposettings.ops._
import com.atlassian.bitbucket.repository.Repository

class RepoSettingsHandler(repoDetailsResetOp: RepoDetailSettingsOp,
                          pullRequestSettingsResetOp: PullRequestSettingsOp,
                          repoPermissionsResetOp: RepoPermissionsOp,
                          branchPermissionsResetOp: BranchPermissionsOp,
                          webhookSettingsOp: WebhookSettingsOp,
                          sshKeysOp: SshKeysOp,
                          repoHooksResetOp: RepoHooksOp
                         ) extends Logging {

  /**
   * copyOver runs the operations in this list's order, not the constructor's order, so hooks and
   * SSH keys are handled before webhooks.
   */
  val settingsOps: List[AbstractSettingsOp] = List(
    repoDetailsResetOp,
    pullRequestSettingsResetOp,
    repoPermissionsResetOp,
    branchPermissionsResetOp,
    repoHooksResetOp,
    sshKeysOp,
    webhookSettingsOp)

  def copyOver(templateRepo: Repository, associatedRepo: Repository): Unit =
    settingsOps.foreach { so: AbstractSettingsOp =>
      try {
        so.resetSettings(templateRepo, associatedRepo)
      } catch {
        // Only this operation is abandoned; the loop goes on with the next one, so one failing
        // setting type does not block the rest.
        case e: Exception => log.error(s"REPOTEMPLATES: Failed to reset ${so.getSettingsName} in repository ${associatedRepo.getName}", e)
      }
    }

}
