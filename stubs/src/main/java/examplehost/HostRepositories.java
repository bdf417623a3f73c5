// Host stand-in: the host's repositories, each a bare Git repository under the host's home.
package examplehost;

import com.atlassian.bitbucket.AuthorisationException;
import com.atlassian.bitbucket.event.repository.RepositoryCreatedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryDeletedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryDeletionRequestedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryForkedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryModifiedEvent;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryCreateRequest;
import com.atlassian.bitbucket.repository.RepositorySearchRequest;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.repository.RepositoryUpdateRequest;
import com.atlassian.bitbucket.scm.git.command.GitCommand;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageUtils;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

public class HostRepositories implements RepositoryService {
    private final Map<Integer, HostRepository> repositories = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final File home;
    private final HostEvents events;
    private final HostSecurity security;

    public HostRepositories(File home, HostEvents events, HostSecurity security) {
        this.home = home; this.events = events; this.security = security;
    }

    /**
     * No permission of the current user is checked here or in fork, move, update and delete, where
     * Bitbucket checks the caller's project or repository permissions.
     */
    public Repository create(RepositoryCreateRequest request) {
        HostRepository repository = add(request.getProject(), request.getName(), null);
        git(home, "init", "--bare", "--quiet", repository.gitDirectory.getAbsolutePath());
        events.publish(new RepositoryCreatedEvent(repository));
        return repository;
    }

    /**
     * The origin's forkable flag is not checked, where Bitbucket refuses to fork a repository that
     * is not forkable.
     */
    public HostRepository fork(Repository origin, Project project) {
        HostRepository fork = add(project, origin.getName(), origin);
        git(home, "clone", "--bare", "--quiet", gitDirectory(origin).getAbsolutePath(), fork.gitDirectory.getAbsolutePath());
        events.publish(new RepositoryForkedEvent(fork));
        return fork;
    }

    public void move(Repository repository, Project project) {
        HostRepository moved = repositories.get(repository.getId());
        if (inProject(project).anyMatch(r -> r.getSlug().equals(moved.getSlug()))) {
            throw violation("This repository name is already taken in " + project.getKey() + ".");
        }
        HostRepository old = moved.copy();
        moved.project = project;
        events.publish(new RepositoryModifiedEvent(old, moved));
    }

    /** Deletes a repository unless a listener cancels; gives the cancel messages. */
    public List<String> delete(Repository repository) {
        RepositoryDeletionRequestedEvent request = new RepositoryDeletionRequestedEvent(repository);
        events.publish(request);
        if (request.isCancelled()) {
            return request.getCancelMessages();
        }
        // Only the record is removed; the bare Git directory under repositories/ stays on disk,
        // where Bitbucket also deletes the repository's data.
        repositories.remove(repository.getId());
        events.publish(new RepositoryDeletedEvent(repository));
        return Collections.emptyList();
    }

    private synchronized HostRepository add(Project project, String name, Repository origin) {
        if (name == null || name.length() > 128 || !name.matches("[\\p{Alnum}][\\w\\-. ]*")) {
            throw violation("Repository names must start with a letter or digit and may hold letters, digits, spaces, '-', '_' and '.', at most 128 characters.");
        }
        String slug = name.toLowerCase().replace(' ', '-');
        if (inProject(project).anyMatch(r -> r.getSlug().equals(slug))) {
            throw violation("This repository name is already taken.");
        }
        int id = ids.incrementAndGet();
        HostRepository repository = new HostRepository(id, name, slug, project, origin, new File(home, "repositories/" + id));
        repositories.put(id, repository);
        return repository;
    }

    private static ConstraintViolationException violation(String message) {
        ConstraintViolation<?> violation = (ConstraintViolation<?>) Proxy.newProxyInstance(HostRepositories.class.getClassLoader(),
                new Class<?>[]{ConstraintViolation.class}, (proxy, method, args) -> method.getName().equals("hashCode") ? message.hashCode()
                        : method.getName().equals("equals") ? proxy == args[0] : method.getReturnType() == String.class ? message : null);
        return new ConstraintViolationException(message, Collections.singleton(violation));
    }

    Stream<HostRepository> inProject(Project project) {
        return repositories.values().stream().filter(r -> r.getProject().getId().equals(project.getId()));
    }

    public File gitDirectory(Repository repository) { return repositories.get(repository.getId()).gitDirectory; }

    static String git(File directory, String... arguments) {
        return new String(GitCommand.run(directory, Collections.emptyMap(), Arrays.asList(arguments), 600)).trim();
    }

    private Repository readable(HostRepository repository) {
        if (repository != null && !security.hasRepositoryPermission(security.getCurrentUser(), repository, Permission.REPO_READ)) {
            throw new AuthorisationException("You are not permitted to access this repository");
        }
        return repository;
    }

    public Repository getById(int id) { return readable(repositories.get(id)); }

    public Repository getBySlug(String projectKey, String slug) {
        return readable(repositories.values().stream()
                .filter(r -> r.getProject().getKey().equalsIgnoreCase(projectKey) && r.getSlug().equals(slug)).findFirst().orElse(null));
    }

    /**
     * Results are not limited to repositories the current user may read, unlike Bitbucket's
     * search.
     */
    public Page<Repository> search(RepositorySearchRequest request, PageRequest pageRequest) {
        List<Repository> found = repositories.values().stream()
                .filter(r -> request.getProjectName() == null || r.getProject().getName().equals(request.getProjectName()))
                .filter(r -> request.getName() == null || r.getName().toLowerCase().contains(request.getName().toLowerCase()))
                .sorted((a, b) -> a.getId() - b.getId())
                .collect(Collectors.toList());
        return PageUtils.toPage(found, pageRequest);
    }

    /**
     * Only the forkable and public flags are taken from the request, and an unknown repository
     * fails here with a NullPointerException, where Bitbucket throws NoSuchRepositoryException.
     */
    public Repository update(RepositoryUpdateRequest request) {
        HostRepository repository = repositories.get(request.getRepository().getId());
        repository.forkable = request.isForkable();
        repository.isPublic = request.isPublic();
        return repository;
    }

    public static class HostRepository implements Repository {
        private final int id;
        private final String name;
        private final String slug;
        private final Repository origin;
        private final File gitDirectory;
        private Project project;
        private boolean forkable = true;
        private boolean isPublic;

        HostRepository(int id, String name, String slug, Project project, Repository origin, File gitDirectory) {
            this.id = id; this.name = name; this.slug = slug; this.project = project; this.origin = origin; this.gitDirectory = gitDirectory;
        }

        HostRepository copy() {
            HostRepository copy = new HostRepository(id, name, slug, project, origin, gitDirectory);
            copy.forkable = forkable;
            copy.isPublic = isPublic;
            return copy;
        }

        public Integer getId() { return id; }
        public String getName() { return name; }
        public String getSlug() { return slug; }
        public Project getProject() { return project; }
        public boolean isFork() { return origin != null; }
        public Repository getOrigin() { return origin; }
        public boolean isForkable() { return forkable; }
        public boolean isPublic() { return isPublic; }
        public boolean equals(Object o) { return o instanceof Repository && ((Repository) o).getId() == id; }
        public int hashCode() { return id; }
        public String toString() { return project.getKey() + "/" + slug; }
    }
}
