/*
 * Copies a template's current files into a new repository as one fresh commit, dropping the
 * template's history. executeMirroring clones the template into a temporary working directory,
 * sets the clone's user email and name to the acting user, and replaces its history with a
 * parentless commit. It then pushes to the new repository. The identity must be configured before
 * commit-tree runs, because that commit takes its author and committer from the clone's config.
 * The finally block deletes the temporary directory even when a step throws.
 */
package ch.callavan.stash.templates.repocreate

import java.io.File

import ch.callavan.stash.templates.Logging
import com.atlassian.bitbucket.hook.HookService
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.bitbucket.scm.CommandOutputHandler
import com.atlassian.bitbucket.scm.git.command._
import com.atlassian.bitbucket.user.ApplicationUser
import com.atlassian.utils.process.StringOutputHandler
import org.apache.commons.lang.StringUtils

import scala.collection.JavaConverters._

class WithoutHistoryTemplateStrategy(gitCommandBuilderFactory: GitCommandBuilderFactory,
                                     hookService: HookService)
  extends AbstractTemplateStrategy(gitCommandBuilderFactory, hookService) with Logging {

  override def executeMirroring(repoTemplate: Repository,
                                newRepo: Repository,
                                realUser: ApplicationUser): Unit = {
    debug(s"REPOTEMPLATES: Will commit without history from '${repoTemplate.getName}' to '${newRepo.getName}'")
    // A non-bare clone is needed because the hard reset below rewrites a working tree.
    val tmpTemplateRepoDir = cloneTemplateRepoToTmpDir(repoTemplate, newRepo, bareClone = false)
    try {
      gitConfigEmail(realUser, tmpTemplateRepoDir)
      gitConfigUserName(realUser, tmpTemplateRepoDir)
      gitResetWithInitialCommit(newRepo, tmpTemplateRepoDir)
      pushToNewRepo(repoTemplate, newRepo, tmpTemplateRepoDir)
    } finally deleteTmpDir(tmpTemplateRepoDir)
  }

  /**
   * Runs in the clone's directory, so the email is set for that clone only; the user-name step
   * below works the same way.
   */
  private def gitConfigEmail(realUser: ApplicationUser, templateDir: File): Void = {
    val gitConfigUserEmail = gitCommandBuilderFactory.builder()
      .workingDirectory(templateDir.getAbsolutePath)
      .config().set("user.email", realUser.getEmailAddress)
      .build()
    gitConfigUserEmail.setExecutionTimeout(GitCommandTimeoutInSeconds)
    gitConfigUserEmail.call()
  }

  private def gitConfigUserName(realUser: ApplicationUser, templateDir: File): Void = {
    val gitConfigUserName = gitCommandBuilderFactory.builder()
      .workingDirectory(templateDir.getAbsolutePath)
      .config().set("user.name", realUser.getDisplayName)
      .build()
    gitConfigUserName.setExecutionTimeout(GitCommandTimeoutInSeconds)
    gitConfigUserName.call()
  }

  /**
   * commit-tree with no parent argument makes a root commit holding HEAD's tree, so file contents
   * stay the same while all earlier commits are dropped.
   */
  private def gitResetWithInitialCommit(newRepo: Repository, templateDir: File): Void = {
    val commitTreeBuilder = gitCommandBuilderFactory.builder(newRepo)
      .workingDirectory(templateDir.getAbsolutePath)
      .command("commit-tree")
      .argument("HEAD^{tree}")
      .argument("-m").argument("initial commit")

    // commit-tree prints the new commit hash followed by a newline; this handler strips the
    // newline so the hash can be passed to reset.
    val handler = new SingleLineOutputHandler
    val commitTree = commitTreeBuilder.build(handler)
    commitTree.setExecutionTimeout(GitCommandTimeoutInSeconds)
    commitTree.call()
    // commitId contains now the generated commit
    val commitId = handler.getOutput

    // Moving the current branch onto the root commit leaves it with that single commit, which is
    // what gets pushed.
    val hardReset = gitCommandBuilderFactory.builder(newRepo)
      .workingDirectory(templateDir.getAbsolutePath)
      .reset()
      .commit(commitId).hard()
      .build(new LoggingCommandOutputHandler)
    hardReset.setExecutionTimeout(GitCommandTimeoutInSeconds)
    hardReset.call()
  }

  /**
   * Pushes from the temporary clone, with newRepo as the push target.
   */
  private def pushToNewRepo(repoTemplate: Repository, newRepo: Repository, tmpTemplateRepoDir: File): Unit = {
    val settings = this.buildHookEnvironmentForPush(newRepo)

    val pushCmdBuilder = gitCommandBuilderFactory.builder(repoTemplate)
      .push()
      .repository(newRepo)
      .workingDirectory(tmpTemplateRepoDir.getAbsolutePath)

    // Each entry from buildHookEnvironmentForPush is added to the push process's environment.
    settings.getEnvironment.asScala.foreach { case (key: String, value: String) =>
      pushCmdBuilder.withEnvironment(key, value)
    }

    val pushCmd = pushCmdBuilder.build(new LoggingCommandOutputHandler)
    pushCmd.setExecutionTimeout(GitCommandTimeoutInSeconds)
    pushCmd.call()
  }

  /**
   * chomp removes one trailing line break, so the output from a single-line command is the bare
   * value.
   */
  private class SingleLineOutputHandler extends StringOutputHandler with CommandOutputHandler[String] {
    override def getOutput(): String = StringUtils.chomp(super.getOutput)
  }

}
