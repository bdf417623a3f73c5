package ch.callavan.stash.templates

import com.atlassian.bitbucket.avatar.AvatarRequest
import com.atlassian.bitbucket.nav.NavBuilder
import com.atlassian.bitbucket.permission.Permission
import com.atlassian.bitbucket.pull.{PullRequestSearchRequest, PullRequestService, PullRequestState}
import com.atlassian.bitbucket.repository.{Repository, RepositoryService}
import com.atlassian.bitbucket.rest.enrich.AvatarEnricher
import com.atlassian.bitbucket.rest.repository.RestRepository
import com.atlassian.bitbucket.user.SecurityService
import com.atlassian.bitbucket.util._

object Utils {

  /**
    * Pages through the result of the given function `f`. It calls function `f` as often until the last result page is
    * reached.
    *
    * The result is an [[Iterable]] which wraps a [[com.atlassian.bitbucket.util.PagedIterable]]. This
    * [[com.atlassian.bitbucket.util.PagedIterable]] calls function `f` lazily (happens when calling `iterator()`).
    *
    * You get better memory performance when using the result as an [[Iterator]] because it wraps the underlying
    * [[com.atlassian.bitbucket.util.PagedIterator]] which only contains the current [[Page]]. Any previous loaded
    * pages can be garbage collected.
    */
  def page[A](limit: Int, start: Int = 0)(f: PageRequest => Page[A]): Iterable[A] = {
    import scala.collection.JavaConverters.iterableAsScalaIterableConverter
    // The first request starts at `start` with page size `limit`. For example, limit 25 and start
    // 0 asks for items 0 to 24. Later requests are built by PagedIterable from each returned page.
    new PagedIterable[A](new PageProvider[A] {
      def get(pageRequest: PageRequest): Page[A] = f(pageRequest)
    }, new PageRequestImpl(start, limit)).asScala
  }

  def hasOpenPullRequests(repoId: Int)(implicit pullRequestService:PullRequestService): Boolean = {
    val request = new PullRequestSearchRequest.Builder()
      .state(PullRequestState.OPEN)
      .toRepositoryId(repoId)
      .build()
    // True as soon as one open pull request targets the repository.
    pullRequestService.count(request) > 0
  }

  /**
   * We need to fetch templateRepo object under elevated privileges.
   *
   * @return a [[com.atlassian.bitbucket.repository.Repository]] if one exists.
   */
  def getRepositorySafely(repoTemplateId: Integer)
                         (implicit repositoryService: RepositoryService, securityService: SecurityService): Option[Repository] = {
    executeWithProjectRead { () =>
      // Option turns a null from getById into None.
      Option(repositoryService.getById(repoTemplateId))
    }
  }

  /**
   * When retrieving stuff (e.g. repository, pull requests count) then we need
   * project read permission, also for repositories in projects the current user
   * has no access to.
   */
  def executeWithProjectRead[T](op: () => T)(implicit securityService: SecurityService): T = {
    // PROJECT_READ is granted only while the operation runs. The string is the recorded reason for
    // the elevation.
    securityService.withPermission(Permission.PROJECT_READ, "Project read permissions needed when repository is in " +
      "a project where this user has no access to").call(
      new UncheckedOperation[T] {
        override def perform(): T = op()
      }
    )
  }

  def enrichWithAvatar(restRepo: RestRepository)(implicit navBuilder: NavBuilder, avatarEnricher:AvatarEnricher): RestRepository = {
    // The base URL's scheme decides whether avatar URLs are requested as https. 32 is the
    // requested avatar size.
    val isSecure = navBuilder.buildBaseUrl().startsWith("https")
    val avatarRequest = new AvatarRequest(isSecure, 32)
    // The result of enrich is not used. The same restRepo instance is returned.
    avatarEnricher.enrich(restRepo.getProject, avatarRequest)
    restRepo
  }
}
