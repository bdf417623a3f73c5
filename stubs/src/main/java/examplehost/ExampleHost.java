// Example host (a stand-in, not the real host): loads the plugin from its descriptor as the host does,
// creating every module by constructor autowiring, serves it over HTTP on 127.0.0.1 with basic auth for
// the host's users (password = user name), and reads host commands on standard input.
package examplehost;

import com.atlassian.bitbucket.AuthorisationException;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.SetPermissionRequest;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryCreateRequest;
import com.atlassian.bitbucket.rest.RestErrors;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.map.DeserializationConfig;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;

public class ExampleHost {
    public final PluginDescriptor descriptor = new PluginDescriptor("atlassian-plugin.xml");
    public final HostEvents events = new HostEvents();
    public final HostProjects projects = new HostProjects(events);
    public final HostSecurity security = new HostSecurity();
    public final HostUsers users = new HostUsers(projects);
    public final HostRepositories repositories;
    public final HostGit git;
    public final HostRepositorySettings settings = new HostRepositorySettings();
    public final HostScheduler scheduler = new HostScheduler();
    public final HostPlugins plugins = new HostPlugins(descriptor);
    public final HostPages pages = new HostPages(descriptor);
    public final HostActiveObjects activeObjects = new HostActiveObjects("host" + System.nanoTime());
    public final ApplicationUser admin;
    private final List<Object> services;
    private final List<Class<?>> componentClasses = new ArrayList<>();
    private final Map<Class<?>, Object> components = new LinkedHashMap<>();
    private final Map<Element, Object> webModules = new HashMap<>();
    private Server server;

    public ExampleHost(File home) {
        security.setUsers(users);
        repositories = new HostRepositories(home, events, security);
        git = new HostGit(home, repositories);
        services = Arrays.asList(events, projects, security, users, repositories, git, settings, scheduler, plugins, pages, activeObjects);
        admin = users.create("admin");
        security.grantAdmin(admin);
    }

    /** Loads the plugin as the host does and serves it on 127.0.0.1; gives the port. */
    public int start(int port) throws Exception {
        for (Element module : descriptor.modules("component-import")) {
            Class<?> type = Class.forName(module.getAttribute("interface"));
            if (services.stream().noneMatch(type::isInstance)) {
                throw new IllegalStateException("No host service for component-import " + type.getName());
            }
        }
        for (Element module : descriptor.modules("component")) {
            componentClasses.add(Class.forName(module.getAttribute("class")));
        }
        for (Class<?> type : componentClasses) {
            component(type);
        }
        for (Element module : descriptor.modules("ao")) {
            List<Class<?>> entities = new ArrayList<>();
            for (Element entity : PluginDescriptor.children(module, "entity")) {
                entities.add(Class.forName(entity.getTextContent().trim()));
            }
            activeObjects.migrate(entities.toArray(new Class[0]));
        }
        components.values().forEach(events::register);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.addFilter(new FilterHolder(new BasicAuthentication()), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element module : descriptor.modules("servlet-filter")) {
            FilterHolder holder = new FilterHolder((Filter) create(Class.forName(module.getAttribute("class"))));
            holder.setInitParameters(PluginDescriptor.params(module));
            for (Element pattern : PluginDescriptor.children(module, "url-pattern")) {
                context.addFilter(holder, pattern.getTextContent().trim(), EnumSet.of(DispatcherType.REQUEST));
            }
        }
        for (Element module : descriptor.modules("servlet")) {
            ServletHolder holder = new ServletHolder((Servlet) create(Class.forName(module.getAttribute("class"))));
            for (Element pattern : PluginDescriptor.children(module, "url-pattern")) {
                context.addServlet(holder, "/plugins/servlet" + pattern.getTextContent().trim());
            }
        }
        for (Element module : descriptor.modules("rest")) {
            DefaultResourceConfig config = new DefaultResourceConfig();
            for (Element pkg : PluginDescriptor.children(module, "package")) {
                for (Class<?> type : classesIn(pkg.getTextContent().trim())) {
                    if (type.isAnnotationPresent(Path.class)) {
                        config.getSingletons().add(create(type));
                    }
                }
            }
            JacksonJaxbJsonProvider json = new JacksonJaxbJsonProvider();
            json.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            config.getSingletons().add(json);
            config.getSingletons().add(new AuthorisationMapper());
            config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
            context.addServlet(new ServletHolder(new ServletContainer(config)),
                    "/rest" + module.getAttribute("path") + "/" + module.getAttribute("version") + "/*");
        }
        context.addServlet(new ServletHolder(new ProjectPage()), "/projects/*");
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        server.start();
        int actualPort = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        pages.setBaseUrl(System.getProperty("baseUrl", "http://127.0.0.1:" + actualPort));
        for (Object component : components.values()) {
            if (component instanceof LifecycleAware) {
                ((LifecycleAware) component).onStart();
            }
        }
        return actualPort;
    }

