// Host stand-in: Git commands, refs and hook requests over the repositories' real Git directories.
package examplehost;

import com.atlassian.bitbucket.hook.HookService;
import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.Ref;
import com.atlassian.bitbucket.repository.RefService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryBranchesRequest;
import com.atlassian.bitbucket.repository.ResolveRefRequest;
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory;
import com.atlassian.bitbucket.scm.git.command.GitScmCommandBuilder;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageUtils;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class HostGit implements GitCommandBuilderFactory, RefService, HookService {
    private final File home;
    private final HostRepositories repositories;

    public HostGit(File home, HostRepositories repositories) { this.home = home; this.repositories = repositories; }

    public GitScmCommandBuilder builder() { return new GitScmCommandBuilder(repositories::gitDirectory, home); }

    public GitScmCommandBuilder builder(Repository repository) {
        return new GitScmCommandBuilder(repositories::gitDirectory, repositories.gitDirectory(repository));
    }

    public String registerRequest(int repositoryId) { return repositoryId + ":" + UUID.randomUUID(); }

    private String git(Repository repository, String... arguments) {
        return HostRepositories.git(repositories.gitDirectory(repository), arguments);
    }

    public Page<Branch> getBranches(RepositoryBranchesRequest request, PageRequest pageRequest) {
        // Only the request's repository is read; any filter text or order in the request is
        // ignored, and branches come in for-each-ref's refname order.
        String refs = git(request.getRepository(), "for-each-ref", "--format=%(refname) %(objectname)", "refs/heads");
        List<Branch> branches = Arrays.stream(refs.split("\n")).filter(line -> !line.isEmpty())
                .map(line -> new HostBranch(line.split(" ")[0], line.split(" ")[1])).collect(Collectors.toList());
        return PageUtils.toPage(branches, pageRequest);
    }

    public Branch getDefaultBranch(Repository repository) {
        // This stub gives null when HEAD cannot be resolved, as in an empty repository, where
        // Bitbucket throws NoDefaultBranchException.
        return resolve(repository, git(repository, "symbolic-ref", "HEAD"));
    }

    public void setDefaultBranch(Repository repository, String branchId) {
        git(repository, "symbolic-ref", "HEAD", branchId.startsWith("refs/") ? branchId : "refs/heads/" + branchId);
    }

    public Ref resolveRef(ResolveRefRequest request) { return resolve(request.getRepository(), request.getRefId()); }

    private HostBranch resolve(Repository repository, String refId) {
        try {
            return new HostBranch(git(repository, "rev-parse", "--symbolic-full-name", refId), git(repository, "rev-parse", "--verify", refId + "^{commit}"));
        } catch (IllegalStateException missing) {
            return null;
        }
    }

    static class HostBranch implements Branch {
        private final String id;
        private final String latestCommit;

        HostBranch(String id, String latestCommit) { this.id = id; this.latestCommit = latestCommit; }
        public String getId() { return id; }
        public String getDisplayId() { return id.replaceFirst("^refs/(heads|tags)/", ""); }
        public String getLatestCommit() { return latestCommit; }
        public String toString() { return id; }
    }
}
