/*
 * Stores and queries ChosenTemplateInfoEntity rows through Active Objects. Each row links a
 * repository to the template repository it uses. A row can be created under a project id and new
 * repository name before the repository has an id, and updateIdOfNewRepo later fills in REPO_ID.
 * Lookups use REPO_ID or the project and name pair. Before saving, updateTemplate rejects self
 * links and direct two-way links, and the mapping queries turn stored ids back into repositories,
 * dropping any that no longer resolve.
 */
package ch.callavan.stash.templates.chosentmpl

import ch.callavan.stash.templates.{Logging, Utils}
import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.activeobjects.tx.Transactional
import com.atlassian.bitbucket.project.Project
import com.atlassian.bitbucket.repository.{Repository, RepositoryService}
import com.atlassian.bitbucket.user.SecurityService
import net.java.ao.{DBParam, Query}

/**
  * DAO layer implementation to access and persist data with Active Objects.
  */
@Transactional
class ChosenTemplateInfoDaoImpl(ao: ActiveObjects,
                                implicit val securityService: SecurityService,
                                implicit val repositoryService: RepositoryService) extends ChosenTemplateInfoDao with Logging {

  override def getOrCreateForNewRepo(project: Project,
                                     newRepoName: String,
                                     templateRepo: Repository,
                                     isGlobal: Boolean): ChosenTemplateInfoEntity = {
    // An existing row for the same project and name is returned unchanged, so a repeated call with
    // a different template or isGlobal keeps the first choice; REPO_ID is left unset here.
    find(project, newRepoName) match {
      case Some(entity) => entity
      case None => ao.create(
          classOf[ChosenTemplateInfoEntity],
          new DBParam("PROJECT_ID", project.getId),
          new DBParam("NEW_REPO_NAME", newRepoName),
          new DBParam("IS_GLOBAL_TEMPLATE", isGlobal),
          new DBParam("REPO_TEMPLATE_ID", templateRepo.getId)
        )
    }
  }

  override def findByAssociatedRepo(associatedRepo: Repository): Option[ChosenTemplateInfoEntity] = {
    // If several rows share this REPO_ID, only the first returned is kept; no match gives None.
    val where = Query.select().where(s"REPO_ID = ?", associatedRepo.getId)
    ao.find(classOf[ChosenTemplateInfoEntity], where).headOption
  }

  override def find(project: Project, newRepoName: String): Option[ChosenTemplateInfoEntity] = {
    val where = Query.select().where(s"PROJECT_ID = ? AND NEW_REPO_NAME = ?", project.getId, newRepoName)
    ao.find(classOf[ChosenTemplateInfoEntity], where).headOption
  }

  /**
   * No row is created when none was registered for this project and name; the caller just gets
   * None.
   */
  override def updateIdOfNewRepo(project: Project, newRepoName: String, newRepoId: Int): Option[ChosenTemplateInfoEntity] = {
    find(project, newRepoName) match {
      case Some(entity) =>
        entity.setRepoId(newRepoId)
        entity.save()
        Some(entity)
      case None => None
    }
  }

  override def updateTemplate(repo: Repository, repoTemplate: Option[Repository]): Option[TemplateUpdateError] = {

    // Both checks run only when a template is given, and passing None skips them and clears the
    // template. The symmetric check looks only at direct users of repo: if repo2 already uses
    // repo1, making repo1 use repo2 is rejected.
    repoTemplate.foreach{ template =>
      // make sure we don't create a reflexive relationship between a repository and itself
      if (template.getId == repo.getId) {
        // This return inside the closure exits updateTemplate itself, so no row is written or
        // changed when a check fails.
        return Some(TemplateUpdateError("templates4stash.no.reflexive.dependencies.allowed"))
      }

      // make sure we don't create a symmetric relationship between two repositories
      // (i.e. repo1->repo2, repo2->repo1), because this way we would create a loop
      if (findAllReposUsingTemplate(repo).contains(template)) {
        return Some(TemplateUpdateError("templates4stash.no.symmetric.dependencies.allowed"))
      }
    }

    findByAssociatedRepo(repo) match {
      case Some(entity) =>
        // None becomes null and clears REPO_TEMPLATE_ID; the Integer ascription gives orNull a
        // nullable type.
        entity.setRepoTemplateId(repoTemplate.map(rt => rt.getId: Integer).orNull)
        entity.save()
      case None =>
        // For a fork the row is filed under the origin's project id, not the fork's own project;
        // IS_GLOBAL_TEMPLATE is not set on this path.
        ao.create(
          classOf[ChosenTemplateInfoEntity],
          new DBParam("PROJECT_ID", if (repo.isFork) repo.getOrigin.getProject.getId else repo.getProject.getId),
          new DBParam("NEW_REPO_NAME", repo.getName),
          new DBParam("REPO_TEMPLATE_ID", repoTemplate.map(_.getId).orNull),
          new DBParam("REPO_ID", repo.getId)
        )
    }
    None
  }

  private def findByTemplate(templateRepo: Repository): Array[ChosenTemplateInfoEntity] = {
    val where = Query.select().where(s"REPO_TEMPLATE_ID = ?", templateRepo.getId)
    ao.find(classOf[ChosenTemplateInfoEntity], where)
  }

  private def findByTemplate(templateRepo: Repository, project: Project): Array[ChosenTemplateInfoEntity] = {
    val where = Query.select().where(s"REPO_TEMPLATE_ID = ? AND PROJECT_ID = ?", templateRepo.getId, project.getId)
    ao.find(classOf[ChosenTemplateInfoEntity], where)
  }

  /**
   * Example: rows (T1, A), (T1, B) and (T2, C) in the project give Map(T1 -> List(A, B), T2 ->
   * List(C)).
   */
  override def findTemplateMappingsIn(project: Project): Map[Repository, List[Repository]] = {
      // find relevant database entities from ActiveObjects
      val where = Query.select().where(s"PROJECT_ID = ?", project.getId)
      ao.find(classOf[ChosenTemplateInfoEntity], where).flatMap { entity =>
        for {
          // A row is dropped if either id is null or either repository does not resolve through
          // Utils.getRepositorySafely; such rows are skipped without any report.
          repoTemplateId <- Option(entity.getRepoTemplateId)
          associatedRepoId <- Option(entity.getRepoId)
          repoTemplate <- Utils.getRepositorySafely(repoTemplateId)
          associatedRepo <- Utils.getRepositorySafely(associatedRepoId)
        } yield (repoTemplate, associatedRepo)
      }
      // group by repoTemplate
      .groupBy{ case (repoTemplate, _) => repoTemplate }
      // back to a list of the associated repos
      .mapValues(_.map { case (_, associatedRepo) => associatedRepo }.toList)
  }

  /**
   * REPO_ID is tried first, then project and name for rows whose id was never filled in. At most
   * one row is deleted, and the result says whether one was.
   */
  override def cleanup(repository: Repository): Boolean = {
    findByAssociatedRepo(repository) match {
      case Some(e) =>
        ao.delete(e)
        true
      case None => // fall back to the entity registered by project and repository name
        this.find(repository.getProject, repository.getName) match {
          case Some(e) =>
            ao.delete(e)
            true
          case None => false
        }
    }
  }

  override def findAllReposUsingTemplate(templateRepo: Repository): List[Repository] = {
    findByTemplate(templateRepo).flatMap { entity =>
      // Rows without a REPO_ID, or whose repository does not resolve, are left out of the list.
      Option(entity.getRepoId).flatMap(Utils.getRepositorySafely)
    }.toList
  }

  override def all(): List[ChosenTemplateInfoEntity] = {
    ao.find(classOf[ChosenTemplateInfoEntity]).toList
  }

  override def deleteTemplateAssos(project: Project, templateRepo: Repository): Unit = {
    findByTemplate(templateRepo, project).foreach(ao.delete(_))
  }

  override def deleteObsoleteAssos(project: Project, templateRepo: Repository, assos: List[Repository]): Unit = {
    // Keeps the rows for this template in this project whose repository id matches an entry in
    // assos, and deletes all other rows for it.
    findByTemplate(templateRepo, project)
      .filterNot(e => assos.exists(a => a.getId == e.getRepoId))
      .foreach(ao.delete(_))
  }

  override def updateError(repo: Repository, errorText: String): Unit = {
    // Matched only by project and name, so nothing is written when no such row exists.
    this.find(repo.getProject, repo.getName).foreach { entity =>
      entity.setErrorText(errorText)
      entity.save()
    }
  }

}
