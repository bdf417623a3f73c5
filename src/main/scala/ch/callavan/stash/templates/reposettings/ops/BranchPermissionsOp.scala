/*
 * Replaces the associated repository's repository-level branch restrictions with copies of the
 * template's. It first deletes every repository-scoped restriction on the associated repository.
 * Then it re-creates each template restriction with the same matcher, type and user, group and
 * access-key grants, now scoped to the associated repository. Restrictions whose scope is not the
 * repository itself are left untouched on both sides.
 */
package ch.callavan.stash.templates.reposettings.ops

import ch.callavan.stash.templates.Utils
import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsDao
import ch.callavan.stash.templates.pluginsettings.project.model.SettingsToUse
import com.atlassian.bitbucket.repository.{Repository, NoDefaultBranchException, EmptyRepositoryException}
import com.atlassian.bitbucket.repository.ref.restriction._
import com.atlassian.bitbucket.scope.{ScopeType, RepositoryScope}
import com.atlassian.bitbucket.ssh.SshAccessKey
import com.atlassian.bitbucket.user.ApplicationUser
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer

class BranchPermissionsOp(refRestrictionService: RefRestrictionService,
                          pluginSettingsFactory: PluginSettingsFactory,
                          projectSettingsDao: ProjectSettingsDao)
  extends AbstractSettingsOp(projectSettingsDao, pluginSettingsFactory) {

  override def shouldResetThisSettingType(settingsToUse: SettingsToUse): Boolean =
    settingsToUse.branchPermissions

  override protected def executeReset(repoTemplate: Repository, associatedRepo: Repository): Unit =
    resetBranchPermissions(repoTemplate, associatedRepo)

  override def getSettingsName: String = "Branch Permission Settings"

  /**
   * Removal must come first; otherwise the restrictions just copied over would be found and
   * deleted again.
   */
  private def resetBranchPermissions(repoTemplate: Repository, associatedRepo: Repository): Unit = {
    removeExistingRestrictions(associatedRepo)
    addRestrictionsOfTemplate(repoTemplate, associatedRepo)
  }

  private def removeExistingRestrictions(associatedRepo: Repository): Unit =
    findRestrictionsFor(associatedRepo).foreach { r =>
      refRestrictionService.removeRefRestriction(r.getId)
    }

  private def addRestrictionsOfTemplate(repoTemplate: Repository, associatedRepo: Repository): Unit =
    findRestrictionsFor(repoTemplate).foreach { r =>
      val restrictionRequestBuilder =
        // Only the scope changes: matcher and restriction type are taken as they are from the
        // template restriction.
        new SetRestrictionRequest.Builder(new RepositoryScope(associatedRepo), r.getMatcher, r.getType)

      val users: ListBuffer[ApplicationUser] = ListBuffer()
      val groups: ListBuffer[String] = ListBuffer()
      val accessKeys: ListBuffer[SshAccessKey] = ListBuffer()

      // Grants are split by kind because the builder takes each kind as its own list. An
      // unrecognised grant is logged and dropped, and the restriction is still created without it.
      r.getAccessGrants.asScala.foreach {
        case g: GroupAccessGrant => groups += g.getGroup
        case u: UserAccessGrant => users += u.getUser
        case ak: AccessKeyAccessGrant => accessKeys += ak.getAccessKey
        case unknown => log.error(s"REPOTEMPLATES: Unknown access grant $unknown")
      }

      val restrictionRequest = restrictionRequestBuilder
        .grantGroups(groups.toList.asJava)
        .grantAccessKeys(accessKeys.toList.asJava)
        .grantUsers(users.toList.asJava)
        .build()

      // These two failures skip only this restriction and the loop continues. Any other exception
      // leaves executeReset, so the remaining template restrictions are not added even though the
      // old ones are already removed.
      try {
        refRestrictionService.setRestriction(restrictionRequest)
      } catch {
        case _: NoDefaultBranchException => log.info(s"REPOTEMPLATES: No default branch is set for repository ${associatedRepo.getName}")
        case _: EmptyRepositoryException => log.info("REPOTEMPLATES: Branch permissions based on branch model are not possible when repository is empty")
      }
    }

  private def findRestrictionsFor(repo: Repository): Iterable[RefRestriction] = {
    val searchRequest =
      new RestrictionSearchRequest.Builder(new RepositoryScope(repo))
        .build()

    // Results are fetched through Utils.page with a size argument of 100. The filter drops
    // anything whose scope type is not REPOSITORY, such as project-level restrictions.
    Utils.page[RefRestriction](100)(
      pageRequest => refRestrictionService.search(searchRequest, pageRequest))
      .filter(_.getScope.getType == ScopeType.REPOSITORY)
  }

}
