/*
 * Copies a template repository's access setup onto an associated repository: group grants, user
 * grants and public visibility, in that order. Each permission pass reads both repositories'
 * grants through paged lookups into sets of principal and permission pairs. It then sets each pair
 * the template has that the associated repository lacks, and revokes every principal the template
 * does not list. shouldResetThisSettingType ties the whole operation to the repositoryPermissions
 * flag of the settings in use.
 */
package ch.callavan.stash.templates.reposettings.ops

import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsDao
import ch.callavan.stash.templates.pluginsettings.project.model.SettingsToUse
import com.atlassian.bitbucket.permission._
import com.atlassian.bitbucket.repository.{Repository, RepositoryService, RepositoryUpdateRequest}
import com.atlassian.bitbucket.user.ApplicationUser
import com.atlassian.bitbucket.util.{Page, PageProvider, PageRequestImpl, PagedIterable, PageRequest}
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory

import scala.collection.JavaConversions._

class RepoPermissionsOp(permissionAdminService: PermissionAdminService,
                        repositoryService: RepositoryService,
                        pluginSettingsFactory: PluginSettingsFactory,
                        projectSettingsDao: ProjectSettingsDao)
  extends AbstractSettingsOp(projectSettingsDao, pluginSettingsFactory) {

  /**
   * Each step reads the current grants itself, so the group pass, the user pass and the visibility
   * check do not share state.
   */
  override protected def executeReset(repoTemplate: Repository, associatedRepo: Repository) {
    resetGroupPermissions(repoTemplate, associatedRepo)
    resetUserPermissions(repoTemplate, associatedRepo)
    resetIsPublicSetting(repoTemplate, associatedRepo)
  }

  override def getSettingsName = "Repository permission settings"

  override protected def shouldResetThisSettingType(settingsToUse: SettingsToUse) = settingsToUse.repositoryPermissions

  private def resetGroupPermissions(repoTemplate: Repository, associatedRepo: Repository) {
    val repoTemplateGroupPermissions =
      getGroupPermissionsFor(repoTemplate)

    val associatedRepoGroupPermissions =
      getGroupPermissionsFor(associatedRepo)

    (repoTemplateGroupPermissions diff associatedRepoGroupPermissions) foreach (p => {
      // The set difference compares name and permission together. A group with READ on the
      // associated repository and WRITE on the template yields (group, WRITE) and gets a set
      // request, while exact matches are skipped.
      val setPermissionRequest = new SetPermissionRequest.Builder()
        .repositoryPermission(p.permission, associatedRepo)
        .group(p.groupName)
        .build()
      permissionAdminService.setPermission(setPermissionRequest)
    })

    associatedRepoGroupPermissions foreach (p => {
      // Revocation matches on group name only, so a group present in both with differing levels is
      // kept here; its level was handled by the set step above.
      if (!repoTemplateGroupPermissions.exists(r => r.groupName == p.groupName)) {
        permissionAdminService.revokeAllRepositoryPermissions(associatedRepo, p.groupName)
      }
    })
  }
  
  /**
   * Case-class equality covers both fields, which is what makes the diff above sensitive to
   * permission level.
   */
  case class MyGroupPermittedEntity(
    groupName:String,
    permission:Permission
  )

  private def getGroupPermissionsFor(repo: Repository): Set[MyGroupPermittedEntity] = {
    // The JavaConversions map walks every page of the iterable, and toSet drops repeated pairs.
    getPagedGroupPermissionsFor(repo)
      .map(p => new MyGroupPermittedEntity(p.getGroup, p.getPermission))
      .toSet
  }

  private def getPagedGroupPermissionsFor(repo: Repository): PagedIterable[PermittedGroup] =
    // PagedIterable starts at offset 0 with a limit of 100 and calls get again for each following
    // page.
    new PagedIterable[PermittedGroup](new PageProvider[PermittedGroup] {
      override def get(pageRequest: PageRequest): Page[PermittedGroup] = {
        permissionAdminService.findGroupsWithRepositoryPermission(repo, null, pageRequest)
      }
    }, new PageRequestImpl(0, 100))


  private def resetUserPermissions(repoTemplate: Repository, associatedRepo: Repository) {

    val repoTemplateUserPermissions = findUserPermissionsFor(repoTemplate)
    val associatedRepoUserPermissions = findUserPermissionsFor(associatedRepo)

    (repoTemplateUserPermissions diff associatedRepoUserPermissions) foreach (p => {
      val setPermissionRequest = new SetPermissionRequest.Builder()
        .repositoryPermission(p.permission, associatedRepo)
        .user(p.user)
        .build()
      permissionAdminService.setPermission(setPermissionRequest)
    })

    associatedRepoUserPermissions foreach (p => {
      // Users are compared with ==, the same comparison the case-class set diff applies to the
      // user field.
      if (!repoTemplateUserPermissions.exists(r => r.user == p.user)) {
        permissionAdminService.revokeAllRepositoryPermissions(associatedRepo, p.user)
      }
    })
  }

  case class MyUserPermittedEntity(
    user:ApplicationUser,
    permission:Permission
  )

  private def findUserPermissionsFor(repo: Repository): Set[MyUserPermittedEntity]  = {
    getPagedUserPermissionsFor(repo)
      .map(p => new MyUserPermittedEntity(p.getUser, p.getPermission))
      .toSet
  }

  private def getPagedUserPermissionsFor(repo: Repository): PagedIterable[PermittedUser] =
    new PagedIterable[PermittedUser](new PageProvider[PermittedUser] {
      override def get(pageRequest: PageRequest): Page[PermittedUser] = {
        permissionAdminService.findUsersWithRepositoryPermission(repo, null, pageRequest)
      }
    }, new PageRequestImpl(0, 100))

  private def resetIsPublicSetting(repoTemplate: Repository, associatedRepo: Repository) {
    // An update is issued only when public visibility differs; it also copies the forkable flag,
    // so a forkable mismatch alone changes nothing.
    if (repoTemplate.isPublic != associatedRepo.isPublic) {
      val updateRequest = new RepositoryUpdateRequest.Builder(associatedRepo)
        .publiclyAccessible(repoTemplate.isPublic)
        .forkable(repoTemplate.isForkable) // the template's forkable flag is carried over as well
        .build()
      repositoryService.update(updateRequest)
    }
  }

}
