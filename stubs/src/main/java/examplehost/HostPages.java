// Host stand-in: addresses, avatars, the login address, required page resources, and the template
// renderer. No template engine is rebuilt: the renderer finds the named template in the soy resource of
// the named web-resource module and writes the context data as plain HTML.
package examplehost;

import com.atlassian.bitbucket.avatar.AvatarRequest;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.rest.enrich.AvatarEnricher;
import com.atlassian.bitbucket.rest.repository.RestProject;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Element;

public class HostPages implements NavBuilder, AvatarEnricher, LoginUriProvider, PageBuilderService, SoyTemplateRenderer {
    private final PluginDescriptor descriptor;
    private final List<String> requiredContexts = new CopyOnWriteArrayList<>();
    private String baseUrl;

    public HostPages(PluginDescriptor descriptor) { this.descriptor = descriptor; }

    void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }

    public String buildBaseUrl() { return baseUrl; }

    public PluginServlets pluginServlets() { return new PluginServlets(baseUrl); }

    public void enrich(Object restObject, AvatarRequest request) {
        if (restObject instanceof RestProject) {
            RestProject project = (RestProject) restObject;
            project.put("avatarUrl", baseUrl + "/projects/" + project.getKey() + "/avatar.png?s=" + request.getSize());
        }
    }

    public URI getLoginUri(URI returnUri) {
        return URI.create(baseUrl + "/login?next=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }

    /**
     * Contexts from every call gather in one shared list that is never cleared, and duplicates are
     * kept, where the host's assembler belongs to the current request.
     */
    public WebResourceAssembler assembler() {
        RequiredResources resources = new RequiredResources() {
            public RequiredResources requireContext(String context) {
                requiredContexts.add(context);
                return this;
            }
        };
        return () -> resources;
    }

    public List<String> getRequiredContexts() { return requiredContexts; }

    public void render(Appendable out, String moduleKey, String templateName, Map<String, ?> data) {
        String[] key = moduleKey.split(":", 2);
        Element module = key.length == 2 && key[0].equals(descriptor.key()) ? descriptor.module("web-resource", key[1]) : null;
        if (module == null) {
            throw new SoyException("No web-resource module " + moduleKey);
        }
        boolean found = false;
        for (Element resource : PluginDescriptor.children(module, "resource")) {
            if (resource.getAttribute("type").equals("soy")) {
                found |= soyTemplates(resource.getAttribute("location")).contains(templateName);
            }
        }
        if (!found) {
            throw new SoyException("No template " + templateName + " in " + moduleKey);
        }
        try {
            out.append("<!DOCTYPE html>\n<html><head><title>").append(escape(templateName)).append("</title></head><body>\n<dl>\n");
            for (Map.Entry<String, ?> entry : data.entrySet()) {
                out.append("<dt>").append(escape(entry.getKey())).append("</dt><dd>").append(escape(String.valueOf(entry.getValue()))).append("</dd>\n");
            }
            out.append("</dl>\n</body></html>\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The full names ("namespace.template") of the templates in a soy file. */
    private List<String> soyTemplates(String location) {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(location.replaceFirst("^/", ""))) {
            if (in == null) {
                throw new SoyException("No soy file " + location);
            }
            String soy = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher namespace = Pattern.compile("\\{namespace\\s+([\\w.]+)").matcher(soy);
            String prefix = namespace.find() ? namespace.group(1) : "";
            List<String> names = new ArrayList<>();
            Matcher template = Pattern.compile("\\{template\\s+\\.(\\w+)").matcher(soy);
            while (template.find()) {
                names.add(prefix + "." + template.group(1));
            }
            return names;
        } catch (IOException e) {
            throw new SoyException("Cannot read " + location);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
