// Stand-in for the host's Java API: a hook's stored settings.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.setting.Settings;

public class RepositoryHookSettings {
    private final Settings settings;

    public RepositoryHookSettings(Settings settings) { this.settings = settings; }
    public Settings getSettings() { return settings; }
}
