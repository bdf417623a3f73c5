// Host stand-in: the loaded plugins (this one and the bundled ones the host declares), their settings,
// i18n from the i18n resource the descriptor names, logger levels through logback, and the licence
// manager, which always answers that there is no licence.
package examplehost;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import com.atlassian.bitbucket.i18n.I18nKey;
import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.log.LoggingService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.LoggerFactory;

public class HostPlugins implements I18nService, LoggingService, PluginSettingsFactory, PluginAccessor, PluginLicenseManager, ApplicationPropertiesService {
    public static final Set<String> BUNDLED = Set.of("com.atlassian.bitbucket.server.bitbucket-bundled-hooks",
            "com.atlassian.bitbucket.server.bitbucket-build", "com.atlassian.bitbucket.server.bitbucket-gpg");
    private final String pluginKey;
    private final Properties messages = new Properties();
    private final Map<String, Map<String, Object>> settings = new ConcurrentHashMap<>();

    public HostPlugins(PluginDescriptor descriptor) {
        pluginKey = descriptor.key();
        messages.setProperty("bitbucket.model.validation.repository.unique.message", "Repository {0} already exists in project {1}.");
        descriptor.modules("resource").stream().filter(r -> r.getAttribute("type").equals("i18n")).forEach(r -> {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(r.getAttribute("location").replace('.', '/') + ".properties")) {
                messages.load(in);
            } catch (IOException | NullPointerException e) {
                throw new IllegalStateException("No i18n resource " + r.getAttribute("location"), e);
            }
        });
    }

    public String getMessage(String key, Object... arguments) {
        String pattern = messages.getProperty(key);
        return pattern == null ? key : MessageFormat.format(pattern, arguments);
    }

    public String getKeyedText(I18nKey key) { return getMessage(key.getKey(), key.getArguments()); }

    public String getLevel(String loggerName) {
        Level level = ((Logger) LoggerFactory.getLogger(loggerName)).getLevel();
        return level == null ? null : level.toString();
    }

    public void setLevel(String loggerName, String level) { ((Logger) LoggerFactory.getLogger(loggerName)).setLevel(Level.toLevel(level)); }

    public PluginSettings createSettingsForKey(String key) {
        Map<String, Object> values = settings.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        return new PluginSettings() {
            public Object get(String name) { return values.get(name); }
            // Any object is stored as given, where SAL plugin settings accept only String, List,
            // Properties and Map values.
            public Object put(String name, Object value) { return value == null ? values.remove(name) : values.put(name, value); }
        };
    }

    public Plugin getPlugin(String key) { return key.equals(pluginKey) || BUNDLED.contains(key) ? () -> key : null; }

    public Option<PluginLicense> getLicense() { return Option.none(); }
}
