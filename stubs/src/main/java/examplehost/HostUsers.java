// Host stand-in: the host's users; each normal user gets a personal project "~NAME".
package examplehost;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.ServiceUser;
import com.atlassian.bitbucket.user.ServiceUserCreateRequest;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HostUsers implements UserService, UserAdminService {
    private final Map<Integer, HostUser> users = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final HostProjects projects;

    public HostUsers(HostProjects projects) { this.projects = projects; }

    public HostUser create(String name) {
        if (getUserByName(name) != null) {
            throw new IllegalArgumentException("User " + name + " exists");
        }
        HostUser user = new HostUser(ids.incrementAndGet(), name, name, name + "@example.invalid");
        users.put(user.getId(), user);
        projects.createPersonal(user);
        return user;
    }

    public ServiceUser createServiceUser(ServiceUserCreateRequest request) {
        int id = ids.incrementAndGet();
        HostServiceUser user = new HostServiceUser(id, "service-user-" + id, request.getDisplayName(), null);
        users.put(id, user);
        return user;
    }

    public ApplicationUser getUserById(int id) { return users.get(id); }

    public ApplicationUser getUserByName(String name) {
        return users.values().stream().filter(u -> u.getName().equals(name)).findFirst().orElse(null);
    }

    public static class HostUser implements ApplicationUser {
        private final int id;
        private final String name;
        private final String displayName;
        private final String emailAddress;

        HostUser(int id, String name, String displayName, String emailAddress) {
            this.id = id; this.name = name; this.displayName = displayName; this.emailAddress = emailAddress;
        }
        public int getId() { return id; }
        public String getName() { return name; }
        public String getSlug() { return name.toLowerCase(); }
        public String getDisplayName() { return displayName; }
        public String getEmailAddress() { return emailAddress; }
        public boolean equals(Object o) { return o instanceof ApplicationUser && ((ApplicationUser) o).getId() == id; }
        public int hashCode() { return id; }
        public String toString() { return name; }
    }

    static class HostServiceUser extends HostUser implements ServiceUser {
        HostServiceUser(int id, String name, String displayName, String emailAddress) { super(id, name, displayName, emailAddress); }
    }
}
