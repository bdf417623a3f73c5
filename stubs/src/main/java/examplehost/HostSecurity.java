// Host stand-in: the current user, escalations and impersonation, and permissions: global ADMIN
// implies all; PROJECT_ADMIN > PROJECT_WRITE > PROJECT_READ and REPO_ADMIN > REPO_WRITE > REPO_READ;
// a project grant implies the same level on its repositories; a personal project's owner is its admin.
package examplehost;

import com.atlassian.bitbucket.AuthorisationException;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionAdminService;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.permission.PermissionValidationService;
import com.atlassian.bitbucket.permission.PermittedGroup;
import com.atlassian.bitbucket.permission.PermittedUser;
import com.atlassian.bitbucket.permission.SetPermissionRequest;
import com.atlassian.bitbucket.project.PersonalProject;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageUtils;
import com.atlassian.bitbucket.util.UncheckedOperation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class HostSecurity implements SecurityService, AuthenticationContext, PermissionService, PermissionValidationService, PermissionAdminService {
    private final ThreadLocal<ApplicationUser> currentUser = new ThreadLocal<>();
    private final ThreadLocal<List<Permission>> escalations = ThreadLocal.withInitial(ArrayList::new);
    private final Set<Integer> admins = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Map<Integer, Permission>> projectGrants = new ConcurrentHashMap<>();
    private final Map<Integer, Map<Integer, Permission>> repositoryUserGrants = new ConcurrentHashMap<>();
    private final Map<Integer, Map<String, Permission>> repositoryGroupGrants = new ConcurrentHashMap<>();
    private UserService users;

    void setUsers(UserService users) { this.users = users; }

    public static boolean implies(Permission granted, Permission wanted) {
        return granted == Permission.ADMIN
                || wanted != Permission.ADMIN && level(granted) >= level(wanted) && (isRepository(wanted) || !isRepository(granted));
    }

    private static int level(Permission permission) {
        return permission.name().endsWith("ADMIN") ? 3 : permission.name().endsWith("WRITE") ? 2 : 1;
    }

    private static boolean isRepository(Permission permission) { return permission.name().startsWith("REPO_"); }

    /** Runs the work as the user (null: anonymous), as an HTTP request or a console command does. */
    public <T> T runAs(ApplicationUser user, UncheckedOperation<T> work) {
        ApplicationUser before = setCurrentUser(user);
        try {
            return work.perform();
        } finally {
            setCurrentUser(before);
        }
    }

    /** Makes the user (null: anonymous) the current one; gives the one before. */
    ApplicationUser setCurrentUser(ApplicationUser user) {
        ApplicationUser before = currentUser.get();
        currentUser.set(user);
        return before;
    }

    public EscalatedSecurityContext withPermission(Permission permission, String reason) {
        return new EscalatedSecurityContext() {
            public <T> T call(UncheckedOperation<T> operation) {
                escalations.get().add(permission);
                try {
                    return operation.perform();
                } finally {
                    escalations.get().remove(escalations.get().size() - 1);
                }
            }
        };
    }

    public EscalatedSecurityContext impersonating(ApplicationUser user, String reason) {
        return new EscalatedSecurityContext() {
            public <T> T call(UncheckedOperation<T> operation) { return runAs(user, operation); }
        };
    }

    public ApplicationUser getCurrentUser() { return currentUser.get(); }

    public void grantAdmin(ApplicationUser user) { admins.add(user.getId()); }

    public void grantProject(ApplicationUser user, Project project, Permission permission) {
        projectGrants.computeIfAbsent(project.getId(), k -> new ConcurrentHashMap<>()).put(user.getId(), permission);
    }

    private boolean escalated(ApplicationUser user, Permission wanted) {
        return user == currentUser.get() && escalations.get().stream().anyMatch(e -> implies(e, wanted));
    }

    public boolean hasGlobalPermission(ApplicationUser user, Permission permission) {
        return escalated(user, permission) || user != null && admins.contains(user.getId());
    }

    public boolean hasProjectPermission(ApplicationUser user, Project project, Permission permission) {
        if (hasGlobalPermission(user, permission)) {
            return true;
        }
        if (user == null) {
            return false;
        }
        if (project instanceof PersonalProject && ((PersonalProject) project).getOwner().equals(user) && implies(Permission.PROJECT_ADMIN, permission)) {
            return true;
        }
        Permission granted = projectGrants.getOrDefault(project.getId(), Map.of()).get(user.getId());
        return granted != null && implies(granted, permission);
    }

    /**
     * Group grants stored by setPermission are never consulted here, so a user reaches a
     * repository only through public read, a global or project permission, or a direct user grant;
     * Bitbucket also counts the permissions granted to the user's groups.
     */
    public boolean hasRepositoryPermission(ApplicationUser user, Repository repository, Permission permission) {
        if (permission == Permission.REPO_READ && repository.isPublic() || hasProjectPermission(user, repository.getProject(), permission)) {
            return true;
        }
        Permission granted = user == null ? null : repositoryUserGrants.getOrDefault(repository.getId(), Map.of()).get(user.getId());
        return granted != null && implies(granted, permission);
    }

    public void validateAuthenticated() {
        if (getCurrentUser() == null) {
            throw new AuthorisationException("You are not logged in");
        }
    }

    public void validateForGlobal(Permission permission) {
        if (!hasGlobalPermission(getCurrentUser(), permission)) {
            throw new AuthorisationException("You need the " + permission + " permission");
        }
    }

    public void validateForProject(Project project, Permission permission) {
        if (!hasProjectPermission(getCurrentUser(), project, permission)) {
            throw new AuthorisationException("You need the " + permission + " permission on project " + project.getKey());
        }
    }

    public void setPermission(SetPermissionRequest request) {
        int repositoryId = request.getRepository().getId();
        if (request.getUser() != null) {
            repositoryUserGrants.computeIfAbsent(repositoryId, k -> new ConcurrentHashMap<>()).put(request.getUser().getId(), request.getPermission());
        }
        if (request.getGroup() != null) {
            repositoryGroupGrants.computeIfAbsent(repositoryId, k -> new ConcurrentHashMap<>()).put(request.getGroup(), request.getPermission());
        }
    }

    public void revokeAllRepositoryPermissions(Repository repository, String group) {
        repositoryGroupGrants.getOrDefault(repository.getId(), new ConcurrentHashMap<>()).remove(group);
    }

    public void revokeAllRepositoryPermissions(Repository repository, ApplicationUser user) {
        repositoryUserGrants.getOrDefault(repository.getId(), new ConcurrentHashMap<>()).remove(user.getId());
    }

    /**
     * The filter argument is ignored and every group granted on the repository is listed, whereas
     * Bitbucket narrows the result to groups matching the filter.
     */
    public Page<PermittedGroup> findGroupsWithRepositoryPermission(Repository repository, String filter, PageRequest request) {
        return PageUtils.toPage(repositoryGroupGrants.getOrDefault(repository.getId(), Map.of()).entrySet().stream()
                .map(e -> new PermittedGroup(e.getKey(), e.getValue())).collect(Collectors.toList()), request);
    }

    /**
     * As with groups, the filter is ignored and every user granted on the repository is listed.
     */
    public Page<PermittedUser> findUsersWithRepositoryPermission(Repository repository, String filter, PageRequest request) {
        return PageUtils.toPage(repositoryUserGrants.getOrDefault(repository.getId(), Map.of()).entrySet().stream()
                .map(e -> new PermittedUser(users.getUserById(e.getKey()), e.getValue())).collect(Collectors.toList()), request);
    }
}
