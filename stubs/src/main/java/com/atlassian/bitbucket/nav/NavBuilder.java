// Stand-in for the host's Java API: builds the host's addresses.
package com.atlassian.bitbucket.nav;

public interface NavBuilder {
    String buildBaseUrl();
    PluginServlets pluginServlets();

    class PluginServlets {
        private final StringBuilder url;

        public PluginServlets(String baseUrl) { url = new StringBuilder(baseUrl).append("/plugins/servlet"); }
        public PluginServlets path(String... parts) {
            for (String part : parts) {
                url.append('/').append(part);
            }
            return this;
        }
        public String buildAbsolute() { return url.toString(); }
    }
}
