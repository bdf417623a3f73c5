/*
 * Copies a template repository into a freshly created repository by cloning the template into a
 * temporary working directory and pushing the clone's refs to the new repository. executeMirroring
 * fixes the order: clone, drop the origin/HEAD remote-tracking ref, push, then delete the
 * temporary directory. The cleanup runs even when a git command throws.
 */
package ch.callavan.stash.templates.repocreate

import java.io.File

import ch.callavan.stash.templates.Logging
import com.atlassian.bitbucket.hook.HookService
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.bitbucket.scm.CommandOutputHandler
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory
import com.atlassian.bitbucket.user.ApplicationUser
import org.apache.commons.lang.StringUtils

import scala.collection.JavaConverters._

/**
  * Clones the template repo into a temporary directory, removes the obsolete remote branch origin/HEAD
  * and pushes all remote branches and tags of the clone to the newly created repo, then deletes the
  * clone.
  */
class MirroringTemplateStrategy(
    gitCommandBuilderFactory: GitCommandBuilderFactory,
    hookService: HookService)
  extends AbstractTemplateStrategy(gitCommandBuilderFactory, hookService) with Logging {

  override def executeMirroring(repoTemplate: Repository, newRepo: Repository, realUser: ApplicationUser): Unit = {

    debug(s"REPOTEMPLATES: Will commit without history from '${repoTemplate.getName}' to '${newRepo.getName}'")
    val tmpTemplateRepoDir = cloneTemplateRepoToTmpDir(repoTemplate, newRepo, bareClone = false)

    // The try/finally ties cleanup to the clone. The directory is removed whether the delete or
    // the push succeeds or fails, and any exception still propagates.
    try {
      deleteObsoleteHeadRemoteBranch(repoTemplate, tmpTemplateRepoDir)
      pushToNewRepo(repoTemplate, newRepo, tmpTemplateRepoDir)
    } finally deleteTmpDir(tmpTemplateRepoDir)
  }

  private def pushToNewRepo(repoTemplate: Repository, newRepo: Repository, tmpTemplateRepoDir: File): Unit = {
    val settings = buildHookEnvironmentForPush(newRepo)
    // The builder is taken from the template, but .repository(newRepo) makes the new repo the push
    // target. For example, refs/remotes/origin/main becomes refs/heads/main there, and tags keep
    // their names. The leading + forces each update even when it is not a fast-forward.
    val pushCmdBuilder = gitCommandBuilderFactory.builder(repoTemplate).push()
      .refspecs("+refs/remotes/origin/*:refs/heads/*", "+refs/tags/*:refs/tags/*")
      .repository(newRepo)
      .workingDirectory(tmpTemplateRepoDir.getAbsolutePath)

    // Each entry of the hook environment is set on the git push process.
    settings.getEnvironment.asScala.foreach {
      case (key, value) => pushCmdBuilder.withEnvironment(key, value)
    }
    val pushCmd = pushCmdBuilder.build(new LoggingCommandOutputHandler)

    pushCmd.setExecutionTimeout(GitCommandTimeoutInSeconds)
    pushCmd.call()
  }

  private def deleteObsoleteHeadRemoteBranch(repoTemplate: Repository, tmpTemplateRepoDir: File): Void = {
    val deleteCmd = gitCommandBuilderFactory.builder(repoTemplate).command("branch").argument("-d").argument("-r")
      .argument("origin/HEAD").workingDirectory(tmpTemplateRepoDir.getAbsolutePath).build(new LoggingCommandOutputHandler)
    deleteCmd.setExecutionTimeout(GitCommandTimeoutInSeconds)
    deleteCmd.call()
  }

  private class SingleLineOutputHandler extends com.atlassian.utils.process.StringOutputHandler
  with CommandOutputHandler[String] {
    override def getOutput(): String = StringUtils.chomp(super.getOutput)
  }

}
