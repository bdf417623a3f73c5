// Example host: reads the plugin's descriptor, atlassian-plugin.xml, from the classpath.
package examplehost;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PluginDescriptor {
    private final Element root;

    public PluginDescriptor(String resource) {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("No " + resource + " on the classpath");
            }
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    public String key() { return root.getAttribute("key"); }

    public List<Element> modules(String type) { return children(root, type); }

    public Element module(String type, String key) {
        return modules(type).stream().filter(m -> m.getAttribute("key").equals(key)).findFirst().orElse(null);
    }

    public static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                found.add((Element) n);
            }
        }
        return found;
    }

    public static String text(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    /** The module's init-param or param elements as a map. */
    public static Map<String, String> params(Element module) {
        Map<String, String> params = new LinkedHashMap<>();
        children(module, "init-param").forEach(p -> params.put(text(p, "param-name"), text(p, "param-value")));
        children(module, "param").forEach(p -> params.put(p.getAttribute("name"), p.getAttribute("value")));
        return params;
    }
}