    public void stop() throws Exception {
        for (Object component : components.values()) {
            if (component instanceof LifecycleAware) {
                ((LifecycleAware) component).onStop();
            }
        }
        server.stop();
        scheduler.shutdown();
    }

    /** The host service or plugin component that a constructor parameter of this type gets. */
    public <T> T wired(Class<T> type) { return type.cast(wire(type)); }

    @SuppressWarnings("unchecked")
    private <T> T component(Class<T> type) {
        Object found = components.get(type);
        if (found == null) {
            found = create(type);
            components.put(type, found);
        }
        return (T) found;
    }

    /** Creates a plugin class by constructor autowiring: host services first, then the plugin's components. */
    private Object create(Class<?> type) {
        Constructor<?> constructor = Arrays.stream(type.getConstructors()).max((a, b) -> a.getParameterCount() - b.getParameterCount())
                .orElseThrow(() -> new IllegalStateException("No public constructor in " + type.getName()));
        Object[] arguments = Arrays.stream(constructor.getParameterTypes()).map(this::wire).toArray();
        try {
            return constructor.newInstance(arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    private Object wire(Class<?> type) {
        for (Object service : services) {
            if (type.isInstance(service)) {
                return service;
            }
        }
        for (Class<?> componentClass : componentClasses) {
            if (type.isAssignableFrom(componentClass)) {
                return component(componentClass);
            }
        }
        throw new IllegalStateException("Nothing to wire for " + type.getName());
    }

    private List<Class<?>> classesIn(String pkg) throws Exception {
        String path = pkg.replace('.', '/');
        List<String> names = new ArrayList<>();
        for (URL url : Collections.list(getClass().getClassLoader().getResources(path))) {
            if (url.getProtocol().equals("file")) {
                java.nio.file.Path root = Paths.get(url.toURI());
                try (Stream<java.nio.file.Path> files = Files.walk(root)) {
                    files.map(f -> root.relativize(f).toString()).filter(f -> f.endsWith(".class"))
                            .forEach(f -> names.add(path + "/" + f.replace(File.separatorChar, '/')));
                }
            } else {
                ((JarURLConnection) url.openConnection()).getJarFile().stream().map(e -> e.getName())
                        .filter(n -> n.startsWith(path + "/") && n.endsWith(".class")).forEach(names::add);
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            classes.add(Class.forName(name.replace('/', '.').replaceFirst("\\.class$", ""), false, getClass().getClassLoader()));
        }
        return classes;
    }

    /** Runs a host command as the host's admin, as its own UI would, and gives what it prints. */
    public String command(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            return security.runAs(admin, () -> run(words));
        } catch (RuntimeException e) {
            return "error: " + e.getMessage();
        }
    }

    private String run(String[] w) {
        switch (w[0]) {
            case "user":
                HostUsers.HostUser user = users.create(w[1]);
                if (w.length > 2 && w[2].equals("admin")) {
                    security.grantAdmin(user);
                }
                return "user " + user.getName() + " (id " + user.getId() + ")";
            case "project":
                Project project = projects.create(w[1], w[1]);
                return "project " + project.getKey() + " (id " + project.getId() + ")";
            case "repo":
                Repository created = repositories.create(new RepositoryCreateRequest.Builder().project(project(w[1]))
                        .name(String.join(" ", Arrays.copyOfRange(w, 2, w.length))).scmId("git").build());
                return "repository " + created + " (id " + created.getId() + ") " + repositories.gitDirectory(created);
            case "grant":
                ApplicationUser grantee = users.getUserByName(w[1]);
                if (grantee == null) {
                    throw new IllegalArgumentException("No user " + w[1]);
                }
                Permission permission = Permission.valueOf(w[2]);
                if (w.length == 3 && permission == Permission.ADMIN) {
                    security.grantAdmin(grantee);
                } else if (w.length > 3 && w[3].contains("/")) {
                    security.setPermission(new SetPermissionRequest.Builder().repositoryPermission(permission, repository(w[3])).user(grantee).build());
                } else if (w.length > 3) {
                    security.grantProject(grantee, project(w[3]), permission);
                } else {
                    throw new IllegalArgumentException("grant USER ADMIN, grant USER PROJECT_* KEY or grant USER REPO_* KEY/SLUG");
                }
                return "granted " + permission + " to " + grantee.getName();
            case "fork":
                Repository fork = repositories.fork(repository(w[1]), project(w[2]));
                return "fork " + fork + " (id " + fork.getId() + ")";
            case "move":
                repositories.move(repository(w[1]), project(w[2]));
                return "moved to " + w[2];
            case "delete":
                List<String> refusals = repositories.delete(repository(w[1]));
                return refusals.isEmpty() ? "deleted " + w[1] : "not deleted: " + String.join(" ", refusals);
            case "delete-project":
                projects.delete(project(w[1]), repositories);
                return "deleted project " + w[1];
            default:
                return "commands: user NAME [admin] | project KEY | repo KEY NAME | grant USER PERMISSION [KEY[/SLUG]]"
                        + " | fork KEY/SLUG KEY2 | move KEY/SLUG KEY2 | delete KEY/SLUG | delete-project KEY | stop";
        }
    }

    private Project project(String key) {
        Project project = projects.getByKey(key);
        if (project == null) {
            throw new IllegalArgumentException("No project " + key);
        }
        return project;
    }

    private Repository repository(String keyAndSlug) {
        String[] parts = keyAndSlug.split("/", 2);
        Repository repository = parts.length == 2 ? repositories.getBySlug(parts[0], parts[1]) : null;
        if (repository == null) {
            throw new IllegalArgumentException("No repository " + keyAndSlug);
        }
        return repository;
    }

    /** HTTP basic authentication for the host's users; the password is the user name. */
    private class BasicAuthentication implements Filter {
        public void init(FilterConfig config) {
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            String header = ((HttpServletRequest) request).getHeader("Authorization");
            ApplicationUser user = null;
            if (header != null && header.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                user = users.getUserByName(credentials[0]);
                if (user == null || credentials.length < 2 || !credentials[1].equals(credentials[0])) {
                    ((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"host\"");
                    ((HttpServletResponse) response).sendError(401, "Wrong user name or password");
                    return;
                }
            }
            ApplicationUser before = security.setCurrentUser(user);
            try {
                chain.doFilter(request, response);
            } finally {
                security.setCurrentUser(before);
            }
        }

        public void destroy() {
        }
    }

    /** As in the host, an AuthorisationException from a REST resource is a 401 with a JSON error. */
    @Provider
    public static class AuthorisationMapper implements ExceptionMapper<AuthorisationException> {
        public Response toResponse(AuthorisationException e) {
            return Response.status(401).type(MediaType.APPLICATION_JSON_TYPE).entity(new RestErrors(e.getMessage())).build();
        }
    }

    /** The host's project page, "/projects/KEY": the plugin's web items and web panels whose conditions pass. */
    private class ProjectPage extends HttpServlet {
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            Project project = request.getPathInfo() == null ? null : projects.getByKey(request.getPathInfo().replaceAll("^/|/.*$", ""));
            if (project == null) {
                response.sendError(404);
                return;
            }
            Map<String, Object> context = new HashMap<>();
            context.put("project", project);
            response.setContentType("text/html;charset=UTF-8");
            PrintWriter out = response.getWriter();
            out.println("<!DOCTYPE html>\n<html><head><title>" + HostPages.escape(project.getKey()) + "</title></head><body>");
            for (Element item : descriptor.modules("web-item")) {
                if (shows(item, context)) {
                    // Only the literal ${project.key} is filled into the link here, while the host
                    // renders the whole link as a template over the page context.
                    out.println("<a id=\"" + item.getAttribute("key") + "\" href=\"" + PluginDescriptor.text(item, "link").replace("${project.key}", project.getKey())
                            + "\">" + HostPages.escape(PluginDescriptor.text(item, "label")) + "</a>");
                }
            }
            for (Element panel : descriptor.modules("web-panel")) {
                if (shows(panel, context)) {
                    Map<String, Object> data = new HashMap<>(context);
                    for (Element provider : PluginDescriptor.children(panel, "context-provider")) {
                        data.putAll(((ContextProvider) webModule(provider)).getContextMap(context));
                    }
                    String[] view = PluginDescriptor.children(panel, "resource").get(0).getAttribute("location").split("/", 2);
                    out.println("<div id=\"" + panel.getAttribute("key") + "\">");
                    pages.render(out, view[0], view[1], data);
                    out.println("</div>");
                }
            }
            out.println("</body></html>");
        }

        private boolean shows(Element module, Map<String, Object> context) {
            return PluginDescriptor.children(module, "condition").stream()
                    .allMatch(c -> ((Condition) webModule(c)).shouldDisplay(context) != Boolean.parseBoolean(c.getAttribute("invert")));
        }

        private synchronized Object webModule(Element element) {
            return webModules.computeIfAbsent(element, e -> {
                try {
                    Object module = create(Class.forName(e.getAttribute("class")));
                    Map<String, String> params = PluginDescriptor.params(e);
                    if (module instanceof Condition) {
                        ((Condition) module).init(params);
                    } else {
                        ((ContextProvider) module).init(params);
                    }
                    return module;
                } catch (ClassNotFoundException missing) {
                    throw new IllegalStateException(missing);
                }
            });
        }
    }

    public static void main(String[] args) throws Exception {
        File home = new File(System.getProperty("home", Files.createTempDirectory("examplehost").toString()));
        home.mkdirs();
        ExampleHost host = new ExampleHost(home);
        int port = host.start(Integer.getInteger("port", 7990));
        System.out.println("Host on http://127.0.0.1:" + port + " (user admin, password admin), home " + home);
        System.out.println(host.command("help"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("stop")) {
                host.stop();
                return;
            }
            if (!line.trim().isEmpty()) {
                System.out.println(host.command(line));
            }
        }
        host.server.join();
    }
}
